/*
 * One billing reference input: a label, mandatory and skipped flags, and the classifications to
 * choose from. The chosen item is tracked in each classification's selected flag. The setter sets
 * the flag on items whose id matches, and the getter reads it back.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BillingReferenceField implements Serializable {
    private static final long serialVersionUID = -6144250819359408826L;

    public String label;
    public boolean mandatory;
    public boolean skipped;
    public List<BillingReferenceClassification> classifications;

    public BillingReferenceClassification getBillingReferenceClassification() {
        // Make sure there are billing reference available
        if ( (this.classifications == null) || (this.classifications.size() <= 0) ) return null;

        // Returns the first selected classification, so after the setter runs this is the one
        // whose id matched.
        for (BillingReferenceClassification classification: classifications)
            if (classification.selected) return classification;

        return null;
    }

    public void setBillingReferenceClassification(BillingReferenceClassification billingReferenceClassificationSelected) {
        // Make sure there are billing reference items available
        if (this.classifications == null) return;
        // Set the corresponding element selected or not selected
        for (BillingReferenceClassification classification: this.classifications) {
            // Equality is by id, e.g. with ids 1, 2, 3 and a selection of id 2, only item 2 is
            // selected and items 1 and 3 lose their billingReference; a null argument deselects
            // every item.
            classification.selected = classification.equals(billingReferenceClassificationSelected);
            // Save last selected billing reference only
            if (!classification.selected) classification.billingReference = null;
        }
    }

    public int getItemCount() {
        return (this.classifications != null) ? this.classifications.size() : 0;
    }
}
