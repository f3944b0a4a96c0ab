/*
 * Shared base of the cloud file manager. It creates one work object per operation on first use and
 * reports whether an operation is busy. It forwards socket text to the upload work and wraps plain
 * messages as JSON. isRunning asks the subclass's hang-up check first, so a pending hang-up makes
 * both operations report running. The config field is set from outside through setConfig and read
 * by the subclass when an upload starts.
 */
package com.privilin.hmcp.cloud;

import android.text.TextUtils;

import com.privilin.hmcp.beans.CloudFile;
import com.privilin.hmcp.beans.CloudFileConfig;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.utils.JsonUtil;
import com.privilin.hmcp.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class BaseCloudFileManager {

    public static final int ERROR_PARAM_NULL = 1;
    public static final int ERROR_FILE_PATH_NAME = 2;
    public static final int ERROR_FILE_NOT_EXISTS = 3;
    public static final int ERROR_FILE_TYPE_NOT_SUPPORT = 4;
    public static final int ERROR_FILE_SIZE_OUT_OF_GAUGE = 5;
    public static final int ERROR_FILE_MD5 = 6;
    public static final int ERROR_SYSTEM = 7;

    public static final int INTERNAL_ERROR = 2;
    public static final int EXTERNAL_ERROR = 1;

    public static final String FILTER_TAG = "cloud-file: ";

    public static final int STATUS_RUNNING = 1;

    /**
     * Reused by getMessage, which clears it before each use, so the output never holds more than
     * the message key.
     */
    private Map<String, Object> jsonMap = new HashMap<>();
    public static final long ACK_TIMEOUT = 3000;
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_CODE = "code";
    public static final long STOKEN_VALID_TIME = 120000L;
    public static final int FILE_CACHE_SIZE_MAX = 2;
    public static final int FILE_CACHE_SIZE_DEFAULT = 1;
    public static final int FILE_SEGMENT_COEFFICIENT = 2;
    public static final String TAG = CloudFileManager.class.getSimpleName();
    /**
     * Inclusive size bounds used by the file check task: 1024 bytes up to 1024*1024*5 = 5,242,880
     * bytes.
     */
    public static final long FILE_SIZE_MAX = 1024L * 1024 * 5;
    public static final long FILE_SIZE_MIN = 1024L;
    private UploadWork mUploadWork;
    private UploadWork mDownloadWork;
    CloudFileConfig mConfig;

    public void setConfig(CloudFileConfig config) {
        this.mConfig = config;
    }

    public boolean isRunning(CloudOperation operation) {
        if (hasHangUpTask()) {
            return true;
        }
        if (operation == CloudOperation.UPLOAD) {
            if (mUploadWork == null) {
                return false;
            }
            return mUploadWork.getStatus() != WorkStatus.IDLE;
        }
        if (mDownloadWork == null) {
            return false;
        }
        return mDownloadWork.getStatus() != WorkStatus.IDLE;
    }

    public abstract boolean hasHangUpTask();

    void handleUploadMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Messages that arrive while no upload work exists, or while it is idle, are dropped
        // without being passed on.
        if (mUploadWork == null || mUploadWork.getStatus() == WorkStatus.IDLE) {
            LogUtils.d(TAG, "upload work is running");
            return;
        }
        mUploadWork.onMessage(message);
    }

    void handleDownloadMessage(String message) {
    }

    /**
     * Synchronized so that concurrent first calls share one instance per slot. UPLOAD uses its own
     * slot, and any other operation uses the download slot. Each work object is kept after
     * creation.
     */
    synchronized ICloudFile getInternalCloudFile(CloudOperation operation) {
        if (operation == CloudOperation.UPLOAD) {
            if (mUploadWork == null) {
                mUploadWork = new UploadWork();
            }
            return mUploadWork;
        }
        if (mDownloadWork == null) {
            mDownloadWork = new UploadWork();
        }
        return mDownloadWork;
    }

    /**
     * A null input gives an empty list rather than null, so the result can go straight to listener
     * callbacks.
     */
    List<CloudFile> getCloudFile(List<InternalCloudFile> files) {
        List<CloudFile> cloudFiles = new ArrayList<>();
        if (files == null) {
            return cloudFiles;
        }
        for (InternalCloudFile internalCloudFile : files) {
            cloudFiles.add(internalCloudFile.makeCloudFile());
        }
        return cloudFiles;
    }

    /**
     * Produces a JSON object whose only key is message, holding the given text.
     */
    String getMessage(String message) {
        jsonMap.clear();
        jsonMap.put(KEY_MESSAGE, message);
        return JsonUtil.getJsonObj(jsonMap).toString();
    }
}
