/*
 * Runs nested test classes through JUnitCore while System.out is captured, and checks how
 * TestsWithProcessesBefore behaves. The checks cover a single execution per process, one
 * summarized failure per per-entry test, refusal of unannotated or locked classes, lock release
 * after a failing report, the per-entry XML file, the index of each test's own process, and where
 * reports go.
 */
package net.telvito.base.testutil.processes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.MethodSorters;

public class TestsWithProcessesBeforeTest {

	/**
	 * Sets the current entry to "a", "b" and "c" in turn, so each run yields a result of 3.
	 */
	public static class LettersProcess extends AbstractProcess<String, Integer> {

		/**
		 * Static, so it counts runs across every nested class in the JVM; tests compare against a
		 * snapshot, never an absolute value.
		 */
		static int executions;

		private int count;

		@Override
		public void execute() {

			++executions;

			for (final String letter : new String[] { "a", "b", "c" }) {

				setCurrent(letter);

				++count;
			}
		}

		@Override
		public Integer getResult() {

			return count;
		}
	}

	/**
	 * Name order runs checkLetter, which runs per entry, before readResult, which expects the
	 * finished process at index 3 with result 3.
	 */
	@RequiresProcesses(LettersProcess.class)
	@FixMethodOrder(MethodSorters.NAME_ASCENDING)
	public static class Letters extends TestsWithProcessesBefore {

		@Test
		@WhileProcessing
		public void checkLetter() throws Exception {

			final String letter = getProcessCurrentOfType(String.class);

			// Only "b" fails, so one of three per-entry runs fails.
			Assert.assertFalse("bad letter: " + letter, "b".equals(letter));
		}

		@Test
		public void readResult() throws Exception {

			Assert.assertEquals(3, getProcessCurrentIndex());

			Assert.assertEquals(Integer.valueOf(3),
					getProcessResultOfType(Integer.class));
		}
	}

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private PrintStream systemOut;

	@Before
	public void captureSystemOut() {

		systemOut = System.out;

		// Autoflush ensures printed text reaches the buffer before it is read.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreSystemOut() {

		System.setOut(systemOut);
	}

	@Test
	public void runsTheProcessOnceAndSummarizesEachWhileProcessingTest() {

		// Snapshot taken because other tests also run LettersProcess.
		final int executions = LettersProcess.executions;

		final Result result = JUnitCore.runClasses(Letters.class);

		// One execution, although checkLetter ran once per letter.
		Assert.assertEquals(executions + 1, LettersProcess.executions);
		// Two methods are counted, and checkLetter's three per-entry runs collapse into one
		// failure whose message summarizes them.
		Assert.assertEquals(2, result.getRunCount());
		Assert.assertEquals(1, result.getFailureCount());

		final Failure failure = result.getFailures().get(0);

		Assert.assertEquals("checkLetter", failure.getDescription()
				.getMethodName());
		Assert.assertEquals(
				"Runs: 3, Failures: 1, Errors: 0 (+0), Sample: bad letter: b",
				failure.getMessage());
		// (?s) lets .* span lines; the three dots come from the progress output, one per entry,
		// before the SUCCESS line.
		Assert.assertTrue(out.toString(), out.toString().matches(
				"(?s).*\\.\\.\\.\nSUCCESS\\. Process LettersProcess done in \\d+ ms\\. 3 entries\\.\n.*"));
	}

	public static class Unannotated extends TestsWithProcessesBefore {

		@Test
		public void nothing() {
		}
	}

	/**
	 * The lock file is named after the class's simple name, here target/Locked.lock.
	 */
	@RequiresProcesses(LettersProcess.class)
	public static class Locked extends Letters {
	}

