/*
 * Base for a process whose execute() reports each item of type T through setCurrent and exposes a
 * result of type U. setCurrent needs setTests to have run first, numbers the item with
 * cliProgress.inc(), keeps it for getCurrent, then calls tests.runTests with the item as a
 * ProcessEntry, or null when it is not one.
 */
package net.telvito.base.testutil.processes;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class AbstractProcess<T, U> {

	public void init() throws Exception {
	}

	private TestsWithProcessesBefore tests;

	final void setTests(final TestsWithProcessesBefore tests) {

		this.tests = checkNotNull(tests, "tests");
	}

	public void release() throws Exception {
	}

	public abstract void execute() throws Exception;

	protected final void setCurrent(final T current) {

		if (tests == null) {
			throw new IllegalStateException("Tests ref has not been initialized.");
		}

		this.currentIndex = cliProgress.inc();

		this.current = new ProcessCurrent<T>(currentIndex, current);

		final ProcessEntry processEntry;

		if (current != null && current instanceof ProcessEntry) {
			processEntry = (ProcessEntry) current;

		} else {
			processEntry = null;
		}

		tests.runTests(this, processEntry);
	}

	final CliProgress cliProgress = new CliProgress();

	private ProcessCurrent<T> current;

	private int currentIndex;

	final int getCurrentIndex() {

		return currentIndex;
	}

	public abstract U getResult();

	final T getCurrent() {

		// Throws until the first setCurrent call; after that it returns the latest item, which may
		// itself be null.
		if (current == null) {
			throw new IllegalStateException(
					"Current has not been set."
							+ " Probable cause is the Process instance did not call the setCurrent() method while processing.");
		}

		return current.current;
	}

}
