/*
 * Cost centre read from JSON that also acts as a suggestion-list item through SuggestionHelper. It
 * holds its own policies, which setPolicies replaces and the find methods search. The selected and
 * level fields are client state that Jackson ignores and Java serialization skips.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.melmevik.Serko.adapters.SuggestionHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CostCentre implements Serializable, SuggestionHelper {

   private static final long serialVersionUID = 7394753394456100678L;

   /**
    * Bound to the JSON and Gson key "default", which Java can't use as a field name.
    */
   @JsonProperty("default")
   @SerializedName("default")
   public boolean isDefault;

   public String name;
   public String code;
   public String agencyPhoneNumber;
   public Integer maximumNightsHotelStay;
   public boolean nonBookable;
   public int id;
   public Integer parentId;
   public List<Policy> policies = new ArrayList<>();

   @JsonIgnore
   public transient boolean selected;
   @JsonIgnore
   public transient Integer level;

   @Override
   public String toString() {
      return getDisplayText();
   }

   @Override
   public String getCode() {
      return code;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getCompareString() {
      // Id 12 with parentId 3 gives "12 - 3"; with no parent it gives just "12".
      return id + (parentId != null ? " - " + parentId: "");
   }

   @Override
   public String getDisplayText() {
      // Name "Sales" with code "S1" shows as "Sales (S1)"; a null name gives an empty string.
      return name != null ? name + " (" + code + ")" : "";
   }

   @Override
   public Integer getLevel() {
      return level;
   }

   @Override
   public boolean isVisible() {
      return true;
   }

   @Override
   public boolean isRecommended() {
      return true;
   }

   @Override
   public boolean isSelectable() {
      return !nonBookable;
   }

   @Override
   public boolean matchByFilter(String filter) {
      // Only the fields are lowercased, so a filter with capitals never matches. The name must
      // start with the filter, while the code may contain it anywhere.
      return (name != null && name.toLowerCase().startsWith(filter)) ||
            (code != null && code.toLowerCase().contains(filter));
   }

   public void setPolicies(List<Policy> policyItems) {
      // A null list keeps the current policies; otherwise the same list object is cleared and
      // refilled.
      if (policyItems != null) {
         policies.clear();
         policies.addAll(policyItems);
      }
   }

   public Policy findPolicyById(int policyId) {
      for (Policy item : policies) {
         if (item.id == policyId) {
            return item;
         }
      }
      return null;
   }

   public Policy findDefaultPolicy() {
      // A single policy counts as default whatever its flag; otherwise the first recommended one
      // wins, else null.
      if (policies.size() == 1) {
         return policies.get(0);
      }
      for (Policy item : policies) {
         if (item.recommended) {
            return item;
         }
      }
      return null;
   }
}
