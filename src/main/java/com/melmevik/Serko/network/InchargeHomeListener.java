package com.melmevik.Serko.network;

/**
 * Callback to inform all fragment-en and activity that some related action was performed
 */

public interface InchargeHomeListener {
    /**
     * Implementers load their home data again when this is called.
     */
    void onLoadHomeData();
}
