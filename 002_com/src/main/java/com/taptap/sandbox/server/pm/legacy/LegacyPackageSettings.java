/*
 * Reads a package's saved settings from a Parcel in an older layout: the name, the enabled flag,
 * the app id, the per-user states and, for layouts newer than 3, a version number. Values are read
 * in the exact order they were written, and those it does not keep are still read and dropped.
 */
package com.taptap.sandbox.server.pm.legacy;

import android.os.Parcel;
import android.util.SparseArray;

import com.lody.virtual.server.pm.PackageUserState;
import com.taptap.sandbox.helper.utils.ParcelReader;

@Deprecated
public class LegacyPackageSettings {
    // The name of the package
    public String packageName;

    public int appId;

    public int version;
    public boolean enabled;
    public SparseArray<PackageUserState> userStates;

    public void readFromParcel(Parcel p, int version) {
        packageName = p.readString();
        // These two strings are read only to move past them; removing either read would shift
        // every later field.
        p.readString();
        p.readString();
        enabled = p.readByte() != 0;
        appId = p.readInt();
        // The offset is saved so the alternate reader can restart the user states from the same
        // spot.
        int pos = p.dataPosition();
        try {
            userStates = p.readSparseArray(PackageUserState.class.getClassLoader());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Fall back to the alternate reader when the sparse array could not be read
        if (userStates == null || userStates.size() == 0 || userStates.get(0) == null) {
            p.setDataPosition(pos);
            ParcelReader reader = new ParcelReader(p);
            userStates = reader.readSparseArray(PackageUserState.class.getClassLoader());
        }
        // This byte is also read only to advance the position, so the version that follows lines
        // up.
        p.readByte();
        if (version > 3) {
            this.version = p.readInt();
        }
    }
}
