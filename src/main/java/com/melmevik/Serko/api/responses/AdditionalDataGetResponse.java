/*
 * Carries the extra data needed to complete a booking as one serialisable object that Jackson
 * fills from JSON, skipping unknown properties.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.Authoriser;
import com.melmevik.Serko.api.BillingReferenceField;
import com.melmevik.Serko.api.BreakPolicyData;
import com.melmevik.Serko.api.CustomField;
import com.melmevik.Serko.api.PaymentOptionResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalDataGetResponse implements Serializable {
	private static final long serialVersionUID = -7191086656479623916L;

    public boolean mustAcceptFareRules;
	public BillingReferenceField billingReferenceField;
	/**
	 * The lists start empty, so a key missing from the JSON leaves an iterable empty list; by
	 * default Jackson still assigns null when the JSON value is an explicit null.
	 */
	public List<PaymentOptionResponse> paymentOptions = new ArrayList<>();
	public List<Authoriser> approvers = new ArrayList<>();
	public List<Authoriser> consultants = new ArrayList<>();
    public List<BreakPolicyData> breakPolicyData = new ArrayList<>();
    public List<CustomField> customFields = new ArrayList<>();
}
