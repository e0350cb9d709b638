/*
 * An immutable frame of per-channel meter levels in dBFS, with a revision number for each channel.
 * Callers check hasSample before reading a level.
 */
package com.js.uremote.meter;

/**
 * One meter frame. Freshness is tracked by identity: a connection creates a new snapshot per
 * new frame and keeps returning the same object while nothing changes.
 */
public final class MeterSnapshot {
    private final double[] dbfs;
    private final long[] revisions;

    /** A NaN level means the channel has no sample in this frame. */
    public MeterSnapshot(double[] dbfs, long[] revisions) {
        // Both arrays are cloned, so later writes to the caller's arrays cannot change a frame
        // that has already been handed out. Freshness by identity depends on this.
        this.dbfs = dbfs.clone();
        this.revisions = revisions.clone();
    }

    public int channelCount() {
        return dbfs.length;
    }

    public boolean hasSample(int channel) {
        // Unlike dbfs(int) and sampleRevision(int), this returns false for an out-of-range index
        // instead of throwing.
        return channel >= 0 && channel < dbfs.length && !Double.isNaN(dbfs[channel]);
    }

    public double dbfs(int channel) {
        return dbfs[channel];
    }

    public long sampleRevision(int channel) {
        return revisions[channel];
    }
}
