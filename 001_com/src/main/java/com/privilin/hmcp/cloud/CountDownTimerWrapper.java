package com.privilin.hmcp.cloud;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot timer: onTimeOut gets the data on the looper of the thread that started it. Starting
 * again replaces the pending timeout; after cancelTimeCountDown returns, none fires.
 */
abstract class CountDownTimerWrapper<T> {

    private Handler mTimerHandler;
    private Runnable mTimeOut;

    protected abstract void onTimeOut(T data);

    synchronized void startTimeCountDown(long timeout, final T data) {
        cancelTimeCountDown();
        mTimerHandler = new Handler(Looper.myLooper());
        mTimeOut = new Runnable() {
            @Override
            public void run() {
                synchronized (CountDownTimerWrapper.this) {
                    if (mTimeOut != this) {
                        return;
                    }
                    mTimeOut = null;
                }
                onTimeOut(data);
            }
        };
        mTimerHandler.postDelayed(mTimeOut, timeout);
    }

    synchronized void cancelTimeCountDown() {
        if (mTimeOut != null) {
            mTimerHandler.removeCallbacks(mTimeOut);
            mTimeOut = null;
        }
    }
}
