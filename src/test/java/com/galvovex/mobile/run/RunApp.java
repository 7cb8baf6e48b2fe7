/*
 * Runs AppDriver through JUnit, prints each failure's stack trace, and exits with 0 only when
 * every test passed.
 */
package com.galvovex.mobile.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** Starts the app from its launcher in Robolectric (README); AppDriver does the run. */
public class RunApp {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppDriver.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
