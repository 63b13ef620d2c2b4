/*
 * Part of the stand-in for the app's API server (see ApiServer): the reference data of
 * stubs/server/data/reference.json, held in the app's own model classes.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.City;
import com.melmevik.Serko.api.CostCentre;
import com.melmevik.Serko.api.Country;
import com.melmevik.Serko.api.Currency;
import com.melmevik.Serko.api.IdName;
import com.melmevik.Serko.api.Location;
import com.melmevik.Serko.api.Paragraph;
import com.melmevik.Serko.api.Policy;
import com.melmevik.Serko.api.Preference;
import com.melmevik.Serko.api.Taxi;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.enums.FlightStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Reference {
    /** OAuth clients allowed to ask for tokens. */
    List<Client> clients = new ArrayList<>();
    long tokenLifetimeSeconds = 3600;
    List<Country> countries = new ArrayList<>();
    /** Airports; name.code is the airport code, country.code the country it lies in. */
    List<Location> airports = new ArrayList<>();
    List<City> cities = new ArrayList<>();
    List<Currency> currencies = new ArrayList<>();
    List<CostCentre> costCentres = new ArrayList<>();
    List<Policy> policies = new ArrayList<>();
    List<Preference> mealPreferences = new ArrayList<>();
    List<IdName> frequentFlyerPrograms = new ArrayList<>();
    List<IdName> hotelPrograms = new ArrayList<>();
    List<IdName> carPrograms = new ArrayList<>();
    List<Paragraph> legalTerms = new ArrayList<>();
    List<Paragraph> legalPrivacy = new ArrayList<>();
    List<TaxiCompany> taxis = new ArrayList<>();
    /** Lines of the cancellation policy given to hotels that name none of their own. */
    List<String> hotelCancellationPolicy = new ArrayList<>();
    /** The live status of booked flights, by flight id; a flight not named here is on time. */
    Map<Integer, FlightStatus> flightStatus = new HashMap<>();

    static class Client {
        String id;
        String secret;
    }

    /** A taxi company and where it works. */
    static class TaxiCompany {
        GeoLocation base;
        double radiusKm;
        Taxi taxi;
    }

    Country country(String code) {
        for (Country country : countries) {
            if (country.code.equalsIgnoreCase(code)) return country;
        }
        return null;
    }

    Location airport(String code) {
        for (Location airport : airports) {
            if (airport.name.code.equalsIgnoreCase(code)) return airport;
        }
        return null;
    }

    City city(String code) {
        for (City city : cities) {
            if (city.code.equalsIgnoreCase(code)) return city;
        }
        return null;
    }

    IdName program(List<IdName> programs, int id) {
        for (IdName program : programs) {
            if (program.id == id) return program;
        }
        return null;
    }
}
