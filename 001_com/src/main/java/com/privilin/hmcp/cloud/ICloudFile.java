package com.privilin.hmcp.cloud;

import com.privilin.hmcp.beans.CloudFile;
import com.privilin.hmcp.beans.CloudFileConfig;
import com.privilin.hmcp.business.IWebSocket;

import java.util.List;

/**
 * One operation's work: the file check, then the transfer of the files that passed.
 */
interface ICloudFile {

    WorkStatus getStatus();

    void check(List<CloudFile> files, IFileCheckListener listener);

    void execute(IWebSocket webSocket, List<InternalCloudFile> files, CloudFileConfig config,
                 IWorkListener listener);

    void interrupt();
}
