/*
 * Takes the usable bytes of the folder and, when a target file is set, the bytes left before that
 * file reaches maxBytes. It keeps the smaller of the two and divides it by the bitrate's bytes per
 * second. getStatus reports which of the two limits won. The bitrate stays at 128 kbps until
 * setBitrate is called.
 */
package com.galronor.radiovietnamonline.tools;

import java.io.File;

/**
 * Estimates how many seconds of MP3 at a given bitrate still fit in a folder, and within a size
 * limit for the file being recorded when one is set.
 */
public class StorageTimeEstimator {
    /** getStatus values: which limit gave the last estimate. */
    private static final int LIMIT_NONE = 0, LIMIT_FREE_SPACE = 1, LIMIT_FILE_SIZE = 2;

    private final File dir;
    private int bitrate = 128;
    private File targetFile;
    private long maxBytes;
    private int status = LIMIT_NONE;

    public StorageTimeEstimator(String dirPath) {
        dir = new File(dirPath);
    }

    /**
     * Drops the target file and its limit.
     */
    public void reset() {
        targetFile = null;
        status = LIMIT_NONE;
    }

    public boolean hasAvailableSpace() {
        return dir.getUsableSpace() > 0;
    }

    public void setBitrate(int kbps) {
        bitrate = kbps;
    }

    public void setTargetFile(File file, long maxBytes) {
        targetFile = file;
        this.maxBytes = maxBytes;
    }

    public long estimateSeconds() {
        long bytes = dir.getUsableSpace();
        status = LIMIT_FREE_SPACE;
        // Example: with 10,000,000 bytes free and maxBytes of 5,000,000 on a 3,000,000-byte file,
        // the file limit gives 2,000,000 bytes and wins.
        if (targetFile != null && maxBytes - targetFile.length() < bytes) {
            bytes = maxBytes - targetFile.length();
            status = LIMIT_FILE_SIZE;
        }
        // kbps × 1000 / 8 is bytes per second, so 128 kbps gives 16000 and 2,000,000 bytes last
        // 125 seconds. The bitrate must be above 0, or this divides by zero.
        return bytes / (bitrate * 1000L / 8);
    }

    /**
     * 1 when free space gave the last estimate, 2 when the file's size limit did, 0 before any.
     */
    public int getStatus() {
        return status;
    }
}
