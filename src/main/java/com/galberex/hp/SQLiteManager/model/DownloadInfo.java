/*
 * Holds one download record: a thread id, start and end positions, a completed size and a URL,
 * read and written through plain accessors with no checks.
 */
package com.galberex.hp.SQLiteManager.model;

public class DownloadInfo {

    /** Not-null value. */
    private String threadId;
    private Integer startPos;
    private Integer endPos;
    private Integer compeleteSize;

    private String downloadUrl;

    /**
     * Zeroes the three counters so their getters don't return null; threadId and downloadUrl stay
     * null.
     */
    public DownloadInfo() {
        startPos = 0;
        endPos = 0;
        compeleteSize = 0;
    }

    /**
     * Same zeroed counters as the no-argument constructor, plus the thread id.
     */
    public DownloadInfo(String threadId) {
        startPos = 0;
        endPos = 0;
        compeleteSize = 0;
        this.threadId = threadId;
    }

    /**
     * Standard constructor, but not recommended to call.
     */
    public DownloadInfo(String threadId, Integer startPos, Integer endPos, Integer compeleteSize, String downloadUrl) {
        // Copies every argument unchanged, so null counters stay null, unlike in the other
        // constructors.
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.downloadUrl = downloadUrl;
    }

    /** Not-null value. */
    public String getThreadId() {
        return threadId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setThreadId(String THREAD_ID) {
        // The no-argument constructor leaves threadId null, so this must be called before such a
        // record is saved.
        this.threadId = THREAD_ID;
    }

    public Integer getStartPos() {
        return startPos;
    }

    public void setStartPos(Integer START_POS) {
        this.startPos = START_POS;
    }

    public Integer getEndPos() {
        return endPos;
    }

    public void setEndPos(Integer END_POS) {
        this.endPos = END_POS;
    }

    public Integer getCompeleteSize() {
        return compeleteSize;
    }

    public void setCompeleteSize(Integer COMPELETE_SIZE) {
        this.compeleteSize = COMPELETE_SIZE;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

}
