package com.privilin.hmcp.cloud;

import com.privilin.hmcp.beans.CloudFile;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.enums.CloudOperation;

import java.util.List;

/**
 * The caller of CloudFileManager.upload: it gives the upload url, the socket and the ids, and gets
 * the results.
 */
public interface IUploadListener {

    void onStop(CloudOperation operation, String message, List<CloudFile> files);

    void onFail(CloudFile file, String message);

    String getUploadUrl();

    IWebSocket getWebSocket();

    String getBid();

    String getCid();

    void onSuccess(CloudOperation operation, CloudFile file);

    void onComplete(CloudOperation operation);

    void onError(CloudOperation operation, String message);

    void onHangUp(boolean retry);
}
