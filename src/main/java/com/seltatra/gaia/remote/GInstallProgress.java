/*
 * Sent between processes as a snapshot and merged into a local copy with updProgress. The stage
 * counter moves forward by at most one per update: setProgresses increments it when told to, and
 * updProgress asks for that only when the incoming stage is higher. reset, setProgresses,
 * updProgress and writeToParcel are synchronized on the instance, while the plain getters and
 * setters are not.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Install progress of one package. The installer moves through stages; each stage names the
 * progress it ends at and how long it is expected to take, so the UI can animate towards it.
 */
public class GInstallProgress implements Parcelable {
    private String pkgName;
    private float progress;
    /**
     * Counts stage changes from zero; it is never copied from another instance, only incremented
     * or reset.
     */
    private int stage;
    private float stageMaxProgress;
    private long stageTotalTimeMillis;
    private boolean proceedEnd;

    public GInstallProgress() {
    }

    protected GInstallProgress(Parcel in) {
        pkgName = in.readString();
        progress = in.readFloat();
        stage = in.readInt();
        stageMaxProgress = in.readFloat();
        stageTotalTimeMillis = in.readLong();
        // The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
        proceedEnd = in.readInt() != 0;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public synchronized void reset() {
        progress = 0;
        stage = 0;
        stageMaxProgress = 0;
        stageTotalTimeMillis = 0;
        proceedEnd = false;
    }

    /** Sets the progress reached, and the end and expected time of the current stage. */
    public synchronized void setProgresses(float progress, float stageMaxProgress, long stageTotalTimeMillis, boolean nextStage) {
        this.progress = progress;
        this.stageMaxProgress = stageMaxProgress;
        this.stageTotalTimeMillis = stageTotalTimeMillis;
        if (nextStage) {
            stage++;
        }
    }

    public synchronized void updProgress(GInstallProgress other) {
        // For example, with local stage 1 and incoming stage 3, the local counter becomes 2, not
        // 3, since each call adds at most one.
        setProgresses(other.progress, other.stageMaxProgress, other.stageTotalTimeMillis, other.stage > stage);
        // proceedEnd is copied as it is, so an incoming false also clears a local true.
        proceedEnd = other.proceedEnd;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getStage() {
        return stage;
    }

    public float getStageMaxProgress() {
        return stageMaxProgress;
    }

    public long getStageTotalTimeMillis() {
        return stageTotalTimeMillis;
    }

    public boolean isProceedEnd() {
        return proceedEnd;
    }

    public void setProceedEnd(boolean proceedEnd) {
        this.proceedEnd = proceedEnd;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeFloat(progress);
        dest.writeInt(stage);
        dest.writeFloat(stageMaxProgress);
        dest.writeLong(stageTotalTimeMillis);
        dest.writeInt(proceedEnd ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "GInstallProgress{" + pkgName + " " + progress + " stage " + stage + "->" + stageMaxProgress
                + (proceedEnd ? " end}" : "}");
    }

    public static final Creator<GInstallProgress> CREATOR = new Creator<GInstallProgress>() {
        @Override
        public GInstallProgress createFromParcel(Parcel in) {
            return new GInstallProgress(in);
        }

        @Override
        public GInstallProgress[] newArray(int size) {
            return new GInstallProgress[size];
        }
    };
}
