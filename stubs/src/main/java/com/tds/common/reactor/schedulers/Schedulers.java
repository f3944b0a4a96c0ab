// Stand-in for the common library's reactor (com.tds.common.reactor): RxJava 1's io scheduler.
package com.tds.common.reactor.schedulers;

import rx.Scheduler;

public class Schedulers {

    public static Scheduler io() {
        return rx.schedulers.Schedulers.io();
    }
}
