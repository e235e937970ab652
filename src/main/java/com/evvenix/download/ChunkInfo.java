package com.evvenix.download;

/**
 * Saved progress of one download chunk. start holds the chunk index, not a byte offset, and
 * downloaded counts bytes already written.
 */
public class ChunkInfo {
    private String key;
    private int start;
    private int downloaded;

    public ChunkInfo(String key, int start, int downloaded) {
        this.key = key;
        this.start = start;
        this.downloaded = downloaded;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

}
