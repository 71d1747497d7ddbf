/*
 * Singleton access to DOWNLOAD_INFO rows, each keyed by download URL and thread id with a
 * completed-size counter. Rows are written through the DAO, progress is updated with raw SQL, and
 * findByUrl reads raw rows back through the DAO's entity mapper. The session and DAO are taken
 * from the application once in getInstance and reused by every method.
 */
package com.galberex.hp.db2;

import android.database.Cursor;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao.DownloadInfoDao;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.db.DaoSession;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfoManager {
    private static DownloadInfoManager instance = null;

    private DaoSession daoSession;
    private DownloadInfoDao downloadInfoDao;

    public List<DownloadInfo> findByUrl(String downloadUrl) {
        List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
        // SELECT * with readEntity at offset 0 relies on the table's column order matching the
        // order the DAO maps; the finally block closes the cursor even if mapping throws.
        Cursor cursor = instance.daoSession.getDatabase().rawQuery("SELECT * FROM DOWNLOAD_INFO WHERE DOWNLOAD_URL=?", new String[]{ downloadUrl });
        try {
            while (cursor.moveToNext()){
               downloadInfos.add( instance.downloadInfoDao.readEntity(cursor,0) );
            }
        } finally {
            cursor.close();
        }
        return downloadInfos;
    }

    public boolean hasDownload(String downloadUrl) {
        // True when at least one row for the URL exists, for example any thread's row.
        List<DownloadInfo> downloadInfos = downloadInfoDao.queryRaw("where DOWNLOAD_URL=?", downloadUrl);
        return downloadInfos != null && downloadInfos.size()>0;
    }

    public void saveAll(List<DownloadInfo> downloadInfos) {
        // Each item is a plain insert outside a transaction, so an existing key is not replaced,
        // and a failure leaves the earlier items already written.
        for (DownloadInfo downloadInfo : downloadInfos) {
            instance.downloadInfoDao.insert(downloadInfo);
        }
    }

    public void updateCompleteSize(String threadId, int compeleteSize, String url) {
        // Raw SQL bypasses the DAO, so a cached DownloadInfo object keeps its old size; for
        // example, threadId "2", size 4096 updates only that thread's row for the URL.
        instance.daoSession.getDatabase().execSQL("UPDATE DOWNLOAD_INFO SET COMPELETE_SIZE=? WHERE DOWNLOAD_URL=? and THREAD_ID=?",new String[]{String.valueOf(compeleteSize),url,threadId});
    }

    public void deleteByUrl(String downloadUrl) {
        downloadInfoDao.queryBuilder()
        .where(DownloadInfoDao.Properties.DownloadUrl.eq(downloadUrl))
        .buildDelete().executeDeleteWithoutDetachingEntities();
    }


    /**
     * 单例模式
     * 
     */
    private DownloadInfoManager() {

    }

    public static DownloadInfoManager getInstance() {
        if (instance == null) {
            instance = new DownloadInfoManager();
            instance.daoSession = O2obApplication.getInstance().getDaoSession();
            instance.downloadInfoDao = instance.daoSession.getDownloadInfoDao();
        }
        return instance;
    }
}
