// Stand-in for the common library's reactor (com.tds.common.reactor): RxJava 1's Subscriber under the library's name.
package com.tds.common.reactor;

public abstract class Subscriber<T> extends rx.Subscriber<T> {

    public Subscriber() {
    }

    protected Subscriber(rx.Subscriber<?> subscriber) {
        super(subscriber);
    }
}
