/*
 * Custom field definition that holds its constraints and current value, and also serves as a
 * suggestion item. clone builds a new object with its own lookup list holding the same items, so
 * later adds or removes on one list don't affect the other, but the items themselves are shared.
 * getValue turns a stored value into its lookup display name when one matches.
 */
package com.melmevik.Serko.api;

import com.melmevik.Serko.adapters.SuggestionHelper;
import com.melmevik.Serko.api.enums.CustomFieldTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomField implements Cloneable, Serializable, SuggestionHelper {

   private static final long serialVersionUID = 5587320042618609197L;

   public String code;
   public String customFieldType;
   public String defaultValue;
   public String description;
   public boolean disabled;
   public boolean hidden;
   public int id;
   public List<LookupItem> lookupItems = new ArrayList<>();
   public boolean mandatory;
   public Integer maxLength;
   public Integer minLength;
   public boolean readOnly;
   public String regularExpression;
   public CustomFieldTypes fieldType;
   public String value;
   public boolean topLevel;
   public boolean verifiedAndCompleted;


   @Override
   public Object clone() {
      CustomField item = new CustomField();
      item.code = this.code;
      item.customFieldType = this.customFieldType;
      item.defaultValue = this.defaultValue;
      item.description = this.description;
      item.disabled = this.disabled;
      item.hidden = this.hidden;
      item.id = this.id;
      item.lookupItems.addAll(this.lookupItems);
      item.mandatory = this.mandatory;
      item.maxLength = this.maxLength;
      item.minLength = this.minLength;
      item.readOnly = this.readOnly;
      item.regularExpression = this.regularExpression;
      item.fieldType = this.fieldType;
      item.value = this.value;
      item.topLevel = this.topLevel;
      item.verifiedAndCompleted = this.verifiedAndCompleted;
      return item;
   }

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
      // The description serves as the name and also as the compare string.
      return description;
   }

   @Override
   public String getCompareString() {
      return description;
   }

   @Override
   public String getDisplayText() {
      // Description "Project" with code "P7" shows as "Project (P7)"; a null description gives an
      // empty string.
      return description != null ? description + " (" + code + ")" : "";
   }

   public String getValue() {
      String result = value;
      if (lookupItems != null && lookupItems.size() > 0) {
         for (LookupItem item : lookupItems) {
            // Case is ignored, so the value "ny" matches a lookup value "NY" and returns that
            // item's display name. With no match the raw value comes back. Every lookup item's
            // value must be non-null.
            if (item.value.equalsIgnoreCase(result)) {
               result = item.displayName;
               break;
            }
         }
      }
      return result;
   }

   public boolean isDropdown() {
      // Any type other than TextBox or FreeText, including a null type, counts as a dropdown.
      return !(fieldType == CustomFieldTypes.TextBox || fieldType == CustomFieldTypes.FreeText);
   }

   // SuggestionHelper

   @Override
   public Integer getLevel() {
      return null;
   }

   @Override
   public boolean isVisible() {
      return true;
   }

   @Override
   public boolean isRecommended() {
      return false;
   }

   @Override
   public boolean isSelectable() {
      return true;
   }

   @Override
   public boolean matchByFilter(String filter) {
      // No filter ever matches, unlike CostCentre, which checks name and code.
      return false;
   }
}
