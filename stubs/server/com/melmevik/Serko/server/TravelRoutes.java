/*
 * Part of the stand-in for the app's API server (see ApiServer): the travel profile and what hangs
 * off it, reference data, taxis, flight ratings, legal texts, push registration and analytics.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.Airports;
import com.melmevik.Serko.api.Amenity;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Cities;
import com.melmevik.Serko.api.City;
import com.melmevik.Serko.api.CodeName;
import com.melmevik.Serko.api.CostCentre;
import com.melmevik.Serko.api.CostCentres;
import com.melmevik.Serko.api.Countries;
import com.melmevik.Serko.api.Country;
import com.melmevik.Serko.api.Currencies;
import com.melmevik.Serko.api.DefaultCostCentre;
import com.melmevik.Serko.api.DefaultOrigin;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.IdDescriptor;
import com.melmevik.Serko.api.IdName;
import com.melmevik.Serko.api.Location;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.Paragraphs;
import com.melmevik.Serko.api.Passport;
import com.melmevik.Serko.api.Policies;
import com.melmevik.Serko.api.Policy;
import com.melmevik.Serko.api.Preference;
import com.melmevik.Serko.api.Preferences;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.QBHappyRating;
import com.melmevik.Serko.api.RatingLegAmenities;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.Taxi;
import com.melmevik.Serko.api.Taxis;
import com.melmevik.Serko.api.TravellerExperience;
import com.melmevik.Serko.api.UserPreference;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.api.requests.AnalyticsReqObj;
import com.melmevik.Serko.api.requests.MembershipProfileReqObj;
import com.melmevik.Serko.api.requests.PassportReqObj;
import com.melmevik.Serko.api.requests.ProfileAirlineFoodPreferenceReqObj;
import com.melmevik.Serko.api.requests.ProfileUpdateReqObj;
import com.melmevik.Serko.api.requests.PushRegisterReqObj;
import com.melmevik.Serko.api.requests.TaxisReqObj;
import com.melmevik.Serko.api.responses.MembershipProgramsResponse;
import com.melmevik.Serko.api.responses.PushIsRegisteredResponse;
import com.melmevik.Serko.api.responses.StatusResponse;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import static com.melmevik.Serko.server.ApiServer.Access.ONLINE;
import static com.melmevik.Serko.server.ApiServer.Access.TOKEN;

final class TravelRoutes {
    private TravelRoutes() {
    }

    static void register(ApiServer server) {
        Reference ref = server.store.reference;

        //region Profile
        server.route("GET", "travel/profile", ONLINE, call -> call.user.profile);

        server.route("PUT", "travel/profile", ONLINE, call -> {
            ProfileUpdateReqObj request = call.body(ProfileUpdateReqObj.class);
            if (isBlank(request.firstname) || isBlank(request.surname)) {
                throw ApiException.badRequest("First name and surname are required.");
            }
            Profile profile = call.user.profile;
            Location airport = null;
            if (!isBlank(request.defaultDepartureAirport)) {
                airport = ref.airport(request.defaultDepartureAirport);
                if (airport == null) {
                    throw ApiException.badRequest("Unknown airport " + request.defaultDepartureAirport + ".");
                }
            }
            profile.title = request.title;
            profile.firstname = request.firstname;
            profile.surname = request.surname;
            profile.lastname = request.surname;
            if (airport != null) profile.defaultDepartureAirport = airport;
            if (request.preferences != null) profile.travellerExperience = request.preferences;
            return new StatusResponse();
        });

        server.route("PUT", "travel/profile/preferences", ONLINE, call -> {
            call.user.profile.travellerExperience = call.body(TravellerExperience.class);
            return new StatusResponse();
        });

        server.route("GET", "travel/profile/cities/default", ONLINE, call -> {
            DefaultOrigin origin = new DefaultOrigin();
            Location airport = call.user.profile.defaultDepartureAirport;
            origin.defaultOrigin = airport == null ? null : ref.city(airport.name.code);
            origin.recentCities = new ArrayList<>();
            for (String code : call.user.recentCities) {
                City city = ref.city(code);
                if (city != null) origin.recentCities.add(city);
            }
            return origin;
        });

        server.route("GET", "travel/profile/costcentres/default", ONLINE, call -> {
            SearchTypes searchType = searchType(call);
            DefaultCostCentre response = new DefaultCostCentre();
            for (CostCentre centre : ref.costCentres) {
                if (centre.code.equals(call.user.defaultCostCentre)
                        || call.user.defaultCostCentre == null && centre.isDefault) {
                    // The default centre comes with its policies for this search (the app asks
                    // for policies only when the user picks another centre).
                    response.defaultCostCentre = Store.READER.fromJson(ApiServer.WRITER.toJson(centre), CostCentre.class);
                    response.defaultCostCentre.policies = policies(ref, searchType).policies;
                }
            }
            return response;
        });
        //endregion

        //region Reference data
        server.route("GET", "travel/country", ONLINE, call -> {
            Countries countries = new Countries();
            countries.countries.addAll(ref.countries);
            return countries;
        });

        server.route("GET", "travel/airport/{countryCode}", ONLINE, call -> {
            String code = call.pathString("countryCode");
            if (ref.country(code) == null) throw ApiException.notFound("There is no country " + code + ".");
            Airports airports = new Airports();
            airports.airports = new ArrayList<>();
            for (Location airport : ref.airports) {
                if (airport.country.code.equalsIgnoreCase(code)) airports.airports.add(airport);
            }
            return airports;
        });

        server.route("GET", "travel/cities", ONLINE, call -> {
            Cities cities = new Cities();
            cities.cities = new ArrayList<>(ref.cities);
            return cities;
        });

        server.route("GET", "currencies", TOKEN, call -> {
            Currencies currencies = new Currencies();
            currencies.items.addAll(ref.currencies);
            return currencies;
        });

        server.route("GET", "travel/costcentres", ONLINE, call -> {
            searchType(call);
            String q = call.query("q");
            CostCentres response = new CostCentres();
            response.costCentres = new ArrayList<>();
            for (CostCentre centre : ref.costCentres) {
                if (isBlank(q) || contains(centre.name, q) || contains(centre.code, q)) {
                    response.costCentres.add(centre);
                }
            }
            return response;
        });

        server.route("GET", "travel/policies", ONLINE, call -> {
            SearchTypes searchType = searchType(call);
            Integer costCentreId = call.queryInt("costCentreId");
            if (costCentreId != null && ref.costCentres.stream().noneMatch(c -> c.id == costCentreId)) {
                throw ApiException.notFound("There is no cost centre " + costCentreId + ".");
            }
            cityOrNull(ref, call.query("origin"));
            cityOrNull(ref, call.query("destination"));
            return policies(ref, searchType);
        });

        server.route("GET", "travel/legal/terms", TOKEN, call -> paragraphs(ref.legalTerms));
        server.route("GET", "travel/legal/privacy", TOKEN, call -> paragraphs(ref.legalPrivacy));
        //endregion

        //region Meal preferences
        server.route("GET", "travel/preference/meal", ONLINE, call -> {
            Preferences preferences = new Preferences();
            preferences.preferences = new ArrayList<>(ref.mealPreferences);
            return preferences;
        });

        server.route("POST", "travel/preference/airlinefood/profile", ONLINE, call -> {
            ProfileAirlineFoodPreferenceReqObj request = call.body(ProfileAirlineFoodPreferenceReqObj.class);
            Preference meal = null;
            for (Preference preference : ref.mealPreferences) {
                if (preference.id == request.preferenceId) meal = preference;
            }
            if (meal == null) throw ApiException.badRequest("Unknown meal preference " + request.preferenceId + ".");
            if (meal.commentRequired && isBlank(request.comment)) {
                throw ApiException.badRequest("The meal preference " + meal.name + " needs a comment.");
            }
            Profile profile = call.user.profile;
            if (!profile.changeAirlineFoodPreferences) throw forbidden();
            if (profile.airlineFoodPreferences == null) profile.airlineFoodPreferences = new ArrayList<>();
            profile.airlineFoodPreferences.removeIf(p -> p.id == request.preferenceId);
            UserPreference chosen = new UserPreference();
            chosen.id = meal.id;
            chosen.code = meal.code;
            chosen.name = meal.name;
            chosen.comment = request.comment;
            profile.airlineFoodPreferences.add(chosen);
            return new StatusResponse();
        });

        server.route("DELETE", "travel/preference/airlinefood/profile/{id}", ONLINE, call -> {
            int id = call.pathInt("id");
            Profile profile = call.user.profile;
            if (!profile.changeAirlineFoodPreferences) throw forbidden();
            if (profile.airlineFoodPreferences == null || !profile.airlineFoodPreferences.removeIf(p -> p.id == id)) {
                throw ApiException.notFound("The profile holds no meal preference " + id + ".");
            }
            return new StatusResponse();
        });
        //endregion

        //region Passports
        server.route("POST", "travel/passport", ONLINE, call -> {
            Profile profile = call.user.profile;
            if (!profile.changePassports) throw forbidden();
            Passport passport = new Passport();
            passport.id = call.server.store.nextId();
            fillPassport(ref, passport, call.body(PassportReqObj.class));
            if (profile.passports == null) profile.passports = new ArrayList<>();
            profile.passports.add(passport);
            return new StatusResponse();
        });

        server.route("PUT", "travel/passport/{passportId}", ONLINE, call -> {
            if (!call.user.profile.changePassports) throw forbidden();
            Passport passport = passport(call.user.profile, call.pathInt("passportId"));
            fillPassport(ref, passport, call.body(PassportReqObj.class));
            return new StatusResponse();
        });

        server.route("DELETE", "travel/passport/{passportId}", ONLINE, call -> {
            if (!call.user.profile.changePassports) throw forbidden();
            Passport passport = passport(call.user.profile, call.pathInt("passportId"));
            call.user.profile.passports.remove(passport);
            return new StatusResponse();
        });
        //endregion

        //region Memberships on the profile
        registerMemberships(server, "travel/frequentflyer", ref.frequentFlyerPrograms, p -> p.frequentFlyerMemberships,
                (p, list) -> p.frequentFlyerMemberships = list);
        registerMemberships(server, "travel/loyalty/hotel", ref.hotelPrograms, p -> p.hotelLoyaltyMemberships,
                (p, list) -> p.hotelLoyaltyMemberships = list);
        registerMemberships(server, "travel/loyalty/car", ref.carPrograms, p -> p.carLoyaltyMemberships,
                (p, list) -> p.carLoyaltyMemberships = list);
        //endregion

        //region Places and ratings
        server.route("POST", "travel/places/taxis", ONLINE, call -> {
            TaxisReqObj request = call.body(TaxisReqObj.class);
            GeoLocation at = request.coordinates;
            if (at == null || Math.abs(at.latitude) > 90 || Math.abs(at.longitude) > 180) {
                throw ApiException.badRequest("Valid coordinates are required.");
            }
            Taxis taxis = new Taxis();
            taxis.taxis = new ArrayList<>();
            for (Reference.TaxiCompany company : ref.taxis) {
                if (distanceKm(at, company.base) <= company.radiusKm) taxis.taxis.add(company.taxi);
            }
            return taxis;
        });

        server.route("GET", "travel/flightRatings/{ratingId}", ONLINE, call -> {
            String ratingId = call.pathString("ratingId");
            for (Booking booking : call.user.bookings) {
                for (Segment segment : booking.segments) {
                    if (!(segment instanceof SegmentAir)) continue;
                    for (Flight flight : ((SegmentAir) segment).flights) {
                        if (flight.rating != null && ratingId.equals(flight.rating.ratingId)) return happyRating(flight);
                    }
                }
            }
            throw ApiException.notFound("There is no rating " + ratingId + ".");
        });
        //endregion

        //region Push notifications and analytics
        server.route("POST", "pushnotification", TOKEN, call -> {
            PushRegisterReqObj request = call.body(PushRegisterReqObj.class);
            if (isBlank(request.pnsHandle)) throw ApiException.badRequest("pnsHandle is required.");
            call.user.pushHandle = request.pnsHandle;
            return new StatusResponse();
        });

        server.route("GET", "pushnotification", TOKEN, call -> {
            PushIsRegisteredResponse response = new PushIsRegisteredResponse();
            response.registered = call.user.pushHandle != null;
            response.tag = call.user.email;
            return response;
        });

        server.route("DELETE", "pushnotification/{pnshandle}", TOKEN, call -> {
            if (!call.pathString("pnshandle").equals(call.user.pushHandle)) {
                throw ApiException.notFound("This device handle is not registered.");
            }
            call.user.pushHandle = null;
            return new StatusResponse();
        });

        server.route("POST", "analytics/activities", TOKEN, call -> {
            AnalyticsReqObj request = call.body(AnalyticsReqObj.class);
            if (isBlank(request.activityCode)) throw ApiException.badRequest("activityCode is required.");
            call.user.analytics.add(request);
            return ApiServer.NO_CONTENT;
        });
        //endregion
    }

    interface MembershipSetter {
        void set(Profile profile, List<Membership> list);
    }

    private static void registerMemberships(ApiServer server, String base, List<IdName> programs,
                                            Function<Profile, List<Membership>> getter, MembershipSetter setter) {
        Store store = server.store;
        server.route("GET", base + "/programs", ONLINE, call -> {
            MembershipProgramsResponse response = new MembershipProgramsResponse();
            response.programs = new ArrayList<>(programs);
            return response;
        });

        server.route("POST", base + "/profile", ONLINE, call -> {
            Profile profile = call.user.profile;
            if (!profile.changeMemberships) throw forbidden();
            MembershipProfileReqObj request = call.body(MembershipProfileReqObj.class);
            Membership membership = new Membership();
            membership.id = store.nextId();
            fillMembership(store.reference, programs, membership, request.program, request.number);
            if (getter.apply(profile) == null) setter.set(profile, new ArrayList<>());
            getter.apply(profile).add(membership);
            return new StatusResponse();
        });

        server.route("PUT", base + "/profile/{membershipId}", ONLINE, call -> {
            Profile profile = call.user.profile;
            if (!profile.changeMemberships) throw forbidden();
            Membership membership = membership(getter.apply(profile), call.pathInt("membershipId"));
            MembershipProfileReqObj request = call.body(MembershipProfileReqObj.class);
            fillMembership(store.reference, programs, membership, request.program, request.number);
            return new StatusResponse();
        });

        server.route("DELETE", base + "/profile/{membershipId}", ONLINE, call -> {
            Profile profile = call.user.profile;
            if (!profile.changeMemberships) throw forbidden();
            getter.apply(profile).remove(membership(getter.apply(profile), call.pathInt("membershipId")));
            return new StatusResponse();
        });
    }

    static void fillMembership(Reference ref, List<IdName> programs, Membership membership, IdName program, String number) {
        IdName known = program == null ? null : ref.program(programs, program.id);
        if (known == null) throw ApiException.badRequest("Unknown loyalty programme.");
        if (isBlank(number)) throw ApiException.badRequest("A membership number is required.");
        membership.program = known;
        membership.number = number.trim();
    }

    static Membership membership(List<Membership> memberships, int id) {
        if (memberships != null) {
            for (Membership membership : memberships) {
                if (membership.id == id) return membership;
            }
        }
        throw ApiException.notFound("There is no membership " + id + ".");
    }

    private static Passport passport(Profile profile, int id) {
        if (profile.passports != null) {
            for (Passport passport : profile.passports) {
                if (passport.id == id) return passport;
            }
        }
        throw ApiException.notFound("There is no passport " + id + ".");
    }

    private static void fillPassport(Reference ref, Passport passport, PassportReqObj request) {
        if (isBlank(request.number)) throw ApiException.badRequest("A passport number is required.");
        Country issuing = request.issuingCountryCode == null ? null : ref.country(request.issuingCountryCode);
        Country nationality = request.nationalityCountryCode == null ? null : ref.country(request.nationalityCountryCode);
        if (issuing == null || nationality == null) throw ApiException.badRequest("Unknown country.");
        LocalDate issued = date(request.issued, "issued");
        LocalDate expires = date(request.expires, "expires");
        if (!expires.isAfter(issued)) throw ApiException.badRequest("The passport must expire after it was issued.");
        passport.number = request.number.trim();
        passport.issuingCountry = codeName(issuing);
        passport.nationalityCountry = codeName(nationality);
        passport.setIssued(issued + "T00:00:00");
        passport.setExpires(expires + "T00:00:00");
    }

    private static LocalDate date(String value, String name) {
        try {
            return LocalDate.parse(value.length() > 10 ? value.substring(0, 10) : value);
        } catch (DateTimeParseException | NullPointerException e) {
            throw ApiException.badRequest(name + " must be a date (yyyy-MM-dd).");
        }
    }

    private static CodeName codeName(Country country) {
        CodeName codeName = new CodeName();
        codeName.code = country.code;
        codeName.name = country.name;
        return codeName;
    }

    private static QBHappyRating happyRating(Flight flight) {
        QBHappyRating happy = new QBHappyRating();
        happy.rating = flight.rating;
        float value = flight.rating.index == null ? 0f : flight.rating.index.value;
        happy.amenity = new IdDescriptor();
        happy.amenity.id = flight.rating.ratingId + "-amenity";
        happy.amenity.descriptor = value >= 7 ? "Great amenities" : value >= 4 ? "Average amenities" : "Few amenities";
        happy.speed = new IdDescriptor();
        happy.speed.id = flight.rating.ratingId + "-speed";
        happy.speed.descriptor = flight.stops == 0 ? "Non-stop" : flight.stops + " stop(s)";
        happy.legs = new ArrayList<>();
        // One leg per flight, "FROM-TO", with the amenities the booked flight records.
        RatingLegAmenities leg = new RatingLegAmenities();
        leg.id = flight.departAirportLocation.name.code + "-" + flight.arriveAirportLocation.name.code;
        if (flight.aircraft != null) leg.amenities.add(amenity("Aircraft", flight.aircraft.name));
        if (flight.clazz != null) leg.amenities.add(amenity("Seating", flight.clazz.name));
        if (flight.mealsServed != null) leg.amenities.add(amenity("FreshFood", flight.mealsServed));
        if (flight.checkedBaggage != null) leg.amenities.add(amenity("Suitcase", "Checked baggage: " + flight.checkedBaggage));
        happy.legs.add(leg);
        return happy;
    }

    private static Amenity amenity(String code, String name) {
        Amenity amenity = new Amenity();
        amenity.code = code;
        amenity.name = name;
        return amenity;
    }

    /** The policies that allow this search (air, hotel or both). */
    private static Policies policies(Reference ref, SearchTypes searchType) {
        boolean wantsAir = searchType != SearchTypes.HotelOnly && searchType != SearchTypes.Unknown;
        boolean wantsHotel = searchType == SearchTypes.HotelOnly || searchType == SearchTypes.OneWayFlightWithHotel
                || searchType == SearchTypes.ReturnFlightWithHotel;
        Policies policies = new Policies();
        policies.policies = new ArrayList<>();
        for (Policy policy : ref.policies) {
            if ((!wantsAir || policy.air) && (!wantsHotel || policy.hotel)) policies.policies.add(policy);
        }
        return policies;
    }

    static SearchTypes searchType(Call call) {
        String value = call.query("searchType");
        if (value == null) return SearchTypes.Unknown;
        try {
            return SearchTypes.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw ApiException.badRequest("Unknown searchType " + value + ".");
        }
    }

    private static City cityOrNull(Reference ref, String code) {
        if (code == null) return null;
        City city = ref.city(code);
        if (city == null) throw ApiException.badRequest("Unknown city " + code + ".");
        return city;
    }

    private static Paragraphs paragraphs(List<com.melmevik.Serko.api.Paragraph> list) {
        Paragraphs paragraphs = new Paragraphs();
        paragraphs.paragraphs = new ArrayList<>(list);
        return paragraphs;
    }

    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    static ApiException forbidden() {
        return new ApiException(403, "forbidden", "This profile may not change that.");
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }
}
