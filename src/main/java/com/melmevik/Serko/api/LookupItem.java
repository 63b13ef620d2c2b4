/*
 * A lookup list entry used as a suggestion item. Its display name drives the display text,
 * comparison and prefix filtering. The stored value serves as its code.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.adapters.SuggestionHelper;

import java.io.Serializable;

public class LookupItem implements Serializable, SuggestionHelper
{
    private static final long serialVersionUID = -7943732178572730751L;

    public String value;
    public String displayName;
    public int id;

    // ID of the linked traveller custom field
    public int linkedCustomFieldId; 
    
    @Override
    public String toString()
    {
        // Shows the same text as getDisplayText, so a null display name prints as an empty string.
        return getDisplayText();
    }

    @Override
    public String getCode() {
        return value;
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public String getCompareString() {
        // Entries compare by display name, not by value or id.
        return displayName;
    }

    @Override
    public String getDisplayText() {
        // A null display name becomes "", so toString and matchByFilter never get null from here.
        String value = this.displayName;
        if(value == null){
           value = "";
        }
        return value;
    }

    @Override
    public Integer getLevel() {
        // Entries have no level.
        return null;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean matchByFilter(String filter) {
        boolean result = false;
        String key = getDisplayText().toLowerCase();
        // The key is lowercased but the filter is not. A filter such as "Lon" therefore never
        // matches, while "lon" matches a display name of "London". The filter must be non-null.
        if (key.startsWith(filter)) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean isVisible() {
        // Every entry is visible, selectable and recommended regardless of its data.
        return true;
    }

    @Override
    public boolean isRecommended() {
        return true;
    }
}
