/*
 * Part of the stand-in for the app's API server (see ApiServer): what quick booking and booking
 * changes sell, from stubs/server/data/inventory.json: a flight schedule between the seed cities,
 * fare classes and add-ons, hotels with room rates, and the booking-form data (billing references,
 * approvers, custom fields, break-policy reasons), plus the geocoding address table.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.Authoriser;
import com.melmevik.Serko.api.BillingReference;
import com.melmevik.Serko.api.BillingReferenceField;
import com.melmevik.Serko.api.Contact;
import com.melmevik.Serko.api.CustomField;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.IdName;
import com.melmevik.Serko.api.Paragraph;
import com.melmevik.Serko.api.SearchLocation;
import com.melmevik.Serko.api.SortOption;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Inventory {
    /** How long a search runs before its status turns SearchCompleted. */
    long searchMillis;
    Map<String, GeoLocation> cityCentres = new HashMap<>();
    List<Airline> airlines = new ArrayList<>();
    List<Route> schedule = new ArrayList<>();
    List<FareClass> fareClasses = new ArrayList<>();
    List<AddOn> addOns = new ArrayList<>();
    BigDecimal agencyChangeFee = BigDecimal.ZERO;
    /** The agency named on new bookings. */
    Contact agency;
    /** Per policy id: the most a fare or a night may cost within policy. */
    Map<String, Limits> policyLimits = new HashMap<>();
    List<Hotel> hotels = new ArrayList<>();
    Map<String, List<SearchLocation>> offices = new HashMap<>();
    List<Address> addresses = new ArrayList<>();
    Map<String, List<SortOption>> sortOptions = new HashMap<>();
    BillingReferenceField billingReferenceField;
    List<Reference> billingReferences = new ArrayList<>();
    List<Authoriser> approvers = new ArrayList<>();
    List<Authoriser> consultants = new ArrayList<>();
    List<IdName> breakPolicyReasons = new ArrayList<>();
    List<CustomField> customFields = new ArrayList<>();

    static class Airline {
        String code;
        String name;
        String terms;
    }

    /** One route: each entry of departures is a flight number and its local departure time. */
    static class Route {
        String airline;
        String from;
        String to;
        int minutes;
        String aircraft;
        BigDecimal price;
        LinkedHashMap<String, String> departures = new LinkedHashMap<>();
    }

    static class FareClass {
        String name;
        String code;
        String cabinClass;
        String basis;
        BigDecimal factor;
        double bags;
        double weight;
        BigDecimal changeFee;
        boolean upgradable;
        boolean instantPurchase;
        String meal;
        String restriction;
        List<String> rules = new ArrayList<>();
    }

    static class AddOn {
        String name;
        String description;
        BigDecimal price;
        double bags;
        double weight;
    }

    static class Limits {
        BigDecimal maxAirFare;
        BigDecimal maxRoomRate;
    }

    static class Hotel {
        int hotelId;
        String cityCode;
        String name;
        String chain;
        float stars;
        String phone;
        List<String> address = new ArrayList<>();
        GeoLocation location;
        List<String> facilities = new ArrayList<>();
        List<Paragraph> details = new ArrayList<>();
        List<Rate> rates = new ArrayList<>();
    }

    static class Rate {
        int rateId;
        String description;
        String summary;
        BigDecimal price;
        boolean refundable;
        boolean corporateRate;
        List<String> rules = new ArrayList<>();
        List<String> details = new ArrayList<>();
    }

    static class Address {
        String address;
        GeoLocation location;
        String postCode;
        String city;
        String country;
    }

    static class Reference {
        int classificationId;
        BillingReference reference;
        List<Integer> authoriserIds = new ArrayList<>();
    }

    Airline airline(String code) {
        for (Airline airline : airlines) {
            if (airline.code.equals(code)) return airline;
        }
        return null;
    }

    Hotel hotel(int hotelId) {
        for (Hotel hotel : hotels) {
            if (hotel.hotelId == hotelId) return hotel;
        }
        return null;
    }

    Limits limits(int policyId) {
        Limits limits = policyLimits.get(String.valueOf(policyId));
        return limits == null ? new Limits() : limits;
    }

    Authoriser approver(int id) {
        for (Authoriser approver : approvers) {
            if (approver.id == id) return approver;
        }
        return null;
    }
}
