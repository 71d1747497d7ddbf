/*
 * Static helpers for the app's files under a HappyPet folder on external storage. Path getters
 * create missing directories, and other methods handle APK paths, backups and installation, file
 * rename and delete, and multipart uploads. The three upload methods run postFile on an AsyncTask
 * and hand its response text to a TimeoutCallback or an UploadListener on the main thread.
 * getApkFilePath and prepareBackupFile both overwrite the shared static apkDir and apkFile, so
 * those fields point to whatever the latest call built.
 */
package com.galberex.hp.core.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.chart.BitmapUtils;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.dialog.LoadingDialog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileManager {

	private static final String TAG = "com.galberex.hp.core.i.c";

	/**
	 * Set by getApkFilePath and prepareBackupFile; they stay null until one of them runs with
	 * storage mounted.
	 */
	public static File apkDir;

	public static File apkFile;

	/**
	 * Set by prepareBackupFile. It is false when storage is not mounted or the backup file could
	 * not be created.
	 */
	public static boolean externalStorageMounted;

	public static void deleteFile(String fileStr) {
		File file = new File(fileStr);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 根据版本号获取APK安装文件的路径
	 * 
	 * @param version
	 *            版本号
	 * @return 指定版本的APK文件保存全路径
	 */
	public static String getApkFilePath(String version) {
		// Returns null when storage is not mounted. Version "2.1" gives
		// <storage>/HappyPet/apk/HappyPet_2.1.apk. The directory is not created here.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			apkDir = new File(Environment.getExternalStorageDirectory()
					+ "/HappyPet/apk/");
			apkFile = new File(apkDir + "/HappyPet_" + version + ".apk");
			return apkFile.getAbsolutePath();
		}
		return null;

	}

	public static String getDeviceIconName(String deviceId) {
		return "deviceIcon_" + deviceId + ".png";
	}
	
	public static String getTempDeviceIconName(String deviceId) {
		return "temp_deviceIcon_" + deviceId + ".png";
	}

	public static void installApk(String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		O2obApplication app = O2obApplication.getInstance();
		// From Android 7 a file: URI may not leave the app: the installer reads the APK through
		// the app's FileProvider, with read access granted.
		intent.setDataAndType(Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", new File(filePath))
				: Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		// NEW_TASK is needed because the activity is started from the application context. The
		// read grant lets the installer open the FileProvider URI.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		app.startActivity(intent);
	}

	/**
	 * 判断文件是否存在
	 */
	public static boolean fileExists(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断APK文件是否存在
	 * 
	 * @return 存在true 不存在false
	 */
	public static boolean isApkDownloaded(String version) {
		// The mount check comes first because getApkFilePath returns null when unmounted, and new
		// File(null) would throw.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			String apkFilePath = getApkFilePath(version);
			return new File(apkFilePath).exists();
		}
		return false;
	}

	/**
	 * mkdirs also creates missing parents. Its result is ignored, so the path is returned even if
	 * creation failed.
	 */
	public static String getLastFrameDir() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "HappyPet/cache/lastframe/");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}
	
	public static String getPictureDir() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "HappyPet/cache/picture");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	public static String getAlbumPicDir() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "HappyPet/cache/albumpic/");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	public static String getHoisonPhotoDir() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "HappyPet/hoison_photo/");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Uses local time at one-second resolution, so two calls within the same second give the same
	 * name.
	 */
	public static String createPhotoFileName() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = fmt.format(new Date());
		return "hoison_photo_" + dateString + ".png";
	}

	/**
	 * mkdir creates only the last level; the storage root is expected to exist already.
	 */
	public static String getAppDir() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "HappyPet");
		if (!file.exists()) {
			file.mkdir();
		}
		return file.getAbsolutePath();
	}

	public static String getCropDir() {
		// getAppDir runs first so the parent exists before mkdir creates CROP.
		String root = getAppDir();
		File file = new File(root, "CROP");
		if (!file.exists()) {
			file.mkdir();
		}
		return file.getAbsolutePath();
	}

	public static void renameFile(String fromFile, String toFile) {
		File f1 = new File(fromFile);
		if (!f1.exists() || f1.isDirectory()) {
			Logger.checkEnabled(TAG, "File does not exist: " + fromFile);
			return;
		}
		File f2 = new File(toFile);
		// renameTo reports failure by returning false, for example across file systems. Failure is
		// only logged.
		if (f1.renameTo(f2)) {
			Logger.checkEnabled(TAG, "File has been renamed.");
			f1.delete();
		} else {
			Logger.checkEnabled(TAG, "Error renmaing file");
		}
	}

	public static String getAlbumPicUrl() {
		return "file://" + getAlbumPicDir();
	}

	/**
	 * Builds a single-part multipart body by hand: the boundary header, the file in 1 KB chunks,
	 * then the closing boundary. Returns the last line of the response body, so "a\nb" yields "b",
	 * or "" if any step throws.
	 */
	private static String postFile(String urlStr, File file) {
		String requestStr = "";
		HttpURLConnection connection = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		try {
			URL url = new URL(urlStr);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");

			// 分隔线
			String BOUNDARY = "----------" + System.currentTimeMillis();
			// The body must use this same boundary, prefixed with "--", or the server cannot split
			// the parts.
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data;name=\"file\";filename=\""
					+ file.getName() + "\"\r\n");
			sb.append("Content-Type:application/octet-stream\r\n\r\n");

			byte[] head = sb.toString().getBytes("utf-8");

			out = new DataOutputStream(
					connection.getOutputStream());
			out.write(head);
			in = new DataInputStream(
					new FileInputStream(file));

			byte[] bufferOut = new byte[1024];
			int bytes = 0;
			while ((bytes = in.read(bufferOut)) != -1) {
				out.write(bufferOut, 0, bytes);
			}

			in.close();

			// closing boundary
			byte[] foot = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("utf-8");
			out.write(foot);
			out.flush();
			// getResponseCode sends the request and reads the status line. For an error status,
			// getInputStream below throws, so the method returns "".
			Logger.checkEnabled(TAG, "response code :" + connection.getResponseCode());
			
			//服务端返回的信息
			InputStream is = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String responseLine = "";
			while((responseLine = br.readLine())!=null){
				requestStr = responseLine;
			}
			Logger.checkEnabled(TAG, "response content :" + requestStr);
			out.close();
			connection.disconnect();
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		} finally {
			// Runs on every path so the file and connection streams are released even after an
			// exception.
			BitmapUtils.close(in);
			BitmapUtils.close(out);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return requestStr;
	}

	public static String getLastFrameUrl() {
		return "file://" + getLastFrameDir();
	}

	public static String getAdvertDir() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "HappyPet/cache/aderts");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	public static String getPictureUrl() {
		return "file://" + getPictureDir();
	}

	/**
	 * The dialog is created in onPreExecute and dismissed in onPostExecute, both on the main
	 * thread. Every result, including "" from a failed post, goes to callback.onFail.
	 */
	public static void uploadFileWithDialog(final Activity activity,
			final String url, final File file, final boolean showDialog,
			final String dialogMessage, final TimeoutCallback callback) {
		Logger.checkEnabled(TAG, "上传:" + url);
		new AsyncTask<String, String, String>() {

			// Assigned only when showDialog is true, which is why the dismiss is guarded by the
			// same flag.
			LoadingDialog loadingDialog = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (showDialog) {
					loadingDialog = new LoadingDialog(activity);
					loadingDialog.setMessage(dialogMessage);
					loadingDialog.setCancelable(false);
					loadingDialog.showLoading();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				String requestStr = postFile(url, file);
				return requestStr;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (showDialog) {
					loadingDialog.dismiss();
				}
				Logger.checkEnabled(TAG, result);
				callback.onFail(result);
			}

		}.execute();
	}

	/**
	 * Same flow as uploadFileWithDialog without a dialog; the response text is passed to
	 * callback.onFail.
	 */
	public static void uploadFile(final String url, final File file,
			final TimeoutCallback callback) {
		Logger.checkEnabled(TAG, "上传:" + url);
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				String requestStr = postFile(url, file);
				return requestStr;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Logger.checkEnabled(TAG, result);
				callback.onFail(result);
			}

		}.execute();
	}

	/**
	 * listener.onStart runs on the main thread before the upload, and onFinish receives postFile's
	 * response, which is "" on failure.
	 */
	public static void uploadFileWithCallback(final Activity activity,
			final String url, final File file, final boolean showDialog,
			final String dialogMessage, final UploadListener listener) {
		Logger.checkEnabled(TAG, "上传:" + url);
		new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				listener.onStart();
			}

			@Override
			protected String doInBackground(String... params) {
				String requestStr = postFile(url, file);
				return requestStr;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				listener.onFinish(result);
			}

		}.execute();
	}

	/**
	 * Version "2.1" gives <storage>/HappyPet/apk/2.1.bak, and the directory and an empty file are
	 * created if missing. If createNewFile fails, the flag becomes false but the path is still
	 * returned.
	 */
	public static String prepareBackupFile(String version) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			externalStorageMounted = true;
			apkDir = new File(Environment.getExternalStorageDirectory()
					+ "/HappyPet/apk/");
			apkFile = new File(apkDir + "/" + version + ".bak");
			if (!apkDir.exists()) {
				apkDir.mkdirs();
			}
			if (!apkFile.exists()) {
				try {
					apkFile.createNewFile();
				} catch (IOException e) {
					externalStorageMounted = false;
					Logger.printThrowable(TAG, e);
				}
			}
			return apkFile.getAbsolutePath();
		} else {
			externalStorageMounted = false;
			return null;
		}

	}

	/**
	 * uploadFileWithCallback calls both methods on the main thread, onStart before the upload and
	 * onFinish after it.
	 */
	public interface UploadListener {

		public void onStart();

		public void onFinish(String response);
	}

	/**
	 * 判断是否能存储文件，就是SDCARD是不是正常的
	 */
	public static boolean isStorageMounted() {
		// MEDIA_MOUNTED is the same "mounted" value the other methods compare against.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
}
