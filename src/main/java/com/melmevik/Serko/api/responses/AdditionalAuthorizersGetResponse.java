/*
 * Gives a JSON array of authorisers a concrete, serialisable list type by extending ArrayList of
 * Authoriser, adding no members of its own.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.Authoriser;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalAuthorizersGetResponse extends ArrayList<Authoriser> implements Serializable {
	private static final long serialVersionUID = -4820683281793436606L;
}
