/*
 * A reference custom field that adds a maximum length and a string default value.
 */
package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReferenceField extends CustomFieldAbstract
{
    public int maxLength;
    public String defaultValue;
}
