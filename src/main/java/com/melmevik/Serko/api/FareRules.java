/*
 * Rule paragraphs for the fare whose id is held in fareId.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class FareRules {

   public List<Paragraph> rules;
   public int fareId;

}
