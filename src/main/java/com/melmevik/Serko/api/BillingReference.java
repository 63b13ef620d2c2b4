/*
 * Serializable billing reference with an id, a code and up to three field values; its authoriser
 * list is left out of both JSON and Java serialization.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

public class BillingReference implements Serializable {
    private static final long serialVersionUID = 3849852907064387421L;

    public int id;
    public String code;
    public String field1;
    public String field2;
    public String field3;

    @JsonIgnore     // Don't serialize
    public transient List<Authoriser> authorisers;    // Available authorisers for this combination of field1/2/3
}
