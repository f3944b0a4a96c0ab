package com.privilin.hmcp.cloud;

import java.util.ArrayList;
import java.util.List;

interface IWorkListener {

    void onSuccess(InternalCloudFile file);

    void onFinish(ArrayList<InternalCloudFile> files);

    void onError(InternalCloudFile file, String message);

    void onStop(int code, String message, List<InternalCloudFile> files);

    /**
     * @return true when the upload socket may be connected again
     */
    boolean onHangUp();
}
