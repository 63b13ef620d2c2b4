/*
 * Describes a stored credit card as returned by the service, with a hand-written clone that copies
 * every field into a new instance.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.CodeName;
import com.melmevik.Serko.api.ImageUrl;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreditCardResponse implements Cloneable, Serializable {
	private static final long serialVersionUID = 5633031858760540445L;

	public int id;
	public int creditCardId;
	public CodeName cardType;
	public ImageUrl imageUrl;
	public String label;
	public String nameOnCard;
	public String lastFourDigits;
	public int expiryMonth;
	public int expiryYear;
	/**
	 * Selection state kept apart from the data: JsonIgnore keeps it out of JSON, and transient
	 * keeps it out of Java serialisation, so a deserialised card starts unselected.
	 */
	@JsonIgnore
	public transient boolean selected;
	
	/**
	 * Builds the copy field by field without calling super.clone, so no CloneNotSupportedException
	 * can arise; cardType and imageUrl are shared references, not deep copies.
	 */
	@Override
	public Object clone() {
		CreditCardResponse cloneCard = new CreditCardResponse();
		cloneCard.id = id;
		cloneCard.creditCardId = creditCardId;
		cloneCard.cardType = cardType;
		cloneCard.imageUrl = imageUrl;
		cloneCard.label = label;
		cloneCard.nameOnCard = nameOnCard;
		cloneCard.lastFourDigits = lastFourDigits;
		cloneCard.expiryMonth = expiryMonth;
		cloneCard.expiryYear = expiryYear;
		cloneCard.selected = selected;
		return cloneCard;
	}
}
