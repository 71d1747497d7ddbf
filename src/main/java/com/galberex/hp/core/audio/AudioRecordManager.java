/*
 * Records intercom voice clips to external storage, measures their length, uploads them and
 * announces each upload over chat. It also downloads feed audio and plays a camera-click sound.
 * Every static method shares one MediaRecorder: startRecording creates it, and stopRecording or
 * finishRecording stops and releases it, so only one recording runs at a time. stopRecording with
 * a callback needs a Handler supplied earlier through setHandler. finishRecording rejects clips
 * shorter than 2000 ms with a toast.
 */
package com.galberex.hp.core.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.chart.BitmapUtils;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecordManager {
	public AudioRecordManager() {
	}

	private static String TAG = "MediaManager";
	/**
	 * Null means no recording is active; startRecording releases any existing instance before
	 * creating a new one.
	 */
	public static MediaRecorder recorder;
	/**
	 * Used only for the delayed stop in stopRecording.
	 */
	private static Handler handler;

	public static String getAudioFileName(String imei) {
		return "selfdom_audio_" + imei + ".amr";

	}

	public static String getTempAudioFileName(String imei) {
		return "temp_selfdom_audio_" + imei + ".amr";
	}

	public static String getAmrFileName(String imei) {

		return imei + ".amr";
	}

	/**
	 * Returns the clip length in milliseconds, or 0 when the file is missing, under 1 KB, or
	 * cannot be opened by MediaPlayer.
	 */
	public static int getAudioDuration(String audioFilePath) {
		File file = new File(audioFilePath);
		if (file.exists()) {
			long length = file.length();
			// length / 1024 is integer division done before the float conversion, so a 1023-byte
			// file gives 0 and counts as too short, while 1500 bytes gives 1.
			float len = length / 1024;
			Logger.checkEnabled(TAG, "文件大小:" + len);
			if (len < 1) {
				Logger.checkEnabled(TAG, "录音时间过短! " + len
						+ "kb");
				return 0;
			} else {
				MediaPlayer mp = MediaPlayer.create(O2obApplication
						.getInstance(), Uri.parse(audioFilePath));
				if (mp == null) {
					return 0;
				}
				int duration = mp.getDuration();
				// The player is created only to read the duration and is released at once so it
				// does not keep holding player resources.
				mp.release();
				Logger.checkEnabled(TAG,
						"录音时间:" + duration + "ms");
				return duration;
			}
		}
		return 0;
	}

	/**
	 * 获取对讲录音目录
	 */
	public static String getIntercomDir() {
		File base = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "HappyPet/AUDIO/INTERCOM");
		if (!base.exists()) {
			base.mkdirs();
		}
		return base.getAbsolutePath();
	}

	/**
	 * Uploads the clip under its file name to the plugin server with the session's auth query
	 * appended. On success it forwards the server's JSON reply to the receiver as a chat command.
	 */
	private static void uploadVoiceAudio(String aac, final String receiverImei) {

		File file = new File(aac);
		FileManager.uploadFileWithCallback(
                null,
                ServerConfig.getInstance().getPluginUrl()
						+ "audio?method=uploadVoiceAudio&audioFileName="
						+ file.getName()
                        + LoginSession.getInstance().buildAuthQuery(),
				file, false, null, new FileManager.UploadListener() {

					@Override
					public void onFinish(String result) {
						try {
							JSONObject jobj = new JSONObject(result);
							int statuCode = jobj.optInt("statusCode");
							// optInt returns 0 when statusCode is absent, so a reply without that
							// key is also treated as success.
							if (statuCode == 0) {
								Logger.checkEnabled("intercom",
										"send-jobj:" + jobj);
								// The whole upload reply is wrapped as command 0x1b, so the
								// receiver gets exactly what the server returned.
								OpenFireManager
										.sendChatMessage(
												receiverImei,
												CommandHandler
														.buildCommandJson(
																(byte) 0x1b,
																jobj));
							}

						} catch (JSONException e) {
							Logger.printThrowable(TAG, e);
						}
					}

					@Override
					public void onStart() {

					}
				});
	}

	/**
	 * stop sits in an inner try with release in finally, so release and the null reset still
	 * happen when stop throws; the outer catch only logs.
	 */
	private static void releaseRecorder() {
		try {
			if (recorder != null) {
				try {
					recorder.stop();
				} finally {
					recorder.release();
					recorder = null;
				}
			}
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}

	}

	public static String getFeedDir(String imei) {
		File base = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "HappyPet/AUDIO/FEED/" + imei);
		if (!base.exists()) {
			base.mkdirs();
		}
		return base.getAbsolutePath();
	}

	/**
	 * Plays only when the notification stream volume is nonzero; the player releases itself once
	 * playback completes.
	 */
	public static void playCameraClick() {
		AudioManager mAudioManager = (AudioManager) O2obApplication
				.getInstance().getSystemService(Context.AUDIO_SERVICE);
		int volValue = mAudioManager
				.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		if (volValue != 0) {
			MediaPlayer player = MediaPlayer.create(O2obApplication
					.getInstance(), Uri
					.parse("file:///system/media/audio/ui/camera_click.ogg"));
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		}

	}

	/**
	 * Runs on an AsyncTask and saves <audioName>.amr from the server as
	 * selfdom_audio_<audioName>.amr under the feed directory of the given imei. Failures are only
	 * logged and nothing is reported back to the caller.
	 */
	public static void downloadFeedAudio(final String imei,
			final String audioName) {
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg) {
				InputStream is = null;
				OutputStream os = null;
				HttpURLConnection conn = null;
				try {
					Logger.checkEnabled(TAG, "正在下载喂食声音");
					String urlVoice = ServerConfig.getInstance().getPluginUrl()
							+ "audio?method=downloadFeedAudio&audioFileName="
							+ audioName + ".amr"
                            + LoginSession.getInstance()
									.buildAuthQuery();
					Logger.checkEnabled(TAG, urlVoice);
					URL url = new URL(urlVoice);
					conn = (HttpURLConnection) url
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					byte[] buffer = new byte[1024];
					int len;
					String path = getFeedDir(imei) + "/" + "selfdom_audio_"
							+ audioName + ".amr";
					os = new FileOutputStream(path);
					// Copies in 1 KB chunks until read returns -1 at end of stream.
					while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
					os.close();
					is.close();
					Logger.checkEnabled(TAG, "结束下载喂食声音");
				} catch (Exception e) {
					Logger.printThrowable(TAG, e);
				} finally {
					BitmapUtils.close(os);
					BitmapUtils.close(is);
					if (conn != null) {
						conn.disconnect();
					}
				}

				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Every recording for an imei goes to the same file, <intercom dir>/<imei>.amr, so a new
	 * recording overwrites the last one. The path is returned even when setup fails; the failure
	 * is then logged, the mic permission dialog is shown, and getAudioDuration later reports 0 for
	 * that file.
	 */
	public static String startRecording(Activity activity, String imei) {
		String path = getIntercomDir();
		String name = getAmrFileName(imei);
		File fFile = new File(path, name);

		String absolutePath = fFile.getAbsolutePath();

		try {
			// A recorder left over from an earlier call is stopped and released before it is
			// replaced.
			if (recorder != null) {
				releaseRecorder();
			}
			recorder = new MediaRecorder();
			// 设置麦克风
			recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			// MediaRecorder needs this order: source, then output format, then encoder, then
			// output file, and only then prepare and start.
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			recorder.setOutputFile(fFile.getAbsolutePath());
			fFile.createNewFile();
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
			showMicPermissionDialog(activity);
		}

		return absolutePath;
	}

	public static void sendVoiceAudio(String path, String imei) {
		uploadVoiceAudio(path, imei);
	}

	private static void showMicPermissionDialog(Activity activity) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("title", activity.getString(R.string.message_dialog_access_permission));
		map.put("content", activity.getString(R.string.message_dialog_mic_permission_denied));
		DialogManager.showConfirmDialog(activity, map,
				false, new TimeoutCallback() {

					@Override
					public void onComplete(boolean confirm) {

					}
				});
	}

	/**
	 * Without a callback the recorder stops at once. With one, the stop runs 1500 ms later on the
	 * shared handler, so recording goes on for that time after the call.
	 */
	public static void stopRecording(final String path, final TimeoutCallback callback) {
		if (callback == null) {
			finishRecording(null, path);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finishRecording(callback, path);
				}
			}, 1500);
		}
	}

	/**
	 * A RuntimeException from stop is caught on its own so that release and the null reset still
	 * run; the duration check then decides the outcome from the file.
	 */
	private static void finishRecording(TimeoutCallback callback, final String path) {
		try {
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					Logger.printThrowable(TAG, e);
				}
				recorder.release();
				recorder = null;
			}
			// Under 2000 ms the too-short toast is shown, and with a callback the result is
			// onComplete(false); a long enough clip gives onComplete(true). Without a callback no
			// result is reported. For example, an 1800 ms clip with a callback shows the toast and
			// passes false.
			if (getAudioDuration(path) < 2000 && callback != null) {
				ToastUtil
						.showToastInMain(O2obApplication
								.getInstance()
								.getResources()
								.getString(
										R.string.recordToShort));
				callback.onComplete(false);
			} else if (getAudioDuration(path) < 2000 && callback == null) {
				ToastUtil
						.showToastInMain(O2obApplication
								.getInstance()
								.getResources()
								.getString(
										R.string.recordToShort));
			} else if (callback != null) {
				callback.onComplete(true);
			}
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
	}


	/**
	 * The handler's thread runs the delayed stop.
	 */
	public static void setHandler(Handler handler) {
		AudioRecordManager.handler = handler;
	}
}
