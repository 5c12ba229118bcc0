/*
 * Report that buffers tab-separated lines in memory and prints the whole text to standard output
 * only when send is called. Its header line shows the index out of the count and the name, as in
 * "Report 2/3: Reporting.".
 */
package net.telvito.base.testutil.processes;

import com.google.common.base.Joiner;

public class SystemOutReport extends Report {

	private final StringBuilder text = new StringBuilder();

	public SystemOutReport(final String name, final int index, final int count) {

		text.append("Report " + index + "/" + count + ": " + name + "\n");
	}

	private void line(final String prefix, final Object... objects) {

		// Nulls are written as "null", so info("a", null, 3) appends "a\tnull\t3\n".
		text.append(prefix + Joiner.on('\t').useForNull("null").join(objects)
				+ "\n");
	}

	@Override
	public void info(final Object... objects) {

		line("", objects);
	}

	@Override
	public void infoDetail(final Object... objects) {

		line("\t", objects);
	}

	@Override
	public void error(final Object... objects) {

		line("ERROR. ", objects);
	}

	@Override
	public void errorDetail(final Object... objects) {

		line("\tERROR. ", objects);
	}

	@Override
	public void send() {

		System.out.print(text);
	}

}
