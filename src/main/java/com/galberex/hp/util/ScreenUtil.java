/*
 * Helpers for view measurement, screen size and density conversion, using the display metrics from
 * O2obApplication. initBarHeights reads bar heights from the private "screen" preferences.
 */
package com.galberex.hp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.AppContextHolder;

public class ScreenUtil {
	
	/**
	 * Measuring with UNSPECIFIED in both directions gives the size the view asks for with no
	 * parent limit. It also overwrites the view's current measured size.
	 */
	public static int measureHeight(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return v.getMeasuredHeight();
	}
	
	public static int measureWidth(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return v.getMeasuredWidth();
	}
	
	public static void initBarHeights() {
		SharedPreferences screen = AppContextHolder.appContext.getSharedPreferences(
				"screen", Context.MODE_PRIVATE);
		int defaltStatusBarHeight = 75;
		
		int status_bar_height = screen.getInt("status_bar_height", 
				defaltStatusBarHeight);
		int navigation_bar_height = screen.getInt(
				"navigation_bar_height", 0);
		
	}
	
	public static int getScreenHeight() {
		return O2obApplication.getInstance().getDisplayMetrics().heightPixels;
	}
	
	public static int getScreenWidth() {
		return O2obApplication.getInstance().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * Adding 0.5 before truncation rounds positive values to the nearest pixel. At density 2.0,
	 * 10.3 dp gives 20.6 + 0.5 = 21.1, which truncates to 21 px. spToPx does the same with
	 * scaledDensity, which also includes the user's font scale.
	 */
	public static int dpToPx(float dpValue) {
	     return (int)(dpValue * O2obApplication.getInstance().getDisplayMetrics().density + 0.5f);
	}
	
	public static int spToPx(float spValue) {
	     return (int)(spValue * O2obApplication.getInstance().getDisplayMetrics().scaledDensity + 0.5f);
	}
}
