/*
 * Error kinds for HmcpPlayerListener.onError; OTHER is the only one.
 */
package com.privilin.hmcp.enums;

public enum ErrorType {
    OTHER
}
