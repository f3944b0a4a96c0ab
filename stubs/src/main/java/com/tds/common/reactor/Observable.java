// Stand-in for the common library's reactor (com.tds.common.reactor), which no registry serves:
// a thin layer over RxJava 1 (io.reactivex:rxjava), keeping the library's names.
package com.tds.common.reactor;

public class Observable<T> extends rx.Observable<T> {

    public interface OnSubscribe<T> {
        void call(Subscriber<? super T> subscriber);
    }

    protected Observable(rx.Observable.OnSubscribe<T> f) {
        super(f);
    }

    public static <T> Observable<T> create(final OnSubscribe<T> f) {
        return new Observable<T>(new rx.Observable.OnSubscribe<T>() {
            @Override
            public void call(final rx.Subscriber<? super T> s) {
                f.call(new Subscriber<T>(s) {
                    @Override
                    public void onNext(T t) {
                        s.onNext(t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        s.onError(e);
                    }

                    @Override
                    public void onCompleted() {
                        s.onCompleted();
                    }
                });
            }
        });
    }
}
