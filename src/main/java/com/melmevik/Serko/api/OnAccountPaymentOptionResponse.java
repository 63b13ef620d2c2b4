/*
 * Adds nothing to PaymentOptionResponse. It is the class Jackson builds when paymentMethodType is
 * "OnAccount".
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OnAccountPaymentOptionResponse extends PaymentOptionResponse
{
}
