/*
 * Links a field id, mapped to the JSON key "id", to a full GeneralLedgerFieldValue object.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GeneralLedgerValue implements Serializable
{
    @JsonProperty("id")
    @SerializedName("id")
    public int fieldId;

    public GeneralLedgerFieldValue value;
}
