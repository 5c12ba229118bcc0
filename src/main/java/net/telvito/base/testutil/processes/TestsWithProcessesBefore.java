/*
 * Runs long-lived processes once per test class and replays their outcome through ordinary JUnit
 * test methods. The constructor reads @RequiresProcesses and the public zero-argument @Test
 * methods. The first instance built for each subclass is kept in a static map; it creates and
 * initializes every declared process and owns all later state, which other instances reach through
 * getProcessInstances. The first @Before call takes a lock file, executes each process, writes an
 * XML entry report and a summary report, and releases the processes. runTests invokes eligible
 * test methods reflectively for a process entry and records their failures and errors. When the
 * same test methods later run with no process running, getProcessCurrent rethrows the first
 * recorded problem with a run summary.
 */
package net.telvito.base.testutil.processes;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public abstract class TestsWithProcessesBefore {

	private final Method[] testMethods;

	@SuppressWarnings("unchecked")
	protected TestsWithProcessesBefore() {

		final Class<? extends TestsWithProcessesBefore> thisClass = getClass();

		final RequiresProcesses requiresProcesses = thisClass
				.getAnnotation(RequiresProcesses.class);

		// Without the annotation there are no processes to run, so construction fails outright.
		if (requiresProcesses == null) {
			throw new RuntimeException(
					"Test class should have annotation @RequiresProcesses: "
							+ thisClass.getName());
		}

		final Class<?> processClasses[] = requiresProcesses.value();

		for (final Class<?> processClass : processClasses) {

			// The unchecked cast two statements below relies on this check.
			if (!AbstractProcess.class.isAssignableFrom(processClass)) {
				throw new IllegalArgumentException(
						"Declared process class should extend AbstractProcess: "
								+ processClass.getName());
			}

			final Class<? extends AbstractProcess<?, ?>> typedClass = (Class<? extends AbstractProcess<?, ?>>) processClass;

			processClasses_.add(typedClass);
		}

		// find test methods

		final List<Method> methods = new ArrayList<Method>();

		// getMethods returns only public methods, inherited ones included, so non-public test
		// methods are never invoked by runTests or counted in reports.
		for (final Method method : thisClass.getMethods()) {
			if (!method.isAnnotationPresent(Test.class)) {
				continue;
			}

			if (method.isAnnotationPresent(Ignore.class)) {
				continue;
			}

			final Class<?> paramTypes[] = method.getParameterTypes();

			// Only parameterless methods can later be called with testMethod.invoke(this).
			if ((paramTypes == null) || (paramTypes.length == 0)) {
				methods.add(method);
			}
		}

		testMethods = Iterables.toArray(methods, Method.class);

		// Runs on every construction, but only the first instance of each subclass is registered
		// and initializes processes.
		storeInstance();
	}

	private void storeInstance() {

		final TestsWithProcessesBefore cachedInstance = instances
				.get(getClass());

		// Unsynchronized first check; createInstance repeats it under the class lock so that a
		// second concurrent construction does not initialize the processes again.
		if (cachedInstance == null) {
			try {
				createInstance(this);
			} catch (final IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (final InstantiationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Registers the instance before initProcess, so getProcessInstances already finds it during
	 * initialization. Any Throwable from initialization is printed and the processes initialized
	 * so far are released; it is not propagated, so construction still succeeds.
	 */
	private static synchronized void createInstance(
			final TestsWithProcessesBefore instance)
			throws InstantiationException, IllegalAccessException {

		final Class<? extends TestsWithProcessesBefore> instanceClass = instance
				.getClass();

		final TestsWithProcessesBefore cachedInstance = instances
				.get(instanceClass);

		if (cachedInstance != null) {
			return;
		}

		instances.put(instanceClass, instance);

		try {
			instance.initProcess();
		} catch (final Throwable e) {
			e.printStackTrace();
			// Only processes that reached processInstances_ are released; one whose newInstance or
			// init threw has no ProcessInstance and is skipped.
			instance.releaseProcess();
		}
	}

	/**
	 * Creates and initializes the processes in declaration order. For each one it pre-creates
	 * empty error, failure and entry-result lists for every test method, so later get(methodName)
	 * calls never return null for a known test name.
	 */
	private void initProcess() throws Exception {

		for (final Class<? extends AbstractProcess<?, ?>> processClass : processClasses_) {

			final String processName = processClass.getSimpleName();

			System.out.println("Creating process instance: " + processName
					+ "...");

			final AbstractProcess<?, ?> process = processClass.newInstance();

			System.out.println("Initializing process: " + processName + "...");

			// The process receives this test instance before init is called.
			process.setTests(this);

			process.init();

			System.out.println("Process " + processName + " initialized.");

			final ProcessInstance processInstance = new ProcessInstance(process);

			processInstances_.put(processClass, processInstance);

			for (final Method testMethod : testMethods) {

				final String methodName = testMethod.getName();

				processInstance.methodErrors.put(methodName,
						new ArrayList<Throwable>());

				processInstance.methodFailures.put(methodName,
						new ArrayList<AssertionError>());

				processInstance.processEntryResults.put(methodName,
						new ArrayList<ProcessEntryResult>());
			}
		}
	}

	/**
	 * Iterates a copy because released classes are removed from processClasses_ inside the loop. A
	 * class whose release throws stays listed, and its error joins the process-level errors that
	 * getProcessResult later rethrows.
	 */
	private synchronized void releaseProcess() {

		final List<Class<? extends AbstractProcess<?, ?>>> processClassesCopy = new ArrayList<Class<? extends AbstractProcess<?, ?>>>(
				processClasses_);

		for (final Class<? extends AbstractProcess<?, ?>> processClass : processClassesCopy) {

			final ProcessInstance processInstance = processInstances_
					.get(processClass);

			if (processInstance == null) {
				continue;
			}

			final AbstractProcess<?, ?> process = processInstance.process;

			final String processName = processClass.getSimpleName();

			System.out.println("Releasing process: " + processName + "...");

			boolean released = true;

			try {
				process.release();
			} catch (final Throwable e) {
				if (processInstance.errors != null) {
					processInstance.errors.add(e);
				}
				e.printStackTrace();
				released = false;
				System.out
						.println("ERROR. While releasing process " + processName
								+ ".");
			}

			if (released) {
				System.out.println("Process " + processName + " released.");

				// After removal, a later runInstanceProcess on this instance skips the process.
				processClasses_.remove(processClass);
			}
		}
	}

	/**
	 * Declared process classes in annotation order; the list shrinks as processes are released.
	 */
	private final List<Class<? extends AbstractProcess<?, ?>>> processClasses_ = new ArrayList<Class<? extends AbstractProcess<?, ?>>>();

	/**
	 * The registered test instance of each subclass, keyed by its runtime class.
	 */
	private static Map<Class<? extends TestsWithProcessesBefore>, TestsWithProcessesBefore> instances = new HashMap<Class<? extends TestsWithProcessesBefore>, TestsWithProcessesBefore>();

	/**
	 * Filled only on the registered instance; other instances read it through getProcessInstances.
	 */
	private final Map<Class<? extends AbstractProcess<?, ?>>, ProcessInstance> processInstances_ = new HashMap<Class<? extends AbstractProcess<?, ?>>, ProcessInstance>();

	/**
	 * Reflects any subclass's run, because the flag is static.
	 */
	protected final boolean isProcessRunning() {

		return running;
	}

	/**
	 * Walks up the generic superclass chain and returns the nearest parameterized type. For A
	 * extends B and B extends Base<String, Integer>, A's superclass B is a plain Class, so it
	 * moves on and returns Base<String, Integer>. Reaching null above Object ends in the
	 * exception.
	 */
	private static ParameterizedType getParameterizedTypeSuperclass(
			final Class<? extends AbstractProcess<?, ?>> c) {

		Type type = c.getGenericSuperclass();

		while (type != null) {

			if (ParameterizedType.class.isInstance(type)) {

				return (ParameterizedType) type;
			}

			type = ((Class<?>) type).getGenericSuperclass();
		}

		throw new RuntimeException("Not implemented.");
	}

	/**
	 * Matches currentClass against the first type argument of each process class's nearest
	 * parameterized superclass. If two processes share that type, whichever comes first in the
	 * HashMap's key iteration wins.
	 */
	protected final <X> X getProcessCurrentOfType(final Class<X> currentClass)
			throws Exception {

		Preconditions.checkNotNull(currentClass, "currentClass");

		for (Class<? extends AbstractProcess<?, ?>> c : getProcessInstances()
				.keySet()) {

			final ParameterizedType parameterizedType = getParameterizedTypeSuperclass(c);

			final Type currentType = parameterizedType.getActualTypeArguments()[0];

			if (areSameTypes(currentClass, currentType)) {

				@SuppressWarnings("unchecked")
				final X x = getProcessCurrent((Class<? extends AbstractProcess<X, ?>>) c);

				return x;
			}
		}

		throw new IllegalArgumentException(
				"Cannot find process class for currentClass: "
						+ currentClass.getName());
	}

	/**
	 * When a test method calls this during runTests, the current entry's result is kept out of the
	 * XML report. The failures and errors it recorded are still counted.
	 */
	protected final void ignoreThisOneInProcess() {
		ignoreThisOnesThreadLocal.set(true);
	}

	/**
	 * Walks the stack from the innermost frame outwards and returns the first method name equal to
	 * any test method name. A caller that merely shares a test method's name also matches. Returns
	 * null when no frame matches, which means the call came from outside a test method.
	 */
	private String getCurrentTestMethodName() {

		for (final StackTraceElement ste : new Exception().getStackTrace()) {

			final String methodName = ste.getMethodName();

			for (final Method testMethod : testMethods) {
				if (methodName.equals(testMethod.getName())) {
					return methodName;
				}
			}
		}

		return null;
	}

	/**
	 * Example: with current index 500, two failures and one error for the method, and one
	 * process-level error, the summary is "Runs: 500, Failures: 2, Errors: 1 (+1)".
	 */
	private static String composeTestSummary(
			final ProcessInstance processInstance, final String testMethodName) {

		final int count = processInstance.process.getCurrentIndex();

		final List<Throwable> methodErrors = processInstance.methodErrors
				.get(testMethodName);

		final List<AssertionError> methodFailures = processInstance.methodFailures
				.get(testMethodName);

		return "Runs: " + count + ", Failures: " + methodFailures.size()
				+ ", Errors: " + methodErrors.size() + " (+"
				+ processInstance.errors.size() + ")";
	}

	/**
	 * Rebuilds the throwable with the summary prefixed to its message. It tries a public (String)
	 * constructor, then (Object), which AssertionError has, then (String, String, String), which
	 * gets two empty strings. For a failure with message "expected 2", the new message reads
	 * "Runs: 3, Failures: 1, Errors: 0 (+0), Sample: expected 2".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T recomposeThrowable(T error,
			final String summary) {

		final StackTraceElement[] stackTrace = error.getStackTrace();

		T newError = error;

		final Class<? extends Throwable> errorClass = error.getClass();

		Constructor<? extends Throwable> constructor;

		try {
			constructor = errorClass.getConstructor(String.class);
		} catch (final Throwable e1) {
			try {
				constructor = errorClass.getConstructor(Object.class);
			} catch (final Throwable e2) {
				try {
					constructor = errorClass.getConstructor(String.class,
							String.class, String.class);
				} catch (final Throwable e3) {
					constructor = null;
				}
			}
		}

		if (constructor != null) {

			final String message = summary + ", Sample: " + error.getMessage();
			try {

				final Object o;

				if (constructor.getParameterTypes().length == 1) {
					o = constructor.newInstance(message);
				} else {
					o = constructor.newInstance(message, "", "");
				}

				newError = (T) o;

			} catch (final Throwable e) {
				// keep the original error
			}
		}

		// Copies the original trace, so the rebuilt error still points at the code that failed.
		// When no constructor worked, this simply re-sets the original's own trace.
		newError.setStackTrace(stackTrace);

		return newError;
	}

	/**
	 * Chooses the process that the no-argument accessors act on: zero processes is an error, and a
	 * single process is returned directly.
	 */
	private final ProcessInstance getUniqueProcessInstance() {

		final int instanceCount = getProcessInstances().size();

		switch (instanceCount) {

		case 0:

			throw new IllegalStateException(
					"Cannot call getUniqueProcessInstance() with zero process.");

		case 1:

			return getProcessInstances().values().iterator().next();

		// With several processes, the calling test method's @WhileProcessing must name exactly one
		// process class; otherwise the call fails.
		default:

			final String testMethodName = getCurrentTestMethodName();

			for (final Method testMethod : testMethods) {
				final WhileProcessing whileProcessing = testMethod
						.getAnnotation(WhileProcessing.class);
				if (whileProcessing != null && testMethod.getName().equals(testMethodName)) {

					final Class<? extends AbstractProcess<?, ?>> processClasses[] = whileProcessing
							.value();

					if (processClasses != null && processClasses.length == 1) {
						return getInitializedProcessInstance(processClasses[0]);
					}
				}
			}

			throw new IllegalStateException(
					"Cannot call getUniqueProcessInstance() with more than one process: "
							+ getProcessInstances().keySet().iterator().next()
									.getSimpleName() + ", etc.");
		}
	}

	protected final int getProcessCurrentIndex() throws Exception {

		return getProcessCurrentIndex(getUniqueProcessInstance());
	}

	/**
	 * Fails with IllegalStateException when the class is not one of the initialized processes.
	 */
	protected final int getProcessCurrentIndex(
			final Class<? extends AbstractProcess<?, ?>> processClass)
			throws Exception {

		return getProcessCurrentIndex(getInitializedProcessInstance(processClass));
	}

	private final int getProcessCurrentIndex(
			final ProcessInstance processInstance) throws Exception {
		
		return processInstance.process.getCurrentIndex();
	}

	/**
	 * While processes run, this returns the process's current value. Outside a run it first
	 * rethrows the calling method's first recorded problem, in this priority: method error, then
	 * method failure, then process-level error. It reaches getCurrent only when none of these
	 * exist.
	 */
	protected final <X> X getProcessCurrent(
			final Class<? extends AbstractProcess<X, ?>> processClass)
			throws Exception {

		Preconditions.checkNotNull(processClass, "processClass");

		final ProcessInstance processInstance = getInitializedProcessInstance(processClass);

		// Outside a run, the test method is being replayed by JUnit on its own, so recorded
		// problems must surface now to fail that test.
		if (!running) {

			final String testMethodName = getCurrentTestMethodName();

			if (testMethodName == null) {
				throw new IllegalStateException(
						"Calling getProcessCurrent() from outside a test method.");
			}

			final String summary = composeTestSummary(processInstance,
					testMethodName);

			Throwable error = null;

			final List<Throwable> methodErrors = processInstance.methodErrors
					.get(testMethodName);

			if (!methodErrors.isEmpty()) {
				error = methodErrors.get(0);
			}

			if (error == null) {

				final List<AssertionError> methodFailures = processInstance.methodFailures
						.get(testMethodName);

				if (!methodFailures.isEmpty()) {

					final AssertionError failure = methodFailures.get(0);

					throw recomposeThrowable(failure, summary);
				}

				if (!processInstance.errors.isEmpty()) {
					error = processInstance.errors.get(0);
				}
			}

			if (error != null) {

				// Error and Exception subclasses are rebuilt with the summary prefix; any other
				// Throwable is wrapped with the summary as message.
				if (Error.class.isInstance(error)) {
					throw recomposeThrowable((Error) error, summary);
				}

				if (Exception.class.isInstance(error)) {
					throw recomposeThrowable((Exception) error, summary);
				}

				throw new RuntimeException(summary, error);
			}
		}

		@SuppressWarnings("unchecked")
		final X current = (X) processInstance.process.getCurrent();

		return current;
	}

	/**
	 * True for an exact match, or when an array class's component type equals a generic array
	 * type's component type.
	 */
	private static boolean areSameTypes(final Class<?> c, final Type t) {

		if (c.equals(t)) {
			return true;
		}

		if (c.isArray() && GenericArrayType.class.isInstance(t)) {

			if (c.getComponentType().equals(
					((GenericArrayType) t).getGenericComponentType())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Like getProcessCurrentOfType, but matches the second type argument and returns that
	 * process's result.
	 */
	protected final <X> X getProcessResultOfType(final Class<?> resultClass)
			throws Exception {

		Preconditions.checkNotNull(resultClass, "resultClass");

		for (Class<? extends AbstractProcess<?, ?>> c : getProcessInstances()
				.keySet()) {

			final ParameterizedType parameterizedType = getParameterizedTypeSuperclass(c);

			final Type resultType = parameterizedType.getActualTypeArguments()[1];

			if (areSameTypes(resultClass, resultType)) {

				@SuppressWarnings("unchecked")
				final X x = getProcessResult((Class<? extends AbstractProcess<?, X>>) c);

				return x;
			}
		}

		throw new IllegalArgumentException(
				"Cannot find process class for resultClass: "
						+ resultClass.getName());
	}

	/**
	 * Refuses while the static flag is set or while the lock file exists. It rethrows the first
	 * process-level error unchanged, without the summary that getProcessCurrent adds.
	 */
	protected final <X> X getProcessResult(
			final Class<? extends AbstractProcess<?, X>> processClass)
			throws Exception {

		Preconditions.checkNotNull(processClass, "processClass");

		if (running || lockFile.exists()) {
			throw new IllegalStateException("Process are still running.");
		}

		final ProcessInstance processInstance = getInitializedProcessInstance(processClass);

		if (!processInstance.errors.isEmpty()) {

			final Throwable error = processInstance.errors.get(0);

			if (Error.class.isInstance(error)) {
				throw (Error) error;
			}
			if (Exception.class.isInstance(error)) {
				throw (Exception) error;
			}

			throw new RuntimeException(error);
		}

		@SuppressWarnings("unchecked")
		final X result = (X) processInstance.process.getResult();

		return result;
	}

	/**
	 * Shared by all subclasses in the JVM; true only inside runProcess.
	 */
	private static boolean running = false;

	/**
	 * Called before each test method. Only the first call per class runs the processes; later
	 * calls return at runProcess's haveBeenRun check.
	 */
	@Before
	public final void setUpProcess() throws Exception {

		if (!running) {
			runProcess();
		}
	}

	/**
	 * Resolved against the working directory. While it exists, runProcess refuses to start and
	 * getProcessResult refuses to answer.
	 */
	final File lockFile = new File("target", getClass().getSimpleName()
			+ ".lock");

	/**
	 * Subclasses whose processes were already started, so each class runs its processes at most
	 * once per JVM.
	 */
	private static Set<Class<? extends TestsWithProcessesBefore>> haveBeenRun = new HashSet<Class<? extends TestsWithProcessesBefore>>();

	/**
	 * The lock file is checked before haveBeenRun, so a leftover lock fails every later test of
	 * the class, not only the first one.
	 */
	private synchronized void runProcess() throws IOException,
			IllegalArgumentException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		if (running) {
			return;
		}

		if (lockFile.exists()) {
			// The message gives the lock's modification time and canonical path so it can be found
			// and removed.
			throw new IllegalStateException("Lock file exists ("
					+ new DateTime(lockFile.lastModified()) + "): "
					+ lockFile.getCanonicalPath());
		}

		final Class<? extends TestsWithProcessesBefore> thisClass = getClass();

		if (haveBeenRun.contains(thisClass)) {
			return;
		}

		// The lock and the flag are set before running and cleared in finally, so both are reset
		// even when execution throws.
		FileUtils.touch(lockFile);

		running = true;

		haveBeenRun.add(thisClass);

		try {
			runInstanceProcess();
		} finally {
			lockFile.delete();

			running = false;
		}
	}

	/**
	 * Looks up the registered instance's map by process class and fails for a class that was not
	 * initialized.
	 */
	private ProcessInstance getInitializedProcessInstance(
			final Class<? extends AbstractProcess<?, ?>> processClass) {

		final String processName = processClass.getSimpleName();

		final ProcessInstance processInstance = getProcessInstances().get(
				processClass);

		if (processInstance == null) {
			throw new IllegalStateException(
					"Process has not been initialized: " + processName);
		}

		return processInstance;
	}

	/**
	 * Always resolves to the registered instance's map, whichever instance the call is made on.
	 */
	private Map<Class<? extends AbstractProcess<?, ?>>, ProcessInstance> getProcessInstances() {

		final Class<? extends TestsWithProcessesBefore> thisClass = getClass();

		final TestsWithProcessesBefore instance = instances.get(thisClass);

		if (instance == null) {
			throw new IllegalStateException(
					"Instance has not been initialized for: " + thisClass);
		}

		return instance.processInstances_;
	}

	/**
	 * Matches the exact runtime class of the process against this object's own processInstances_,
	 * which is filled only on the registered instance.
	 */
	private ProcessInstance getInitializedProcessInstance(
			final AbstractProcess<?, ?> process) {

		final String processName = process.getClass().getSimpleName();

		for (final Map.Entry<Class<? extends AbstractProcess<?, ?>>, ProcessInstance> entry : processInstances_
				.entrySet()) {

			final Class<?> c = entry.getKey();

			if (c.equals(process.getClass())) {
				return entry.getValue();
			}
		}

		throw new IllegalStateException("Process has not been initialized: "
				+ processName);
	}

	/**
	 * Executes the remaining processes in declaration order, writes both reports for each one, and
	 * always releases all of them in finally.
	 */
	private void runInstanceProcess() throws IOException,
			IllegalArgumentException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		try {

			for (final Class<? extends AbstractProcess<?, ?>> processClass : processClasses_) {

				final String processName = processClass.getSimpleName();

				final ProcessInstance processInstance = getInitializedProcessInstance(processClass);

				System.out.println("Executing process: " + processName + "...");

				final long start = System.currentTimeMillis();

				// Lists created by initProcess must still be empty. A non-empty list stops the
				// loop with an AssertionError, and the finally block still releases the processes.
				Assert.assertTrue("Error list is not empty.",
						processInstance.errors.isEmpty());

				for (final Method testMethod : testMethods) {

					final String testMethodName = testMethod.getName();

					Assert.assertTrue("Error list is not empty for: "
							+ testMethodName + "()",
							processInstance.methodErrors.get(testMethodName)
									.isEmpty());

					Assert.assertTrue("Failure list is not empty for: "
							+ testMethodName + "()",
							processInstance.methodFailures.get(testMethodName)
									.isEmpty());
				}

				boolean success = false;

				// Any Throwable from execute becomes a process-level error instead of propagating,
				// so the reports are still written and later processes still execute.
				try {
					processInstance.process.execute();
					success = true;
				} catch (final Throwable e) {
					success = false;
					processInstance.errors.add(e);
					e.printStackTrace(System.out);
				}

				final long elapsed = System.currentTimeMillis() - start;

				System.out.println();
				if (success) {
					System.out.print("SUCCESS. Process " + processName
							+ " done in " + elapsed + " ms.");
				} else {
					System.out.print("ERROR. In process " + processName
							+ " after " + elapsed + " ms.");
				}
				processInstance.process.cliProgress.end();

				// The XML report is written first. An IOException from it skips the standard
				// report and the remaining processes, but releaseProcess still runs.
				emitProcessEntryReport(processInstance);
				emitStandardReport(processInstance);
			}
		} finally {

			releaseProcess();
		}
	}

	/**
	 * Per-thread flag that lets the running test method exclude its entry result. It is reset to
	 * false before each invocation in runTests.
	 */
	private static final ThreadLocal<Boolean> ignoreThisOnesThreadLocal = new ThreadLocal<Boolean>();

	/**
	 * Caps the failures and the errors detailed per test method in the standard report; beyond the
	 * cap a "(...)" line follows.
	 */
	private final static int MAX_ERROR_DETAILS = 10;

	/**
	 * Invokes each eligible test method once for one process entry and sorts each outcome into
	 * that method's failure or error list.
	 */
	final void runTests(final AbstractProcess<?, ?> process,
			final ProcessEntry processEntry) {

		Preconditions.checkNotNull(process);

		final ProcessInstance processInstance = getInitializedProcessInstance(process);

		for (final Method testMethod : testMethods) {

			final WhileProcessing whileProcessing = testMethod
					.getAnnotation(WhileProcessing.class);

			final WillReportAfterProcesses willReportAfterProcesses = testMethod
					.getAnnotation(WillReportAfterProcesses.class);

			// Methods marked @WillReportAfterProcesses and methods without @WhileProcessing are
			// never invoked here. An empty @WhileProcessing value means the method runs for every
			// process.
			if (willReportAfterProcesses == null && whileProcessing != null) {

				final Class<? extends AbstractProcess<?, ?>> whileProcessingProcesses[] = whileProcessing
						.value();

				if (whileProcessingProcesses != null
						&& whileProcessingProcesses.length != 0) {

					boolean found = false;

					for (final Class<? extends AbstractProcess<?, ?>> c : whileProcessingProcesses) {

						// isAssignableFrom lets a listed class also match its subclasses.
						if (c.isAssignableFrom(process.getClass())) {

							found = true;
							break;
						}
					}

					if (!found) {
						continue;
					}
				}

				final String testMethodName = testMethod.getName();

				final List<Throwable> errors = processInstance.methodErrors
						.get(testMethodName);

				final List<AssertionError> failures = processInstance.methodFailures
						.get(testMethodName);

				final List<ProcessEntryResult> results = processInstance.processEntryResults
						.get(testMethodName);

				// A null entry still runs the tests and counts their problems, but produces no
				// per-entry result for the XML report.
				final ProcessEntryResult result = processEntry == null ? null
						: new ProcessEntryResult(processEntry);

				final long start = System.currentTimeMillis();

				ignoreThisOnesThreadLocal.set(false);

				try {

					testMethod.invoke(this);

				} catch (final InvocationTargetException e) {

					// Reflection wraps whatever the test threw. An AssertionError counts as a
					// failure and anything else as an error; the wrapper itself is recorded only
					// when it carries no cause.
					final Throwable cause = e.getTargetException();

					if (cause == null) {
						setResultError(result, e);
						errors.add(e);
					} else if (AssertionError.class.isInstance(cause)) {
						setResultFailure(result, (AssertionError) cause);
						failures.add((AssertionError) cause);
					} else {
						setResultError(result, cause);
						errors.add(cause);
					}

				} catch (final AssertionError e) {
					setResultFailure(result, e);
					failures.add(e);
				} catch (final Throwable e) {
					setResultError(result, e);
					errors.add(e);
				}

				// The result is listed before its elapsed time is set. It is the same object, so
				// the XML written later still sees the time.
				if (result != null && !ignoreThisOnesThreadLocal.get().booleanValue()) {
					results.add(result);
				}

				final long elapsed = System.currentTimeMillis() - start;

				setResultElapsedMs(result, elapsed);
			}
		}
	}

	/**
	 * The three setters do nothing when result is null, which happens when no entry was given.
	 */
	private static void setResultError(final ProcessEntryResult result,
			final Throwable e) {

		if (result != null) {
			result.setError(e);
		}
	}

	private static void setResultFailure(final ProcessEntryResult result,
			final AssertionError e) {

		if (result != null) {
			result.setFailure(e);
		}
	}

	private static void setResultElapsedMs(final ProcessEntryResult result,
			final long elapsed) {

		if (result != null) {
			result.setElapsedMs(elapsed);
		}
	}

	/**
	 * Report index 1 is reserved for this per-process summary; test-made reports start at 2.
	 */
	private void emitStandardReport(final ProcessInstance processInstance)
			throws IllegalArgumentException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		final String processName = processInstance.process.getClass()
				.getSimpleName();

		final Report r = instantiateReport(processName, 1, getReportCount());

		try {

			{
				// Problems that escaped execute or release, counted apart from those of the test
				// methods.
				final int errorCount = processInstance.errors.size();

				switch (errorCount) {
				case 0:
					r.info("No error at process level.");
					break;
				case 1:
					r.error("One error at process level.");
					break;
				default:
					r.error(errorCount + " errors at process level.");
					break;
				}
			}
			final List<Throwable> totalMethodErrors = new ArrayList<Throwable>();
			final List<AssertionError> totalMethodFailures = new ArrayList<AssertionError>();
			{
				// methodErrors and methodFailures have the same keys, because initProcess fills
				// both from testMethods.
				final Set<String> testMethodNames = processInstance.methodErrors
						.keySet();

				for (final String methodName : testMethodNames) {
					totalMethodErrors.addAll(processInstance.methodErrors
							.get(methodName));
					totalMethodFailures.addAll(processInstance.methodFailures
							.get(methodName));
				}
			}
			{
				final int totalMethodErrorCount = totalMethodErrors.size();
				final int totalMethodFailureCount = totalMethodFailures.size();

				switch (totalMethodFailureCount) {
				case 0:
					r.info("No failure at test level.");
					break;
				case 1:
					r.error("One failure at test level.");
					break;
				default:
					r.error(totalMethodFailureCount + " failures at test level.");
					break;
				}

				switch (totalMethodErrorCount) {
				case 0:
					r.info("No error at test level.");
					break;
				case 1:
					r.error("One error at test level.");
					break;
				default:
					r.error(totalMethodErrorCount + " errors at test level.");
					break;
				}
			}

			r.info("Summary:");
			r.info("Test Method", "Runs", "Failures", "Errors");

			// The Runs column shows the process's current index for every method, not how many
			// times that method was actually invoked.
			final int count = processInstance.process.getCurrentIndex();
			final Set<String> testMethodNames = processInstance.methodErrors
					.keySet();

			// The TreeSet sorts method names so the table has a stable alphabetical order.
			for (final String testMethodName : new TreeSet<String>(
					testMethodNames)) {

				final List<Throwable> methodErrors = processInstance.methodErrors
						.get(testMethodName);

				final List<AssertionError> methodFailures = processInstance.methodFailures
						.get(testMethodName);

				r.infoDetail(testMethodName + "()", count,
						methodFailures.size(), methodErrors.size());
			}

			for (final String testMethodName : new TreeSet<String>(
					testMethodNames)) {

				final String summary = composeTestSummary(processInstance,
						testMethodName);

				final List<Throwable> methodErrors = processInstance.methodErrors
						.get(testMethodName);

				final List<AssertionError> methodFailures = processInstance.methodFailures
						.get(testMethodName);

				if (methodErrors.isEmpty() && methodFailures.isEmpty()) {
					continue;
				}

				r.error(testMethodName + "(): " + summary);

				// With 12 failures, the first 10 are detailed and one "(...)" line follows; errors
				// are handled the same way.
				for (int i = 0; i < methodFailures.size() && i < MAX_ERROR_DETAILS; ++i) {
					r.errorDetail(methodFailures.get(i));
				}

				if (methodFailures.size() > MAX_ERROR_DETAILS) {
					r.errorDetail("(...)");
				}

				for (int i = 0; i < methodErrors.size() && i < MAX_ERROR_DETAILS; ++i) {
					r.errorDetail(methodErrors.get(i));
				}

				if (methodErrors.size() > MAX_ERROR_DETAILS) {
					r.errorDetail("(...)");
				}
			}

		} finally {
			// send runs in finally, so a partly built report is still delivered when building it
			// throws.
			r.send();
		}
	}

	/**
	 * Writes target/processentry-report/<process simple name>.xml in UTF-8, with one testMethod
	 * element per method holding one processentry element per kept result. The error and failure
	 * attributes appear only when set.
	 */
	private static void emitProcessEntryReport(
			final ProcessInstance processInstance) throws IOException {

		final File file = new File("target/processentry-report/"
				+ processInstance.process.getClass().getSimpleName() + ".xml");

		FileUtils.forceMkdir(file.getParentFile());

		final OutputStream os = new FileOutputStream(file);
		try {

			final PrintWriter pw = new PrintWriter(new OutputStreamWriter(os,
					"UTF-8"));

			pw.println("<processentry-report>");

			for (final Map.Entry<String, List<ProcessEntryResult>> e : processInstance.processEntryResults
					.entrySet()) {

				final String testMethodName = e.getKey();

				final List<ProcessEntryResult> results = e.getValue();

				pw.println("<testMethod name=\"" + testMethodName + "\">");

				if (results != null) {
					for (final ProcessEntryResult result : results) {

						pw.print("\t<processentry id=\""
								+ xmlEncode(result.getProcessEntryId())
								+ "\" elapsed=\"" + result.getElapsedMs()
								+ "\"");

						printReportXmlAttribute(pw, "errorClassName",
								result.getErrorClassName());

						printReportXmlAttribute(pw, "errorMessage",
								result.getErrorMessage());

						printReportXmlAttribute(pw, "failureClassName",
								result.getFailureClassName());

						printReportXmlAttribute(pw, "failureMessage",
								result.getFailureMessage());

						pw.println("/>");
					}
				}

				pw.println("</testMethod>");
			}

			pw.println("</processentry-report>");

			pw.flush();

		} finally {
			// Closing os also releases the writer chain, whose buffered output was flushed just
			// above.
			os.close();
		}
	}

	private static void printReportXmlAttribute(final PrintWriter pw,
			final String name, final String value) {

		if (value != null) {

			// Null values are skipped entirely, so an entry with no problem carries only id and
			// elapsed.
			pw.print(" " + name + "=\"" + xmlEncode(value) + "\"");
		}
	}

	/**
	 * The ampersand is replaced first so that the entities added afterwards are not escaped twice.
	 * For example, a<"b" becomes a&lt;&quot;b&quot;.
	 */
	private static String xmlEncode(final String s) {

		return s.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Starts at 2 because index 1 belongs to each process's standard report. Only the registered
	 * instance's counter is advanced.
	 */
	private int reportIndex = 2;

	/**
	 * Names the report after the class and the calling test method. The index comes from the
	 * registered instance and advances only after the report is created.
	 */
	protected final Report createReport() {

		final String testMethodName = getCurrentTestMethodName();

		final TestsWithProcessesBefore instance = instances.get(getClass());

		final Report r;

		try {

			r = instantiateReport(getClass().getSimpleName() + "."
					+ testMethodName + "()", instance.reportIndex, getReportCount());

		} catch (final RuntimeException e) {
			// Runtime exceptions pass through unchanged; checked reflection exceptions are
			// wrapped, because this method declares none.
			throw e;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}

		++instance.reportIndex;

		return r;
	}

	private final int getReportCount() {

		int reportCount = 1;

		for (final Method testMethod : testMethods) {

			if (testMethod.isAnnotationPresent(WillReportAfterProcesses.class)) {
				++reportCount;
			}
		}
		return reportCount;
	}

	/**
	 * getConstructor finds only public constructors; any lookup exception counts as absent.
	 */
	private static boolean hasConstructor(final Class<?> c,
			final Class<?>... params) {

		try {
			c.getConstructor(params);
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private Report instantiateReport(final String name, final int index,
			final int count) throws IllegalArgumentException,
			SecurityException, InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		final Class<? extends TestsWithProcessesBefore> thisClass = getClass();

		final ReportTo reportTo = thisClass.getAnnotation(ReportTo.class);

		if (reportTo == null) {
			return new SystemOutReport(name, index, count);
		}

		final List<Report> reports = new ArrayList<Report>();

		for (final Class<? extends Report> reportClass : reportTo.value()) {

			final Report r;

			if (hasConstructor(reportClass, String.class, int.class, int.class)) {

				r = reportClass.getConstructor(String.class, int.class,
						int.class).newInstance(name, index, count);

			} else if (hasConstructor(reportClass, String.class)) {

				r = reportClass.getConstructor(String.class)
						.newInstance(name);

			} else {
				r = reportClass.newInstance();
			}

			reports.add(r);
		}

		return new CompositeReport(reports);
	}
}
