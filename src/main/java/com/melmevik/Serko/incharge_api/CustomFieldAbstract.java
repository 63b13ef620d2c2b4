/*
 * Base for the custom fields that GeneralLedgerField and ReferenceField extend: id, description,
 * type and mandatory flag, plus a dropdown test.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.melmevik.Serko.api.enums.CustomFieldTypes;
import com.melmevik.Serko.views.BookTripField;

import java.io.Serializable;

public abstract class CustomFieldAbstract implements Serializable
{
    /**
     * Jackson and Gson both map this to the JSON key "id".
     */
    @JsonProperty("id")
    @SerializedName("id")
    public int fieldId;
    public String description;
    public CustomFieldTypes fieldType;
    public boolean mandatory;

    @JsonIgnore
    public transient BookTripField bookTripField;

    /**
     * Any other type counts as a dropdown, including a null fieldType.
     */
    public boolean isDropdown()
    {
        // Figure out if the type is a dropdown
        return fieldType != CustomFieldTypes.TextBox && fieldType != CustomFieldTypes.FreeText;
    }
}
