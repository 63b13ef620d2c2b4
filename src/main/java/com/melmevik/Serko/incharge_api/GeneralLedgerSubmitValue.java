/*
 * Pairs a field id, written as the key "id", with a plain integer value for submission.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

// The submittable version of the GeneralLedgerValue
public class GeneralLedgerSubmitValue
{
    @JsonProperty("id")
    @SerializedName("id")
    public int fieldId;

    public int value;
}
