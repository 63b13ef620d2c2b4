/*
 * City entry used in suggestion lists through SuggestionHelper and identified by its code without
 * regard to case. equals and hashCode both use the code and fall back to object identity when the
 * code is null. Display text combines name and code, and filtering matches a name prefix or a code
 * substring. getCityTypeCode shortens the city type to a code.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.melmevik.Serko.adapters.SuggestionHelper;

import java.io.Serializable;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class City implements Cloneable, Serializable, SuggestionHelper {
    private static final long serialVersionUID = -548737843752769830L;

    public String code;
    public String name;
    public Boolean recommended;      // Set true if selector should display as a recommended city
    @JsonIgnore     // Don't serialize
    public transient Boolean visible = true;      // Set true if selector can display this city
    /**
     * The JSON key "default" is a Java reserved word, so both Jackson and Gson map it to
     * isDefault.
     */
    public @SerializedName("default") @JsonProperty("default") Boolean isDefault;
    public Integer sequence;   // Set sequence for display for recommended cities
    public String cityType;   // Used for exclusion e.g. Airport only, CBD only

    @Override
    public Object clone()   {
        // visible is not copied, so the copy starts out visible.
        City copyOfCity = new City();
        copyOfCity.code = this.code;
        copyOfCity.name = this.name;
        copyOfCity.isDefault = this.isDefault;
        copyOfCity.recommended = this.recommended;
        copyOfCity.sequence = this.sequence;
        copyOfCity.cityType = this.cityType;
        return copyOfCity;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof City) {
            City cityToCompare = (City)obj;
            if (this.code != null)
                return this.code.equalsIgnoreCase(cityToCompare.code);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        if (this.code == null) return super.hashCode();
        // Lower-casing with Locale.ROOT keeps the hash independent of the default locale, so SYD
        // and syd hash alike, in line with equals.
        hashCode = 31 * hashCode + this.code.toLowerCase(Locale.ROOT).hashCode();
        return hashCode;
    }

    @Override
    public String toString() {
        return this.getDisplayText();
    }

    @Override
    public String getCode() {
        return (code);
    }

    @Override
    public Integer getLevel() { return null; }

    @Override
    public boolean isSelectable() { return true; }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCompareString() {
        // sequence must be non-null here.
        return (this.sequence.toString());
    }

    @Override
    public String getDisplayText() {
        // For example, name Paris with code PAR gives "Paris (PAR)"; a null name gives an empty
        // string.
        return ((this.name != null) ? this.name + " (" + this.code + ")" : "");
    }

    @Override
    public boolean isRecommended() {
        // recommended is unboxed, so it must be non-null here.
        return recommended;
    }

    public void setRecommended(Boolean recommended) {
        this.recommended = recommended;
    }

    @Override
    public boolean isVisible() {
        return visible == null || visible;
    }

    @Override
    public boolean matchByFilter(String filterText) {
        // filterText is used as given, so callers pass it in lower case; for example, "ar" matches
        // code PAR by containment but not name Paris by prefix.
        if (this.name != null) {
            // Text search
            if (this.name.toLowerCase().startsWith(filterText)) return true;
        }
        if (this.code != null) {
            // Search by code
            if (this.code.toLowerCase().contains(filterText)) return true;
        }
        return false;
    }

    public String getCityTypeCode() {
        // We don't want the full type hence extract type code, ignore extra info
        String cityTypeCode = this.cityType;
        if (cityTypeCode == null) cityTypeCode = null;

        String WHOLE_TOKEN = ", ";
        // Only the text before the first ", " is kept and then mapped, e.g. "Airport, Sydney"
        // gives ARPT; a value without ", " is returned unchanged and unmapped.
        if ( (cityTypeCode != null) && (cityTypeCode.contains(WHOLE_TOKEN)) ) {
            int index = cityTypeCode.indexOf(WHOLE_TOKEN);
            cityTypeCode = cityTypeCode.substring(0, index);

            // Depending on what is sent from API it has to be substituted for the correct code
            if (cityTypeCode.equalsIgnoreCase("City"))
                cityTypeCode = "CBD";
            else
            if (cityTypeCode.equalsIgnoreCase("Airport"))
                cityTypeCode = "ARPT";
        }
        return cityTypeCode;
    }
}
