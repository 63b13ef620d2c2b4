/*
 * Outcome of validating a flight change, with its cost breakdown, policy-break details and upgrade
 * options; unknown JSON keys are ignored.
 */
package com.melmevik.Serko.api.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.api.FlightFareUpgradeOption;
import com.melmevik.Serko.api.IdName;
import com.melmevik.Serko.api.Paragraph;

import java.math.BigDecimal;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AirChangeValidateResponse {

    public boolean success;
    public String reason;
    public int bookingId;
    public int sessionId;
    /**
     * Money fields are BigDecimal, so decimal amounts from the JSON keep their exact value and
     * carry no binary floating-point error.
     */
    public BigDecimal totalCost;
    public BigDecimal fareIncrease;
    public BigDecimal agencyFee;
    public BigDecimal airlineFee;
    public boolean mustAcceptFareRules;
    public Paragraph breaksPolicy;
    public List<IdName> breakPolicyReasons;

    public List<FlightFareUpgradeOption> flightUpgradeOptions;
}
