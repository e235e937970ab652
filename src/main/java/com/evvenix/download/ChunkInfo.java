package com.evvenix.download;

/**
 * Saved progress of one download chunk. index is the chunk's index, not a byte offset, and
 * downloaded counts bytes already written.
 */
public class ChunkInfo {
    private String key;
    private int index;
    private int downloaded;

    public ChunkInfo(String key, int index, int downloaded) {
        this.key = key;
        this.index = index;
        this.downloaded = downloaded;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

}
