/*
 * Shows short toasts from any thread by posting to the main looper. Each post checks, at the time
 * it runs, whether this package owns the top task, and drops the toast if it does not. The two
 * String methods behave identically; showToastRes takes a string resource id.
 */
package com.galberex.hp.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.AppContextHolder;

public class ToastUtil {
	public static void showToast(final String message){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				boolean isAppForeground = AppUtil.isAppInForeground(O2obApplication.getInstance());
				if(isAppForeground){
					Toast.makeText(AppContextHolder.appContext, 
							message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public static void showToastInMain(final String message){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				boolean isAppForeground = AppUtil.isAppInForeground(O2obApplication.getInstance());
				if(isAppForeground){
					Toast.makeText(AppContextHolder.appContext, 
							message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public static void showToastRes(final int resId){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				boolean isAppForeground = AppUtil.isAppInForeground(O2obApplication.getInstance());
				if(isAppForeground){
					Toast.makeText(AppContextHolder.appContext, 
							resId, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
