/*
 * Results of a file check: each failing file with its reason, and the list of files that passed as
 * InternalCloudFile.
 */
package com.privilin.hmcp.cloud;

import com.privilin.hmcp.beans.CloudFile;

import java.util.List;

interface IFileCheckListener {

    void onFail(CloudFile file, String message);

    void onCheckComplete(List<InternalCloudFile> files);
}
