/*
 * Base callback class whose two hooks do nothing until a subclass overrides one or both.
 */
package com.melmevik.Serko.core;

public abstract class DataObserver {

    public void onInvalidated() {

    }

    public void onChanged(Object response) {

    }
}
