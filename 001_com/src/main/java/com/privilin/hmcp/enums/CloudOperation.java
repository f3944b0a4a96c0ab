/*
 * The two kinds of cloud file operation: upload and download.
 */
package com.privilin.hmcp.enums;

public enum CloudOperation {
    UPLOAD,
    DOWNLOAD
}
