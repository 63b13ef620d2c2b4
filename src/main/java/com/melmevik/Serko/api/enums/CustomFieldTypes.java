/*
 * Five custom field input kinds as constants of a serializable enum.
 */
package com.melmevik.Serko.api.enums;

import java.io.Serializable;

public enum CustomFieldTypes implements Serializable {
    TextBox, Dropdown, Autocomplete, Autocompleter, FreeText
}
