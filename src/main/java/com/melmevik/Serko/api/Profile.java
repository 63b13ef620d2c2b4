/*
 * Jackson-mapped user profile, with unknown JSON properties skipped. It holds name and contact
 * details, currency, travel manager, passports, food preferences, default departure airport and
 * loyalty memberships. Boolean flags mark which groups may be changed and which notifications and
 * account features apply. The class is not Java-serializable, unlike most types it refers to.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile {

    public String title;
    public String firstname;
    public String lastname;
    public String surname;
    public boolean hasOutOfPocketAccount;

    public boolean requiresPin;
    public boolean requiresPasswordChange;
    public String costCentreLabel;

    public String defaultCurrencyCode;
    public Currency currency;
    public String email;

    public Contact travelManager;
    /**
     * None of these lists is initialised here, so each is null when the JSON omits it.
     */
    public List<Passport> passports;
    public List<UserPreference> airlineFoodPreferences;
    public Location defaultDepartureAirport;
    public List<Membership> carLoyaltyMemberships;
    public List<Membership> hotelLoyaltyMemberships;
    public List<Membership> frequentFlyerMemberships;

    public TravellerExperience travellerExperience;

    public boolean expenseApprovalNotificationEnabled;
    public boolean itineraryApprovalNotificationEnabled;

    public boolean change;
    public boolean changeMemberships;
    public boolean changeSeat;
    public boolean changePassports;
    public boolean changeAirlineFoodPreferences;

    public boolean hasCorporateAccount;
    public boolean canBook;
    public boolean isApprover; // approver of the itinerary/expense
    public boolean usesThirdPartyAuthorisation;
}
