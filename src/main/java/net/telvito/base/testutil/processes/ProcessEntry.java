package net.telvito.base.testutil.processes;

/**
 * setCurrent() hands values implementing this to runTests as the entry.
 */
public interface ProcessEntry {

	/**
	 * used to name or index an individual result entry.
	 *
	 */
	String getProcessEntryId();

}
