/*
 * Counts entries, printing a dot for each and the total at the end.
 */
package net.telvito.base.testutil.processes;

class CliProgress {

	private int count;

	int inc() {

		++count;

		System.out.print(".");

		return count;
	}

	void end() {

		System.out.println(" " + count + " entries.");
	}

}
