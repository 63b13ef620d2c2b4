/*
 * One country with its name, code, dialing prefix and currency.
 */
package com.melmevik.Serko.api;

public class Country {
   public String name;
   public String dialingPrefix;
   public String code;
   public CodeName currency;
}
