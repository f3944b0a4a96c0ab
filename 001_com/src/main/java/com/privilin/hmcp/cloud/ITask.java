/*
 * A task started with files and a work listener; it can be stopped and reports a running flag and
 * an int status.
 */
package com.privilin.hmcp.cloud;

import java.util.List;

interface ITask {

    void start(List<InternalCloudFile> files, IWorkListener listener);

    void stop();

    boolean isRunning();

    int getStatus();
}
