/*
 * One titled link of a terms-and-conditions entry, serializable with it.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class TermsAndConditionsLink implements Serializable{

    private static final long serialVersionUID = -68273451411832474L;

    public String title;
    public String uri;

}
