/*
 * Vibrates the device for the given milliseconds through the activity's vibrator system service.
 */
package com.galberex.hp.util;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

public class VibratorUtil {
	public static void vibrate2(Activity activity, long milliseconds) {
		Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
}
