/*
 * Static helpers for an Android app. They cover reading the installed package's version, hiding
 * the soft keyboard, and checking whether this package owns the top running task. Others compare
 * the locale string resource, format DHCP addresses, build a spinning animation and a slide
 * animation, build an access-point config JSON from a MAC address, and pad views on older API
 * levels. The only shared state is the soft-cached logo bitmap. Several helpers read resources
 * through O2obApplication.getInstance() or AppContextHolder.appContext, so those must be
 * initialised before the helpers are called.
 */
package com.galberex.hp.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.chart.BitmapUtils;
import com.galberex.hp.core.AppContextHolder;
import com.galberex.hp.core.callback.TimeoutCallback;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class AppUtil {

	/**
	 * Held softly so the garbage collector may clear it under memory pressure;
	 * getDefaultLogoBitmap rebuilds it whenever it has been cleared.
	 */
	private static SoftReference<Bitmap> cachedBitmap;

	/**
	 * Looks up this app's own package with no extra flags and returns its versionName; a
	 * NameNotFoundException is only logged.
	 */
	public static String getVersionName(Activity activity) {
		PackageManager packageManager = activity.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(activity
					.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.printThrowable("O2obUtil", e);
		}

		return packageInfo.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.printThrowable("O2obUtil", e);
		}
		return packageInfo.versionCode;
	}

	/**
	 * The context must be an Activity; any other context fails the cast, and the exception is only
	 * logged. peekDecorView gives null before the decor view exists, and an unattached view has no
	 * window token, so both cases return without touching the input method manager.
	 */
	public static void hideKeyboard(Context context) {
		try {
			Activity activity = ((Activity) context);
			View view = activity.getWindow().peekDecorView();
			if (view != null) {
				if(view.getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		} catch (Exception e) {
			Logger.printThrowable("O2obUtil", e);
		}
	}

	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single top task is requested. The app counts as foreground when that task's top
		// activity belongs to this package; a null or empty list yields false.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo != null && !taskInfo.isEmpty()) {
			ComponentName componentInfo = taskInfo.get(0).topActivity;

			Logger.warn("O2obUtil", "topActivity:" + componentInfo.flattenToString());
			
			if (componentInfo.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each locale check reads the same R.string.locale resource. pt_PT and zh_TW need an exact
	 * match, startsWith("zh") accepts both zh_CN and zh_TW, and isChinaLocale looks only at the CN
	 * suffix.
	 */
	public static boolean isPortugueseLocale() {
		String locale = O2obApplication.getInstance().getResources()
				.getString(R.string.locale);
		return locale.equals("pt_PT");
	}
	
	public static boolean isEnglishLocale() {
		String locale = O2obApplication.getInstance().getResources()
				.getString(R.string.locale);
		return locale.startsWith("en");
	}

	public static boolean isChineseLocale() {
		String locale = O2obApplication.getInstance().getResources()
				.getString(R.string.locale);
		return locale.startsWith("zh");
	}
	
	public static boolean isTraditionalChineseLocale() {
		String locale = O2obApplication.getInstance().getResources()
				.getString(R.string.locale);
		return locale.equals("zh_TW");
	}
	
	public static boolean isChinaLocale() {
		String locale = O2obApplication.getInstance().getResources()
				.getString(R.string.locale);
		return locale.endsWith("CN");
	}

	public static String formatIpAddress(int ipAddress) {
		return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
				+ ((ipAddress >> 16) & 0xFF) + "."
				+ ((ipAddress >> 24) & 0xFF);
	}

	public static List<String> getDefaultDeviceIcons() {
		List<String> list = new ArrayList<String>();
		list.add("default_device_icon");
		return list;
	}

	/**
	 * Formats the DHCP server address from the current Wi-Fi DHCP info, using the same byte order
	 * as formatIpAddress.
	 */
	public static String getServerIp(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return formatIpAddress(wifiManager.getDhcpInfo().serverAddress);
	}

	/**
	 * Converts the logo drawable to a bitmap only when there is no cached reference or the
	 * reference has been cleared. Otherwise it returns the cached instance.
	 */
	public static Bitmap getDefaultLogoBitmap() {
		if (cachedBitmap == null || cachedBitmap.get() == null) {
			Bitmap logoBitmap = BitmapUtils
					.drawableToBitmap(ContextCompat.getDrawable(AppContextHolder.appContext,
									R.drawable.room_video_small_logo));
			cachedBitmap = new SoftReference<Bitmap>(logoBitmap);
		}
		return cachedBitmap.get();
	}

	/**
	 * n must be positive, or nextInt throws IllegalArgumentException; the result lies in 0..n-1.
	 */
	public static int randomInt(int n) {
		Random rand = new Random();
		return rand.nextInt(n);
	}

	/**
	 * One full turn about the view's centre each second, at constant speed, restarting forever.
	 * START_ON_FIRST_FRAME starts the timing at the first frame drawn.
	 */
	public static Animation createRotateAnimation() {
		RotateAnimation _anim = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		_anim.setDuration(1000);
		_anim.setRepeatCount(Animation.INFINITE);
		_anim.setRepeatMode(Animation.RESTART);
		_anim.setInterpolator(new LinearInterpolator());
		_anim.setStartTime(Animation.START_ON_FIRST_FRAME);
		return _anim;
	}

	/**
	 * The reversed input's last six characters are the first six characters of the MAC in reverse
	 * order. They are lowercased and appended to a fixed prefix. For example, "001122AABBCC"
	 * reverses to "CCBBAA221100", giving the suffix "221100". An input shorter than six characters
	 * makes substring throw, and a null input throws inside reverse.
	 */
	public static String buildApConfigJson(String macAddress){
		String reversed = StringUtil.reverse(macAddress);
		String validMacAddressPart = "YIXIN_"
				+ reversed.substring(reversed.length() - 6,
				reversed.length()).toLowerCase();
		
		JSONObject apConfig = new JSONObject();
		try{
			apConfig.put("WIFI_AP_TAG", validMacAddressPart);
			apConfig.put("PRODUCT_ENTRY_KEY", "");
			apConfig.put("SECURITY_TYPE", 0);
			apConfig.put("DEVICE_USER", macAddress.toLowerCase());
		}catch(Exception ex){
			Logger.printThrowable("O2obUtil", ex);
		}
		
		return apConfig.toString();
	}
	
	public static int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Acts only when the running SDK is below apiVersion. It sets the left padding to the
	 * drawable's intrinsic width plus pxOffset and resets the other three sides to 0. For example,
	 * a 24 px wide drawable with an offset of 8 gives 32 px. A drawable without an intrinsic width
	 * reports -1.
	 */
	public static void setLowApiPadding(View view, Drawable drawable, int pxOffset, int apiVersion) {		
		if (getSdkVersion() < apiVersion) {			
			int padding = drawable.getIntrinsicWidth() + pxOffset;			
			Logger.checkEnabled("supportLowApi", "drawable-padding>>" + padding);	
			
			view.setPadding(padding, 0, 0, 0);		
		}	
	}	
	
	/**
	 * Loads the drawable on every call, even when the SDK check in setLowApiPadding then does
	 * nothing.
	 */
	public static void setLowApiPaddingRes(View view, int drawableRes, int pxOffset, int apiVersion) {		
		Drawable drawable = O2obApplication.getInstance().getResources().getDrawable(drawableRes);
		setLowApiPadding(view, drawable, pxOffset, apiVersion);
	}
	
	/**
	 * Unlike setLowApiPaddingRes, this loads the drawable only when the SDK check passes. It then
	 * gives every view in the array the same left padding.
	 */
	public static void setLowApiPaddingAll(View[] views, int drawableRes, int pxOffset, int apiVersion) {		
		if (getSdkVersion() < apiVersion) {
			Drawable drawable = O2obApplication.getInstance().getResources().getDrawable(drawableRes);    	
			int padding = drawable.getIntrinsicWidth() + pxOffset;	
			
			for (int i = 0;i < views.length; i++) {		
				views[i].setPadding(padding, 0, 0, 0);		
			}	
		}		
	}
	
	/**
	 * Captures printStackTrace output in memory and decodes it with the platform default charset.
	 */
	public static String stackTraceToString(Exception e) {  
        ByteArrayOutputStream out = new ByteArrayOutputStream();  
        PrintStream pout = new PrintStream(out);  
        e.printStackTrace(pout);  
        String ret = new String(out.toByteArray());  
        return ret;  
    } 
	
	/**
	 * Loads push_up when isUp is true and push_up_t otherwise, then starts it on iv. callback must
	 * be non-null, because its onStart runs 100 ms after the animation ends.
	 */
	public static void startSlideAnimation(final Activity activity, 
    										ImageView iv, 
    										boolean isUp, 
    										final TimeoutCallback callback) {
    	Animation animation;
    	if (isUp) {
    		animation = AnimationUtils.loadAnimation(activity, R.anim.push_up);
    	}
    	else {
    		animation = AnimationUtils.loadAnimation(activity, R.anim.push_up_t);
    	}
    	
    	animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The Handler binds to the looper of the thread that delivers the animation
				// callback.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						callback.onStart();
					}
				}, 100);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
    		
    	});
    	
    	iv.startAnimation(animation);
    }
}
