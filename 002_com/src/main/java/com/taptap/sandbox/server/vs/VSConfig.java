/*
 * Parcelable holder for an enable flag and a path. The Parcel constructor must read the fields in
 * the same order writeToParcel writes them: the flag as one byte, then the path string.
 */
package com.taptap.sandbox.server.vs;

import android.os.Parcel;
import android.os.Parcelable;

import com.taptap.sandbox.helper.Keep;

@Keep
public class VSConfig implements Parcelable {
    public boolean enable;
    public String vsPath;

    public VSConfig() {
    }

    protected VSConfig(Parcel in) {
        enable = in.readByte() != 0;
        vsPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag goes as 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (enable ? 1 : 0));
        dest.writeString(vsPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VSConfig> CREATOR = new Creator<VSConfig>() {
        @Override
        public VSConfig createFromParcel(Parcel in) {
            return new VSConfig(in);
        }

        @Override
        public VSConfig[] newArray(int size) {
            return new VSConfig[size];
        }
    };
}