	@Test
	public void refusesAClassWithoutProcessesOrWithALeftoverLock()
			throws Exception {

		Assert.assertEquals(
				"Test class should have annotation @RequiresProcesses: "
						+ Unannotated.class.getName(),
				JUnitCore.runClasses(Unannotated.class).getFailures().get(0)
						.getMessage());

		final File lock = new File("target", "Locked.lock");

		// A pre-existing lock makes the run fail, with a message that ends in the lock's canonical
		// path.
		FileUtils.touch(lock);

		try {
			final String message = JUnitCore.runClasses(Locked.class)
					.getFailures().get(0).getMessage();

			Assert.assertTrue(message, message.startsWith("Lock file exists (")
					&& message.endsWith("): " + lock.getCanonicalPath()));
		} finally {
			// Deleted in finally so a failed assertion cannot leave a lock that blocks later runs.
			lock.delete();
		}
	}

	/**
	 * Throws on send, so the standard report fails after processing.
	 */
	public static class UnsentReport extends SystemOutReport {

		public UnsentReport(final String name, final int index, final int count) {

			super(name, index, count);
		}

		@Override
		public void send() {

			throw new IllegalStateException("not sent");
		}
	}

	@RequiresProcesses(LettersProcess.class)
	@ReportTo(UnsentReport.class)
	public static class Unsent extends Letters {
	}

	@RequiresProcesses(LettersProcess.class)
	public static class AfterUnsent extends Letters {
	}

	@Test
	public void releasesTheLockWhenTheReportFails() {

		final int executions = LettersProcess.executions;

		// The send exception becomes the class's failure, yet the lock must already be gone.
		Assert.assertEquals("not sent", JUnitCore.runClasses(Unsent.class)
				.getFailures().get(0).getMessage());
		Assert.assertFalse(new File("target", "Unsent.lock").exists());

		JUnitCore.runClasses(AfterUnsent.class);

		// Plus two: both Unsent and AfterUnsent executed the process, so no leftover lock blocked
		// the second.
		Assert.assertEquals(executions + 2, LettersProcess.executions);
	}

	public static class Item implements ProcessEntry {

		private final String id;

		Item(final String id) {

			this.id = id;
		}

		@Override
		public String getProcessEntryId() {

			return id;
		}
	}

	public static class ItemsProcess extends AbstractProcess<Item, Void> {

		@Override
		public void execute() {

			// "ok" passes, "<fails" fails and checks XML escaping of "<", "throws" raises an
			// error, and "ignored" must not appear in the XML.
			for (final String id : new String[] { "ok", "<fails", "throws",
					"ignored" }) {

				setCurrent(new Item(id));
			}
		}

		@Override
		public Void getResult() {

			return null;
		}
	}

	@RequiresProcesses(ItemsProcess.class)
	public static class Items extends TestsWithProcessesBefore {

		@Test
		@WhileProcessing
		public void checkItem() throws Exception {

			final String id = getProcessCurrent(ItemsProcess.class)
					.getProcessEntryId();

			if ("ignored".equals(id)) {
				// The XML below has no line for this entry.
				ignoreThisOneInProcess();
			}

			Assert.assertFalse("failed on " + id, id.startsWith("<"));

			if ("throws".equals(id)) {
				throw new IllegalStateException("thrown on " + id);
			}
		}
	}

	@Test
	public void writesOneXmlLinePerProcessEntry() throws Exception {

		JUnitCore.runClasses(Items.class);

		// The file is named after the process's simple name under target/processentry-report.
		final String xml = FileUtils.readFileToString(new File(
				"target/processentry-report/ItemsProcess.xml"), "UTF-8");

		Assert.assertEquals("<processentry-report>\n"
				+ "<testMethod name=\"checkItem\">\n"
				+ "\t<processentry id=\"ok\" elapsed=\"N\"/>\n"
				+ "\t<processentry id=\"&lt;fails\" elapsed=\"N\""
				+ " failureClassName=\"java.lang.AssertionError\""
				+ " failureMessage=\"failed on &lt;fails\"/>\n"
				+ "\t<processentry id=\"throws\" elapsed=\"N\""
				+ " errorClassName=\"java.lang.IllegalStateException\""
				+ " errorMessage=\"thrown on throws\"/>\n"
				+ "</testMethod>\n" + "</processentry-report>\n",
				xml.replaceAll("elapsed=\"\\d+\"", "elapsed=\"N\""));
	}

