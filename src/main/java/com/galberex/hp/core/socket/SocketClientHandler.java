/*
 * Bridges SocketClient callbacks to an Android Handler. setupClient creates and starts the client,
 * and each callback posts a Message whose what is 1 for the failure event and 0 for success events
 * and text. setHandler must run before setupClient, because the callbacks use the handler
 * directly.
 */
package com.galberex.hp.core.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galberex.hp.core.AppConfig;
import com.galberex.hp.util.Logger;

public class SocketClientHandler {
	private SocketClient client;
	private Handler handler;
	private boolean connected;

	public SocketClientHandler(Context context) {

	}

	public void setupClient(String localIp) {
		Logger.verbose("SocketClientHandler", "setupClient " + localIp);
		client = SocketClient.createInstance(localIp, AppConfig.getInstance().localPort,
				new SocketClient.SocketCallback() {
					Message message = null;

					@Override
					public void onMessage(String msg) {
						connected = false;
						message = handler.obtainMessage();
						message.obj = msg;
						message.what = 1;
						handler.sendMessage(message);
					}

					@Override
					public void onError(String error) {
						connected = true;
						message = handler.obtainMessage();
						message.obj = error;
						message.what = 0;
						handler.sendMessage(message);

					}

					// Puts a comma after each part, so text t and path p become "t,p,".
					@Override
					public void onMessages(String... messages) {
						int len = messages.length;
						StringBuffer buff = new StringBuffer();
						for (int i = 0; i < len; i++) {
							buff.append(messages[i]).append(",");
						}
						connected = true;
						message = handler.obtainMessage();
						message.obj = buff.toString();
						message.what = 0;
						handler.sendMessage(message);
					}
				});
		client.connect();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void sendMessage(String text) {
		client.send(text);
	}

	/**
	 * The shared retry count in AppConfig is reset only when a client exists.
	 */
	public void close() {
		if (client != null) {
			client.disconnect();
			AppConfig.getInstance().retryCount = 0;
		}
	}
}
