/*
 * Uploads a list of files one at a time over two WebSocket channels with a start/end handshake. A
 * JSON start order goes out on the instance channel, a background AsyncTask sends the file's bytes
 * in segments on the upload channel, and a JSON end order follows on the upload channel. Each
 * order waits for an ack that arrives through orderAckDispatcher, and onTimeOut resends an
 * unanswered order a limited number of times. Steps run as messages on one HandlerThread, so
 * methods mostly post the next step instead of calling it, and the status field tells an incoming
 * ack or timeout which order it answers. The listener gets onSuccess for each uploaded file,
 * onFinish when the list runs out, and onError or onStop when the task ends early; most failures
 * end the whole batch, and stopTask tears down the thread, so an instance serves one start call.
 */
package com.privilin.hmcp.cloud;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.privilin.hmcp.beans.CloudFileConfig;
import com.privilin.hmcp.beans.DevDebugConfig;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.DevDebugManager;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.websocket.interfaces.IWebSocketConnectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class UploadTask extends CountDownTimerWrapper<String> implements ITask {

    private static final String TAG = UploadTask.class.getSimpleName();
    /**
     * Message codes handled by UploadHandler; each one maps to one step of the upload state
     * machine run on the handler thread.
     */
    private static final int MSG_START = 100;
    private static final int MSG_STOP = 101;
    private static final int MSG_SEND_START_ORDER = 102;
    private static final int MSG_UPLOAD_FILE = 103;
    private static final int MSG_UPLOAD_ERROR = 104;
    private static final int MSG_CREATE_SOCKET = 105;
    private static final int MSG_TASK_COMPLETE = 107;
    private static final int MSG_SEND_END_ORDER = 108;
    private static final int MSG_ORDER_ACK = 109;
    private static final int MSG_RECHECK_SCREEN_SOCKET = 110;

    /**
     * JSON keys and values of the text orders: a start order carries type, code, file name, MIME
     * type, size, md5, bid and cid, and an end order carries only type, code and file name.
     */
    private static final String KEY_ORDER_TYPE = "type";
    private static final String KEY_ORDER_TYPE_UPLOAD = "upload_image";
    private static final String KEY_ORDER_CODE = "code";
    private static final String KEY_ORDER_CODE_END = "end";
    private static final String KEY_ORDER_CODE_START = "start";
    private static final String KEY_ORDER_CODE_ERROR = "error";

    private static final String KEY_ORDER_FILE_NAME = "fileName";
    private static final String KEY_ORDER_FILE_TYPE = "mimeType";
    private static final String KEY_ORDER_FILE_SIZE = "fileSize";
    private static final String KEY_ORDER_FILE_MD5 = "md5sum";
    private static final String KEY_ORDER_FILE_BID = "bid";
    private static final String KEY_ORDER_FILE_CID = "cid";
    /**
     * Retry budgets for an order whose ack times out, checked by allowResendStartOrder and
     * allowResendEndOrder.
     */
    private static final int SEND_START_ORDER_MAX = 5;
    private static final int SEND_END_ORDER_MAX = 5;
    /**
     * Base segment size in bytes, which is scaled by the configured coefficient; doInBackground
     * also rejects any file shorter than this value.
     */
    private static final int FILE_SEGMENT_SIZE = 1024;
    /**
     * Upper bound on the coefficient used for the segment size, so a segment never exceeds 4 ×
     * 1024 = 4096 bytes; the upload interval still reads the uncapped coefficient.
     */
    private static final int FILE_SEGMENT_COEFFICIENT = 4;
    private static final int RECHECK_WEB_SOCKET_INTERVAL = 2500;
    private static final int CHECK_WEB_SOCKET_MAX = 10;

    /**
     * This task's own handler. stopTask sets it back to null.
     */
    private UploadHandler mHandler = null;

    /**
     * Thread whose looper runs UploadHandler; stopTask quits that looper and no new thread is made
     * afterwards, so an instance handles one start call.
     */
    private HandlerThread handlerThread;
    /**
     * Per-file counters, zeroed in prepareSendStartOrder; screenSocketCheckCount counts the
     * delayed rechecks of the instance socket before a start order.
     */
    private int sendStartOrderCount;
    private int sendEndOrderCount;
    private int screenSocketCheckCount;

    /**
     * Files still to be handled. Index 0 is the file in progress from its start order until
     * sendEndOrder removes it, so after a stop the list still holds the in-flight file if its end
     * order was not yet sent.
     */
    private List<InternalCloudFile> mUploadFiles;
    /**
     * File that the current start and end orders refer to; onSuccess and onError receive copies of
     * it.
     */
    private InternalCloudFile mCurrentHandleFile;

    /**
     * Background sender for the current file; it is replaced for each file and cancelled by
     * stopTask.
     */
    private Uploading mTask;
    /**
     * Carries both channels: TYPE_INSTANCE_WS_SERVER for start orders and TYPE_UPLOAD for file
     * bytes and end orders. The background sender also reads it, and stops with WEB_SOCKET_NULL
     * once stopTask sets it to null.
     */
    private IWebSocket mWebSocket;
    /**
     * Debug switches read once in the constructor; orderAckDispatcher uses them to drop or delay
     * acks.
     */
    private DevDebugConfig mDevDebugConfig;
    private CloudFileConfig mConfig;
    private IWorkListener mListener;
    private UploadTaskStatus mStatus;

    /**
     * Holds the 1024-byte base before the constructor body runs, because getFileSegmentSize
     * multiplies this field's current value.
     */
    private int fileSegmentSize = FILE_SEGMENT_SIZE;
    /**
     * Milliseconds the sender sleeps after each segment, set from the coefficient by
     * getUploadInterval.
     */
    private int uploadInterval = 100;
    private ArrayList<byte[]> cache;
    /**
     * Starts at 1 and becomes the configured file cache size in the constructor; cacheLength is
     * derived from it by getCacheLength.
     */
    private int cacheSize = 1;
    private int cacheLength;

    /**
     * Runs the state changes on the upload handler thread. stopTask removes pending messages and
     * sets mHandler to null, after which the posting methods only record an error event.
     */
    class UploadHandler extends Handler {

        public UploadHandler(Looper looper) {
            super(looper);
        }

        /**
         * A null msg.obj becomes an empty reason for stop and error, but stays null for recheck
         * and ack, whose handlers treat an empty string as an internal error and stop.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOP:
                    String reason = msg.obj == null ? "" : msg.obj.toString();
                    stop(reason);
                    break;
                case MSG_CREATE_SOCKET:
                    createPipe();
                    break;
                case MSG_SEND_START_ORDER:
                    prepareSendStartOrder();
                    break;
                case MSG_UPLOAD_FILE:
                    pushFileToTask(mCurrentHandleFile);
                    break;
                case MSG_SEND_END_ORDER:
                    sendEndOrder();
                    break;
                case MSG_TASK_COMPLETE:
                    complete();
                    break;
                case MSG_UPLOAD_ERROR:
                    String errorReason = msg.obj == null ? "" : msg.obj.toString();
                    error(errorReason);
                    break;
                // Only start orders are rechecked through this message, so the status passed is
                // always START_ORDER_SEND.
                case MSG_RECHECK_SCREEN_SOCKET:
                    String order = msg.obj == null ? null : msg.obj.toString();
                    recheckSocket(order, UploadTaskStatus.START_ORDER_SEND);
                    break;
                // Acks from orderAckDispatcher are handled here so that parsing and state changes
                // happen on this thread.
                case MSG_ORDER_ACK:
                    String orderAck = msg.obj == null ? null : msg.obj.toString();
                    internalOrderAckDispatcher(orderAck);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Step of the per-file handshake. A file goes through START_ORDER_SEND, START_ORDER_ACK,
     * WEB_SOCKET_CREATE when the upload socket is down, UPLOADING, END_ORDER_SEND and
     * END_ORDER_ACK, then back to START_ORDER_SEND for the next file; start sets INIT and stopTask
     * returns to IDLE. Timeouts and acks are only acted on in the two *_SEND states.
     */
    enum UploadTaskStatus {
        IDLE,
        INIT,
        START_ORDER_SEND,
        START_ORDER_ACK,
        END_ORDER_SEND,
        END_ORDER_ACK,
        WEB_SOCKET_CREATE,
        UPLOADING
    }

    /**
     * config must not be null, since its coefficient and cache size are read here. The handler
     * thread starts at once, so messages can be posted before start is called.
     */
    UploadTask(IWebSocket webSocket, CloudFileConfig config) {
        mWebSocket = webSocket;
        mConfig = config;
        mDevDebugConfig = DevDebugManager.getInstance().getDevDebugConfig();
        // Example: coefficient 3 gives 3072-byte segments and a 100 ms interval, while coefficient
        // 12 gives 4096-byte segments because of the cap, and a 20 ms interval.
        fileSegmentSize = getFileSegmentSize(mConfig.getFileSegmentCoefficient());
        uploadInterval = getUploadInterval(mConfig.getFileSegmentCoefficient());
        cacheSize = cacheSize * mConfig.getFileCacheSize();
        // A coefficient of 0 makes fileSegmentSize 0, so the division in getCacheLength throws
        // ArithmeticException and the constructor fails.
        cacheLength = getCacheLength(fileSegmentSize, cacheSize);
        LogUtils.d(TAG, "cloud-file: fileSegmentSize:" + fileSegmentSize + "; uploadInterval:" + uploadInterval);
        screenSocketCheckCount = 0;
        cache = new ArrayList<>();
        handlerThread = new HandlerThread("uploading");
        handlerThread.start();
        mHandler = new UploadHandler(handlerThread.getLooper());
    }

    /**
     * Handles an ack wait that ran out for the given order string. A timeout in any status other
     * than the two send states, or with an empty order, stops the task instead of retrying.
     */
    @Override
    protected void onTimeOut(String order) {
        if (mStatus != UploadTaskStatus.START_ORDER_SEND && mStatus != UploadTaskStatus.END_ORDER_SEND) {
            String illegalStatus = "unknow upload status when onTimeOut, mStatus=" + mStatus;
            CountlyUtil.recordErrorEvent(illegalStatus);
            sendStopMessage("Upload stop by internal error");
            LogUtils.d(TAG, "cloud-file: upload status is wrong when onTimeOut, mStatus=" + mStatus);
            return;
        }
        if (TextUtils.isEmpty(order)) {
            String emptyOrder = mStatus == UploadTaskStatus.START_ORDER_SEND ? "start order is empty when onTimeOut" : "end order is empty when onTimeOut";
            CountlyUtil.recordErrorEvent(emptyOrder);
            sendStopMessage(emptyOrder);
            LogUtils.d(TAG, "cloud-file: " + emptyOrder);
            return;
        }
        // allowResend* counts every call, including refused ones. The counters are reset for each
        // file, so every file has its own retry budget. The first send is not counted, so an order
        // goes out at most six times.
        boolean allowRetry = mStatus == UploadTaskStatus.START_ORDER_SEND ? allowResendStartOrder() : allowResendEndOrder();
        if (allowRetry) {
            String noticeMessage = mStatus == UploadTaskStatus.START_ORDER_SEND ? "start order ack is timeout and retry, retry count:" + sendStartOrderCount
                    : "end order ack is timeout and retry, retry count:" + sendEndOrderCount;
            LogUtils.d(TAG, "cloud-file: " + noticeMessage);
            boolean isSendSuccess = mStatus == UploadTaskStatus.START_ORDER_SEND ? sendStartOrder(order) : sendEndOrder(order);
            // For a start order, sendStartOrder can return false after it schedules a recheck of
            // the instance socket; recheckSocket then resends the order and starts the timer
            // itself.
            if (isSendSuccess) {
                startTimeCountDown(mConfig.getAckTimeout(), order);
            }
        } else {
            String timeOutMessage = mStatus == UploadTaskStatus.START_ORDER_SEND ? "start order ack is time out" : "end order ack is time out";
            CountlyUtil.recordErrorEvent(timeOutMessage);
            sendStopMessage(timeOutMessage);
            LogUtils.d(TAG, "cloud-file: " + timeOutMessage);
        }
    }

    /**
     * Replaces any earlier list with the given files and queues the first start order. The
     * listener is stored first, so even an empty list reaches onStop. For a non-empty list, a call
     * after the task has stopped throws NullPointerException, because stopTask set mHandler to
     * null.
     */
    @Override
    public void start(List<InternalCloudFile> files, IWorkListener listener) {
        mListener = listener;
        if (files == null || files.size() == 0) {
            String message = "file list is null or size = 0";
            LogUtils.d(TAG, "cloud-file: " + message);
            sendStopMessage(message);
            return;
        }
        setStatus(UploadTaskStatus.INIT);
        if (mUploadFiles == null) {
            mUploadFiles = new ArrayList<>();
        } else {
            mUploadFiles.clear();
        }
        mUploadFiles.addAll(files);
        // The first start order is posted, not called, so it runs on the handler thread after this
        // method returns.
        mHandler.sendEmptyMessage(MSG_SEND_START_ORDER);
        JSONObject data = new JSONObject();
        try {
            data.put("status", "upload_config");
            data.put("file_segment_coefficient", mConfig.getFileSegmentCoefficient());
            data.put("file_segment_size", fileSegmentSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Records the segment settings in use, once per start, under the same event id that
        // prepareSendStartOrder and the sender use.
        CountlyUtil.recordEvent("12607", data.toString());
    }

    @Override
    public void stop() {
        sendStopMessage("cancel called");
    }

    @Override
    public boolean isRunning() {
        return mStatus != null && mStatus != UploadTaskStatus.IDLE;
    }

    @Override
    public int getStatus() {
        LogUtils.d(TAG, "cloud-file: upload task status: " + mStatus);
        return 0;
    }

    /**
     * Entry point for ack text from the socket layer. It can run on another thread, so it only
     * cancels the timer and hands the ack to the handler thread. With debug switches on, an
     * ignored start ack is dropped, so the timer keeps running and drives retries. An ignored end
     * ack leaves the timer running, and the ack is delivered after four times the ack timeout, for
     * example 3000 → 12000 ms.
     */
    void orderAckDispatcher(String order) {
        boolean ignoreStartOrderAck = mStatus == UploadTaskStatus.START_ORDER_SEND && mDevDebugConfig.ignoreStartOrderAck();
        boolean ignoreEndOrderAck = mStatus == UploadTaskStatus.END_ORDER_SEND && mDevDebugConfig.ignoreEndOrderAck();
        LogUtils.d(TAG, "cloud-file: ignoreStartAck: " + ignoreStartOrderAck + "; ignoreEndAck: " + ignoreEndOrderAck);
        LogUtils.d(TAG, "cloud-file: receiver order ack: " + order);
        if (!ignoreStartOrderAck) {
            if (!ignoreEndOrderAck) {
                cancelTimeCountDown();
            }
            UploadHandler handler = mHandler;
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = MSG_ORDER_ACK;
                msg.obj = order;
                if (ignoreEndOrderAck) {
                    mHandler.sendMessageDelayed(msg, mConfig.getAckTimeout() * 4L);
                } else {
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Parses the ack and picks the next step from its flags and the current status; an error
     * message is prefixed with the cid when there is one.
     */
    private void internalOrderAckDispatcher(String ack) {
        if (TextUtils.isEmpty(ack)) {
            sendStopMessage("Upload taks is stop by internal error");
            String illegalStatus = "order ack is null when mStatus=" + mStatus;
            CountlyUtil.recordErrorEvent(illegalStatus);
            LogUtils.d(TAG, "cloud-file: " + illegalStatus);
            return;
        }
        AckOrderBean bean = getOrderBean(ack);
        if (bean == null) {
            String message = "json parse error: " + ack;
            LogUtils.d(TAG, "cloud-file: " + message);
            sendStopMessage(message);
            return;
        }
        // The enable and error checks come before the status check, so either one stops the task
        // in any status.
        if (bean.isEnable()) {
            StringBuffer sb = new StringBuffer();
            sb.append("upload is enable: ");
            sb.append(bean.code);
            sb.append("[").append(bean.message).append("]");
            LogUtils.d(TAG, "cloud-file: " + sb.toString());
            sendStopMessage(sb.toString());
            return;
        }
        if (bean.isError()) {
            StringBuffer sb = new StringBuffer();
            if (mConfig != null && !TextUtils.isEmpty(mConfig.cid)) {
                sb.append(mConfig.cid).append("-");
            }
            sb.append(bean.code).append("[").append(bean.message).append("]");
            LogUtils.d(TAG, "cloud-file: " + sb.toString());
            sendStopMessage(sb.toString());
            return;
        }
        if (mStatus == UploadTaskStatus.START_ORDER_SEND) {
            // A success reply to a start order skips this file: it is removed without being
            // uploaded or passed to onSuccess, and the next start order is queued.
            if (bean.isUploadSuccess()) {
                if (hasNextFile()) {
                    mUploadFiles.remove(0);
                }
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_SEND_START_ORDER);
                } else {
                    CountlyUtil.recordErrorEvent("Handler is null when upload is success ack");
                }
            } else {
                // Any other reply to a start order that is not an error means the peer is ready
                // for the bytes.
                ackStartOrder();
            }
        } else if (mStatus == UploadTaskStatus.END_ORDER_SEND) {
            if (bean.isUploadSuccess()) {
                ackEndOrder();
            } else {
                String message = "sdk upload success but receive rom error. [type:" + bean.type
                        + "][code:" + bean.code + "][message:" + bean.message + "]";
                LogUtils.d(TAG, "cloud-file: " + message);
                sendStopMessage(message);
                CountlyUtil.recordErrorEvent(message);
            }
        } else {
            String illegalStatus = "upload status:" + mStatus + " when receive order ack. mStatus=";
            LogUtils.d(TAG, "cloud-file: " + illegalStatus);
            CountlyUtil.recordErrorEvent(illegalStatus);
        }
    }

    /**
     * Reuses the upload socket if an earlier file left it connected; otherwise opens it through
     * createPipe, whose onConnect posts MSG_UPLOAD_FILE.
     */
    private void ackStartOrder() {
        setStatus(UploadTaskStatus.START_ORDER_ACK);
        if (mWebSocket == null) {
            String message = "web-socket is null, to upload task is stop";
            sendStopMessage(message);
            LogUtils.d(TAG, "cloud-file: " + message);
            return;
        }
        if (mWebSocket.isConnect(WebSocketManager.WebSocketType.TYPE_UPLOAD)) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_UPLOAD_FILE);
            } else {
                CountlyUtil.recordErrorEvent("Handler is null when send MSG_UPLOAD_FILE message");
            }
        } else {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_CREATE_SOCKET);
            } else {
                CountlyUtil.recordErrorEvent("Handler is null when send MSG_CREATE_SOCKET message");
            }
        }
    }

    /**
     * sendEndOrder already removed mCurrentHandleFile from mUploadFiles, so queuing the next start
     * order moves on to the following file.
     */
    private void ackEndOrder() {
        setStatus(UploadTaskStatus.END_ORDER_ACK);
        LogUtils.d(TAG, "cloud-file: uploaded file success");
        if (mListener != null) {
            InternalCloudFile copy = mCurrentHandleFile.copy();
            mListener.onSuccess(copy);
        }
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_SEND_START_ORDER);
        } else {
            CountlyUtil.recordErrorEvent("Handler is null when send MSG_SEND_START_ORDER message from ackEndOrder called");
        }
    }

    /**
     * Every stop goes through the handler thread, so listener callbacks and teardown run on that
     * thread, after any message already queued.
     */
    private void sendStopMessage(String reason) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = UploadTask.MSG_STOP;
            msg.obj = reason;
            mHandler.sendMessage(msg);
        } else {
            CountlyUtil.recordErrorEvent("Handler is null when sendStopMessage called");
        }
    }

    /**
     * onStop receives the live mUploadFiles list, which stopTask clears right after, so a listener
     * that keeps the remaining files must copy them during the call. The list is null if the first
     * start call got an empty list.
     */
    private void stop(String reason) {
        String message = "upload is stop: " + reason;
        LogUtils.d(TAG, "cloud-file: " + message);
        if (mListener != null) {
            mListener.onStop(0, reason, mUploadFiles);
        }
        stopTask();
    }

    /**
     * Reached when prepareSendStartOrder finds the list empty; onFinish gets null rather than a
     * file.
     */
    private void complete() {
        LogUtils.d(TAG, "cloud-file: " + "upload is complete");
        if (mListener != null) {
            mListener.onFinish(null);
        }
        stopTask();
    }

    /**
     * Calls copy() on mCurrentHandleFile when a listener exists; every path here runs after
     * prepareSendStartOrder has set that field.
     */
    private void error(String msg) {
        LogUtils.d(TAG, "cloud-file: " + msg);
        if (mListener != null) {
            InternalCloudFile copy = mCurrentHandleFile.copy();
            mListener.onError(copy, msg);
        }
        stopTask();
    }

    /**
     * Tears down in a fixed order: cancel the ack timer, cancel the sender so its loop returns,
     * drop the upload socket, clear the list, then drop pending messages and quit the looper.
     * After this the instance cannot run again, since the handler thread is gone and mHandler is
     * null.
     */
    private void stopTask() {
        LogUtils.d(TAG, "cloud-file: " + "upload task is stop");
        cancelTimeCountDown();
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        if (mWebSocket != null) {
            // Only the upload channel is disconnected; the instance channel used for start orders
            // is left as it is.
            mWebSocket.disconnect2Upload();
        }
        if (mUploadFiles != null) {
            mUploadFiles.clear();
            mUploadFiles = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
            mHandler = null;
        }
        mWebSocket = null;
        mListener = null;
        setStatus(UploadTaskStatus.IDLE);
    }

    /**
     * The WEB_SOCKET_CREATE status marks the wait for the upload socket. The appended parameters
     * begin with '&', so the configured url is expected to carry a query string already.
     */
    private void createPipe() {
        setStatus(UploadTaskStatus.WEB_SOCKET_CREATE);
        mConfig.url += "&act=1&proto=4";
        mWebSocket.connect2Upload(mConfig.url, new WebSocketManager.SimpleTransmissionConnectionHandler() {

            @Override
            public void onConnect(boolean isReconnection) {
                LogUtils.d(TAG, "cloud-file: " + "upload web-socket is connect");
                // A connect that completes after stopTask is ignored, since the task has no files
                // or handler left.
                if (mStatus == UploadTaskStatus.IDLE) {
                    String message = "upload web-socket is connect, but task status is IDLE not run";
                    LogUtils.d(TAG, "cloud-file: " + message);
                    return;
                }
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_UPLOAD_FILE);
                } else {
                    CountlyUtil.recordErrorEvent("mHandler is null when upload web-socket is connect");
                }
            }

            @Override
            public void onDisconnect(int code, String reason, boolean remote) {
                boolean isAllowReconnect = false;
                if (code == IWebSocketConnectionHandler.CLOSE_SERVER_ERROR) {
                    String serverError = "web-socket connect fail by server error: " + reason;
                    LogUtils.d(TAG, "cloud-file: " + serverError);
                    if (mListener != null) {
                        isAllowReconnect = mListener.onHangUp();
                    }
                    LogUtils.d(TAG, "cloud-file: " + "is allow web-socket reconnect: " + isAllowReconnect);
                }

                if (!isAllowReconnect) {
                    String disconnect = "upload web-socket is disconnect: " + reason;
                    LogUtils.d(TAG, "cloud-file: " + disconnect);
                    sendStopMessage("upload socket disconnect");
                } else if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_CREATE_SOCKET);
                }
            }

            @Override
            public void onHeartBeatSuccess() {

            }

            @Override
            public void onMessage(byte[] bytes) {
            }
        });
    }

    private boolean isWebSocketActive(IWebSocket webSocket, WebSocketManager.WebSocketType type) {
        return webSocket != null && webSocket.isConnect(type);
    }

    /**
     * Number of segments that fit in size KiB, using integer division: size 8 with 4096-byte
     * segments gives 8192 / 4096 = 2, while size 1 with 4096 gives 0.
     */
    private int getCacheLength(int fileSegmentSize, int size) {
        return size * 1024 / fileSegmentSize;
    }

    /**
     * Each file gets a new Uploading. A previous one that is running is cancelled first, because
     * after its upload its loop keeps polling for more files. The file reaches doInBackground
     * through push, which can run after the loop has started, so the loop polls its queue until
     * the file appears.
     */
    private void pushFileToTask(InternalCloudFile file) {
        setStatus(UploadTaskStatus.UPLOADING);
        LogUtils.d(TAG, "pushFileToTask");
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.PENDING) {
            mTask.cancel(true);
            mTask = null;
        }
        mTask = new Uploading(uploadInterval);
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        mTask.push(file);
    }

    /**
     * Handles the current head of the list. An empty list completes the task, and an unusable head
     * is dropped and the step repeats, so a list of only unusable files ends in complete().
     * Otherwise the head becomes the current file, all per-file counters reset, and the start
     * order is sent with the ack timer started.
     */
    private void prepareSendStartOrder() {
        LogUtils.d(TAG, "cloud-file: " + "sendStartOrder");
        setStatus(UploadTaskStatus.START_ORDER_SEND);
        if (!hasNextFile()) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_TASK_COMPLETE);
            } else {
                CountlyUtil.recordErrorEvent("Handler is null when send MSG_TASK_COMPLETE message from sendStartOrder-1 called");
            }
            return;
        }
        InternalCloudFile nextFile = mUploadFiles.get(0);
        if (nextFile == null || !nextFile.isAvailable()) {
            String emptyMessage = "upload file is null or param is not available";
            LogUtils.d(TAG, "cloud-file: " + emptyMessage);
            // skip the unusable file so the next start order moves on
            mUploadFiles.remove(0);
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_SEND_START_ORDER);
            } else {
                CountlyUtil.recordErrorEvent("Handler is null when send MSG_SEND_START_ORDER message from sendStartOrder-2 called");
            }
            return;
        }
        mCurrentHandleFile = nextFile;
        sendStartOrderCount = 0;
        sendEndOrderCount = 0;
        screenSocketCheckCount = 0;
        String order = getStartOrder(nextFile);
        CountlyUtil.recordEvent("12607", "start order:" + order);
        if (TextUtils.isEmpty(order)) {
            error("create start order error");
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_SEND_START_ORDER);
            } else {
                CountlyUtil.recordErrorEvent("Handler is null when send MSG_SEND_START_ORDER message from sendStartOrder-3 called");
            }
            return;
        }
        boolean isSendSuccess = sendStartOrder(order);
        if (isSendSuccess) {
            startTimeCountDown(mConfig.getAckTimeout(), order);
        }
    }

    /**
     * 发送end指令
     **/
    private void sendEndOrder() {
        // Runs 2000 ms after the sender reports FILE_UPLOAD_COMPLETE. The head of the list is
        // removed here, so mCurrentHandleFile is no longer in mUploadFiles while the end ack is
        // awaited.
        setStatus(UploadTaskStatus.END_ORDER_SEND);
        LogUtils.d(TAG, "cloud-file: " + "sendFinishOrder");
        if (hasNextFile()) {
            mUploadFiles.remove(0);
        }
        String order = getEndOrder(mCurrentHandleFile);
        if (TextUtils.isEmpty(order)) {
            error("create end order error");
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_SEND_START_ORDER);
            } else {
                CountlyUtil.recordErrorEvent("Handler is null when send MSG_SEND_START_ORDER message from sendEndOrder called");
            }
            return;
        }
        // If the upload socket is down, sendEndOrder(String) has already queued a stop and returns
        // false, so no timer starts.
        boolean isSendSuccess = sendEndOrder(order);
        if (isSendSuccess) {
            startTimeCountDown(mConfig.getAckTimeout(), order);
        }
    }

    /**
     * @return true: 消息发送成功  false:消息发送失败
     */
    private boolean sendStartOrder(String order) {
        // The start order goes over the instance socket; the end order goes over the upload
        // socket. While the instance socket is down, the order is retried every 2.5 s up to 10
        // times, which is 25 s. That count is reset for each file. Returning false keeps the
        // caller from starting the ack timer.
        boolean isWebSocketAlive = isWebSocketActive(mWebSocket, WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER);
        if (!isWebSocketAlive) {
            if (screenSocketCheckCount < CHECK_WEB_SOCKET_MAX) {
                if (mHandler != null) {
                    screenSocketCheckCount += 1;
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_RECHECK_SCREEN_SOCKET;
                    msg.obj = order;
                    mHandler.sendMessageDelayed(msg, RECHECK_WEB_SOCKET_INTERVAL);
                    String message = "screen WebSocket is not active when send start upload order";
                    LogUtils.d(TAG, "cloud-file: " + "screen WebSocket is not active when send start upload order, after 2.5s recheck web-socket, check count: " + screenSocketCheckCount);
                    CountlyUtil.recordErrorEvent(message);
                    return false;
                }
            }
            String reason = "upload task: screen web-socket is not active";
            sendStopMessage(reason);
            LogUtils.d(TAG, "cloud-file: " + reason);
            return false;
        }
        if (mWebSocket != null) {
            mWebSocket.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER, order);
            LogUtils.d(TAG, "cloud-file: order: " + order);
        } else {
            CountlyUtil.recordErrorEvent("WebSocket is null when sendStartOrder called");
        }
        return true;
    }

    /**
     * Unlike the start order there is no recheck delay: an inactive upload socket stops the task
     * at once.
     */
    private boolean sendEndOrder(String order) {
        boolean isWebSocketAlive = isWebSocketActive(mWebSocket, WebSocketManager.WebSocketType.TYPE_UPLOAD);
        if (!isWebSocketAlive) {
            String reason = "upload task: upload web-socket is not active";
            sendStopMessage(reason);
            LogUtils.d(TAG, "cloud-file: " + reason);
            return false;
        }
        if (mWebSocket != null) {
            mWebSocket.sendTextMessage(WebSocketManager.WebSocketType.TYPE_UPLOAD, order);
            LogUtils.d(TAG, "cloud-file: order: " + order);
        } else {
            CountlyUtil.recordErrorEvent("WebSocket is null when sendEndOrder called");
        }
        return true;
    }

    /**
     * Runs from MSG_RECHECK_SCREEN_SOCKET after sendStartOrder found the instance socket down. It
     * resends through sendStartOrder, which can schedule another recheck until
     * screenSocketCheckCount reaches its limit.
     */
    private void recheckSocket(String order, UploadTaskStatus status) {
        if (status == UploadTaskStatus.START_ORDER_SEND) {
            if (TextUtils.isEmpty(order)) {
                String message = "end order is null when resend order";
                CountlyUtil.recordErrorEvent(message);
                sendStopMessage("upload task: Internal error and Upload again");
                LogUtils.d(TAG, "cloud-file: " + "upload task: Internal error and Upload again");
                return;
            }
            LogUtils.d(TAG, "cloud-file: resend start order");
            boolean isSendSuccess = sendStartOrder(order);
            if (isSendSuccess) {
                startTimeCountDown(mConfig.getAckTimeout(), order);
            }
        }
    }

    /**
     * True while at least one file is queued; false once stopTask has set the list to null.
     */
    private boolean hasNextFile() {
        return mUploadFiles != null && mUploadFiles.size() > 0;
    }

    /**
     * Because the return sits in finally, any exception while filling the object is discarded, and
     * the order then holds only the keys added before it.
     */
    private String getStartOrder(InternalCloudFile file) {
        JSONObject order = null;
        try {
            order = new JSONObject();
            order.put(KEY_ORDER_TYPE, KEY_ORDER_TYPE_UPLOAD);
            order.put(KEY_ORDER_CODE, KEY_ORDER_CODE_START);
            order.put(KEY_ORDER_FILE_NAME, file.getName());
            order.put(KEY_ORDER_FILE_TYPE, file.type);
            order.put(KEY_ORDER_FILE_SIZE, file.fileSize);
            order.put(KEY_ORDER_FILE_MD5, file.md5);
            order.put(KEY_ORDER_FILE_BID, mConfig.bid);
            order.put(KEY_ORDER_FILE_CID, mConfig.cid);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return order == null ? null : order.toString();
        }
    }

    private String getEndOrder(InternalCloudFile file) {
        JSONObject order = null;
        try {
            order = new JSONObject();
            order.put(KEY_ORDER_TYPE, KEY_ORDER_TYPE_UPLOAD);
            order.put(KEY_ORDER_CODE, KEY_ORDER_CODE_END);
            order.put(KEY_ORDER_FILE_NAME, file.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return order == null ? null : order.toString();
        }
    }

    private void setStatus(UploadTaskStatus status) {
        mStatus = status;
    }

    /**
     * The bean is created before parsing, so malformed JSON returns a bean whose fields kept their
     * defaults, not null; a missing key likewise leaves its field untouched.
     */
    private AckOrderBean getOrderBean(String json) {
        AckOrderBean bean = null;
        try {
            bean = new AckOrderBean();
            JSONObject object = new JSONObject(json);
            if (object.has("type")) {
                bean.type = object.optString("type");
            }
            if (object.has("code")) {
                bean.code = object.optString("code");
            }
            if (object.has("message")) {
                bean.message = object.optString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Multiplies the 1024-byte base by the coefficient, capped at 4: coefficient 2 gives 2048 and
     * 7 gives 4096. It reads the field, so it must run only once, while the field still holds the
     * base.
     */
    private int getFileSegmentSize(int fileSegmentCoefficient) {
        if (fileSegmentCoefficient > FILE_SEGMENT_COEFFICIENT) {
            return fileSegmentSize * FILE_SEGMENT_COEFFICIENT;
        } else {
            return fileSegmentSize * fileSegmentCoefficient;
        }
    }

    /**
     * With the limit of 5, calls made at counts 0 to 4 return true and the call at count 5 returns
     * false.
     */
    private boolean allowResendStartOrder() {
        boolean allow = sendStartOrderCount < SEND_START_ORDER_MAX;
        sendStartOrderCount++;
        return allow;
    }

    private boolean allowResendEndOrder() {
        boolean allow = sendEndOrderCount < SEND_END_ORDER_MAX;
        sendEndOrderCount++;
        return allow;
    }

    /**
     * Higher coefficients send faster: 1–4 → 100 ms, 5–10 → 50, 11–15 → 20, 16–20 → 10, and above
     * 20 → 0, which the Uploading constructor replaces.
     */
    private int getUploadInterval(int fileSegmentCoefficient) {
        if (fileSegmentCoefficient <= 4) {
            return 100;
        } else if (fileSegmentCoefficient <= 10) {
            return 50;
        } else if (fileSegmentCoefficient <= 15) {
            return 20;
        } else if (fileSegmentCoefficient <= 20) {
            return 10;
        } else {
            return 0;
        }
    }

    /**
     * Background sender that reads a queued file in segments and writes each segment as a binary
     * message on the upload socket. It reports outcomes through onProgressUpdate, which posts them
     * to the handler thread.
     */
    class Uploading extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Progress codes passed from doInBackground to onProgressUpdate; FILE_NOT_EXISTS also
         * covers invalid entries and files under 1024 bytes.
         */
        private final static int FILE_NOT_EXISTS = 100;
        private final static int WEB_SOCKET_NULL = 101;
        private final static int CATCH_EXCEPTION = 102;
        private final static int FILE_UPLOAD_COMPLETE = 103;
        /**
         * Filled by push on the handler thread and drained on the background thread, so a
         * copy-on-write list is used.
         */
        private final CopyOnWriteArrayList<InternalCloudFile> files;
        /**
         * Ends the wait loop; set when the socket is gone and by the cancel callbacks, alongside
         * the isCancelled checks in the loop.
         */
        private boolean isStop;
        private int interval;
        private InternalCloudFile mFile;
        private long costTime;

        public Uploading(int interval) {
            this.interval = interval;
            // Values outside 1 to 100 ms, including the 0 that getUploadInterval gives above
            // coefficient 20, fall back to 100.
            if (interval <= 0 || interval > 100) {
                this.interval = 100;
            }
            files = new CopyOnWriteArrayList<>();
            isStop = false;
        }


        @Override
        protected Boolean doInBackground(Object... params) {
            LogUtils.d(TAG, "doInBackground, isStop:" + isStop);
            while (!isStop) {
                if (isCancelled()) {
                    isStop = true;
                    LogUtils.d(TAG, "cloud-file: " + "stop waiting for file to upload because is canceled.");
                    return true;
                }
                if (files.size() == 0) {
                    continue;
                } else {
                    mFile = files.remove(0);
                }
                long fileSize = mFile == null ? -1 : mFile.fileSize;
                String fileName = mFile == null ? null : mFile.getName();
                String filePath = mFile == null ? null : mFile.getPath();
                // Entries with no name or path, or with a fileSize under 1024 bytes, are reported
                // as FILE_NOT_EXISTS, which error() turns into a stop of the whole task; a
                // 900-byte file, for example, is never uploaded.
                if (mFile == null || fileSize < FILE_SEGMENT_SIZE || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
                    String errorMessage;
                    if (mFile == null) {
                        errorMessage = "mFile is null when get from list";
                    } else if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
                        errorMessage = "fileName is null or filePath is null when get from list";
                    } else {
                        errorMessage = "file size is not validate when get from list";
                    }
                    JSONObject event = new JSONObject();
                    try {
                        event.put("error_action", "Uploading doInBackground");
                        event.put("error_msg", errorMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CountlyUtil.recordErrorEvent(event.toString());
                    publishProgress(FILE_NOT_EXISTS);
                    LogUtils.d(TAG, "cloud-file: " + errorMessage);
                    continue;
                }
                LogUtils.d(TAG, "cloud-file: " + "file size: " + fileSize);
                FileInputStream fis = null;
                // Path and name are joined as given with no separator added, so getPath must end
                // with one for a file inside a directory.
                File file = new File(filePath + fileName);
                if (!file.exists()) {
                    publishProgress(FILE_NOT_EXISTS);
                    LogUtils.d(TAG, "cloud-file: file is null when uploading");
                    continue;
                }
                byte[] buf;
                // The buffer is one segment, or the whole file when the file is smaller: a
                // 3000-byte file with 4096-byte segments is sent as one 3000-byte message.
                if (fileSize < fileSegmentSize) {
                    buf = new byte[(int) fileSize];
                } else {
                    buf = new byte[fileSegmentSize];
                }
                try {
                    fis = new FileInputStream(file);
                    int len = fis.read(buf);
                    int sentBytes = 0;
                    long startTime = System.currentTimeMillis();
                    // Each pass sends the bytes read before it. A read shorter than the buffer
                    // swaps in a trimmed copy, so the binary message holds only real data. Example
                    // with 4096-byte segments and a 10000-byte file: 4096, 4096, then 1808 bytes.
                    while (len > 0) {
                        if (isCancelled()) {
                            LogUtils.d(TAG, "cloud-file: file uploading is stop running because is canceled.");
                            return true;
                        }
                        // A null socket ends the loop and reports WEB_SOCKET_NULL, which becomes a
                        // stop on the handler thread.
                        if (mWebSocket == null) {
                            publishProgress(WEB_SOCKET_NULL);
                            isStop = true;
                            break;
                        }
                        // The same buffer object is sent on each pass and then refilled by the
                        // next read, so the socket layer must be done with its contents when
                        // sendBinaryMessage returns.
                        mWebSocket.sendBinaryMessage(WebSocketManager.WebSocketType.TYPE_UPLOAD, buf);
                        sentBytes = sentBytes + len;
                        LogUtils.d(TAG, "cloud-file: " + "uploading file data size: " + sentBytes);
                        if (interval >= 0) {
                            Thread.sleep(interval);
                        }
                        len = fis.read(buf);
                        if (0 < len && len < buf.length) {
                            byte[] temp = new byte[len];
                            System.arraycopy(buf, 0, temp, 0, len);
                            buf = temp;
                        }
                    }
                    long finishTime = System.currentTimeMillis();
                    // costTime covers only the read, send and sleep loop, not the 2000 ms wait
                    // before the end order.
                    costTime = finishTime - startTime;
                    LogUtils.d(TAG, "cloud-file: " + "file upload finish, cost time: " + costTime);
                    JSONObject data = new JSONObject();
                    try {
                        data.put("file_segment_coefficient", mConfig.getFileSegmentCoefficient());
                        data.put("file_segment_size", fileSegmentSize);
                        data.put("file_size", fileSize);
                        data.put("upload_cost", costTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CountlyUtil.recordEvent("12607", data.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    publishProgress(CATCH_EXCEPTION);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    publishProgress(CATCH_EXCEPTION);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Publishes FILE_UPLOAD_COMPLETE after every attempt that reached the read
                    // step, whether it ended normally, by exception or because the socket was
                    // missing. AsyncTask does not deliver progress once the task is cancelled, so
                    // the cancel return sends nothing.
                    publishProgress(FILE_UPLOAD_COMPLETE);
                }
            }
            LogUtils.d(TAG, "cloud-file: " + "uploading task is finish");
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            switch (progress[0]) {
                case FILE_NOT_EXISTS:
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_UPLOAD_ERROR;
                        msg.obj = "uploading-> file is not exists";
                        mHandler.sendMessage(msg);
                    }
                    break;
                case WEB_SOCKET_NULL:
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_STOP;
                        msg.obj = "uploading-> web-socket is not available";
                        mHandler.sendMessage(msg);
                    }
                    break;
                case CATCH_EXCEPTION:
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_UPLOAD_ERROR;
                        msg.obj = "file io exception";
                        mHandler.sendMessage(msg);
                    }
                    break;
                case FILE_UPLOAD_COMPLETE:
                    if (mHandler != null) {
                        // The end order goes out 2000 ms after the last segment was handed to the
                        // socket.
                        mHandler.sendEmptyMessageDelayed(MSG_SEND_END_ORDER, 2000);
                    }

                    break;
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            isStop = true;
        }

        @Override
        protected void onCancelled() {
            isStop = true;
        }

        /**
         * Called on the handler thread right after executeOnExecutor; the background loop picks
         * the file up on its next pass.
         */
        void push(InternalCloudFile file) {
            files.add(file);
        }
    }
}
