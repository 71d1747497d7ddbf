/*
 * Downloads an app update APK in a started service, shows its progress in an ongoing custom
 * notification, and opens the system installer for the finished file once its signing certificates
 * match the installed app. onStartCommand either begins a download (intent without an "action"
 * extra) or starts a device-polling timer. resumeDownload builds a DownloadJob through
 * DownloadTaskRunner; the job's progress messages reach progressHandler until the byte count
 * equals the total and finishDownload runs. Pause, resume, cancel, network loss, repeated failures
 * and stopping the poll arrive as broadcasts to controlReceiver. The flags updateDownloading and
 * updatePaused live in AppConfig and steer onDestroy, the receiver and the runner.
 * showNotification must run before resumeDownload or pauseDownload, which both update its views.
 */
package com.galberex.hp.core.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.bean.DownloadJob;
import com.galberex.hp.bean.LoadInfo;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.AppContextHolder;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.DownloadInfoManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.timer.PeriodicTask;
import com.galberex.hp.util.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpdateAppService extends Service {
    private boolean downloading = false; //是否下载中
    private RemoteViews notificationView;
    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Static, like downloadUrl and apkPath, so it belongs to the class rather than one instance;
     * set from LoadInfo in onPostExecute and used as the divisor for the percentage.
     */
    private static long totalSize;
    /**
     * Bytes done: first a provisional sum of stored records, then replaced by the job's own count,
     * then raised by each progress message.
     */
    private long downloadedSize = 0;
    private static String downloadUrl;
    private static String apkPath;
    private String appName;
    private String versionName;
    private int lastPercent = 0; //前一次下载百分比
    /**
     * Passed to the runner as a string in its params and parsed back to an int there.
     */
    private int threadCount = 4;
    private long lastCheckTime; //相隔1s内 忽略下载

    /**
     * Created without a Looper on the thread that builds the service, so its messages run on the
     * same thread as the receiver's callbacks.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A message of kind 1 carries the bytes just written in arg1; it is counted only while
            // downloading is true.
            if (msg.what == 1 && downloading) {
                int size = msg.arg1;
                downloadedSize += size;
                // Locks on the interned literal, the same object that the receiver's
                // update_control branch locks on.
                synchronized ("UpdateAppService") {
                    // Multiplying before dividing keeps integer precision: 3,000,000 of 12,000,000
                    // bytes gives 300,000,000 / 12,000,000 = 25.
                    final int percent = (int) (downloadedSize * 100L / totalSize);
                    // The views are redrawn only when the whole percent changes, not on every
                    // chunk.
                    if (percent != lastPercent && AppConfig.getInstance().updateDownloading){
                        lastPercent = percent;
                        notificationView.setTextViewText(R.id.notificationTitle, appName + " " +
                                getString(R.string.is_downing));
                        notificationView.setTextViewText(R.id.notificationPercent, lastPercent + "%");
                        notificationView.setProgressBar(R.id.notificationProgress, 100, lastPercent, false);
                        notification.contentView = notificationView;
                        notificationManager.notify(R.layout.notification_item, notification);  //更新接收进度
                    }
                    // Completion needs the count to hit the total exactly.
                    if (downloadedSize == totalSize) {
                        finishDownload();
                    }
                }
            }
        }
    };

    /**
     * Null until a runner's onPostExecute adopts its job; cleared on cancel and after the fourth
     * failure so the next resume builds a new one.
     */
    private DownloadJob downloadJob = null;
    /**
     * Set false in onDestroy; the poll timer's next tick then stops the timer.
     */
    private boolean keepPolling = true;

    /**
     * 3001 is posted when the poll timer reaches its limit; calling pollStatus again starts a new
     * timer, so polling continues round after round until stopped.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3001) {
                pollStatus();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with unregisterReceiver in onDestroy.
        registerActions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.checkEnabled(getClass().getSimpleName(), "update Service already exit");
        // Only a download still running or paused is cancelled (and reported as 944); a finished
        // one, a cancelled one or none at all is not.
        if (AppConfig.getInstance().updateDownloading || AppConfig.getInstance().updatePaused) {
            cancelUpdate();
        }
        AppConfig.getInstance().cancelNotifications();
        downloading = false;
        keepPolling = false;
        unregisterReceiver(controlReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Three cases: no "action" extra starts a download, any "action" extra starts polling, and
        // a null intent only stops the service.
        if (intent != null) {
            if (intent.getStringExtra("action") == null) {
                AppConfig.getInstance().updateDownloading = true;
                appName = this.getResources().getString(R.string.app_name) ;
                downloadUrl = intent.getStringExtra("url");
                Logger.checkEnabled(getClass().getSimpleName(),downloadUrl);
                versionName = intent.getStringExtra("versionName");
                // The file name depends on versionName, so each version gets its own partial file.
                // Renamed to ".apk" when done, this is the path FileManager.isApkDownloaded and
                // getApkFilePath look for.
                apkPath = FileManager.prepareBackupFile("HappyPet_" + versionName);
                // Without mounted external storage the partial file cannot be written, so the
                // update is cancelled at once.
                if (FileManager.externalStorageMounted) {
                    showNotification();
                    resumeDownload();
                } else {
                    cancelUpdate();
                    this.stopSelf();
                }
            } else {
                pollStatus();
            }
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //检测设备是否在线
    private void pollStatus() {
        // Limit 10 and interval 15000 ms; onTick keeps running only for action 1001, and 3001 is
        // the message timerHandler turns into the next round.
        startTimer(1001, 10, 15000, 3001);
    }

    BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each tap on the notification toggles: a running download pauses, a stopped one
            // resumes, but only when the network is available.
            if ("com.galberex.hp.action.update_control".equals(intent.getAction())) {
                synchronized ("UpdateAppService"){
                    if (downloading) {
                        pauseDownload();
                    } else {
                        if(AppConfig.getInstance().isNetworkAvailable(UpdateAppService.this))
                            resumeDownload();
                    }
                }
            } else if ("com.galberex.hp.action.cancle_update".equals(intent.getAction())) {
                cancelUpdate();
            } else if ("com.galberex.hp.action.CANCLE_CHECK_STATUS".equals(intent.getAction())) {
                // Polling stops, yet the service stays alive while a download is running or
                // paused.
                if(pollTimer != null)
                    pollTimer.stop();
                if(!AppConfig.getInstance().updateDownloading && !AppConfig.getInstance().updatePaused)
                    UpdateAppService.this.stopSelf();
            } else if ("com.galberex.hp.action.network_change".equals(intent.getAction())) {
                if (AppConfig.getInstance().updateDownloading) {
                    // Only an "action" extra of -1 cancels, and only while downloading; any other
                    // value, including the default 0, is ignored.
                    int action = intent.getIntExtra("action",0);
                    if (action == -1)
                        cancelUpdate();
                }
            } else if("com.galberex.hp.action.DOWNLOAD_FAIL".equals(intent.getAction())) {
                // The first three failure broadcasts are only counted; the fourth resets the count
                // to 0 and restarts the download from byte zero.
                failCount++;
                if(failCount == 4) {
                    failCount = 0;
                    if(downloadJob != null) {
                        downloadJob.cancel();
                        downloadJob = null;
                    }
                    // After the 1 s delay the stored records and partial file are gone and the
                    // counters are zeroed, so resumeDownload, finding downloadJob null, builds a
                    // fresh job.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DownloadInfoManager.getInstance().deleteByUrl(downloadUrl);
                            File apkFile = new File(apkPath); //backUpFile
                            if (apkFile.exists()){
                                apkFile.delete();
                            }
                            downloadedSize = 0;
                            lastPercent = 0;
                            resumeDownload();
                        }
                    },1000);

                }
            }
        }
    };



    private int failCount = 0;

    /**
     * Drops the job, its stored records and the partial file, clears the notifications, then posts
     * 944 to the main handler.
     */
    private void cancelUpdate() {
        try {
            downloadedSize = 0;
            lastPercent = 0;
            AppConfig.getInstance().updateDownloading = false;
            AppConfig.getInstance().updatePaused = false;
            if (downloadJob != null) {
                downloadJob.cancel();
                downloadJob = null;
            }
            // Without deleting the records, a later start would sum stale partial progress for
            // this URL.
            DownloadInfoManager.getInstance().deleteByUrl(downloadUrl);
            if (notificationManager != null)
                notificationManager.cancelAll();
            File apkFile = new File(apkPath); //backUpFile
            if (apkFile.exists()) {
                apkFile.delete();
            }
            Handler mainHandler = MainHandler.getInstance().getHandler();
            if (mainHandler != null) {
                Message msg = mainHandler.obtainMessage();
                msg.what = 944;
                mainHandler.sendMessage(msg);
            }
            // Once a poll timer has been created the service keeps running so polling can go on;
            // CANCLE_CHECK_STATUS or onDestroy ends it.
            if (pollTimer == null)
                UpdateAppService.this.stopSelf();
        } catch (Exception e) {
            // If any step throws, 944 is still posted and the service stops regardless of the poll
            // timer.
            Logger.printThrowable(getClass().getSimpleName(),e);
            Handler mainHandler = MainHandler.getInstance().getHandler();
            if (mainHandler != null) {
                Message msg = mainHandler.obtainMessage();
                msg.what = 944;
                mainHandler.sendMessage(msg);
            }
            if (notificationManager != null)
                notificationManager.cancel(R.layout.notification_item);
            UpdateAppService.this.stopSelf();
        }
    }

    private void finishDownload() { //完成
        // Cleared first, so the onDestroy that stopSelf triggers does not run cancelUpdate and
        // post 944.
        AppConfig.getInstance().updateDownloading = false;
        DownloadInfoManager.getInstance().deleteByUrl(downloadUrl);
        // Assigning replaces FLAG_ONGOING_EVENT, so the user can now dismiss the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(R.layout.notification_item, notification);
        installApk();
        Handler mainHandler = MainHandler.getInstance().getHandler();
        if (mainHandler != null) {
            Message msg = mainHandler.obtainMessage();
            msg.what = 938;
            mainHandler.sendMessage(msg);
        }
        UpdateAppService.this.stopSelf();
    }

    /**
     * Sends command 34 with an empty payload to every device of the current user, then posts 1007
     * with their IDs joined by commas.
     */
    private void notifyDeviceList() {
        List<Device> list =  DeviceManager.getInstance().listByUser(O2obUserManager.getInstance().getCurrentUser().getUsername());
        String devIds = "";
        for(Device device :list) {
            devIds += device.getDeviceId() + ",";
            OpenFireManager.sendChatMessage(device.getDeviceId(),
                    CommandHandler.buildCommandJson((byte) 34, ""));
        }
        // The size check keeps substring from running on an empty string, where lastIndexOf
        // returns -1.
        if (list.size() > 0) {
            Handler mainHandler = MainHandler.getInstance().getHandler();
            if (mainHandler != null) {
                Message msg = mainHandler.obtainMessage();
                msg.what = 1007;
                // For devices "A" and "B" the string is "A,B," and the trailing comma is cut,
                // giving "A,B".
                msg.obj = devIds.substring(0,devIds.lastIndexOf(","));
                mainHandler.sendMessage(msg);
            }
        }

    }

    private void registerActions() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galberex.hp.action.update_control");
        intentFilter.addAction("com.galberex.hp.action.cancle_update");
        intentFilter.addAction("com.galberex.hp.action.CANCLE_CHECK_STATUS");
        intentFilter.addAction("com.galberex.hp.action.network_change");
        intentFilter.addAction("com.galberex.hp.action.DOWNLOAD_FAIL");
        intentFilter.addAction("com.o2ob.hp.action.update_status");
        // From API 33 a runtime receiver states whether it is exported. These actions come from
        // this app only (including its notification's PendingIntent).
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(controlReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(controlReceiver, intentFilter);
        }
    }

    private void installApk() {
        // The download was written to apkPath; the renamed file is what gets checked and
        // installed.
        File backUpFile = new File(apkPath);
        // Every occurrence of "bak" in the whole path becomes "apk", e.g. ".../HappyPet_2.1.bak"
        // becomes ".../HappyPet_2.1.apk".
        File apkFile = new File(apkPath.replace("bak","apk"));
        Logger.checkEnabled(getClass().getSimpleName(),"rename result :" + backUpFile.renameTo(apkFile));
        // A package not signed like the running app is deleted and the installer is never opened.
        if (!hasOwnSignature(apkFile)) {
            Logger.checkEnabled(getClass().getSimpleName(), "apk signature does not match installed app");
            apkFile.delete();
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // From Android 7 a file: URI may not leave the app: the installer reads the APK through
        // the app's FileProvider, with read access granted.
        i.setDataAndType(Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile)
                : Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a Service context; the read grant lets the
        // installer open the content URI.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }

    @SuppressWarnings("deprecation")
    private boolean hasOwnSignature(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // E.g. archive {X} against installed {X} is true; {X} against {X, Y} is false.
            Set<Signature> archiveSet = new HashSet<Signature>(Arrays.asList(archive.signatures));
            Set<Signature> installedSet = new HashSet<Signature>(Arrays.asList(installed.signatures));
            return archiveSet.equals(installedSet);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the DownloadJob off the main thread, because reading LoadInfo may touch storage or
     * the network. The job is started on the main thread once the sizes are known. A download
     * cancelled meanwhile drops the job, and one paused meanwhile keeps it unstarted for the resume.
     */
    class DownloadTaskRunner extends AsyncTask<String, Integer, LoadInfo> {
        String url = null;
        DownloadJob job = null;

        @Override
        protected LoadInfo doInBackground(String... params) {
            // Params are, in order, the URL, the file path and the thread count as a string.
            url = params[0];
            String apkPath = params[1];
            int threadCount = Integer.parseInt(params[2]);
            job = new DownloadJob(url, apkPath, threadCount, O2obApplication.getInstance(), progressHandler);
            LoadInfo info = job.getLoadInfo();
            return info;
        }

        @Override
        protected void onPostExecute(LoadInfo loadInfo) {
            // Adopts the job only if nothing has been adopted yet and the update is still running
            // or paused; a later second runner's job is dropped.
            if (loadInfo != null && downloadJob == null
                    && (AppConfig.getInstance().updateDownloading || AppConfig.getInstance().updatePaused)) {
                downloadJob = job;
                totalSize = loadInfo.getFileSize();
                // The job's own completed count replaces the provisional sum made in
                // resumeDownload.
                downloadedSize = loadInfo.getComplete();
                Logger.checkEnabled("UpdateAppService",loadInfo.toString());
                // If the user paused while the runner worked, the job is kept unstarted for the
                // next resume.
                if (downloading) {
                    downloadJob.start();
                }
            }
        }
    }


    /**
     * Starts an existing job, or sums stored progress and launches a runner to build one; then
     * marks the update running and refreshes the notification.
     */
    public void resumeDownload() {
        try {
            // Integer division yields 0 for under 1000 ms, which is below 0.5: 800 ms returns
            // early, 1200 ms gives 1 and proceeds; the first call passes since lastCheckTime
            // starts at 0.
            if((System.currentTimeMillis() - lastCheckTime)/1000L < 0.5) {
                return;
            }
            lastCheckTime = System.currentTimeMillis();
            String url = downloadUrl;
            String apkPath = UpdateAppService.apkPath;
            if(downloadJob != null) {
                // start returns the bytes already done, so the count picks up where the paused job
                // left off.
                downloadedSize = downloadJob.start();
            } else {
                List<DownloadInfo> infoList = DownloadInfoManager.getInstance().findByUrl(downloadUrl);
                downloadedSize = 0;
                lastPercent = 0;
                if(infoList != null &&infoList.size() > 0) {
                    for(DownloadInfo info : infoList) {
                        // Stored records each hold one part's completed bytes; their sum shows
                        // progress before the job exists.
                        downloadedSize += info.getCompeleteSize();
                    }
                } else {
                    // With no records, any leftovers for this URL are cleared so the runner starts
                    // clean.
                    DownloadInfoManager.getInstance().deleteByUrl(downloadUrl);
                }
            DownloadTaskRunner runner = new DownloadTaskRunner();
            runner.execute(url, apkPath, String.valueOf(threadCount));
            }
            // Set before the runner finishes, so its onPostExecute sees downloading true and
            // starts the job.
            downloading = true;
            AppConfig.getInstance().updatePaused = false;
            AppConfig.getInstance().updateDownloading = true;
            notificationView.setTextViewText(R.id.notificationTitle, appName + " " +
                    getString(R.string.is_downing));
            notificationManager.notify(R.layout.notification_item, notification);
        } catch (Exception e) {
            Logger.printThrowable(getClass().getSimpleName(),e);
            // Any failure here ends the update as a cancel.
            this.cancelUpdate();
            this.stopSelf();
        }

    }

    /**
     * Pauses the job, shows the paused title, posts 1008 and flips the flags from downloading to
     * paused.
     */
    public void pauseDownload() {
        // With no job yet, the runner still building one sees downloading false and leaves it
        // unstarted.
        if (downloadJob != null) {
            downloadJob.pause();
        }
        notificationView.setTextViewText(R.id.notificationTitle,
                this.getResources().getString(R.string.update_status_pause));
        notificationManager.notify(R.layout.notification_item, notification);
        downloading = false;
        Handler mainHandler = MainHandler.getInstance().getHandler();
        if (mainHandler != null) {
            mainHandler.sendEmptyMessage(1008);
        }
        AppConfig.getInstance().updatePaused = true;
        AppConfig.getInstance().updateDownloading = false;
    }

    /**
     * Non-null once polling has started; cancelUpdate uses that to keep the service alive.
     */
    private PeriodicTask pollTimer;

    private void startTimer(final int action, final int limit, final int intervalMillis, final int msgWhat) {
        // Stops an earlier timer so at most one poll timer belongs to this service.
        if(pollTimer != null)
            pollTimer.stop();
        pollTimer = new PeriodicTask() {
            @Override
            public void onTick() {
                // A tick after keepPolling turns false stops the timer instead of messaging
                // devices.
                if ((action != 1001 || !keepPolling)) {
                    this.stop();
                    Logger.verbose("UpdateAppService", " timerCheck ...end");
                    return;
                }
                Logger.verbose("UpdateAppService", "timercheck ......");
                UpdateAppService.this.notifyDeviceList();
            }

            @Override
            public void onLimitReached() {
                this.stop();
                // Hands the round's end to timerHandler, which starts the next round.
                Message complete = timerHandler.obtainMessage(msgWhat);
                complete.sendToTarget();
            }
        };
        pollTimer.start(limit, intervalMillis);
    }

    /**
     * Builds the ongoing progress notification with custom views whose tap broadcasts
     * update_control.
     */
    public void showNotification() {
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel, or it is not shown.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel("app_update",
                    appName, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(AppContextHolder.appContext, "app_update");
        } else {
            builder = new Notification.Builder(AppContextHolder.appContext);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(appName + getString(R.string.is_downing))
                .setWhen(System.currentTimeMillis());
        notification = buildNotification(builder);
        // Ongoing, so the user cannot swipe it away while downloading.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationView = new RemoteViews(getPackageName(), R.layout.notification_item);
        notificationView.setTextViewText(R.id.notificationTitle, appName + " " + getString(R.string.is_downing));
        notificationView.setTextViewText(R.id.notificationPercent, "0%");
        notificationView.setProgressBar(R.id.notificationProgress, 100, 0, false);
        notification.contentView = notificationView;
        Intent requestIntent = new Intent("com.galberex.hp.action.update_control");
        // Setting the package makes the broadcast go only to this app.
        requestIntent.setPackage(getPackageName());
        // With request code 0, repeated calls reuse the same PendingIntent for update_control.
        // From API 31 the mutability flag is required.
        PendingIntent pendRequestIntent = PendingIntent.getBroadcast(this, 0, requestIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationView.setOnClickPendingIntent(R.id.notification_layout, pendRequestIntent);
        notificationManager.notify(R.layout.notification_item, notification);
        // Registered with AppConfig, whose cancelNotifications runs in onDestroy.
        AppConfig.getInstance().setNotificationManager(notificationManager);
    }

    @SuppressWarnings("deprecation")
    public Notification buildNotification(Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
