/*
 * Turns Volley string responses and errors into two abstract callbacks: onSuccess gets a parsed
 * JSONObject and onError gets a VolleyError. The constructor that takes an Activity posts a
 * loading dialog to the main thread. The listeners returned by getResponseListener and
 * getErrorListener dismiss that dialog before they dispatch. A body containing "Permission denied"
 * is reported as an error and calls OpenFireManager.handleLogout. A body that fails JSON parsing
 * also goes to onError.
 */
package com.galberex.hp.core.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.orhanobut.logger.Printer;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtil;
import com.galberex.hp.view.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VolleyCallback {

	/**
	 * Both static listener fields are replaced on every getter call, so they hold the listeners of
	 * whichever callback asked most recently.
	 */
	public static Response.Listener<String> stringListener;
	public static Response.ErrorListener errorListener;
	
	/**
	 * Assigned later on the main thread, so it is null until the posted runnable runs, and stays
	 * null with the no-argument constructor or a blank message.
	 */
	private LoadingDialog loadingDialog;
	
	private Printer logger() {
		return com.orhanobut.logger.Logger.t("VolleyInterface");
	}
	
	public VolleyCallback() {
		
	}
	
	public VolleyCallback(final Activity activity, final String message) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				try {
					if (!StringUtil.isBlank(message)) {
						loadingDialog = new LoadingDialog(activity);
						loadingDialog.setMessage(message);
						loadingDialog.setCancelable(true);
						loadingDialog.show();
					}
				} catch (Exception e) {
					Logger.printThrowable("VolleyInterface", e);
				}
			}
			
		});

	}
	
	public Response.Listener<String> getResponseListener() {

		stringListener = new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					// A null or empty body dismisses the dialog but calls neither onSuccess nor
					// onError.
					if(response != null && !"".equals(response)) {
						if(response.contains("Permission denied")){
							logger().d(response, new Object[0]);
							logger().d("Login again!", new Object[0]);
							onError(new VolleyError("Permission denied"));
							OpenFireManager.handleLogout();
						}else{
							// onSuccess runs before the response is logged. A JSONException from
							// parsing skips both, and onError is called instead.
							onSuccess(new JSONObject(response));
							logger().json(response);
						}
					} else {
						logger().w("empty response", new Object[0]);
					}
				} catch (JSONException je) {
					logger().e(je, response);
					onError(new VolleyError(je));
				}
			}
		};
		return stringListener;
	}

	public Response.ErrorListener getErrorListener() {
		errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError ver) {

				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				onError(ver);
			}
		};
		return errorListener;
	}

	/**
	 * 成功回掉函数
	 * 
	 * @param response
	 */
	public abstract void onSuccess(JSONObject response);

	/**
	 * 失败回掉函数
	 * 
	 * @param volleyError
	 */
	public abstract void onError(VolleyError volleyError);
}
