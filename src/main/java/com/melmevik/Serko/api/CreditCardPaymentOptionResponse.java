/*
 * Credit card payment option that holds the saved cards. It tracks the user's choice through each
 * card's selected flag, which the two setters rewrite across the whole list.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.responses.CreditCardResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Response object to hold informaiton about credit card payment options
 * </pre>
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreditCardPaymentOptionResponse extends PaymentOptionResponse implements Serializable {

   private static final long serialVersionUID = -2764958718629758715L;

   public List<CreditCardResponse> existingCreditCards = new ArrayList<>();
   public boolean canAddNewCreditCard;
   public boolean canSaveCreditCardToProfile;

   public void addCreditCard(CreditCardResponse item) {
      if (existingCreditCards != null) {
         for (CreditCardResponse x : existingCreditCards) {
            // A card whose id is already listed is ignored, so repeated adds never duplicate it.
            if (x.id == item.id) {
               return;
            }
         }
         // Keeps only the last two digits of the year, so 2027 is stored as 27.
         item.expiryYear %= 100;
         existingCreditCards.add(item);
         // After any card is added, adding a new card is switched off.
         canAddNewCreditCard = false;
      }
   }

   public CreditCardResponse getSelectedCard() {
      for (CreditCardResponse item : existingCreditCards) {
         if (item.selected) {
            return item;
         }
      }
      return null;
   }

   public void setSelectedCardByPosition(int pos) {
      // Selects only the card at pos and clears every other card; a pos outside the list clears
      // them all.
      for (int i = 0; i < existingCreditCards.size(); i++) {
         existingCreditCards.get(i).selected = (i == pos) ? true : false;
      }
   }

   public void setSelectedCardById(int id) {
      for (CreditCardResponse item : existingCreditCards) {
         item.selected = (item.id == id) ? true :false;
      }
   }
}
