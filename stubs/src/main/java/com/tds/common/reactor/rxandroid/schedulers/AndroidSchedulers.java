// Stand-in for the common library's reactor (com.tds.common.reactor): a scheduler that runs work on the main looper.
package com.tds.common.reactor.rxandroid.schedulers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Scheduler;

public class AndroidSchedulers {

    public static Scheduler mainThread() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return rx.schedulers.Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        });
    }
}
