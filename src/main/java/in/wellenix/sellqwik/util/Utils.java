/*
 * Reads the installed app's versionCode from the package manager, giving 0 when its own package is
 * not found.
 */
package in.wellenix.sellqwik.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class Utils {

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}
}
