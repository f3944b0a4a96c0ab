/*
 * Base status event carrying one data value; toString names the concrete subclass.
 */
package com.tapsdk.bootstrap.model;

public class Action<T> {

    public T data;

    public Action(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{data=" + data + "}";
    }
}
