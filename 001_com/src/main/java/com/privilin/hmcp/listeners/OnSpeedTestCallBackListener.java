/*
 * One completion callback: whether the speed met the minimum, the measured speed and that minimum.
 */
package com.privilin.hmcp.listeners;

public interface OnSpeedTestCallBackListener {

    void onComplete(boolean isSatisfied, int speed, int minimumSpeed);
}
