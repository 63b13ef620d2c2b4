package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * Selectable billing classification; fieldN values decide which reference fields are mandatory.
 */
public class BillingReferenceClassification implements Serializable {
    private static final long serialVersionUID = -7412246693189927431L;

    @JsonIgnore     // Don't serialize
    public transient boolean selected;  // Mark this classification as selected
    @JsonIgnore     // Don't serialize
    public transient BillingReference billingReference; // Reference if required for e.g. search/saving of authoriser or auto-populate fields (field1/2/3 of reference)

    public int id;
    public String description;  // Classification display text
    public String field1;   // If null then ignore else mandatory
    public String field2;   // If null then ignore else mandatory
    public String field3;   // If null then ignore else mandatory

    /**
     * Equality is by id only. The selection state and the linked reference are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (obj instanceof BillingReferenceClassification) {
            BillingReferenceClassification classificationToCompare = (BillingReferenceClassification)obj;
            return !(classificationToCompare.id != this.id);
        }
        else
            return false;
    }

    /**
     * True when no fieldN is set, meaning none is mandatory. An empty string still counts as set.
     */
    public boolean hasNoReference() {
        if ( (this.field1 == null) && (this.field2 == null) && (this.field3 == null) ) return true;

        return false;
    }
}
