/*
 * Forwards v, d, i, w and e calls to android.util.Log under the caller's tag only when the LOG
 * constant is true; with it false, every call does nothing.
 */
package fr.welmevio.solemwf.data_model;

public class Log {
	
	private static final boolean LOG = false;

	public static void v(String caller_class, String text) {
		if (LOG) {
			android.util.Log.v(caller_class, text);
		}
	}
	public static void d(String caller_class, String text) {
		if (LOG) {
			android.util.Log.d(caller_class, text);
		}
	}
	public static void i(String caller_class, String text) {
		if (LOG) {
			android.util.Log.i(caller_class, text);
		}
	}
	public static void w(String caller_class, String text) {
		if (LOG) {
			android.util.Log.w(caller_class, text);
		}
	}
	public static void e(String caller_class, String text) {
		if (LOG) {
			android.util.Log.e(caller_class, text);
		}
	}
}
