/*
 * Runs a Java assert on a condition, optionally with a message; it has no effect unless assertions
 * are enabled.
 */
package util;

public class Asserter{
	public static void check(final boolean b){
		assert b;
	}
	public static void check(final boolean b,final String msg){
		assert b:msg;
	}
}
