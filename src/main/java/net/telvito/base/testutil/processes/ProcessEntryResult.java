/*
 * Holds the outcome of one process entry: its id, its elapsed milliseconds, and the class name and
 * message of an error or an assertion failure. The constructor keeps only the entry's id, and the
 * other fields are filled in afterwards through the setters.
 */
package net.telvito.base.testutil.processes;

import static com.google.common.base.Preconditions.checkNotNull;

class ProcessEntryResult {

	public ProcessEntryResult(final ProcessEntry processEntry) {

		// A null entry throws NullPointerException with the message "processEntry"; the entry
		// itself is not kept.
		this.processEntryId = checkNotNull(processEntry, "processEntry")
				.getProcessEntryId();
	}

	private final String processEntryId;

	private long elapsedMs;

	/**
	 * These four stay null until a setter is called, and null here means no error or failure was
	 * recorded; a second call overwrites the first.
	 */
	private String errorClassName;

	private String errorMessage;

	private String failureClassName;

	private String failureMessage;

	public void setError(final Throwable error) {

		this.errorClassName = error.getClass().getName();

		this.errorMessage = error.getMessage();
	}

	public void setFailure(final AssertionError failure) {

		this.failureClassName = failure.getClass().getName();

		this.failureMessage = failure.getMessage();
	}

	public void setElapsedMs(final long elapsedMs) {

		this.elapsedMs = elapsedMs;
	}

	public String getProcessEntryId() {

		return processEntryId;
	}

	public long getElapsedMs() {

		return elapsedMs;
	}

	public String getErrorClassName() {

		return errorClassName;
	}

	public String getErrorMessage() {

		return errorMessage;
	}

	public String getFailureClassName() {

		return failureClassName;
	}

	public String getFailureMessage() {

		return failureMessage;
	}

}
