package com.privilin.hmcp.cloud;

import android.text.TextUtils;

import com.privilin.hmcp.beans.CloudFile;

/**
 * A CloudFile with what the check finds out: size, mime type and MD5.
 */
public class InternalCloudFile extends CloudFile {

    long fileSize;
    String type;
    String md5;

    /**
     * Copies name and path, and size, type and MD5 when given an InternalCloudFile. A null file
     * gives an empty one.
     */
    InternalCloudFile(CloudFile file) {
        if (file == null) {
            return;
        }
        setName(file.getName());
        setPath(file.getPath());
        if (file instanceof InternalCloudFile) {
            InternalCloudFile internal = (InternalCloudFile) file;
            fileSize = internal.fileSize;
            type = internal.type;
            md5 = internal.md5;
        }
    }

    InternalCloudFile copy() {
        return new InternalCloudFile(this);
    }

    CloudFile makeCloudFile() {
        CloudFile cloudFile = new CloudFile();
        cloudFile.setName(getName());
        cloudFile.setPath(getPath());
        return cloudFile;
    }

    /**
     * True when the start order can be built: name, path, type and MD5 set and a size above 0.
     */
    boolean isAvailable() {
        return !TextUtils.isEmpty(getName()) && !TextUtils.isEmpty(getPath())
                && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(md5) && fileSize > 0;
    }
}
