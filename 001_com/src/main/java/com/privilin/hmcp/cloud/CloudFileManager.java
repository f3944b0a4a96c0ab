/*
 * Singleton entry point for uploading files over a web socket. upload first has the upload work
 * check the files. In the check callback it reads the URL, socket, bid and cid from the caller's
 * listener into the shared config, registers itself as a socket observer and hands the files to
 * the work. Work callbacks are turned into listener calls, with their messages wrapped as JSON. A
 * hang-up stores one file's name and path; until getHandUpContent takes it, stop callbacks are
 * suppressed and isRunning reports true.
 */
package com.privilin.hmcp.cloud;

import android.text.TextUtils;

import com.privilin.hmcp.beans.CloudFile;
import com.privilin.hmcp.beans.CloudFileConfig;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.CloudOperation;
import com.privilin.hmcp.listeners.WebSocketObserver;
import com.privilin.hmcp.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudFileManager extends BaseCloudFileManager
        implements WebSocketObserver {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CloudFileManager mCloudFileManager;
    /**
     * With a limit of 1 and a counter starting at 0, onHangUp allows a retry only on its first
     * call after resetRetry: a count of 0 gives true, and 1 or more gives false.
     */
    private static final int RETRY_MAX = 1;
    private CloudFile mHangUpFile;
    /**
     * Counts hang-up callbacks across all executions and is only set back to 0 by resetRetry.
     */
    private int socketRetryCount = 0;

    private CloudFileManager() {
    }

    public static CloudFileManager getInstance() {
        if (mCloudFileManager == null) {
            synchronized (CloudFileManager.class) {
                if (mCloudFileManager == null) {
                    mCloudFileManager = new CloudFileManager();
                }
            }
        }
        return mCloudFileManager;
    }

    public void upload(List<CloudFile> cloudFiles, IUploadListener listener) {
        ICloudFile cloudFile = getInternalCloudFile(CloudOperation.UPLOAD);
        // While the upload work is not idle, a new batch is refused and the caller's own list is
        // returned through onStop.
        if (cloudFile.getStatus() != WorkStatus.IDLE) {
            LogUtils.d(TAG, FILTER_TAG + "upload task is running");
            if (listener != null) {
                listener.onStop(CloudOperation.UPLOAD, "upload task is running",
                        cloudFiles);
            }
            return;
        }
        // The check runs asynchronously, and everything in these callbacks happens after it
        // reports back.
        cloudFile.check(cloudFiles, new IFileCheckListener() {
            @Override
            public void onFail(CloudFile file, String message) {
                if (listener != null) {
                    listener.onFail(file, message);
                }
            }

            @Override
            public void onCheckComplete(List<InternalCloudFile> internalCloudFiles) {
                LogUtils.d(TAG, FILTER_TAG + "file check complete and to prepare upload");
                if (listener == null) {
                    LogUtils.d(TAG, FILTER_TAG + "prepare upload fail: IUploadListener is null");
                    return;
                }
                // Each early exit from here on follows the same pattern: onStop with a JSON
                // message and the files converted back to CloudFile, then cancel, which interrupts
                // the upload work.
                if (internalCloudFiles == null || internalCloudFiles.size() == 0) {
                    if (listener != null) {
                        listener.onStop(CloudOperation.UPLOAD,
                                getMessage("no files to upload after file check"),
                                getCloudFile(internalCloudFiles));
                    }
                    cancel(CloudOperation.UPLOAD);
                    LogUtils.d(TAG,
                            FILTER_TAG + "no files to upload after file check");
                    return;
                }
                LogUtils.d(TAG, FILTER_TAG + "to prepare upload");
                String url = listener.getUploadUrl();
                if (TextUtils.isEmpty(url)) {
                    LogUtils.d(TAG, FILTER_TAG + "web-socket url is null");
                    if (listener != null) {
                        listener.onStop(CloudOperation.UPLOAD, getMessage("web-socket url is null"),
                                getCloudFile(internalCloudFiles));
                    }
                    cancel(CloudOperation.UPLOAD);
                    return;
                }
                // mConfig must have been set through setConfig before an upload reaches this
                // point. url, bid and cid are written into that one shared object, so each upload
                // overwrites the previous values.
                mConfig.url = url;
                IWebSocket webSocket = listener.getWebSocket();
                if (webSocket == null) {
                    LogUtils.d(TAG, FILTER_TAG + "web-socket instance is null");
                    if (listener != null) {
                        listener.onStop(CloudOperation.UPLOAD, getMessage("web-socket instance is null"),
                                getCloudFile(internalCloudFiles));
                    }
                    cancel(CloudOperation.UPLOAD);
                    return;
                }
                // Acks come on the screen socket: observe it, once.
                webSocket.removeObserver(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, getObserver());
                webSocket.addObserver(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, getObserver());
                // The observer is already registered when bid or cid turns out to be empty, and it
                // stays registered after those exits.
                String bid = listener.getBid();
                if (TextUtils.isEmpty(bid)) {
                    LogUtils.d(TAG, FILTER_TAG + "access key is null");
                    if (listener != null) {
                        listener.onStop(CloudOperation.UPLOAD, getMessage("access key is null"),
                                getCloudFile(internalCloudFiles));
                    }
                    cancel(CloudOperation.UPLOAD);
                    return;
                }
                mConfig.bid = bid;
                String cid = listener.getCid();
                if (TextUtils.isEmpty(cid)) {
                    LogUtils.d(TAG, FILTER_TAG + "cid is null");
                    if (listener != null) {
                        listener.onStop(CloudOperation.UPLOAD, getMessage("cid is null"),
                                getCloudFile(internalCloudFiles));
                    }
                    cancel(CloudOperation.UPLOAD);
                    return;
                }
                mConfig.cid = cid;
                internalExecute(CloudOperation.UPLOAD, webSocket, mConfig, internalCloudFiles, listener);
            }
        });
    }

    public void downloadFile(IWebSocket webSocket, CloudFileConfig config,
                             List<InternalCloudFile> files) {
        // No listener is passed, so every result callback of a download is skipped.
        internalExecute(CloudOperation.DOWNLOAD, webSocket, config, files, null);
    }

    public void hangUp(CloudFile file) {
        if (file == null) {
            LogUtils.d(TAG, FILTER_TAG + "hang up file fail because file is null");
            return;
        }
        if (TextUtils.isEmpty(file.getName()) || TextUtils.isEmpty(file.getPath())) {
            LogUtils.d(TAG, FILTER_TAG + "hang up file fail because name or path is null");
            return;
        }
        LogUtils.d(TAG, FILTER_TAG + "task is hang up");
        // Only the name and path are kept, in a new object, and a later hang-up replaces an
        // earlier one.
        mHangUpFile = new CloudFile();
        mHangUpFile.setName(file.getName());
        mHangUpFile.setPath(file.getPath());
    }

    @Override
    public boolean hasHangUpTask() {
        return mHangUpFile != null;
    }

    public CloudFile getHandUpContent() {
        if (mHangUpFile == null) {
            return null;
        }
        CloudFile cloudFile = new CloudFile();
        cloudFile.setName(mHangUpFile.getName());
        cloudFile.setPath(mHangUpFile.getPath());
        // Reading the content consumes it: the field is cleared, so hasHangUpTask turns false and
        // a second call returns null.
        mHangUpFile = null;
        return cloudFile;
    }

    public boolean checkTokenValid(long modify) {
        // modify is a millisecond timestamp and the check is strict. Without a config the fixed
        // 120,000 ms window applies, so a token modified 100 s ago is valid and one modified 130 s
        // ago is not.
        long checkTime = System.currentTimeMillis() - modify;
        if (mConfig == null) {
            long valid = STOKEN_VALID_TIME;
            LogUtils.d(TAG, FILTER_TAG + "valid time:" + valid + "; check time:" + checkTime);
            return System.currentTimeMillis() - modify < valid;
        }
        LogUtils.d(TAG, FILTER_TAG + "valid time:" + mConfig.getStokenValidTime()
                + "; check time:" + checkTime);
        return checkTime < mConfig.getStokenValidTime();
    }

    public void cancel(CloudOperation operation) {
        interrupt(operation);
    }

    private void getStatus(CloudOperation operation) {
        getInternalCloudFile(operation).getStatus();
    }

    @Override
    public void onObserver(WebSocketManager.WebSocketType type, int status) {
        // Status 1 is ignored, and any status other than 2 also leads to no action.
        if (status == 1) {
            return;
        }
        // socket disconnected: stop both running works
        if (status == 2) {
            // getInternalCloudFile creates a work object that is missing, so this may create one
            // just to interrupt it.
            getInternalCloudFile(CloudOperation.UPLOAD).interrupt();
            getInternalCloudFile(CloudOperation.DOWNLOAD).interrupt();
        }
    }

    @Override
    public void onMessage(WebSocketManager.WebSocketType type, String message) {
        // Only messages from the server instance socket reach the upload work, and messages of
        // other socket types are dropped.
        if (type == WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER) {
            handleUploadMessage(message);
        }
    }

    /**
     * Makes the next onHangUp call allow a retry again.
     */
    public void resetRetry() {
        socketRetryCount = 0;
    }

    private void interrupt(CloudOperation operation) {
        getInternalCloudFile(operation).interrupt();
    }

    private void internalExecute(final CloudOperation type, IWebSocket webSocket,
                                  CloudFileConfig config, List<InternalCloudFile> files,
                                  final IUploadListener listener) {
        ICloudFile cloudFile = getInternalCloudFile(type);
        if (cloudFile == null) {
            LogUtils.d(TAG, FILTER_TAG + ": need call checkFile() first");
            if (listener != null) {
                listener.onStop(type, getMessage("need call checkFile() first"), getCloudFile(files));
            }
            return;
        }
        cloudFile.execute(webSocket,
                files, config, new IWorkListener() {
                    @Override
                    public void onSuccess(InternalCloudFile file) {
                        // Only the name and path of the uploaded file are passed on to the caller.
                        CloudFile result = new CloudFile();
                        result.setName(file.getName());
                        result.setPath(file.getPath());
                        if (listener != null) {
                            listener.onSuccess(type, result);
                        }
                    }

                    @Override
                    public void onFinish(ArrayList<InternalCloudFile> files) {
                        // The finished list is not forwarded: the caller only learns which
                        // operation completed.
                        if (listener != null) {
                            listener.onComplete(type);
                        }
                    }

                    @Override
                    public void onError(InternalCloudFile internalCloudFile, String message) {
                        if (listener != null) {
                            listener.onError(type, getMessage(message));
                        }
                    }

                    @Override
                    public void onStop(int code, String message, List<InternalCloudFile> files) {
                        // While a hang-up is pending the stop is swallowed, so the caller receives
                        // no onStop for this run.
                        if (hasHangUpTask()) {
                            LogUtils.d(TAG, FILTER_TAG + "has hang up task and intercept stop callback");
                            return;
                        }
                        LogUtils.d(TAG, FILTER_TAG + message);
                        if (listener != null) {
                            listener.onStop(type, getMessage(message), getCloudFile(files));
                        }
                    }

                    @Override
                    public boolean onHangUp() {
                        String message = "onHangUp->socketRetryCount: " + socketRetryCount
                                + "; RETRY_MAX:" + RETRY_MAX;
                        LogUtils.d(TAG, FILTER_TAG + message);
                        // The decision uses the count from before the increment, and the listener
                        // is told the same value that is returned to the work.
                        boolean retry = socketRetryCount < RETRY_MAX;
                        socketRetryCount++;
                        if (listener != null) {
                            listener.onHangUp(retry);
                        }
                        return retry;
                    }
                });
    }

    public WebSocketObserver getObserver() {
        // Returns the manager itself, so the remove and add calls in upload always refer to the
        // same observer object.
        return this;
    }
}
