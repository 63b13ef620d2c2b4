/*
 * Wraps the list of cancellation policies returned by the service; unknown JSON properties are
 * ignored on deserialisation.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.CancellationPolicy;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CancellationPolicyResponse {

	public List<CancellationPolicy> cancellationPolicy;
}
