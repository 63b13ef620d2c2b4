/*
 * Generic outcome that defaults to success with an empty reason when those keys are absent.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusResponse {
	public boolean success = true;
	public String reason = "";
}
