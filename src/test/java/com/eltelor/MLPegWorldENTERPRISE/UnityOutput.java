/*
 * Tees System.out into a buffer and onto the console saved at class load; close puts that console
 * back.
 */
package com.eltelor.MLPegWorldENTERPRISE;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/** Records what the UnityPlayer stand-in prints (what reaches Unity), still echoing it. */
final class UnityOutput {
	private static final PrintStream console = System.out;
	private final ByteArrayOutputStream seen = new ByteArrayOutputStream();

	UnityOutput() {
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				seen.write(b);
				console.write(b);
			}
		}, true));
	}

	String text() {
		return seen.toString();
	}

	int count(String line) {
		// Limit -1 keeps trailing empty parts, so "a x b x" split on "x" gives three parts: two
		// matches.
		return text().split(java.util.regex.Pattern.quote(line), -1).length - 1;
	}

	void close() {
		System.setOut(console);
	}
}
