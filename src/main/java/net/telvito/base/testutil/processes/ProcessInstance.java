/*
 * Holds one process with the problems gathered for it: a list of throwables plus keyed lists of
 * errors, assertion failures and entry results.
 */
package net.telvito.base.testutil.processes;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProcessInstance {

	public ProcessInstance(final AbstractProcess<?, ?> process) {

		this.process = checkNotNull(process, "process");
	}

	public final AbstractProcess<?, ?> process;

	public final List<Throwable> errors = new ArrayList<Throwable>();

	/**
	 * The collections are public, mutable and start empty; nothing here creates a key's list, so
	 * callers must add it first.
	 */
	public final Map<String, List<Throwable>> methodErrors = new HashMap<String, List<Throwable>>();

	public final Map<String, List<AssertionError>> methodFailures = new HashMap<String, List<AssertionError>>();

	public final Map<String, List<ProcessEntryResult>> processEntryResults = new HashMap<String, List<ProcessEntryResult>>();

}