	/**
	 * Each method is bound to one process, and the no-argument index must match that process's
	 * index, not the other's.
	 */
	@RequiresProcesses({ LettersProcess.class, ItemsProcess.class })
	public static class TwoProcesses extends TestsWithProcessesBefore {

		@Test
		@WhileProcessing(LettersProcess.class)
		public void countLetters() throws Exception {

			getProcessCurrent(LettersProcess.class);

			Assert.assertEquals(getProcessCurrentIndex(LettersProcess.class),
					getProcessCurrentIndex());
		}

		@Test
		@WhileProcessing(ItemsProcess.class)
		public void countItems() throws Exception {

			getProcessCurrent(ItemsProcess.class);

			Assert.assertEquals(getProcessCurrentIndex(ItemsProcess.class),
					getProcessCurrentIndex());
		}
	}

	@Test
	public void readsTheIndexOfTheCallingTestsOwnProcess() {

		final Result result = JUnitCore.runClasses(TwoProcesses.class);

		Assert.assertEquals(result.getFailures().toString(), 0,
				result.getFailureCount());
	}

	/**
	 * Adds two reporting methods to the process's own report, giving three reports: 1/3 for
	 * LettersProcess, then 2/3 and 3/3.
	 */
	@RequiresProcesses(LettersProcess.class)
	public static class Reporting extends Letters {

		@Test
		@WillReportAfterProcesses
		public void firstReport() {

			// With no @ReportTo, the printed output shows a header "Report 2/3: Reporting." or
			// 3/3.
			final Report r = createReport();

			r.info("after");

			r.send();
		}

		@Test
		@WillReportAfterProcesses
		public void secondReport() {

			firstReport();
		}
	}

	@Test
	public void reportsToSystemOutThenAfterProcesses() {

		JUnitCore.runClasses(Reporting.class);

		final String text = out.toString();

		// Standard process report: checkLetter had 3 runs, 1 failure and 0 errors.
		Assert.assertTrue(text, text.contains("Report 1/3: LettersProcess\n"
				+ "No error at process level.\n"
				+ "ERROR. One failure at test level.\n"
				+ "No error at test level.\n" + "Summary:\n"
				+ "Test Method\tRuns\tFailures\tErrors\n"
				+ "\tcheckLetter()\t3\t1\t0\n"));
		Assert.assertTrue(text, text.contains("Report 2/3: Reporting."));
		Assert.assertTrue(text, text.contains("Report 3/3: Reporting."));
	}

	/**
	 * Collects each call as a line in a static list shared by all instances; its constructor takes
	 * only the name.
	 */
	public static class RecordingReport extends Report {

		/**
		 * Never cleared, so the assertion uses containsAll rather than an exact list.
		 */
		static final List<String> lines = new ArrayList<String>();

		private final String name;

		public RecordingReport(final String name) {

			this.name = name;
		}

		@Override
		public void info(final Object... objects) {

			lines.add(name + " info " + Arrays.asList(objects));
		}

		@Override
		public void infoDetail(final Object... objects) {

			lines.add(name + " infoDetail " + Arrays.asList(objects));
		}

		@Override
		public void error(final Object... objects) {

			lines.add(name + " error " + Arrays.asList(objects));
		}

		@Override
		public void errorDetail(final Object... objects) {

			lines.add(name + " errorDetail " + Arrays.asList(objects));
		}

		@Override
		public void send() {

			lines.add(name + " send");
		}
	}

	@RequiresProcesses(LettersProcess.class)
	@ReportTo(RecordingReport.class)
	public static class Recorded extends Letters {
	}

	@Test
	public void sendsTheStandardReportToReportToClasses() {

		JUnitCore.runClasses(Recorded.class);

		Assert.assertTrue(RecordingReport.lines.toString(),
				RecordingReport.lines.containsAll(Arrays.asList(
						"LettersProcess error [One failure at test level.]",
						"LettersProcess infoDetail [checkLetter(), 3, 1, 0]",
						"LettersProcess send")));
		// With @ReportTo set, the standard report is not printed to standard output.
		Assert.assertFalse(out.toString().contains("Report 1/"));
	}
}
