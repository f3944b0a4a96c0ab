/*
 * Validates a list of files on a background thread before upload, then reports each rejected file
 * and finally the accepted ones to a listener. start cancels any earlier check, stores the
 * listener and runs a CheckTask on the shared thread pool. For each file the task checks, in
 * order, that the name and path are present, the name suffix, that the file exists, the size
 * range, the image MIME type read from the file header, and the MD5. It stops at the first failure
 * for that file. Rejections go through publishProgress so that onError runs on the main thread.
 * Subclasses supply the allowed suffixes and header types.
 */
package com.privilin.hmcp.cloud;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.privilin.hmcp.beans.CloudFile;
import com.privilin.hmcp.utils.FileUtil;
import com.privilin.hmcp.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

abstract class BaseFileTypeCheckTask implements ITask {

    private static final String TAG = BaseFileTypeCheckTask.class.getSimpleName();
    private CheckTask mCheckTask;
    private IWorkListener mCheckListener;

    @Override
    public void start(List<InternalCloudFile> files, IWorkListener listener) {
        // One check runs per instance: a previous task is cancelled, with interruption, before the
        // new one is created.
        if (mCheckTask != null) {
            mCheckTask.cancel(true);
            mCheckTask = null;
        }
        this.mCheckListener = listener;
        mCheckTask = new CheckTask();
        // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks instead of waiting on
        // the serial default executor.
        mCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);

    }

    @Override
    public void stop() {
        // A cancelled AsyncTask skips onPostExecute, so a stopped check never delivers onFinish.
        if (mCheckTask != null) {
            mCheckTask.cancel(true);
            mCheckTask = null;
        }
    }

    @Override
    public boolean isRunning() {
        // Only the RUNNING state counts: a pending, finished or stopped task reports false.
        if (mCheckTask == null) {
            return false;
        }
        return mCheckTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public int getStatus() {
        if (mCheckTask == null) {
            LogUtils.d(TAG, BaseCloudFileManager.FILTER_TAG + "check task status: idle");
            return 0;
        }
        LogUtils.d(TAG,
                BaseCloudFileManager.FILTER_TAG + "check task status: " + mCheckTask.getStatus());
        return 0;
    }

    /**
     * The values, not the keys, are the accepted lower-case suffixes. A null or empty map rejects
     * every file at the suffix step.
     */
    protected abstract ArrayMap<String, String> getFileSuffixMap();

    /**
     * The values are accepted lower-case MIME types. A null or empty map accepts any type the
     * decoder reports.
     */
    protected abstract ArrayMap<String, String> getFileHeaderTypeMap();

    class CheckTask extends AsyncTask<List<InternalCloudFile>, Integer, Boolean> {

        /**
         * toUploadFiles keeps the input order, so a progress index maps back to the failed file on
         * the main thread. passFiles collects the files that pass every check.
         */
        private ArrayList<InternalCloudFile> toUploadFiles = new ArrayList<>();
        private ArrayList<InternalCloudFile> passFiles = new ArrayList<>();

        @Override
        protected Boolean doInBackground(List<InternalCloudFile>... files) {
            // Only the first varargs element is read, which is the single list that start passes.
            toUploadFiles.addAll(files[0]);
            int size = toUploadFiles.size();
            for (int i = 0; i < size; i++) {
                // Cancellation is tested once per file, so the file already in progress finishes
                // first. The value returned here is not delivered, because a cancelled task skips
                // onPostExecute.
                if (isCancelled()) {
                    LogUtils.d(TAG,
                            BaseCloudFileManager.FILTER_TAG + "check task is stop running because is canceled.");
                    return true;
                }
                InternalCloudFile file = toUploadFiles.get(i);
                if (file == null) {
                    LogUtils.d(TAG, BaseCloudFileManager.FILTER_TAG + ": file is null");
                    // Each progress report carries two values: the file index and one of the
                    // manager's error codes. onProgressUpdate turns them back into a file and a
                    // message.
                    publishProgress(i, BaseCloudFileManager.ERROR_PARAM_NULL);
                    continue;
                }
                if (isEmptyPath(file)) {
                    LogUtils.d(TAG,
                            BaseCloudFileManager.FILTER_TAG + ": file name or path is null");
                    publishProgress(i, BaseCloudFileManager.ERROR_PARAM_NULL);
                    continue;
                }
                if (!isSupportType(file)) {
                    LogUtils.d(TAG,
                            BaseCloudFileManager.FILTER_TAG + ": file suffix type is not support");
                    publishProgress(i, BaseCloudFileManager.ERROR_FILE_TYPE_NOT_SUPPORT);
                    continue;
                }
                // Path and name are joined with nothing between them, so the path must end with a
                // separator, for example "/sdcard/pics/" + "a.png".
                File cacheFile = new File(file.getPath() + file.getName());
                if (!checkFileExists(cacheFile)) {
                    LogUtils.d(TAG, BaseCloudFileManager.FILTER_TAG + ": file is not exists");
                    publishProgress(i, BaseCloudFileManager.ERROR_FILE_NOT_EXISTS);
                    continue;
                }
                if (!checkFileSize(cacheFile)) {
                    LogUtils.d(TAG, BaseCloudFileManager.FILTER_TAG + ": size check fail");
                    publishProgress(i, BaseCloudFileManager.ERROR_FILE_SIZE_OUT_OF_GAUGE);
                    continue;
                }
                // fileSize is set only after the length has passed the 1024 to 5,242,880 byte
                // range.
                file.fileSize = cacheFile.length();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding bounds only reads the header to fill outMimeType without allocating
                // pixels. When the file cannot be decoded, outMimeType stays null and the file is
                // rejected as an unsupported type.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath() + file.getName(), options);
                String type = options.outMimeType;
                // The type is lower-cased before matching, so "image/PNG" is compared as
                // "image/png".
                if (TextUtils.isEmpty(type) || !isSupportTypeFromFileHeader(type.toLowerCase())) {
                    LogUtils.d(TAG,
                            BaseCloudFileManager.FILTER_TAG
                                    + ": file header type is not support");
                    publishProgress(i, BaseCloudFileManager.ERROR_FILE_TYPE_NOT_SUPPORT);
                    continue;
                }
                file.type = type;
                // An empty MD5 is reported as code 6, which getErrorMessage maps to the
                // system-error text.
                String md5 = FileUtil.getFileMd5(cacheFile);
                if (TextUtils.isEmpty(md5)) {
                    publishProgress(i, BaseCloudFileManager.ERROR_FILE_MD5);
                    continue;
                }
                file.md5 = md5;
                // A file reaches this line only after fileSize, type and md5 have all been set on
                // it.
                passFiles.add(file.copy());
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mCheckListener != null) {
                // Runs on the main thread and wraps the failing entry, looked up by index, in a
                // new InternalCloudFile before passing it on.
                InternalCloudFile failedFile =
                        new InternalCloudFile(toUploadFiles.get(values[0]));
                mCheckListener.onError(failedFile, getErrorMessage(values[1]));
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (mCheckListener != null) {
                // Delivers the whole pass list at once. The list is empty when every file failed.
                mCheckListener.onFinish(passFiles);
            }
        }

        private boolean isEmptyPath(CloudFile file) {
            return TextUtils.isEmpty(file.getName()) || TextUtils.isEmpty(file.getPath());
        }

        private boolean checkFileExists(File file) {
            return file != null && file.exists();
        }

        private boolean checkFileSize(File file) {
            if (file == null) {
                return false;
            }
            long size = file.length();
            return size >= BaseCloudFileManager.FILE_SIZE_MIN
                    && size <= BaseCloudFileManager.FILE_SIZE_MAX;
        }

        private boolean isSupportType(CloudFile file) {
            ArrayMap<String, String> suffixMap = getFileSuffixMap();
            if (suffixMap == null || suffixMap.size() == 0) {
                return false;
            }
            // Matches the text after the last dot, lower-cased, against the map's values, so
            // "photo.JPG" is checked as "jpg". A name with no dot passes this step and is left to
            // the header check.
            int dotIndex = file.getName().lastIndexOf(".");
            if (dotIndex == -1) {
                return true;
            }
            return suffixMap.containsValue(file.getName().substring(dotIndex + 1).toLowerCase());
        }

        private boolean isSupportTypeFromFileHeader(String type) {
            if (TextUtils.isEmpty(type)) {
                return false;
            }
            ArrayMap<String, String> headerTypeMap = getFileHeaderTypeMap();
            if (headerTypeMap == null || headerTypeMap.size() == 0) {
                return true;
            }
            return headerTypeMap.containsValue(type);
        }

        /**
         * Each byte becomes two lower-case hex digits with zero padding, so 0x0A gives "0a". Null
         * or empty input gives null.
         */
        private String bytesToHexString(byte[] bArray) {
            StringBuilder stringBuilder = new StringBuilder();
            if (bArray != null && bArray.length > 0) {
                for (int i = 0; i < bArray.length; i++) {
                    int v = bArray[i] & 0xff;
                    String temp = Integer.toHexString(v);
                    if (temp.length() < 2) {
                        stringBuilder.append(0);
                    }
                    stringBuilder.append(temp);
                }
                return stringBuilder.toString();
            }
            return null;
        }

        private String getErrorMessage(int code) {
            String message;
            switch (code) {
                case BaseCloudFileManager.ERROR_PARAM_NULL:
                    message = "参数为空或者长度为0";
                    break;
                // An MD5 failure shares the system-error text, and any code not listed gets the
                // fallback text.
                case BaseCloudFileManager.ERROR_FILE_MD5:
                case BaseCloudFileManager.ERROR_SYSTEM:
                    message = "系统错误";
                    break;
                case BaseCloudFileManager.ERROR_FILE_NOT_EXISTS:
                    message = "文件不存在";
                    break;
                case BaseCloudFileManager.ERROR_FILE_SIZE_OUT_OF_GAUGE:
                    message = "文件大小超限";
                    break;
                case BaseCloudFileManager.ERROR_FILE_TYPE_NOT_SUPPORT:
                    message = "文件类型不支持";
                    break;
                default:
                    message = "UNKNOW ERROR";
            }
            return message;
        }
    }
}
