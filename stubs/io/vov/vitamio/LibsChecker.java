// Stand-in for the Vitamio decoder library check; the stand-in player needs no native decoders.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
	public static boolean checkVitamioLibs(Activity activity, int requestCode) {
		// Always true here; Vitamio first checks its native libraries and returns false while they
		// are not ready.
		return true;
	}
}
