// Stand-in for the sandbox engine's per-user package state (the engine is not rebuilt), under the
// class name that legacy package settings parcels store.
package com.lody.virtual.server.pm;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageUserState implements Parcelable {
    public boolean launched;
    public boolean hidden;
    public boolean installed;

    public PackageUserState() {
    }

    protected PackageUserState(Parcel in) {
        launched = in.readByte() != 0;
        hidden = in.readByte() != 0;
        installed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (launched ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (installed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PackageUserState> CREATOR = new Creator<PackageUserState>() {
        @Override
        public PackageUserState createFromParcel(Parcel in) {
            return new PackageUserState(in);
        }

        @Override
        public PackageUserState[] newArray(int size) {
            return new PackageUserState[size];
        }
    };
}
