/*
 * One titled section of flight fare rules, where paragraphs is a list of paragraphs and each
 * paragraph is itself a list of strings.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlightFareRulesGetResponse implements Serializable {
	private static final long serialVersionUID = -4705149275952559959L;

	public String heading;
	public List<List<String>> paragraphs;
}
