package com.galberex.hp.bean;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.db2.DownloadInfoManager;
import com.galberex.hp.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Resumable download of one URL into one local file by several threads. Each thread fetches its
 * own byte range (HTTP Range) and writes it at its offset; its progress is kept in a DOWNLOAD_INFO
 * record (DownloadInfoManager), so a later job for the same URL and file goes on where the last
 * one stopped. Every written chunk is posted to the progress handler as what 1 with the byte count
 * in arg1. A failed attempt broadcasts com.galberex.hp.action.DOWNLOAD_FAIL and the thread tries
 * again a second later, until the job is paused or cancelled.
 */
public class DownloadJob {

    private static final String TAG = "DownloadJob";
    public static final String ACTION_DOWNLOAD_FAIL = "com.galberex.hp.action.DOWNLOAD_FAIL";

    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_CANCELLED = 3;

    private final String url;
    private final String localPath;
    private final int threadCount;
    private final Context context;
    private final Handler progressHandler;

    private volatile int state = STATE_IDLE;
    /** One record per range; completeSize is only written by the range's own worker. */
    private List<DownloadInfo> ranges;
    private Worker[] workers;

    public DownloadJob(String url, String localPath, int threadCount, Context context, Handler progressHandler) {
        this.url = url;
        this.localPath = localPath;
        this.threadCount = threadCount < 1 ? 1 : threadCount;
        this.context = context;
        this.progressHandler = progressHandler;
    }

    /**
     * Reads the stored ranges of this URL, or, when there are none (or the partial file is gone),
     * asks the server for the size, splits it into ranges, sizes the local file and stores the new
     * records. Does network and disk work, so it runs off the main thread. Returns null (after a
     * DOWNLOAD_FAIL broadcast) when the size cannot be learnt.
     */
    public LoadInfo getLoadInfo() {
        DownloadInfoManager manager = DownloadInfoManager.getInstance();
        if (manager.hasDownload(url) && new File(localPath).exists()) {
            ranges = manager.findByUrl(url);
        } else {
            manager.deleteByUrl(url);
            int fileSize;
            try {
                fileSize = fetchSize();
                RandomAccessFile file = new RandomAccessFile(localPath, "rw");
                try {
                    file.setLength(fileSize);
                } finally {
                    file.close();
                }
            } catch (IOException e) {
                Logger.printThrowable(TAG, e);
                reportFailure();
                return null;
            }
            ranges = split(fileSize);
            manager.saveAll(ranges);
        }
        workers = new Worker[ranges.size()];
        int fileSize = 0;
        for (DownloadInfo range : ranges) {
            fileSize = Math.max(fileSize, range.getEndPos() + 1);
        }
        return new LoadInfo(fileSize, getCompleteSize(), url);
    }

    /**
     * Starts (or resumes) a thread for every unfinished range and returns the bytes already done.
     * A range whose thread is still running after a quick pause/resume keeps that thread.
     */
    public synchronized int start() {
        if (ranges == null || state == STATE_CANCELLED) {
            return getCompleteSize();
        }
        state = STATE_RUNNING;
        for (int i = 0; i < ranges.size(); i++) {
            DownloadInfo range = ranges.get(i);
            boolean unfinished = range.getStartPos() + range.getCompeleteSize() <= range.getEndPos();
            if (unfinished && (workers[i] == null || !workers[i].isAlive())) {
                workers[i] = new Worker(range);
                workers[i].start();
            }
        }
        return getCompleteSize();
    }

    /** The threads stop after their current chunk; the records keep the progress. */
    public synchronized void pause() {
        if (state == STATE_RUNNING) {
            state = STATE_PAUSED;
        }
    }

    /** The threads stop after their current chunk. The caller drops the records and the file. */
    public synchronized void cancel() {
        state = STATE_CANCELLED;
    }

    public synchronized int getCompleteSize() {
        int complete = 0;
        if (ranges != null) {
            for (DownloadInfo range : ranges) {
                complete += range.getCompeleteSize();
            }
        }
        return complete;
    }

    private List<DownloadInfo> split(int fileSize) {
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();
        // Small files (or an empty one) get a single range.
        int count = fileSize < threadCount ? 1 : threadCount;
        int rangeSize = fileSize / count;
        for (int i = 0; i < count; i++) {
            int start = i * rangeSize;
            int end = (i == count - 1) ? fileSize - 1 : start + rangeSize - 1;
            list.add(new DownloadInfo(String.valueOf(i), start, end, 0, url));
        }
        return list;
    }

    private int fetchSize() throws IOException {
        HttpURLConnection connection = open();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            int size = connection.getContentLength();
            if (size < 0) {
                throw new IOException("no content length for " + url);
            }
            return size;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        return connection;
    }

    private void reportFailure() {
        Intent intent = new Intent(ACTION_DOWNLOAD_FAIL);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private class Worker extends Thread {
        private final DownloadInfo range;

        Worker(DownloadInfo range) {
            super(TAG + "-" + range.getThreadId());
            this.range = range;
        }

        @Override
        public void run() {
            while (state == STATE_RUNNING && !finished()) {
                try {
                    fetch();
                } catch (IOException e) {
                    Logger.printThrowable(TAG, e);
                    if (state != STATE_RUNNING) {
                        return;
                    }
                    reportFailure();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }

        private boolean finished() {
            return range.getStartPos() + range.getCompeleteSize() > range.getEndPos();
        }

        private void fetch() throws IOException {
            int position = range.getStartPos() + range.getCompeleteSize();
            HttpURLConnection connection = open();
            connection.setRequestProperty("Range", "bytes=" + position + "-" + range.getEndPos());
            RandomAccessFile file = null;
            InputStream in = null;
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                in = connection.getInputStream();
                // A server that ignores Range sends the whole file: skip to this range's offset.
                if (code == HttpURLConnection.HTTP_OK) {
                    long toSkip = position;
                    while (toSkip > 0) {
                        long skipped = in.skip(toSkip);
                        if (skipped <= 0) {
                            throw new IOException("cannot skip to " + position);
                        }
                        toSkip -= skipped;
                    }
                }
                file = new RandomAccessFile(localPath, "rw");
                file.seek(position);
                byte[] buffer = new byte[8192];
                while (!finished()) {
                    int wanted = Math.min(buffer.length, range.getEndPos() - position + 1);
                    int read = in.read(buffer, 0, wanted);
                    if (read == -1) {
                        throw new IOException("stream ended at " + position + " for " + url);
                    }
                    // A chunk read after pause or cancel is dropped; it is fetched again on resume.
                    if (state != STATE_RUNNING) {
                        return;
                    }
                    file.write(buffer, 0, read);
                    position += read;
                    int complete;
                    synchronized (DownloadJob.this) {
                        complete = range.getCompeleteSize() + read;
                        range.setCompeleteSize(complete);
                    }
                    DownloadInfoManager.getInstance().updateCompleteSize(range.getThreadId(), complete, url);
                    Message msg = progressHandler.obtainMessage(1);
                    msg.arg1 = read;
                    progressHandler.sendMessage(msg);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (file != null) {
                    file.close();
                }
                connection.disconnect();
            }
        }
    }
}
