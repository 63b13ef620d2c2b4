/*
 * Serializable value for one custom field, linked to its parent field by id.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class CustomFieldValue implements Serializable {

   private static final long serialVersionUID = 7659577327842452306L;

   public int id;
   public String value;
   public int parentCustomFieldId;
}
