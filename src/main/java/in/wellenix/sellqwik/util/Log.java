/*
 * Wraps android.util.Log so that debug, info and error messages are written only when
 * Constant.DEBUG is set. Otherwise every call does nothing.
 */
package in.wellenix.sellqwik.util;

import in.wellenix.sellqwik.screens.utils.Constant;

public class Log {

	public static void d(String tag, String msg) {
		if (Constant.DEBUG)
			android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (Constant.DEBUG)
			android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (Constant.DEBUG)
			android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (Constant.DEBUG)
			android.util.Log.e(tag, msg, tr);
	}
}
