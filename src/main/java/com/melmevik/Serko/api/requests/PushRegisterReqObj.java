/*
 * Push registration request that holds the device token passed to the constructor as its
 * pnsHandle.
 */
package com.melmevik.Serko.api.requests;

public class PushRegisterReqObj {

    /**
     * pnsHandle
     * Push notification token
     */
    public String pnsHandle;

    public PushRegisterReqObj(String token) {
        pnsHandle = token;
    }

}
