/*
 * Pairs a field id, mapped to the JSON key "id", with a string value, and is Java-serializable.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReferenceValue implements Serializable
{
    @JsonProperty("id")
    @SerializedName("id")
    public int fieldId;

    public String value;
}
