/*
 * Parcelable status record sent to the remote client. It holds an event type, an error code, and
 * download progress and total. writeToParcel and CREATOR move the four ints in the same order, and
 * any field the sender never set arrives as 0.
 */
package com.xiaomi.mitv.updateservice.upgrade;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * hold the upgrade status of the remote installation, which will be returned to the client
 */
public class UpgradeStatus implements Parcelable {

    private int eventType;
    private int errorCode;
    private int progress;
    private int total;

    /**
     * Fields must be read in the exact order writeToParcel writes them (eventType, errorCode,
     * progress, total), or the values shift into the wrong fields.
     */
    public static final Creator<UpgradeStatus> CREATOR = new Creator<UpgradeStatus>() {
        @Override
        public UpgradeStatus createFromParcel(Parcel source) {
            UpgradeStatus status = new UpgradeStatus();
            status.eventType = source.readInt();
            status.errorCode = source.readInt();
            status.progress = source.readInt();
            status.total = source.readInt();
            return status;
        }

        @Override
        public UpgradeStatus[] newArray(int size) {
            return new UpgradeStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setEventType(int type) {
        this.eventType = type;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventType);
        dest.writeInt(errorCode);
        dest.writeInt(progress);
        dest.writeInt(total);
    }
}
