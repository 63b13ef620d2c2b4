/*
 * Serializable holder for one contact's email, name and phone as plain strings.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class Contact implements Serializable {

   private static final long serialVersionUID = 3434768342984168194L;

   public String email;
   public String name;
   public String phone;

}
