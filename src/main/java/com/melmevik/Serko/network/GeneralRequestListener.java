/*
 * Generic callback pair for a request's typed result or its failure.
 */
package com.melmevik.Serko.network;

public interface GeneralRequestListener<RESULT> {
    void onRequestFailure(Throwable e);

    void onRequestSuccess(RESULT result);
}
