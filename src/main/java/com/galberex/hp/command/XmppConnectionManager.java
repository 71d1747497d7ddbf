/*
 * Keeps one process-wide XMPP connection, built on demand by getConnection with fixed settings
 * from ServerConfig, and attaches listeners for presence, roster changes, connection errors, chats
 * and incoming files. A background login thread, started by start2 and stopped by stopRunning,
 * wakes every five seconds and asks OpenFireManager to log in while the session is verified,
 * running is true and loggedIn is false. Presence changes update the matching stored device and
 * broadcast intents so screens can refresh. A "conflict" connection error drops the connection and
 * sets loggedIn, which ends the login loop. The check methods report the auth state through
 * TimeoutCallback as numeric progress codes.
 */
package com.galberex.hp.command;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.net.listener.ChatCreationListener;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.Logger;

import java.io.File;
import java.util.Collection;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

public class XmppConnectionManager
{
	private static String TAG = "XmppConnecManager";
	/**
	 * Created on the first getInstance call; every later call returns this same object.
	 */
	private static XmppConnectionManager instance;
	/**
	 * Set by start3 and cleared by stopRunning; the login loop rechecks it before every round.
	 */
	public boolean running = false;

	public static XmppConnectionManager getInstance()
	{
		if (instance == null) {
			instance = new XmppConnectionManager();
		}
		return instance;
	}

