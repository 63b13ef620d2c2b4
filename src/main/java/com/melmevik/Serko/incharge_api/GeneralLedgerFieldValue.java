/*
 * One ledger value, read from JSON and shown in suggestion lists through SuggestionHelper. Its
 * description serves as name, compare string, display text and toString, and each value reports
 * itself as recommended, selectable and visible.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.melmevik.Serko.adapters.SuggestionHelper;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralLedgerFieldValue implements Serializable, SuggestionHelper
{
    @JsonProperty("id")
    @SerializedName("id")
    public Integer valueId;

    public String description;

    public boolean canSubmit;

    @Override
    public String toString() {
        return getDisplayText();
    }

    @Override
    public String getCode()
    {
        // Returns the id as text, or null when no id was sent.
        return valueId == null ? null : String.valueOf(valueId);
    }

    @Override
    public String getName() {
        return description;
    }

    @Override
    public String getCompareString() {
        return description;
    }

    @Override
    public String getDisplayText() {
        return description;
    }

    @Override
    public Integer getLevel() {
        return null;
    }

    @Override
    public boolean matchByFilter(String filter) {
        // Only the description is lowercased, so the filter must already be lowercase: "tr"
        // matches "Travel" but "Tr" does not. A null description throws.
        return description.toLowerCase().startsWith(filter);
    }

    @Override
    public boolean isRecommended() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}
