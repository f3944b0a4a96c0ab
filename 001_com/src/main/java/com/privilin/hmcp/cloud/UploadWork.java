/*
 * Runs the upload side of ICloudFile. check wraps each CloudFile in an InternalCloudFile and hands
 * the list to an ImageFileTypeCheckTask, and execute hands checked files to a new UploadTask over
 * the given socket. mStatus goes IDLE → CHECKING → IDLE for a check and IDLE → RUNNING → IDLE for
 * an upload; the synchronized methods and end keep it in step with mCheckTask and mTask. onMessage
 * is the inbound path, routing upload acks from the socket to the running task.
 */
package com.privilin.hmcp.cloud;

import com.privilin.hmcp.beans.CloudFile;
import com.privilin.hmcp.beans.CloudFileConfig;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one operation: the image check, then one UploadTask at a time. The status is IDLE again
 * before each final callback is passed on, so the caller may start the next round from it.
 */
class UploadWork implements ICloudFile {

    private static final String TAG = UploadWork.class.getSimpleName();
    /**
     * The "type" an incoming JSON text must carry to be forwarded: {"type":"upload_image",...}
     * passes, {"type":"other"} is dropped.
     */
    private static final String ORDER_TYPE_UPLOAD = "upload_image";

    /**
     * volatile so that getStatus, which takes no lock, sees values written under the lock from
     * callback threads.
     */
    private volatile WorkStatus mStatus = WorkStatus.IDLE;
    private BaseFileTypeCheckTask mCheckTask;
    private UploadTask mTask;

    @Override
    public WorkStatus getStatus() {
        return mStatus;
    }

    @Override
    public synchronized void check(List<CloudFile> files, final IFileCheckListener listener) {
        // A null or empty list gets an empty result at once; the status is untouched and no check
        // task is made.
        if (files == null || files.size() == 0) {
            listener.onCheckComplete(new ArrayList<>());
            return;
        }
        mStatus = WorkStatus.CHECKING;
        List<InternalCloudFile> internalFiles = new ArrayList<>();
        for (CloudFile file : files) {
            // A null CloudFile is passed on as a null entry rather than skipped, so the list keeps
            // the caller's size and order.
            internalFiles.add(file == null ? null : new InternalCloudFile(file));
        }
        mCheckTask = new ImageFileTypeCheckTask();
        // Only onFinish and onError act here; onSuccess and onStop are ignored and onHangUp
        // refuses a reconnect by returning false.
        mCheckTask.start(internalFiles, new IWorkListener() {
            @Override
            public void onSuccess(InternalCloudFile file) {
            }

            @Override
            public void onFinish(ArrayList<InternalCloudFile> passFiles) {
                // Cleared under the object's lock so that interrupt never sees CHECKING with
                // mCheckTask already null.
                synchronized (UploadWork.this) {
                    mCheckTask = null;
                    mStatus = WorkStatus.IDLE;
                }
                // Called after leaving the lock, so a slow listener does not hold up interrupt,
                // check or execute on other threads.
                listener.onCheckComplete(passFiles);
            }

            @Override
            public void onError(InternalCloudFile file, String message) {
                // An error for one file leaves the status CHECKING; only onFinish sets it back to
                // IDLE.
                listener.onFail(file, message);
            }

            @Override
            public void onStop(int code, String message, List<InternalCloudFile> files) {
            }

            @Override
            public boolean onHangUp() {
                return false;
            }
        });
    }

    @Override
    public synchronized void execute(IWebSocket webSocket, List<InternalCloudFile> files,
                                     CloudFileConfig config, final IWorkListener listener) {
        // A null config stops before any status change, so the work stays IDLE and no task is
        // made.
        if (config == null) {
            listener.onStop(0, "upload config is null", files);
            return;
        }
        mStatus = WorkStatus.RUNNING;
        // Kept in a final local so each callback can name its own task to end; a late callback
        // from an older task then cannot reset a newer one.
        final UploadTask task = new UploadTask(webSocket, config);
        mTask = task;
        task.start(files, new IWorkListener() {
            @Override
            public void onSuccess(InternalCloudFile file) {
                listener.onSuccess(file);
            }

            @Override
            public void onFinish(ArrayList<InternalCloudFile> files) {
                end(task);
                listener.onFinish(files);
            }

            @Override
            public void onError(InternalCloudFile file, String message) {
                // An error ends the work like a finish; after end, mTask is null, so onMessage
                // drops any late ack for this task.
                end(task);
                listener.onError(file, message);
            }

            @Override
            public void onStop(int code, String message, List<InternalCloudFile> files) {
                end(task);
                listener.onStop(code, message, files);
            }

            @Override
            public boolean onHangUp() {
                // Passed straight through: the outer listener decides on the reconnect, and the
                // status does not change.
                return listener.onHangUp();
            }
        });
    }

    @Override
    public synchronized void interrupt() {
        // With the status IDLE this does nothing.
        if (mStatus == WorkStatus.CHECKING) {
            // A cancelled check never calls back, so the work is idle at once.
            mCheckTask.stop();
            mCheckTask = null;
            mStatus = WorkStatus.IDLE;
        } else if (mStatus == WorkStatus.RUNNING) {
            // Idle once the task reports its stop.
            mTask.stop();
        }
    }

    /**
     * Only upload acks reach the task: any other text on the screen socket would stop it.
     */
    void onMessage(String message) {
        // Read once into a local because this method takes no lock and end may null the field
        // meanwhile.
        UploadTask task = mTask;
        if (task == null) {
            return;
        }
        try {
            // optString gives "" when "type" is absent, so a JSON object without it is dropped
            // too.
            if (!ORDER_TYPE_UPLOAD.equals(new JSONObject(message).optString("type"))) {
                return;
            }
        } catch (JSONException e) {
            LogUtils.d(TAG, BaseCloudFileManager.FILTER_TAG + "not an upload ack: " + message);
            return;
        }
        task.orderAckDispatcher(message);
    }

    private synchronized void end(UploadTask task) {
        // Only the current task may reset the state; end from a task replaced by a later execute
        // is ignored.
        if (mTask == task) {
            mTask = null;
            mStatus = WorkStatus.IDLE;
        }
    }
}
