/*
 * Results of pinCodeResult, with cid and pin code, and of contronResult, each a success flag and
 * message.
 */
package com.privilin.hmcp.listeners;

public interface OnContronListener {

    void pinCodeResult(boolean success, String cid, String pinCode, String msg);

    void contronResult(boolean success, String msg);
}
