/*
 * Passport details sent as plain strings: the dates, the issuing and nationality country codes,
 * and the number.
 */
package com.melmevik.Serko.api.requests;

public class PassportReqObj {

    public String expires;
    public String issued;
    public String issuingCountryCode;
    public String nationalityCountryCode;
    public String number;

}
