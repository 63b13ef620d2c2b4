/*
 * Serializable terms-and-conditions entry with a code, name, payment location notice and its
 * links.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;
import java.util.List;

public class TermsAndConditions implements Serializable{

    private static final long serialVersionUID = 2865285941228267211L;

    public String code;
    public String name;
    public String paymentLocationNotice;
    public List<TermsAndConditionsLink> links;
}
