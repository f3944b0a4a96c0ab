/*
 * Outcomes of start and of stop, each given as a success flag and a message.
 */
package com.privilin.hmcp.listeners;

public interface OnLivingListener {

    void start(boolean success, String msg);

    void stop(boolean success, String msg);
}
