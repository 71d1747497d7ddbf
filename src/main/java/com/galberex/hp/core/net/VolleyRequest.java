/*
 * Builds and queues Volley POST requests for the app's server, and downloads images to files.
 * sendRequest picks a base URL from the path prefix before the '?'. Unless the url is in
 * ServerConfig's API path list, it adds signed auth fields from LoginSession. It then sends the
 * params as the form body, with the callback's listeners attached. loadImage passes a decoded
 * bitmap to BitmapUtils and reports a failed download through the TimeoutCallback.
 */
package com.galberex.hp.core.net;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.util.Logger;
import com.galberex.hp.chart.BitmapUtils;

import java.util.Map;

/**
 * 封装 Volley 框架请求 对外提供请求接口
 */
public class VolleyRequest {

	public static StringRequest request;

	/**
	 * 发送函数
	 * 
	 * @param url
	 * @param params
	 * @param callBack
	 */

	public static void sendRequest(final String url,
			final Map<String, String> params, VolleyCallback callBack) {
		// The url must contain '?', because indexOf returns -1 otherwise and substring throws. For
		// "put?x=1" the prefix is "put" and the report URL is used; every other prefix, "ams"
		// included, uses the plugin URL.
		String para = url.substring(0, url.indexOf("?"));
		String requestUrl = "";
		if ("ams".equals(para)) {
			requestUrl = ServerConfig.getInstance().getPluginUrl() + url;
		} else if("put".equals(para)) {
			requestUrl = ServerConfig.getInstance().getReportUrl() + url;
		} else {
			requestUrl = ServerConfig.getInstance().getPluginUrl() + url;
		}
		StringBuffer paramString = new StringBuffer();
		boolean needsAuth = needsAuth(url);
		if(needsAuth){
			String nonce = LoginSession.getInstance().generateNonce();
			String timestamp = LoginSession.getInstance().currentTimestamp();
			String key = LoginSession.getInstance().getKey();
			String signature = LoginSession.getInstance().sign(nonce, timestamp);
			// These entries are written into the caller's own map, which getParams later returns
			// as the POST body; paramString only feeds the log line below.
			params.put("auth_key", key);
			params.put("auth_timestamp", timestamp);
			params.put("auth_nonce", nonce);
			params.put("auth_signature", signature);
			paramString.append("&auth_key=" + key);
			paramString.append("&auth_timestamp=" + timestamp);
			paramString.append("&auth_nonce=" + nonce);
			paramString.append("&auth_signature=" + signature);
		}
		Logger.checkEnabled("VolleyRequest", "request:" + requestUrl + paramString);
		// Method code 1 is POST in Volley.
		request = new StringRequest(1, requestUrl,
                callBack.getResponseListener(), callBack.getErrorListener()) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		// 10 s socket timeout and zero retries, so the 2.0 backoff multiplier never takes effect.
		request.setRetryPolicy((new DefaultRetryPolicy(
				10000, 0, 2.0f)));
		// Tagging with the raw url lets pending requests for that path be cancelled by tag on the
		// shared queue.
		request.setTag(url);
		O2obApplication.getInstance().getRequestQueue().add(request);
	}
	
	private static boolean needsAuth(String api_path) {
		return !ServerConfig.getInstance().getApiPaths().contains(api_path);
	}
	
	public static void loadImage(String path, final String filePath, final TimeoutCallback callback){
		Logger.checkEnabled("VolleyRequest", "request:" + path);
		ImageRequest imageRequest = new ImageRequest(
		        path,
		        new Response.Listener<Bitmap>() {
		            @Override
		            public void onResponse(Bitmap response) {
		               BitmapUtils.saveBitmap(response, filePath, callback);
		            }
		        }, 0, 0, Bitmap.Config.RGB_565,
		        new Response.ErrorListener() {
		             @Override
		             public void onErrorResponse(VolleyError error) {
		            	callback.onComplete(false);
		             }
		        });
		O2obApplication.getInstance().getRequestQueue().add(imageRequest);
	}
}
