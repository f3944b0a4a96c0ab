// Stand-in for the common library's reactor (com.tds.common.reactor): the process-wide event bus.
package com.tds.common.reactor;

import com.tds.common.reactor.subjects.PublishSubject;

public class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    private final PublishSubject<Object> bus = PublishSubject.create();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> toObservable() {
        return bus;
    }
}
