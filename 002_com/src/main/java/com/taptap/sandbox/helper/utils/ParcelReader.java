package com.taptap.sandbox.helper.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.lang.reflect.Field;

/**
 * Reads parcels written by older platforms. Their SparseArray of Parcelables has no length before
 * each value, which newer platforms expect: int count (-1 for null), then per entry an int key and
 * an int type tag (-1 null, 4 Parcelable followed by the class name and the object's fields).
 */
public class ParcelReader {
    private static final int VAL_NULL = -1;
    private static final int VAL_PARCELABLE = 4;

    private final Parcel parcel;

    public ParcelReader(Parcel parcel) {
        this.parcel = parcel;
    }

    public <T> SparseArray<T> readSparseArray(ClassLoader loader) {
        int n = parcel.readInt();
        if (n < 0) {
            return null;
        }
        SparseArray<T> array = new SparseArray<>(n);
        for (int i = 0; i < n; i++) {
            int key = parcel.readInt();
            array.append(key, this.<T>readValue(loader));
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private <T> T readValue(ClassLoader loader) {
        int type = parcel.readInt();
        if (type == VAL_NULL) {
            return null;
        }
        if (type != VAL_PARCELABLE) {
            throw new IllegalArgumentException("Unsupported value type " + type + " at " + (parcel.dataPosition() - 4));
        }
        String name = parcel.readString();
        try {
            Field creator = Class.forName(name, true, loader).getField("CREATOR");
            return ((Parcelable.Creator<T>) creator.get(null)).createFromParcel(parcel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No Parcelable.Creator for " + name, e);
        }
    }
}
