package com.melmevik.Serko.core;

import android.database.Observable;

/**
 * Passes an item to every registered DataObserver. Observers are called in reverse order of
 * registration, like android.database.DataSetObservable.
 */
public class DataObservable extends Observable<DataObserver> {

    public void notifyChanged(Object item) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged(item);
            }
        }
    }

    public void notifyInvalidated() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onInvalidated();
            }
        }
    }
}
