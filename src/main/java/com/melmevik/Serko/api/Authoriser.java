/*
 * Named authoriser record that also serves as a suggestion list entry through SuggestionHelper: it
 * is always recommended, visible and selectable, has no code or level, and matches a filter by
 * name prefix. Equality depends on the id alone.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.adapters.SuggestionHelper;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Authoriser implements Serializable, SuggestionHelper {
    private static final long serialVersionUID = -8314291467039040713L;

    /**
     * Excluded from JSON, and as a transient field also from Java serialization, so the selection
     * mark exists only in memory.
     */
    @JsonIgnore     // Don't serialize
    public transient boolean selected;  // Mark this contact as selected

    public int id;
    public String name;

    public Authoriser() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (obj instanceof Authoriser) {
            Authoriser authToCompare = (Authoriser)obj;
            // Two authorisers with the same id are equal even if their names differ.
            return !(authToCompare.id != this.id);
        }
        else
            return false;
    }

    @Override
    public String toString() {
        return this.getDisplayText();
    }

    @Override
    public String getCode() {
        return null;
    }

    @Override
    public Integer getLevel() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCompareString() {
        return name;
    }

    @Override
    public String getDisplayText() {
        return (name != null) ? name : "";
    }

    @Override
    public boolean isRecommended() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * filterText is compared as given against the lower-cased name, so callers pass it in lower
     * case; a null name never matches.
     */
    @Override
    public boolean matchByFilter(String filterText) {
        // Text search
        if (name != null && name.toLowerCase().startsWith(filterText)) return true;

        return false;
    }
}
