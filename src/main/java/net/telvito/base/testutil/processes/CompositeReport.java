/*
 * A Report that passes each call, with the same argument array, to every report in the given
 * iterable, in iteration order.
 */
package net.telvito.base.testutil.processes;

import static com.google.common.base.Preconditions.checkNotNull;

class CompositeReport extends Report {

	private final Iterable<Report> reports;

	/**
	 * The iterable is walked again on each call, so later changes to it take effect; an empty one
	 * makes every call do nothing.
	 */
	public CompositeReport(final Iterable<Report> reports) {

		this.reports = checkNotNull(reports, "reports");
	}

	@Override
	public void info(final Object... objects) {

		for (final Report report : reports) {

			report.info(objects);
		}
	}

	@Override
	public void infoDetail(final Object... objects) {

		for (final Report report : reports) {

			report.infoDetail(objects);
		}
	}

	@Override
	public void error(final Object... objects) {

		for (final Report report : reports) {

			report.error(objects);
		}
	}

	@Override
	public void errorDetail(final Object... objects) {

		for (final Report report : reports) {

			report.errorDetail(objects);
		}
	}

	@Override
	public void send() {

		for (final Report report : reports) {

			report.send();
		}
	}
}