	/**
	 * Null until connect runs and again after disconnect; getConnection rebuilds it when it is
	 * null or no longer connected.
	 */
	private XMPPConnection connection;
	private RosterListener rosterListener = new RosterListener()
	{
		@Override
		public void entriesAdded(Collection<String> addresses)
		{
		}

		@Override
		public void entriesDeleted(Collection<String> addresses)
		{
		}

		@Override
		public void entriesUpdated(Collection<String> addresses)
		{
		}

		@Override
		public void presenceChanged(final Presence presence)
		{
			// The database update and broadcasts run on a new thread, not on the thread that
			// delivered the presence.
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					try {
						Logger.debug(TAG, "Presence changed: " + presence.getFrom() + " 在线状态：" + presence.isAvailable());
						String user = presence.getFrom();
						boolean available = presence.isAvailable();
						// The session id is the sender address before '@': "abc@host/res" gives
						// "abc". An address without '@' makes substring throw, and the catch below
						// logs it.
						String sessionId = user.substring(0, user.indexOf("@"));
						String username = O2obUserManager.getInstance().getCurrentUser().getUsername();
						// Only senders stored as devices of the current user matter; any other
						// presence returns here without changes.
						Device device = DeviceManager.getInstance().findDevice(username, sessionId);
						if (device == null)
							return;
						device.setDeviceState(available ? 1 : 0);
						DeviceManager.getInstance().update(device);
						O2obApplication.getInstance().sendBroadcast(new Intent("com.galberex.action.refresh_device_list"));

						// The status intent is sent only when the sender is the session AppConfig
						// marks as active.
						String activeSessionId = AppConfig.getInstance().getSessionId();
						if (activeSessionId != null && activeSessionId.equals(sessionId)) {
							DeviceManager.getInstance().update(device);
							boolean status = available;
							Intent msg = new Intent("com.galberex.action.changed_device_status");
							// The checks run in order: no network gives -1; otherwise an available
							// presence gives 0; otherwise an unauthenticated connection gives -2;
							// otherwise -3. For example, with the network up, an unavailable
							// presence and an authenticated connection, the result is -3.
							// getConnection may reconnect here, and if it throws or returns null,
							// the catch logs it and no status intent is sent.
							if (!AppConfig.getInstance().isNetworkAvailable(O2obApplication.getInstance())) {
								msg.putExtra("status", -1);
							} else if (AppConfig.getInstance().isNetworkAvailable(O2obApplication.getInstance()) && status) {
								msg.putExtra("status", 0);
							} else if (AppConfig.getInstance().isNetworkAvailable(O2obApplication.getInstance()) && !getConnection().isAuthenticated()) {
								msg.putExtra("status", -2);
							} else if (AppConfig.getInstance().isNetworkAvailable(O2obApplication.getInstance()) && getConnection().isAuthenticated() && !status) {
								msg.putExtra("status", -3);
							}
							O2obApplication.getInstance().sendBroadcast(msg);
						}
					} catch (Exception e) {
						Logger.printThrowable(TAG, e);
					}
				}
			}).start();
		}
	};
	private ConnectionListener connectionListener = new ConnectionListener()
	{
		@Override
		public void connectionClosed()
		{
			Logger.debug(TAG, "connectionClosed");
		}

		@Override
		public void connectionClosedOnError(Exception exception)
		{
			// String.valueOf turns a null message into "null", so contains never meets a null.
			String message = String.valueOf(exception.getMessage());
			// Setting loggedIn to true makes the login loop's while condition false, so that loop
			// stops instead of logging straight back in.
			if (message.contains("conflict")) {
				Logger.debug(TAG, "被挤掉线啦");
				disconnect();
				O2obApplication.getInstance().sendBroadcast(new Intent("com.galberex.action.crowded_offline"));
				LoginSession.getInstance().loggedIn = true;
			} else if (message.contains("Connection timed out")) {
			}
		}

		@Override
		public void reconnectingIn(int second)
		{
			Logger.debug(TAG, "reconnectingIn");
		}

		@Override
		public void reconnectionFailed(Exception exception)
		{
			Logger.debug(TAG, "reconnectionFailed");
		}

		@Override
		public void reconnectionSuccessful()
		{
			Logger.debug(TAG, "reconnectionSuccessful");
		}
	};

	public void addRosterListener2()
	{
		// The roster comes from OpenFireManager; its presence updates reach presenceChanged above.
		Roster r = OpenFireManager.getRoster2();
		r.addRosterListener(rosterListener);
	}

	public void addPresenceListener()
	{
		// The AndFilter wraps a single filter, so only Presence packets reach presenceListener.
		// Calling getConnection here may open a new connection first.
		AndFilter presenceFilter = new AndFilter(new PacketTypeFilter(Presence.class));
		getConnection().addPacketListener(presenceListener, presenceFilter);
	}

	private PacketListener presenceListener = new PacketListener()
	{
		@Override
		public void processPacket(Packet packet)
		{
			// Apart from logging, the only effect is on subscribed: it posts a message with what
			// set to 946, and only when the main handler exists.
			if (packet instanceof Presence) {
				Logger.warn("Presence", packet.toXML());
				Presence presence = (Presence) packet;

				String from = presence.getFrom(); //发送方
				String to = presence.getTo();

				if (presence.getType().equals(Presence.Type.subscribed)) {
					Logger.debug(TAG, "添加好友成功:" + from);
					Handler handler = MainHandler.getInstance().getHandler();
					if (handler != null) {
						Message m = handler.obtainMessage();
						m.what = 946;
						handler.sendMessage(m);
					}
				}
				else if ((presence.getType().equals(Presence.Type.unsubscribed))) {
					Logger.debug(TAG, "删除好友：" + from + "成功");
				}
				else if (presence.getType().equals(Presence.Type.unavailable)) {
					Logger.debug(TAG, "好友下线了:" + from);
				}
				else {
					Logger.debug(TAG, "好友上线了:" + from);
				}
			}
		}
	};

	private Thread loginThread = null;

	public void closeConnection()
	{
		// This tests only whether the field is null; disconnect then closes the socket if it is
		// still open.
		if (!isDisconnected())
			disconnect();
	}

	public void disconnect()
	{
		// The socket is closed only when connected, but the field is cleared either way, so the
		// next getConnection builds a fresh connection.
		try {
			if (connection != null && connection.isConnected())
				connection.disconnect();
			connection = null;
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
	}

	private void connect()
	{
		try {
			ServerConfig s = ServerConfig.getInstance();
			// The connection uses no TLS, no compression and no automatic reconnection, so
			// reconnecting is left to the login loop. SASL PLAIN is registered at index 0, which
			// puts it first in preference. Failures are only logged, so the connection may be left
			// unconnected or null.
			ConnectionConfiguration config = new ConnectionConfiguration(s.host, s.xmppPort);
			config.setSendPresence(true);
			config.setReconnectionAllowed(false);
			config.setDebuggerEnabled(false);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setCompressionEnabled(false);
			config.setSelfSignedCertificateEnabled(false);
			config.setSASLAuthenticationEnabled(true);
			config.setVerifyChainEnabled(false);
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);
			connection = new XMPPConnection(config);
			connection.connect();
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
	}

	public void deleteOfflineMessages()
	{
		// The work runs on its own thread because getConnection may have to connect first.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				Logger.debug(TAG, "删除离线消息!");
				try {
					OfflineMessageManager offlineMessageManager = new OfflineMessageManager(XmppConnectionManager.getInstance().getConnection());
					offlineMessageManager.deleteMessages();
				} catch (Exception e) {
					Logger.printThrowable(TAG, e);
				}
			}
		}).start();
	}

	public void start2()
	{
		starter.start3();
	}

	private ConnectionStarter starter = new ConnectionStarter()
	{
		@Override
		public void start3()
		{
			// running is set before the thread check, so calling start2 after stopRunning
			// re-enables the loop.
			running = true;
			// A new thread is created only when there is none or the last one has finished; while
			// a loop is alive, this call does nothing more.
			if (loginThread == null || (loginThread != null && !loginThread.isAlive())) {
				loginThread = new Thread() {
					@Override
					public void run()
					{
						while (LoginSession.getInstance().verified && running && !LoginSession.getInstance().loggedIn) {
							try {
								// The sleep comes first, so the first attempt happens five seconds
								// after start. An interrupt from stopRunning lands in the catch
								// below, and the while condition then sees running as false.
								Thread.sleep(1000 * 5);
								if (!AppConfig.getInstance().isNetworkAvailable(O2obApplication.getInstance())) {
									Logger.debug(TAG, "当前无网络:" + Thread.currentThread().getId());
									continue;
								}

								// loggedIn is checked again because it may have changed during the
								// sleep.
								if (LoginSession.getInstance().loggedIn) {
									Logger.debug(TAG, "您的账号在其它地方登陆");
									continue;
								}

								// This skips the round while a login is in progress; each
								// OpenFireManager callback below clears loggingIn so a later round
								// can try again.
								if (OpenFireManager.loggingIn) {
									Logger.debug(TAG, "正在登陆xmpp");
									continue;
								}

								// With forceOffline set, a round goes on to the login check only
								// when needsSync is also set.
								if (AppConfig.getInstance().forceOffline && !AppConfig.getInstance().needsSync) {
									Logger.debug(TAG, "添加设备状态");
									continue;
								}

								if (AppConfig.getInstance().forceOffline && AppConfig.getInstance().needsSync) {
									Logger.debug(TAG, "添加设备状态，允许断线重连");
								}

								O2obUser userSession = O2obUserManager.getInstance().getCurrentUser();
								// currentConnection reads the field without reconnecting, so
								// checking the state never opens a socket.
								XMPPConnection xmppConnection = currentConnection();
								// 如果xmpp未登录且用户名不为空
								if ((xmppConnection == null || (xmppConnection != null && !xmppConnection.isAuthenticated())) && !"".equals(userSession.getUsername())) {
									Logger.debug(TAG, "xmpp离线，进行登录");
									// All three outcomes clear loggingIn; only onSuccess
									// broadcasts xmpp_connected.
									OpenFireManager.startLogin(new OpenFireManager.Callback()
									{
										@Override
										public void onFailure()
										{
											OpenFireManager.loggingIn = false;
										}

										@Override
										public void onAuthFailure()
										{
											OpenFireManager.loggingIn = false;
										}

										@Override
										public void onSuccess()
										{
											OpenFireManager.loggingIn = false;
											O2obApplication.getInstance().sendBroadcast(new Intent("com.galberex.action.xmpp_connected"));
										}
									});
									continue;
								} else {
									// When already authenticated, every round rebroadcasts:
									// xmpp_connected under forceOffline, otherwise
									// changed_user_status with status 0.
									if (AppConfig.getInstance().forceOffline) {
										Intent loginIntent = new Intent("com.galberex.action.xmpp_connected");
										O2obApplication.getInstance().sendBroadcast(loginIntent);
									} else {
										Intent msg = new Intent("com.galberex.action.changed_user_status");
										msg.putExtra("status", 0);
										O2obApplication.getInstance().sendBroadcast(msg);
									}
								}
								Logger.debug(TAG, "xmpp状态：在线" + Thread.currentThread().getId());
							} catch (Exception e) {
								Logger.printThrowable(TAG, e);
							}
						}
					}
				};
				loginThread.start();
			}
		}
	};

	private interface ConnectionStarter
	{
		void start3();
	}

	public void stopRunning()
	{
		running = false;
		// Wakes the loop from its sleep, so it ends now instead of running one more round.
		if (loginThread != null) {
			loginThread.interrupt();
		}
	}

	/**
	 * This can open a network connection and so may block; several callers here run it on a thread
	 * of their own.
	 */
	public XMPPConnection getConnection()
	{
		if (connection == null || !connection.isConnected())
			connect();
		return connection;
	}

	public XMPPConnection currentConnection()
	{
		// This never reconnects, and it returns null after disconnect or before the first connect.
		return connection;
	}

	public boolean isDisconnected()
	{
		// Only the field is tested, so a connection object whose socket has dropped still counts
		// as not disconnected.
		return connection == null;
	}

	public void registerFileTransferListener()
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try {
					// The manager is built on getConnection, so it is tied to whichever connection
					// exists at call time.
					FileTransferManager manager = new FileTransferManager(getConnection());
					manager.addFileTransferListener(new FileReceiver(O2obApplication.getInstance())); // 注册文件接收监听器
				} catch (Exception e) {
					Logger.printThrowable(TAG, e);
				}
			}
		}).start();
	}

	public void registerChatListener()
	{
		// Every chat listener that is already registered is removed before one new
		// ChatCreationListener is added.
		ChatManager chatManager = OpenFireManager.getChatManager2();
		Collection<ChatManagerListener> listeners = chatManager.getChatListeners();
		for (ChatManagerListener listener : listeners) {
			chatManager.removeChatListener(listener);
		}
		chatManager.addChatListener(new ChatCreationListener());
	}

	public void registerConnectionListener()
	{
		// The listener goes on OpenFireManager's connection, not on this class's connection field.
		OpenFireManager.getConnection().addConnectionListener(connectionListener);
	}

	private void broadcastReceivedFile(Context context, String path)
	{
		// Receivers match on the action "file_receiver" and read the saved file's absolute path
		// from the "path" extra.
		Intent intent = new Intent();
		intent.setAction("file_receiver");
		intent.putExtra("path", path);
		context.sendBroadcast(intent);
	}

	public boolean isLoginThreadAlive()
	{
		// Returns true only when a login thread exists and is still alive.
		synchronized (this) {
			if (loginThread == null)
				return false;
			else {
				return loginThread != null && loginThread.isAlive();
			}
		}
	}

	/**
	 * Every incoming request is accepted and saved in the root of external storage under the
	 * sender's file name.
	 */
	class FileReceiver implements FileTransferListener
	{
		Context context;

		public FileReceiver(Context context)
		{
			this.context = context;
		}

		@Override
		public void fileTransferRequest(FileTransferRequest request)
		{
			try {
				// only the last path segment of the sender's name is used
				String fileName = new File(String.valueOf(request.getFileName())).getName();
				File mFile = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
				IncomingFileTransfer inTransfer = request.accept();
				inTransfer.recieveFile(mFile);
				broadcastReceivedFile(context, mFile.getAbsolutePath());
			} catch (XMPPException e) {
				Logger.printThrowable(TAG, e);
			}
		}
	}

	/**
	 * On a new thread, getConnection (which may connect) is asked for isAuthenticated, and the
	 * answer goes to onComplete; any exception reports false. The callback runs on that background
	 * thread.
	 */
	public void checkAuthenticated(TimeoutCallback callback)
	{
		final TimeoutCallback tc = callback;
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try {
					XMPPConnection xmppConnection = getConnection();
					boolean authenticated = xmppConnection.isAuthenticated();
					tc.onComplete(authenticated);
				} catch (Exception e) {
					Logger.printThrowable(TAG, e);
					tc.onComplete(false);
				}
			}
		}).start();
	}

	/**
	 * A network type of -1 reports -1 at once on the caller's thread. Otherwise the answer arrives
	 * later from checkAuthenticated's thread: 0 when authenticated and -2 when not, so a dropped
	 * login with the network up gives -2.
	 */
	public void checkLoginState(TimeoutCallback callback)
	{
		final TimeoutCallback tc = callback;
		int networkType = AppConfig.getInstance().getNetworkType();
		if (networkType == -1) {
			tc.onProgress(-1);
			return;
		}
		XmppConnectionManager.getInstance().checkAuthenticated(new TimeoutCallback() {
			@Override
			public void onComplete(boolean authenticated)
			{
				if (authenticated)
					tc.onProgress(0);
				else
					tc.onProgress(-2);
			}
		});
	}
}
