/*
 * States of an UploadWork: idle between rounds, checking files, or uploading them.
 */
package com.privilin.hmcp.cloud;

enum WorkStatus {
    IDLE,
    CHECKING,
    RUNNING
}
