// Stand-in for the common library's reactor (com.tds.common.reactor): a hot stream that hands each item to the
// subscribers present when it is sent, over RxJava 1's PublishSubject.
package com.tds.common.reactor.subjects;

import com.tds.common.reactor.Observable;

import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class PublishSubject<T> extends Observable<T> {

    private final Subject<T, T> subject;

    private PublishSubject(final Subject<T, T> subject) {
        super(new rx.Observable.OnSubscribe<T>() {
            @Override
            public void call(rx.Subscriber<? super T> s) {
                subject.unsafeSubscribe(s);
            }
        });
        this.subject = subject;
    }

    public static <T> PublishSubject<T> create() {
        return new PublishSubject<T>(new SerializedSubject<T, T>(rx.subjects.PublishSubject.<T>create()));
    }

    public void onNext(T t) {
        subject.onNext(t);
    }
}
