/*
 * Abstract sink for info and error messages, each with a detail variant, plus a send() step.
 */
package net.telvito.base.testutil.processes;

public abstract class Report {

	public abstract void info(final Object... objects);

	public abstract void infoDetail(final Object... objects);

	public abstract void error(final Object... objects);

	public abstract void errorDetail(final Object... objects);

	public abstract void send();

	protected Report() {
	}

}
