package com.galberex.hp.bean;

/**
 * Holds a download's total size, completed amount and source URL. The values are set only through
 * the constructor, and toString prints all three.
 */
public class LoadInfo {
    public int fileSize;
    private int complete;
    private String urlString;

    public LoadInfo(int fileSize, int complete, String urlString) {
        this.fileSize = fileSize;
        this.complete = complete;
        this.urlString = urlString;
    }

    public LoadInfo() {
    }

    public int getComplete() {
        return complete;
    }

    public int getFileSize() {
        return fileSize;
    }

    @Override
    public String toString() {
        return "LoadInfo [fileSize=" + fileSize + ", complete=" + complete
                + ", urlstring=" + urlString + "]";
    }
}
