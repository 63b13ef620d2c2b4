/*
 * Serializable currency record with its code, name and display symbol.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class Currency implements Serializable {

   private static final long serialVersionUID = 7324916883793480186L;

   public String code;
   public String name;
   public String symbol;
}
