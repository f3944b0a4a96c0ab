/*
 * Checks that engine records come back out of parcels: package settings in the older layout for
 * versions 3 and 4, settings in the platform's current SparseArray layout for version 5, and a
 * VSConfig round trip. Each test writes a Parcel by hand, rewinds it to position 0 and reads it
 * back through the class under test, so the write order in each test must match the field order
 * the reader expects.
 */
package com.taptap.sandbox.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.util.SparseArray;

import com.lody.virtual.server.pm.PackageUserState;
import com.taptap.sandbox.server.pm.legacy.LegacyPackageSettings;
import com.taptap.sandbox.server.vs.VSConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineParcelsTest {
    /** Package settings as older platforms wrote them: no length before each Parcelable. */
    private static Parcel legacy(int version, int... users) {
        // Field order: package name, APK path, ABI, enabled byte, app id, then the user-state
        // SparseArray with, per user, the key, type tag 4, the class name and the state's three
        // bytes, with no length before the state.
        Parcel p = Parcel.obtain();
        p.writeString("com.example.game");
        p.writeString("/data/app/com.example.game/base.apk");
        p.writeString("arm64-v8a");
        p.writeByte((byte) 1);
        p.writeInt(10042);
        p.writeInt(users.length);
        for (int user : users) {
            p.writeInt(user);
            p.writeInt(4);
            p.writeString(PackageUserState.class.getName());
            PackageUserState state = new PackageUserState();
            state.installed = true;
            // Only user 0 is marked launched while both users are installed, which the test checks
            // on users 0 and 10.
            state.launched = user == 0;
            state.writeToParcel(p, 0);
        }
        // Version 3 data ends after this byte; from version 4 on, a trailing int carries the
        // version.
        p.writeByte((byte) 0);
        if (version > 3) {
            p.writeInt(version);
        }
        p.setDataPosition(0);
        return p;
    }

    @Test
    public void legacyPackageSettingsOfVersion3And4AreRead() {
        for (int version = 3; version <= 4; version++) {
            LegacyPackageSettings settings = new LegacyPackageSettings();
            Parcel p = legacy(version, 0, 10);
            settings.readFromParcel(p, version);
            assertEquals("com.example.game", settings.packageName);
            assertTrue(settings.enabled);
            assertEquals(10042, settings.appId);
            // A version 3 parcel carries no version int, and the reader leaves version at 0 in
            // that case.
            assertEquals(version > 3 ? 4 : 0, settings.version);
            assertEquals(2, settings.userStates.size());
            assertTrue(settings.userStates.get(0).launched);
            assertFalse(settings.userStates.get(10).launched);
            assertTrue(settings.userStates.get(10).installed);
            // Position equal to size proves the reader consumed every byte, neither stopping early
            // nor reading a version int that version 3 lacks.
            assertEquals(p.dataSize(), p.dataPosition());
        }
    }

    @Test
    public void currentLayoutIsReadByThePlatform() {
        // Written with Parcel.writeSparseArray, so the states use the platform's own value layout
        // instead of the hand-written one in legacy; the null path strings and enabled byte 0 are
        // read here as well.
        Parcel p = Parcel.obtain();
        p.writeString("com.example.game");
        p.writeString(null);
        p.writeString(null);
        p.writeByte((byte) 0);
        p.writeInt(10043);
        SparseArray<PackageUserState> states = new SparseArray<>();
        states.put(0, new PackageUserState());
        states.get(0).hidden = true;
        p.writeSparseArray((SparseArray) states);
        p.writeByte((byte) 0);
        p.writeInt(5);
        p.setDataPosition(0);
        LegacyPackageSettings settings = new LegacyPackageSettings();
        settings.readFromParcel(p, 5);
        assertFalse(settings.enabled);
        assertTrue(settings.userStates.get(0).hidden);
        assertEquals(5, settings.version);
    }

    @Test
    public void vsConfigSurvivesAParcel() {
        VSConfig config = new VSConfig();
        config.enable = true;
        config.vsPath = "/data/vs/com.example.game";
        Parcel p = Parcel.obtain();
        config.writeToParcel(p, 0);
        // Rewinding is needed before CREATOR reads, or it would start at the end of the written
        // data.
        p.setDataPosition(0);
        VSConfig read = VSConfig.CREATOR.createFromParcel(p);
        assertTrue(read.enable);
        assertEquals("/data/vs/com.example.game", read.vsPath);
    }
}
