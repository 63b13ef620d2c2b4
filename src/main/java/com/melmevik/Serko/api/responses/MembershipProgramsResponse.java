/*
 * Lists membership programs as IdName entries under the programs key.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.IdName;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MembershipProgramsResponse {
	public List<IdName> programs;
}
