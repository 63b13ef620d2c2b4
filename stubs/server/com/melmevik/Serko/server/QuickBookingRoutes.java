/*
 * Part of the stand-in for the app's API server (see ApiServer): quick booking. Posting an
 * itinerary builds its flights and hotels from the schedule and inventory (Inventory); the
 * search status, shortlists, fares, add-ons, rules, room rates and details come from that
 * itinerary; selections, additional data, credit cards and the booking call turn it into a new
 * booking in the user's travel/bookings list. Also the sort options, hotel search criteria and
 * the geocoding call.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.AirFareSelection;
import com.melmevik.Serko.api.AirFareSelectionResult;
import com.melmevik.Serko.api.Amenity;
import com.melmevik.Serko.api.Amount;
import com.melmevik.Serko.api.Authoriser;
import com.melmevik.Serko.api.BaggageAllowance;
import com.melmevik.Serko.api.BestFlightFare;
import com.melmevik.Serko.api.BestRoomRate;
import com.melmevik.Serko.api.BillingReference;
import com.melmevik.Serko.api.BillingReferenceClassification;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.BreakPolicyData;
import com.melmevik.Serko.api.CodeName;
import com.melmevik.Serko.api.Contact;
import com.melmevik.Serko.api.CreditCardPaymentOptionResponse;
import com.melmevik.Serko.api.responses.CreditCardResponse;
import com.melmevik.Serko.api.CreditCardSegmentPaymentMethod;
import com.melmevik.Serko.api.CustomField;
import com.melmevik.Serko.api.CustomFieldValue;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.FlightCriteria;
import com.melmevik.Serko.api.FlightFareAddOn;
import com.melmevik.Serko.api.FlightLeg;
import com.melmevik.Serko.api.FlightLegAmenities;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.HotelAdditionalDetails;
import com.melmevik.Serko.api.HotelCriteria;
import com.melmevik.Serko.api.HotelPolicyPreference;
import com.melmevik.Serko.api.HotelPolicyPreferences;
import com.melmevik.Serko.api.HotelProperty;
import com.melmevik.Serko.api.HotelRateSelection;
import com.melmevik.Serko.api.HotelRateSelectionResult;
import com.melmevik.Serko.api.Location;
import com.melmevik.Serko.api.Metadata;
import com.melmevik.Serko.api.OnAccountPaymentOptionResponse;
import com.melmevik.Serko.api.Paragraph;
import com.melmevik.Serko.api.PaymentOptionResponse;
import com.melmevik.Serko.api.QBFlightFare;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.QBRating;
import com.melmevik.Serko.api.QBSegment;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.RoomRate;
import com.melmevik.Serko.api.SearchLocation;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentBreakPolicyReason;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.SegmentPaymentMethod;
import com.melmevik.Serko.api.TermsAndConditions;
import com.melmevik.Serko.api.TermsAndConditionsLink;
import com.melmevik.Serko.api.Time;
import com.melmevik.Serko.api.enums.AirTravelTypes;
import com.melmevik.Serko.api.enums.BookingStatus;
import com.melmevik.Serko.api.enums.HotelCriteriaTypes;
import com.melmevik.Serko.api.enums.ItinerarySubmissionStatus;
import com.melmevik.Serko.api.enums.PaymentMethodTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.enums.CheckedBaggageTypes;
import com.melmevik.Serko.api.googleapis.AddressComponent;
import com.melmevik.Serko.api.googleapis.GeocodeResponse;
import com.melmevik.Serko.api.googleapis.GeocodeResult;
import com.melmevik.Serko.api.googleapis.Geometry;
import com.melmevik.Serko.api.googleapis.LatLng;
import com.melmevik.Serko.api.requests.BookingReqObj;
import com.melmevik.Serko.api.requests.CreditCardPostRequest;
import com.melmevik.Serko.api.requests.ItineraryPatchRequest;
import com.melmevik.Serko.api.requests.ItineraryPostReqObj;
import com.melmevik.Serko.api.requests.ItinerarySegmentsPatchObj;
import com.melmevik.Serko.api.responses.AdditionalAuthorizersGetResponse;
import com.melmevik.Serko.api.responses.AdditionalDataGetResponse;
import com.melmevik.Serko.api.responses.BillingReferencesGetResponse;
import com.melmevik.Serko.api.responses.BookingPostResponse;
import com.melmevik.Serko.api.responses.FlightFareGetResponse;
import com.melmevik.Serko.api.responses.FlightFareRulesGetResponse;
import com.melmevik.Serko.api.responses.HotelGetAdditionalDetailsResponse;
import com.melmevik.Serko.api.responses.HotelRoomRateDetailsGetResponse;
import com.melmevik.Serko.api.responses.HotelRoomRateRulesGetResponse;
import com.melmevik.Serko.api.responses.HotelRoomRatesGetResponse;
import com.melmevik.Serko.api.responses.HotelSearchCriteriaGetResponse;
import com.melmevik.Serko.api.HotelSummaryResponse;
import com.melmevik.Serko.api.responses.ItineraryPatchResponse;
import com.melmevik.Serko.api.responses.ItineraryPostResponse;
import com.melmevik.Serko.api.responses.ItinerarySearchStatusResponse;
import com.melmevik.Serko.api.responses.ItinerarySegmentGetResponse;
import com.melmevik.Serko.api.responses.ItinerarySegmentsPatchResponse;
import com.melmevik.Serko.api.responses.ItinerarySegmentsResponse;
import com.melmevik.Serko.api.responses.ItinerarySubmissionStatusResponse;
import com.melmevik.Serko.api.responses.SortOptionsResponse;
import com.melmevik.Serko.network.requests.GetItinerarySearchStatusRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.melmevik.Serko.server.ApiServer.Access.ONLINE;
import static com.melmevik.Serko.server.ApiServer.Access.OPEN;

final class QuickBookingRoutes {
    /** How many flights or hotels of a segment make its shortlist. */
    private static final int SHORTLIST = 3;
    /** Flights leaving sooner than this are not offered. */
    private static final Duration LEAD_TIME = Duration.ofHours(2);
    private static final LocalTime CHECK_IN = LocalTime.of(14, 0);
    private static final LocalTime CHECK_OUT = LocalTime.of(11, 0);
    private static final int MAX_NIGHTS = 30;
    private static final String LOCATOR_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private QuickBookingRoutes() {
    }

    static void register(ApiServer server) {
        Store store = server.store;
        Inventory inv = store.inventory;

        //region Itineraries and their search
        server.route("POST", "travel/itineraries", ONLINE, call -> {
            ItineraryPostReqObj request = call.body(ItineraryPostReqObj.class);
            boolean hasFlights = request.flightCriteria != null && !request.flightCriteria.isEmpty();
            if (!hasFlights && request.hotelCriteria == null) {
                throw ApiException.badRequest("Flight or hotel criteria are required.");
            }
            if (store.reference.policies.stream().noneMatch(p -> p.id == request.policyId)) {
                throw ApiException.badRequest("Unknown policy " + request.policyId + ".");
            }
            if (store.reference.costCentres.stream().noneMatch(c -> c.id == request.costCentreId)) {
                throw ApiException.badRequest("Unknown cost centre " + request.costCentreId + ".");
            }
            Itinerary itinerary = new Itinerary();
            itinerary.id = store.nextId();
            itinerary.policyId = request.policyId;
            itinerary.costCentreId = request.costCentreId;
            if (hasFlights) {
                for (FlightCriteria criteria : request.flightCriteria) {
                    itinerary.flightCriteria.add(criteria);
                    itinerary.segments.add(airSegment(store, call.user, itinerary, criteria));
                }
            }
            if (request.hotelCriteria != null) {
                itinerary.hotelCriteria = request.hotelCriteria;
                itinerary.segments.add(hotelSegment(store, call.user, itinerary, request.hotelCriteria));
            }
            itinerary.readyAt = System.currentTimeMillis() + inv.searchMillis;
            call.user.itineraries.put(itinerary.id, itinerary);
            for (FlightCriteria criteria : itinerary.flightCriteria) {
                call.user.recentCities.remove(criteria.destinationAirport);
                call.user.recentCities.add(0, criteria.destinationAirport);
            }
            ItineraryPostResponse response = new ItineraryPostResponse();
            response.itineraryId = itinerary.id;
            response.agencyPhoneNumber = inv.agency == null ? null : inv.agency.phone;
            response.searchTexts = new ArrayList<>();
            for (FlightCriteria criteria : itinerary.flightCriteria) {
                response.searchTexts.add("Flights " + criteria.departureAirport + " to " + criteria.destinationAirport
                        + " on " + localTime(criteria.departureDateTime, "departureDateTime").toLocalDate());
            }
            if (itinerary.hotelCriteria != null) {
                response.searchTexts.add("Hotels in " + itinerary.hotelCriteria.cityCode);
            }
            call.status = 201;
            return response;
        });

        server.route("PATCH", "travel/itineraries/{itineraryId}", ONLINE, call -> {
            Itinerary itinerary = itinerary(call);
            unbooked(itinerary);
            ItineraryPatchRequest request = call.body(ItineraryPatchRequest.class);
            if (request.hotelCriteria == null) throw ApiException.badRequest("hotelCriteria is required.");
            QBSegment fresh = hotelSegment(store, call.user, itinerary, request.hotelCriteria);
            // The new search keeps the hotel segment's id: the app fetches the segment it shows by that id.
            itinerary.segments.stream().filter(s -> s instanceof QBSegmentHotel).findFirst().ifPresent(old -> fresh.segmentId = old.segmentId);
            itinerary.segments.removeIf(s -> s instanceof QBSegmentHotel);
            itinerary.segments.add(fresh);
            itinerary.hotelCriteria = request.hotelCriteria;
            itinerary.readyAt = System.currentTimeMillis() + inv.searchMillis;
            ItineraryPatchResponse response = new ItineraryPatchResponse();
            response.hotelSummary = new HotelSummaryResponse();
            response.hotelSummary.checkinDate = request.hotelCriteria.checkinDate;
            response.hotelSummary.checkoutDate = request.hotelCriteria.checkoutDate;
            response.hotelSummary.hotelCity = request.hotelCriteria.cityCode;
            return response;
        });

        server.route("DELETE", "travel/itineraries/{itineraryId}", ONLINE, call -> {
            Itinerary itinerary = itinerary(call);
            call.user.itineraries.remove(itinerary.id);
            return ApiServer.NO_CONTENT;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/segments/searchStatus", ONLINE, call -> {
            Itinerary itinerary = itinerary(call);
            ItinerarySearchStatusResponse response = new ItinerarySearchStatusResponse();
            response.status = System.currentTimeMillis() < itinerary.readyAt
                    ? GetItinerarySearchStatusRequest.ItinerarySearchStatus.SearchInProgress
                    : GetItinerarySearchStatusRequest.ItinerarySearchStatus.SearchCompleted;
            return response;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/segments", ONLINE, call -> {
            Itinerary itinerary = ready(itinerary(call));
            boolean shortlisted = "true".equals(call.query("shortlisted"));
            ItinerarySegmentsResponse response = new ItinerarySegmentsResponse();
            response.itineraryId = itinerary.id;
            response.warnings = new ArrayList<>(itinerary.warnings);
            response.segments = new ArrayList<>();
            for (QBSegment segment : itinerary.segments) {
                response.segments.add(shortlisted ? shortlist(segment) : segment);
            }
            response.forceTravellerToSelectAirfare = false;
            response.hideHotels = itinerary.hotelCriteria == null;
            return response;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/segments/{segmentId}", ONLINE, call -> {
            Itinerary itinerary = ready(itinerary(call));
            ItinerarySegmentGetResponse response = new ItinerarySegmentGetResponse();
            response.segment = itinerary.segment(call.pathInt("segmentId"));
            return response;
        });
        //endregion

        //region Fares
        server.route("GET", "travel/itineraries/{itineraryId}/segments/{segmentId}/flights/{flightId}/fares/{fareId}", ONLINE, call -> {
            Itinerary itinerary = ready(itinerary(call));
            Itinerary.FareRef ref = fare(itinerary, call);
            QBFlightFare fare = ref.fare;
            FlightFareGetResponse response = new FlightFareGetResponse();
            response.fareId = fare.fareId;
            response.cost = fare.cost;
            response.baggageAllowance = fare.baggageAllowance;
            response.selected = fare.selected;
            response.inPolicy = fare.inPolicy;
            response.breaksPolicy = fare.breaksPolicy;
            response.breakPolicyExplanation = fare.breaksPolicy ? airPolicyText(inv, itinerary) : null;
            response.cabinClass = fare.cabinClass;
            response.recommended = fare.recommended;
            response.bestFare = fare.bestFare;
            response.corporateFare = fare.corporateFare;
            response.instantPurchase = fare.instantPurchase;
            response.limitedSeatsAvailable = fare.limitedSeatsAvailable;
            response.upgradable = fare.upgradable;
            response.flightLegAmenities = fare.flightLegAmenities;
            response.addOns = new ArrayList<>();
            if ("true".equals(call.query("includeAddons"))) {
                for (Itinerary.AddOnRef addOn : itinerary.addOns.values()) {
                    if (addOn.base == ref) response.addOns.add(addOn.addOn);
                }
            }
            return response;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/segments/{segmentId}/flights/{flightId}/fares/{fareId}/rules", ONLINE, call -> {
            Itinerary itinerary = ready(itinerary(call));
            return fareRules(fare(itinerary, call));
        });
        //endregion

        //region Hotels
        server.route("GET", "travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/details", ONLINE, call -> {
            Itinerary itinerary = ready(itinerary(call));
            hotel(itinerary, call);
            Inventory.Hotel source = inv.hotel(call.pathInt("hotelId"));
            HotelGetAdditionalDetailsResponse response = new HotelGetAdditionalDetailsResponse();
            response.address = new ArrayList<>(source.address);
            response.facilities = new ArrayList<>(source.facilities);
            response.details = new ArrayList<>(source.details);
            return response;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/roomRates", ONLINE, call -> {
            Itinerary itinerary = ready(itinerary(call));
            HotelRoomRatesGetResponse response = new HotelRoomRatesGetResponse();
            response.roomRates = hotel(itinerary, call).roomRates;
            return response;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/roomRates/{roomRateId}/details", ONLINE, call -> {
            Itinerary itinerary = ready(itinerary(call));
            RoomRate rate = rate(hotel(itinerary, call), call.pathInt("roomRateId"));
            HotelRoomRateDetailsGetResponse response = new HotelRoomRateDetailsGetResponse();
            response.details = new ArrayList<>();
            response.details.add(paragraph(rate.description, sourceRate(inv, rate.rateId).details));
            return response;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/roomRates/{roomRateId}/rules", ONLINE, call -> {
            Itinerary itinerary = ready(itinerary(call));
            RoomRate rate = rate(hotel(itinerary, call), call.pathInt("roomRateId"));
            HotelRoomRateRulesGetResponse response = new HotelRoomRateRulesGetResponse();
            response.roomRateRules = new ArrayList<>();
            response.roomRateRules.add(paragraph("Rate rules", sourceRate(inv, rate.rateId).rules));
            if (!store.reference.hotelCancellationPolicy.isEmpty()) {
                response.roomRateRules.add(paragraph("Cancellation", store.reference.hotelCancellationPolicy));
            }
            return response;
        });
        //endregion

        //region Selections
        server.route("PATCH", "travel/itineraries/{itineraryId}/segments", ONLINE, call -> {
            Itinerary itinerary = unbooked(ready(itinerary(call)));
            ItinerarySegmentsPatchObj request = call.body(ItinerarySegmentsPatchObj.class);
            ItinerarySegmentsPatchResponse response = new ItinerarySegmentsPatchResponse();
            response.itineraryId = itinerary.id;
            response.warnings = new ArrayList<>();
            response.airFareSelections = new ArrayList<>();
            response.hotelRateSelections = new ArrayList<>();
            response.termsAndConditions = new ArrayList<>();
            if (request.airFareSelections != null) {
                for (AirFareSelection selection : request.airFareSelections) {
                    response.airFareSelections.add(selectFare(itinerary, selection));
                }
            }
            if (request.hotelRateSelections != null) {
                for (HotelRateSelection selection : request.hotelRateSelections) {
                    response.hotelRateSelections.add(selectRate(inv, itinerary, selection));
                }
            }
            response.termsAndConditions.addAll(terms(inv, itinerary));
            Amount credit = new Amount();
            credit.value = BigDecimal.ZERO;
            credit.currency = call.user.profile.currency;
            response.availableAirCredit = credit;
            return response;
        });
        //endregion

        //region Booking form
        server.route("GET", "travel/itineraries/{itineraryId}/additionalData", ONLINE, call -> {
            Itinerary itinerary = unbooked(ready(itinerary(call)));
            chosenOrFail(itinerary);
            AdditionalDataGetResponse response = new AdditionalDataGetResponse();
            response.mustAcceptFareRules = mustAcceptFareRules(itinerary);
            response.billingReferenceField = inv.billingReferenceField;
            response.approvers.addAll(inv.approvers);
            response.consultants.addAll(inv.consultants);
            response.customFields.addAll(inv.customFields);
            for (QBSegment segment : itinerary.segments) {
                PaymentOptionResponse option = paymentOption(call.user, itinerary, segment);
                if (option != null) response.paymentOptions.add(option);
                BreakPolicyData breaking = breakPolicy(inv, itinerary, segment);
                if (breaking != null) response.breakPolicyData.add(breaking);
            }
            return response;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/additionalData/authorisers", ONLINE, call -> {
            itinerary(call);
            Integer classificationId = call.queryInt("billingReferenceClassificationId");
            Integer referenceId = call.queryInt("billingReferenceId");
            AdditionalAuthorizersGetResponse response = new AdditionalAuthorizersGetResponse();
            if (classificationId == null && referenceId == null) {
                response.addAll(inv.approvers);
                return response;
            }
            Inventory.Reference reference = billingReference(inv, classificationId, referenceId);
            for (int id : reference.authoriserIds) response.add(inv.approver(id));
            return response;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/billingReferenceClassifications/{classificationId}/billingReferences", ONLINE, call -> {
            itinerary(call);
            int classificationId = call.pathInt("classificationId");
            classification(inv, classificationId);
            String q = call.query("q");
            Integer take = call.queryInt("take");
            Integer page = call.queryInt("page");
            if (take != null && take < 1 || page != null && page < 1) {
                throw ApiException.badRequest("take and page must be 1 or more.");
            }
            List<BillingReference> matches = new ArrayList<>();
            for (Inventory.Reference reference : inv.billingReferences) {
                BillingReference item = reference.reference;
                if (reference.classificationId == classificationId && (TravelRoutes.isBlank(q) || contains(item.code, q)
                        || contains(item.field1, q) || contains(item.field2, q) || contains(item.field3, q))) {
                    matches.add(item);
                }
            }
            BillingReferencesGetResponse response = new BillingReferencesGetResponse();
            int size = take == null ? matches.size() : take;
            int from = Math.min(matches.size(), ((page == null ? 1 : page) - 1) * Math.max(size, 1));
            response.items = new ArrayList<>(matches.subList(from, Math.min(matches.size(), from + size)));
            return response;
        });

        server.route("POST", "travel/itineraries/{itineraryId}/creditCards", ONLINE, call -> {
            Itinerary itinerary = unbooked(itinerary(call));
            CreditCardPostRequest request = call.body(CreditCardPostRequest.class);
            CreditCardResponse card = creditCard(store, request);
            itinerary.creditCards.add(card);
            if (request.saveToProfile) call.user.savedCards.add(card);
            call.status = 201;
            return card;
        });

        server.route("POST", "travel/itineraries/{itineraryId}/booking", ONLINE, call -> {
            Itinerary itinerary = unbooked(ready(itinerary(call)));
            BookingReqObj request = call.body(BookingReqObj.class);
            Booking booking = book(store, call.user, itinerary, request);
            call.user.bookings.add(booking);
            call.user.bookingsUpdated = System.currentTimeMillis();
            itinerary.bookingId = booking.id;
            itinerary.bookingStatus = "Pending".equals(booking.status) ? BookingStatus.Pending : BookingStatus.Ticketed;
            call.status = 202;
            return ApiServer.NO_CONTENT;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/booking/status", ONLINE, call -> {
            Itinerary itinerary = itinerary(call);
            ItinerarySubmissionStatusResponse response = new ItinerarySubmissionStatusResponse();
            response.status = itinerary.bookingId == null ? ItinerarySubmissionStatus.NotStarted : ItinerarySubmissionStatus.Complete;
            return response;
        });

        server.route("GET", "travel/itineraries/{itineraryId}/booking", ONLINE, call -> {
            Itinerary itinerary = itinerary(call);
            if (itinerary.bookingId == null) throw ApiException.notFound("Itinerary " + itinerary.id + " has not been booked.");
            BookingPostResponse response = new BookingPostResponse();
            response.bookingId = itinerary.bookingId;
            response.status = itinerary.bookingStatus;
            response.warnings = new ArrayList<>(itinerary.bookingWarnings);
            return response;
        });
        //endregion

        //region Search settings
        server.route("GET", "travel/sortOptions/air", ONLINE, call -> sortOptions(inv, "air"));
        server.route("GET", "travel/sortOptions/hotel", ONLINE, call -> sortOptions(inv, "hotel"));

        server.route("GET", "travel/hotelSearchCriteria", ONLINE, call -> {
            String cityCode = call.query("cityCode");
            if (TravelRoutes.isBlank(cityCode) || store.reference.city(cityCode) == null) {
                throw ApiException.badRequest("Unknown city " + cityCode + ".");
            }
            Integer policyId = call.queryInt("policyId");
            com.melmevik.Serko.api.Policy policy = null;
            if (policyId != null) {
                policy = store.reference.policies.stream().filter(p -> p.id == policyId).findFirst().orElse(null);
                if (policy == null) throw ApiException.badRequest("Unknown policy " + policyId + ".");
            }
            Integer costCentreId = call.queryInt("costCentreId");
            if (costCentreId != null && store.reference.costCentres.stream().noneMatch(c -> c.id == costCentreId)) {
                throw ApiException.badRequest("Unknown cost centre " + costCentreId + ".");
            }
            HotelSearchCriteriaGetResponse response = new HotelSearchCriteriaGetResponse();
            response.canSearchByAddress = true;
            response.canSearchByHotelName = true;
            response.canSearchByLocation = true;
            response.officeLocations = new ArrayList<>(inv.offices.getOrDefault(cityCode.toUpperCase(Locale.ROOT), new ArrayList<>()));
            response.canSearchByOffice = !response.officeLocations.isEmpty();
            response.cityLocations = new ArrayList<>();
            GeoLocation centre = inv.cityCentres.get(cityCode.toUpperCase(Locale.ROOT));
            if (centre != null) response.cityLocations.add(searchLocation(store.reference.city(cityCode).name + " city centre", centre, cityCode + "_CBD"));
            Location airport = store.reference.airport(cityCode);
            if (airport != null) response.cityLocations.add(searchLocation(airport.name.name, airport.mapLocation, cityCode + "_APT"));
            response.hotelProperties = new ArrayList<>();
            for (Inventory.Hotel hotel : inv.hotels) {
                if (!hotel.cityCode.equalsIgnoreCase(cityCode)) continue;
                HotelProperty property = new HotelProperty();
                property.name = hotel.name;
                property.hotelId = hotel.hotelId;
                property.previouslyStayed = previousStays(call.user, hotel) > 0;
                property.policyPreference = policyPreference(inv, policyId == null ? 0 : policyId, hotel);
                response.hotelProperties.add(property);
            }
            response.canSearchByPreviouslyBooked = response.hotelProperties.stream().anyMatch(p -> p.previouslyStayed);
            float radius = policy != null && policy.defaultHotelSearchRadius > 0 ? policy.defaultHotelSearchRadius : 5f;
            response.defaultSearchRadius = BigDecimal.valueOf(radius);
            response.minSearchRadius = BigDecimal.ONE;
            response.maxSearchRadius = BigDecimal.valueOf(50);
            return response;
        });

        // The geocoding call: answers an address search from the address table.
        server.route("GET", "maps/api/geocode/json", OPEN, call -> {
            String address = call.query("address");
            // A missing or blank address is turned away here with the stub's bad-request error,
            // while Google's geocoding service answers that request with status INVALID_REQUEST in
            // the response body.
            if (TravelRoutes.isBlank(address)) throw ApiException.badRequest("address is required.");
            GeocodeResponse response = new GeocodeResponse();
            response.results = new ArrayList<>();
            // Results come only from the fixed address table. An entry matches when its address
            // contains the trimmed query, ignoring case. Google resolves free-form address text,
            // so a query worded differently from every table entry finds nothing here but may
            // still geocode there.
            for (Inventory.Address entry : inv.addresses) {
                if (contains(entry.address, address.trim())) response.results.add(geocodeResult(entry));
            }
            // Only OK and ZERO_RESULTS can come back from this stub. Google can also answer with
            // statuses such as OVER_QUERY_LIMIT, REQUEST_DENIED and UNKNOWN_ERROR.
            response.status = response.results.isEmpty() ? "ZERO_RESULTS" : "OK";
            return response;
        });
        //endregion
    }

    //region Building the search

    /** One scheduled departure on one day. */
    static final class Departure {
        Inventory.Route route;
        String flightNumber;
        ZonedDateTime depart;
        ZonedDateTime arrive;
    }

    /** The schedule's flights from one airport to another on a day, in departure order. */
    static List<Departure> departures(Store store, String from, String to, LocalDate date) {
        Location fromAirport = airport(store, from);
        Location toAirport = airport(store, to);
        ZonedDateTime earliest = ZonedDateTime.now().plus(LEAD_TIME);
        List<Departure> list = new ArrayList<>();
        for (Inventory.Route route : store.inventory.schedule) {
            if (!route.from.equalsIgnoreCase(from) || !route.to.equalsIgnoreCase(to)) continue;
            for (java.util.Map.Entry<String, String> entry : route.departures.entrySet()) {
                Departure departure = new Departure();
                departure.route = route;
                departure.flightNumber = entry.getKey();
                departure.depart = date.atTime(LocalTime.parse(entry.getValue())).atZone(ZoneId.of(fromAirport.timezone));
                departure.arrive = departure.depart.plusMinutes(route.minutes).withZoneSameInstant(ZoneId.of(toAirport.timezone));
                if (departure.depart.isAfter(earliest)) list.add(departure);
            }
        }
        list.sort(Comparator.comparing(d -> d.depart));
        return list;
    }

    private static QBSegmentAir airSegment(Store store, UserAccount user, Itinerary itinerary, FlightCriteria criteria) {
        if (TravelRoutes.isBlank(criteria.departureAirport) || TravelRoutes.isBlank(criteria.destinationAirport)) {
            throw ApiException.badRequest("departureAirport and destinationAirport are required.");
        }
        if (criteria.departureAirport.equalsIgnoreCase(criteria.destinationAirport)) {
            throw ApiException.badRequest("The departure and destination airports must differ.");
        }
        LocalDateTime wanted = localTime(criteria.departureDateTime, "departureDateTime");
        if (wanted.toLocalDate().isBefore(LocalDate.now())) throw ApiException.badRequest("The departure date is in the past.");
        Inventory inv = store.inventory;
        Inventory.Limits limits = inv.limits(itinerary.policyId);
        QBSegmentAir segment = new QBSegmentAir();
        segment.segmentType = SegmentTypes.Air;
        // Numbered within the itinerary, from 1 (the app takes segment 1 for the outbound flight).
        segment.segmentId = itinerary.segments.size() + 1;
        segment.flights = new ArrayList<>();
        for (Departure departure : departures(store, criteria.departureAirport, criteria.destinationAirport, wanted.toLocalDate())) {
            QBItemFlight flight = flight(store, departure);
            flight.fares = new ArrayList<>();
            for (Inventory.FareClass fareClass : inv.fareClasses) {
                QBFlightFare fare = new QBFlightFare();
                fare.fareId = store.nextId();
                fare.cabinClass = fareClass.cabinClass;
                fare.cost = amount(departure.route.price.multiply(fareClass.factor).setScale(0, RoundingMode.HALF_UP), user);
                fare.inPolicy = limits.maxAirFare == null || fare.cost.value.compareTo(limits.maxAirFare) <= 0;
                fare.breaksPolicy = !fare.inPolicy;
                fare.upgradable = fareClass.upgradable;
                fare.instantPurchase = fareClass.instantPurchase;
                fare.baggageAllowance = baggage(fareClass.bags, fareClass.weight);
                FlightLegAmenities amenities = new FlightLegAmenities();
                amenities.flightLegId = flight.flightId;
                amenities.amenities.add(amenity("Aircraft", departure.route.aircraft));
                amenities.amenities.add(amenity("Meal", fareClass.meal));
                fare.flightLegAmenities.add(amenities);
                flight.fares.add(fare);
                Itinerary.FareRef ref = new Itinerary.FareRef();
                ref.segmentId = segment.segmentId;
                ref.flight = flight;
                ref.fare = fare;
                ref.fareClass = fareClass;
                ref.route = departure.route;
                itinerary.fares.put(fare.fareId, ref);
                if (fareClass.upgradable) {
                    for (Inventory.AddOn source : inv.addOns) {
                        Itinerary.AddOnRef addOn = new Itinerary.AddOnRef();
                        addOn.base = ref;
                        addOn.source = source;
                        addOn.addOn = new FlightFareAddOn();
                        addOn.addOn.fareId = store.nextId();
                        addOn.addOn.name = source.name;
                        addOn.addOn.description = source.description;
                        addOn.addOn.cost = amount(source.price, user);
                        addOn.addOn.baggageAllowance = baggage(source.bags, source.weight);
                        addOn.addOn.inPolicy = limits.maxAirFare == null
                                || fare.cost.value.add(source.price).compareTo(limits.maxAirFare) <= 0;
                        itinerary.addOns.put(addOn.addOn.fareId, addOn);
                    }
                }
            }
            flight.lowestFareAmount = flight.fares.stream().map(f -> f.cost.value).min(BigDecimal::compareTo).orElse(null);
            flight.breaksPolicy = flight.fares.stream().noneMatch(f -> f.inPolicy);
            flight.breakPolicyExplanation = flight.breaksPolicy ? airPolicyText(inv, itinerary) : null;
            long minutesOff = Math.abs(ChronoUnit.MINUTES.between(wanted.toLocalTime(), departure.depart.toLocalTime()));
            flight.rating.value = Math.max(1f, 10f - minutesOff / 60f);
            segment.flights.add(flight);
        }
        if (segment.flights.isEmpty()) {
            itinerary.warnings.add("No flights from " + criteria.departureAirport + " to " + criteria.destinationAirport
                    + " on " + wanted.toLocalDate() + ".");
            return segment;
        }
        // The best fare is the cheapest of the segment; the recommended flight is the in-policy
        // one leaving closest to the wanted time, with its cheapest in-policy fare.
        QBFlightFare cheapest = null;
        for (QBItemFlight flight : segment.flights) {
            for (QBFlightFare fare : flight.fares) {
                if (cheapest == null || fare.cost.value.compareTo(cheapest.cost.value) < 0) cheapest = fare;
            }
        }
        cheapest.bestFare = true;
        List<QBItemFlight> byCloseness = new ArrayList<>(segment.flights);
        byCloseness.sort(Comparator.comparing((QBItemFlight f) -> Math.abs(ChronoUnit.MINUTES.between(wanted.toLocalTime(),
                LocalDateTime.parse(f.departDateTime.getLocal().substring(0, 19)).toLocalTime()))));
        for (int i = 0; i < byCloseness.size() && i < SHORTLIST; i++) byCloseness.get(i).shortlisted = true;
        QBItemFlight recommended = byCloseness.stream().filter(f -> !f.breaksPolicy).findFirst().orElse(byCloseness.get(0));
        recommended.recommended = true;
        recommended.shortlisted = true;
        recommended.fares.stream().filter(f -> f.inPolicy).min(Comparator.comparing(f -> f.cost.value))
                .orElse(recommended.fares.get(0)).recommended = true;
        return segment;
    }

    private static QBItemFlight flight(Store store, Departure departure) {
        Inventory.Airline airline = store.inventory.airline(departure.route.airline);
        Location from = airport(store, departure.route.from);
        Location to = airport(store, departure.route.to);
        QBItemFlight flight = new QBItemFlight();
        flight.flightId = store.nextId();
        flight.airline = codeName(airline.code, airline.name);
        flight.flightNumber = departure.flightNumber;
        flight.stops = 0;
        flight.departAirport = from.name;
        flight.arriveAirport = to.name;
        flight.departDateTime = at(departure.depart);
        flight.arriveDateTime = at(departure.arrive);
        flight.departTimezone = flight.departDateTime.timeZone;
        flight.arriveTimezone = flight.arriveDateTime.timeZone;
        flight.totalTime = Time.valueOf(departure.route.minutes * 60_000L);
        flight.leadTimeOk = true;
        flight.rating = new QBRating();
        flight.rating.ratingId = departure.flightNumber + "-" + departure.depart.toLocalDate();
        flight.rating.supplier = "Dranelor";
        FlightLeg leg = new FlightLeg();
        leg.flightId = flight.flightId;
        leg.departAirport = flight.departAirport;
        leg.departTimezone = flight.departTimezone;
        leg.departDateTime = flight.departDateTime;
        leg.arriveAirport = flight.arriveAirport;
        leg.arriveTimezone = flight.arriveTimezone;
        leg.arriveDateTime = flight.arriveDateTime;
        leg.airline = flight.airline;
        leg.flightNumber = flight.flightNumber;
        leg.aircraftName = departure.route.aircraft;
        leg.flyingTime = flight.totalTime;
        flight.flightLegs = new ArrayList<>();
        flight.flightLegs.add(leg);
        return flight;
    }

    private static QBSegmentHotel hotelSegment(Store store, UserAccount user, Itinerary itinerary, HotelCriteria criteria) {
        Inventory inv = store.inventory;
        if (TravelRoutes.isBlank(criteria.cityCode) || store.reference.city(criteria.cityCode) == null) {
            throw ApiException.badRequest("Unknown hotel city " + criteria.cityCode + ".");
        }
        LocalDate checkIn = localTime(criteria.checkinDate, "checkinDate").toLocalDate();
        LocalDate checkOut = localTime(criteria.checkoutDate, "checkoutDate").toLocalDate();
        int nights = (int) ChronoUnit.DAYS.between(checkIn, checkOut);
        if (checkIn.isBefore(LocalDate.now())) throw ApiException.badRequest("The check-in date is in the past.");
        if (nights < 1 || nights > MAX_NIGHTS) {
            throw ApiException.badRequest("A stay must be from 1 to " + MAX_NIGHTS + " nights.");
        }
        GeoLocation centre;
        HotelCriteriaTypes type = criteria.hotelCriteriaType == null ? HotelCriteriaTypes.CityCode : criteria.hotelCriteriaType;
        if (type == HotelCriteriaTypes.Geocode) {
            if (criteria.geocode == null) throw ApiException.badRequest("geocode is required for a Geocode search.");
            centre = criteria.geocode;
        } else if (type == HotelCriteriaTypes.Hotel) {
            Inventory.Hotel hotel = criteria.hotelId == null ? null : inv.hotel(criteria.hotelId);
            if (hotel == null) throw ApiException.badRequest("Unknown hotel " + criteria.hotelId + ".");
            centre = hotel.location;
        } else {
            centre = inv.cityCentres.get(criteria.cityCode.toUpperCase(Locale.ROOT));
        }
        double radius = criteria.radius == null || criteria.radius <= 0 ? 10 : criteria.radius;
        Inventory.Limits limits = inv.limits(itinerary.policyId);
        QBSegmentHotel segment = new QBSegmentHotel();
        segment.segmentType = SegmentTypes.Hotel;
        segment.segmentId = itinerary.segments.size() + 1;
        segment.numberOfNights = nights;
        segment.hotels = new ArrayList<>();
        long checkInMillis = checkIn.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long checkOutMillis = checkOut.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (Inventory.Hotel source : inv.hotels) {
            if (!source.cityCode.equalsIgnoreCase(criteria.cityCode)) continue;
            double distance = centre == null ? 0 : TravelRoutes.distanceKm(centre, source.location);
            boolean chosen = type == HotelCriteriaTypes.Hotel && criteria.hotelId == source.hotelId;
            if (!chosen && distance > radius) continue;
            QBItemHotel hotel = new QBItemHotel();
            hotel.hotelId = source.hotelId;
            hotel.name = codeName(source.chain, source.name);
            hotel.distanceInKm = BigDecimal.valueOf(distance).setScale(1, RoundingMode.HALF_UP);
            hotel.destination = store.reference.city(criteria.cityCode);
            hotel.location = source.location;
            hotel.rating = new QBRating();
            hotel.rating.ratingId = "H" + source.hotelId;
            hotel.rating.supplier = "Stars";
            hotel.rating.value = source.stars;
            hotel.previousStays = previousStays(user, source);
            hotel.policyPreference = policyPreference(inv, itinerary.policyId, source);
            hotel.imageUrls = new ArrayList<>();
            hotel.checkInDate = checkInMillis;
            hotel.checkOutDate = checkOutMillis;
            hotel.numberOfNights = nights;
            hotel.roomRates = new ArrayList<>();
            for (Inventory.Rate source1 : source.rates) {
                RoomRate rate = new RoomRate();
                rate.rateId = source1.rateId;
                rate.description = source1.description;
                rate.summary = source1.summary;
                rate.cost = amount(source1.price, user);
                rate.refundable = source1.refundable;
                rate.corporateRate = source1.corporateRate;
                rate.inPolicy = limits.maxRoomRate == null || source1.price.compareTo(limits.maxRoomRate) <= 0;
                rate.breaksPolicy = !rate.inPolicy;
                rate.breakPolicyExplanation = rate.breaksPolicy ? "The nightly rate is over the policy limit of "
                        + limits.maxRoomRate + "." : null;
                rate.provider = codeName(source.chain, source.name);
                hotel.roomRates.add(rate);
            }
            RoomRate lowest = hotel.roomRates.stream().min(Comparator.comparing(r -> r.cost.value)).orElse(null);
            if (lowest != null) {
                lowest.bestRate = true;
                hotel.lowestRoomRate = lowest.cost.value;
                hotel.roomRate = hotel.roomRates.stream().filter(r -> r.inPolicy).min(Comparator.comparing(r -> r.cost.value)).orElse(lowest);
                hotel.roomRate.recommended = true;
            }
            segment.hotels.add(hotel);
        }
        // Rank: in-policy first, then chosen hotel, then price.
        segment.hotels.sort(Comparator.comparing((QBItemHotel h) -> h.roomRate == null || !h.roomRate.inPolicy)
                .thenComparing(h -> !(type == HotelCriteriaTypes.Hotel && h.hotelId.equals(criteria.hotelId)))
                .thenComparing(h -> h.lowestRoomRate == null ? BigDecimal.valueOf(Long.MAX_VALUE) : h.lowestRoomRate));
        for (int i = 0; i < segment.hotels.size(); i++) {
            QBItemHotel hotel = segment.hotels.get(i);
            hotel.rank = i + 1;
            hotel.providerSortOrder = i + 1;
            hotel.shortlisted = i < SHORTLIST;
            hotel.recommended = i == 0;
        }
        if (segment.hotels.isEmpty()) itinerary.warnings.add("No hotels found in " + criteria.cityCode + " for these dates.");
        return segment;
    }

    /** The segment with only its shortlisted flights or hotels. */
    private static QBSegment shortlist(QBSegment segment) {
        if (segment instanceof QBSegmentAir) {
            QBSegmentAir copy = (QBSegmentAir) segment.clone();
            copy.flights.removeIf(f -> !f.shortlisted);
            return copy;
        }
        QBSegmentHotel copy = (QBSegmentHotel) segment.clone();
        copy.hotels.removeIf(h -> !h.shortlisted);
        return copy;
    }

    private static String airPolicyText(Inventory inv, Itinerary itinerary) {
        return "The fare is over the policy limit of " + inv.limits(itinerary.policyId).maxAirFare + ".";
    }

    private static HotelPolicyPreference policyPreference(Inventory inv, int policyId, Inventory.Hotel hotel) {
        HotelPolicyPreference preference = new HotelPolicyPreference();
        Inventory.Limits limits = inv.limits(policyId);
        boolean anyInPolicy = hotel.rates.stream().anyMatch(r -> limits.maxRoomRate == null || r.price.compareTo(limits.maxRoomRate) <= 0);
        boolean corporate = hotel.rates.stream().anyMatch(r -> r.corporateRate);
        preference.corporatePreferred = corporate;
        preference.preferred = anyInPolicy && corporate;
        preference.value = preference.preferred ? HotelPolicyPreferences.Preferred : HotelPolicyPreferences.NonPreferred;
        preference.rank = preference.preferred ? 1 : 2;
        return preference;
    }

    private static int previousStays(UserAccount user, Inventory.Hotel hotel) {
        int count = 0;
        for (Booking booking : user.bookings) {
            for (Segment segment : booking.segments) {
                if (segment instanceof SegmentHotel && ((SegmentHotel) segment).hotel != null
                        && hotel.name.equalsIgnoreCase(((SegmentHotel) segment).hotel.name)) count++;
            }
        }
        return count;
    }
    //endregion

    //region Selections and the booking form

    private static AirFareSelectionResult selectFare(Itinerary itinerary, AirFareSelection selection) {
        QBSegment segment = itinerary.segment(selection.segmentId);
        if (!(segment instanceof QBSegmentAir)) throw ApiException.badRequest("Segment " + selection.segmentId + " is not a flight segment.");
        Itinerary.FareRef ref = itinerary.fares.get(selection.fareId);
        Itinerary.AddOnRef addOn = itinerary.addOns.get(selection.fareId);
        if (ref == null && addOn != null) ref = addOn.base;
        if (ref == null || ref.segmentId != selection.segmentId || ref.flight.flightId != selection.flightId) {
            throw ApiException.badRequest("Fare " + selection.fareId + " is not a fare of flight " + selection.flightId
                    + " in segment " + selection.segmentId + ".");
        }
        QBSegmentAir air = (QBSegmentAir) segment;
        for (QBItemFlight flight : air.flights) {
            flight.selected = selection.isSelected && flight == ref.flight;
            for (QBFlightFare fare : flight.fares) fare.selected = flight.selected && fare == ref.fare;
        }
        if (selection.isSelected) itinerary.chosenFares.put(selection.segmentId, selection.fareId);
        else itinerary.chosenFares.remove(selection.segmentId);
        AirFareSelectionResult result = new AirFareSelectionResult();
        result.segmentId = selection.segmentId;
        result.flightId = selection.flightId;
        result.fare = ref.fare;
        result.hasPriceChanged = false;
        BigDecimal chosenCost = chosenCost(itinerary, selection.fareId);
        QBItemFlight bestFlight = null;
        QBFlightFare best = null;
        for (QBItemFlight flight : air.flights) {
            for (QBFlightFare fare : flight.fares) {
                if (fare.inPolicy && (best == null || fare.cost.value.compareTo(best.cost.value) < 0)) {
                    best = fare;
                    bestFlight = flight;
                }
            }
        }
        if (best != null && best.cost.value.compareTo(chosenCost) < 0) {
            result.bestFare = new BestFlightFare();
            result.bestFare.airline = bestFlight.airline.name;
            result.bestFare.flightNumber = bestFlight.flightNumber;
            result.bestFare.departureDateTime = bestFlight.departDateTime;
            result.bestFare.amount = best.cost;
        }
        return result;
    }

    private static HotelRateSelectionResult selectRate(Inventory inv, Itinerary itinerary, HotelRateSelection selection) {
        QBSegment segment = itinerary.segment(selection.segmentId);
        if (!(segment instanceof QBSegmentHotel)) throw ApiException.badRequest("Segment " + selection.segmentId + " is not a hotel segment.");
        QBSegmentHotel stay = (QBSegmentHotel) segment;
        QBItemHotel chosen = stay.hotels.stream().filter(h -> h.hotelId == selection.hotelId).findFirst()
                .orElseThrow(() -> ApiException.badRequest("Hotel " + selection.hotelId + " is not offered in segment " + selection.segmentId + "."));
        RoomRate rate = chosen.roomRates.stream().filter(r -> r.rateId == selection.rateId).findFirst()
                .orElseThrow(() -> ApiException.badRequest("Hotel " + selection.hotelId + " has no rate " + selection.rateId + "."));
        for (QBItemHotel hotel : stay.hotels) {
            hotel.selected = selection.isSelected && hotel == chosen;
            for (RoomRate each : hotel.roomRates) each.selected = hotel.selected && each == rate;
            if (hotel.selected) hotel.roomRate = rate;
        }
        HotelRateSelectionResult result = new HotelRateSelectionResult();
        result.hotelId = selection.hotelId;
        result.segmentId = selection.segmentId;
        result.roomRateId = selection.rateId;
        QBItemHotel bestHotel = null;
        RoomRate best = null;
        for (QBItemHotel hotel : stay.hotels) {
            for (RoomRate each : hotel.roomRates) {
                if (each.inPolicy && (best == null || each.cost.value.compareTo(best.cost.value) < 0)) {
                    best = each;
                    bestHotel = hotel;
                }
            }
        }
        if (best != null && best.cost.value.compareTo(rate.cost.value) < 0) {
            result.bestRoomRate = new BestRoomRate();
            result.bestRoomRate.hotelName = bestHotel.name.name;
            result.bestRoomRate.amount = best.cost;
        }
        return result;
    }

    private static BigDecimal chosenCost(Itinerary itinerary, int fareId) {
        Itinerary.AddOnRef addOn = itinerary.addOns.get(fareId);
        if (addOn != null) return addOn.base.fare.cost.value.add(addOn.source.price);
        return itinerary.fares.get(fareId).fare.cost.value;
    }

    private static List<TermsAndConditions> terms(Inventory inv, Itinerary itinerary) {
        List<TermsAndConditions> list = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (int fareId : itinerary.chosenFares.values()) {
            Inventory.Airline airline = inv.airline(fareRef(itinerary, fareId).route.airline);
            if (seen.contains(airline.code)) continue;
            seen.add(airline.code);
            TermsAndConditions terms = new TermsAndConditions();
            terms.code = airline.code;
            terms.name = airline.name;
            terms.links = new ArrayList<>();
            TermsAndConditionsLink link = new TermsAndConditionsLink();
            link.title = airline.name + " conditions of carriage";
            link.uri = airline.terms;
            terms.links.add(link);
            list.add(terms);
        }
        QBItemHotel hotel = chosenHotel(itinerary);
        if (hotel != null) {
            TermsAndConditions terms = new TermsAndConditions();
            terms.code = hotel.name.code;
            terms.name = hotel.name.name;
            terms.paymentLocationNotice = Boolean.TRUE.equals(hotel.roomRate.refundable)
                    ? "Your card guarantees the room; pay at the hotel." : "This rate is charged at booking.";
            terms.links = new ArrayList<>();
            list.add(terms);
        }
        return list;
    }

    private static Itinerary.FareRef fareRef(Itinerary itinerary, int fareId) {
        Itinerary.AddOnRef addOn = itinerary.addOns.get(fareId);
        return addOn != null ? addOn.base : itinerary.fares.get(fareId);
    }

    private static QBItemHotel chosenHotel(Itinerary itinerary) {
        for (QBSegment segment : itinerary.segments) {
            if (!(segment instanceof QBSegmentHotel)) continue;
            for (QBItemHotel hotel : ((QBSegmentHotel) segment).hotels) {
                if (hotel.selected) return hotel;
            }
        }
        return null;
    }

    /** Every segment that has something to sell needs a selection before the booking form. */
    private static void chosenOrFail(Itinerary itinerary) {
        for (QBSegment segment : itinerary.segments) {
            if (segment instanceof QBSegmentAir && !((QBSegmentAir) segment).flights.isEmpty()
                    && !itinerary.chosenFares.containsKey(segment.segmentId)) {
                throw ApiException.badRequest("Choose a fare for flight segment " + segment.segmentId + " first.");
            }
            if (segment instanceof QBSegmentHotel && !((QBSegmentHotel) segment).hotels.isEmpty()
                    && ((QBSegmentHotel) segment).hotels.stream().noneMatch(h -> h.selected)) {
                throw ApiException.badRequest("Choose a room rate for hotel segment " + segment.segmentId + " first.");
            }
        }
        if (itinerary.chosenFares.isEmpty() && chosenHotel(itinerary) == null) {
            throw ApiException.badRequest("Nothing has been chosen to book.");
        }
    }

    private static boolean mustAcceptFareRules(Itinerary itinerary) {
        for (int fareId : itinerary.chosenFares.values()) {
            if (fareRef(itinerary, fareId).fareClass.changeFee.signum() > 0) return true;
        }
        return false;
    }

    private static PaymentOptionResponse paymentOption(UserAccount user, Itinerary itinerary, QBSegment segment) {
        boolean chosen = segment instanceof QBSegmentAir ? itinerary.chosenFares.containsKey(segment.segmentId)
                : ((QBSegmentHotel) segment).hotels.stream().anyMatch(h -> h.selected);
        if (!chosen) return null;
        PaymentOptionResponse option;
        if (segment instanceof QBSegmentAir && user.profile.hasCorporateAccount) {
            option = new OnAccountPaymentOptionResponse();
            option.paymentMethodType = PaymentMethodTypes.OnAccount;
        } else {
            CreditCardPaymentOptionResponse cards = new CreditCardPaymentOptionResponse();
            cards.paymentMethodType = PaymentMethodTypes.CreditCard;
            cards.existingCreditCards.addAll(user.savedCards);
            for (CreditCardResponse card : itinerary.creditCards) {
                if (!cards.existingCreditCards.contains(card)) cards.existingCreditCards.add(card);
            }
            cards.canAddNewCreditCard = true;
            cards.canSaveCreditCardToProfile = true;
            option = cards;
        }
        option.segmentId = segment.segmentId;
        option.segmentType = segment.segmentType;
        return option;
    }

    private static BreakPolicyData breakPolicy(Inventory inv, Itinerary itinerary, QBSegment segment) {
        BreakPolicyData data = new BreakPolicyData();
        data.segmentType = segment.segmentType;
        data.segmentId = segment.segmentId;
        data.breakPolicyReasons.addAll(inv.breakPolicyReasons);
        if (segment instanceof QBSegmentAir) {
            Integer fareId = itinerary.chosenFares.get(segment.segmentId);
            if (fareId == null) return null;
            Itinerary.FareRef ref = fareRef(itinerary, fareId);
            BigDecimal cost = chosenCost(itinerary, fareId);
            BigDecimal max = inv.limits(itinerary.policyId).maxAirFare;
            if (max == null || cost.compareTo(max) <= 0) return null;
            data.breakPolicyExplanation = airPolicyText(inv, itinerary);
            data.cost = cost;
            data.currency = ref.fare.cost.currency;
            return data;
        }
        QBItemHotel hotel = ((QBSegmentHotel) segment).hotels.stream().filter(h -> h.selected).findFirst().orElse(null);
        if (hotel == null || !hotel.roomRate.breaksPolicy) return null;
        data.breakPolicyExplanation = hotel.roomRate.breakPolicyExplanation;
        data.cost = hotel.roomRate.cost.value;
        data.currency = hotel.roomRate.cost.currency;
        return data;
    }

    private static Inventory.Reference billingReference(Inventory inv, Integer classificationId, Integer referenceId) {
        for (Inventory.Reference reference : inv.billingReferences) {
            if ((classificationId == null || reference.classificationId == classificationId)
                    && referenceId != null && reference.reference.id == referenceId) return reference;
        }
        throw ApiException.notFound("There is no billing reference " + referenceId + ".");
    }

    private static BillingReferenceClassification classification(Inventory inv, int id) {
        for (BillingReferenceClassification classification : inv.billingReferenceField.classifications) {
            if (classification.id == id) return classification;
        }
        throw ApiException.notFound("There is no billing reference classification " + id + ".");
    }

    private static CreditCardResponse creditCard(Store store, CreditCardPostRequest request) {
        String number = request.cardNumber == null ? "" : request.cardNumber.replaceAll("[\\s-]", "");
        if (!number.matches("\\d{13,19}") || !luhn(number)) throw ApiException.badRequest("The card number is not valid.");
        if (TravelRoutes.isBlank(request.nameOnCard)) throw ApiException.badRequest("The name on the card is required.");
        if (request.expiryMonth < 1 || request.expiryMonth > 12) throw ApiException.badRequest("The expiry month is not valid.");
        int year = request.expiryYear < 100 ? 2000 + request.expiryYear : request.expiryYear;
        LocalDate now = LocalDate.now();
        if (year < now.getYear() || year == now.getYear() && request.expiryMonth < now.getMonthValue()) {
            throw ApiException.badRequest("The card has expired.");
        }
        if (request.segmentTypes == null || request.segmentTypes.isEmpty()) {
            throw ApiException.badRequest("segmentTypes must name what the card pays for.");
        }
        CreditCardResponse card = new CreditCardResponse();
        card.id = store.nextId();
        card.creditCardId = card.id;
        String type = number.startsWith("4") ? "Visa" : number.matches("^5[1-5].*|^2[2-7].*") ? "MasterCard"
                : number.matches("^3[47].*") ? "Amex" : "Card";
        card.cardType = codeName(type.toUpperCase(Locale.ROOT), type);
        card.lastFourDigits = number.substring(number.length() - 4);
        card.label = type + " ending " + card.lastFourDigits;
        card.nameOnCard = request.nameOnCard.trim();
        card.expiryMonth = request.expiryMonth;
        card.expiryYear = request.expiryYear;
        return card;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (twice) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
            twice = !twice;
        }
        return sum % 10 == 0;
    }
    //endregion

    //region Booking

    private static Booking book(Store store, UserAccount user, Itinerary itinerary, BookingReqObj request) {
        Inventory inv = store.inventory;
        if (request.itineraryId != 0 && request.itineraryId != itinerary.id) {
            throw ApiException.badRequest("itineraryId does not match the itinerary in the path.");
        }
        if (!user.profile.canBook) throw new ApiException(403, "forbidden", "This profile may not book.");
        chosenOrFail(itinerary);
        if (mustAcceptFareRules(itinerary) && !request.acceptedAllRules) {
            throw ApiException.badRequest("The fare rules must be accepted.");
        }
        BillingReference reference = null;
        if (inv.billingReferenceField != null && inv.billingReferenceField.mandatory) {
            if (request.billingReferenceClassificationId == null || request.billingReferenceId == null) {
                throw ApiException.badRequest(inv.billingReferenceField.label + " is required.");
            }
        }
        if (request.billingReferenceId != null) {
            reference = billingReference(inv, request.billingReferenceClassificationId, request.billingReferenceId).reference;
        }
        for (CustomField field : inv.customFields) {
            CustomFieldValue value = request.customFieldValues == null ? null
                    : request.customFieldValues.stream().filter(v -> v.id == field.id).findFirst().orElse(null);
            if (field.mandatory && (value == null || TravelRoutes.isBlank(value.value))) {
                throw ApiException.badRequest(field.description + " is required.");
            }
            if (value != null && !field.lookupItems.isEmpty() && !TravelRoutes.isBlank(value.value)
                    && field.lookupItems.stream().noneMatch(i -> i.value.equals(value.value))) {
                throw ApiException.badRequest(value.value + " is not a choice for " + field.description + ".");
            }
        }
        boolean breaksPolicy = false;
        // The app sends one payment per payment option, in segment id order (itinerary.segments'
        // order): each segment takes the first payment of its type that is left.
        List<SegmentPaymentMethod> payments = request.paymentMethods == null ? new ArrayList<>() : new ArrayList<>(request.paymentMethods);
        Map<Integer, SegmentPaymentMethod> paidWith = new HashMap<>();
        for (QBSegment segment : itinerary.segments) {
            SegmentPaymentMethod method = payments.stream().filter(m -> m.segmentType == segment.segmentType).findFirst().orElse(null);
            PaymentOptionResponse option = paymentOption(user, itinerary, segment);
            if (option != null) {
                payments.remove(method);
                paidWith.put(segment.segmentId, method);
                if (method == null || method.paymentMethodType != option.paymentMethodType) {
                    throw ApiException.badRequest("A " + option.paymentMethodType + " payment is required for the "
                            + segment.segmentType + " segment.");
                }
                if (method instanceof CreditCardSegmentPaymentMethod) {
                    int cardId = ((CreditCardSegmentPaymentMethod) method).creditCardId;
                    if (((CreditCardPaymentOptionResponse) option).existingCreditCards.stream().noneMatch(c -> c.creditCardId == cardId || c.id == cardId)) {
                        throw ApiException.badRequest("Unknown credit card " + cardId + ".");
                    }
                }
            }
            if (breakPolicy(inv, itinerary, segment) != null) {
                breaksPolicy = true;
                SegmentBreakPolicyReason reason = request.breakPolicyReasons == null ? null : request.breakPolicyReasons.stream()
                        .filter(r -> r.segmentId != null && r.segmentId == segment.segmentId).findFirst().orElse(null);
                if (reason == null || reason.reasonId == null
                        || inv.breakPolicyReasons.stream().noneMatch(r -> r.id == reason.reasonId)) {
                    throw ApiException.badRequest("A reason is required for going outside the policy on the "
                            + segment.segmentType + " segment.");
                }
            }
        }
        Authoriser approver = request.approverId == 0 ? null : inv.approver(request.approverId);
        if (request.approverId != 0 && approver == null) throw ApiException.badRequest("Unknown approver " + request.approverId + ".");
        if (breaksPolicy && approver == null) throw ApiException.badRequest("An approver is required for a booking outside the policy.");

        Booking booking = new Booking();
        booking.id = store.nextId();
        booking.gdsLocator = locator();
        booking.bookingType = "Online";
        booking.cancel = true;
        booking.change = true;
        booking.status = breaksPolicy ? "Pending" : "Ticketed";
        booking.agency = inv.agency;
        booking.authoriser = new Contact();
        if (approver != null) booking.authoriser.name = approver.name;
        booking.segments = new ArrayList<>();
        booking.frequentFlyerMemberships = user.profile.frequentFlyerMemberships == null ? new ArrayList<>() : new ArrayList<>(user.profile.frequentFlyerMemberships);
        booking.hotelLoyaltyMemberships = user.profile.hotelLoyaltyMemberships == null ? new ArrayList<>() : new ArrayList<>(user.profile.hotelLoyaltyMemberships);
        booking.carLoyaltyMemberships = user.profile.carLoyaltyMemberships == null ? new ArrayList<>() : new ArrayList<>(user.profile.carLoyaltyMemberships);
        int segmentNo = 1;
        for (QBSegment segment : itinerary.segments) {
            if (segment instanceof QBSegmentAir) {
                Integer fareId = itinerary.chosenFares.get(segment.segmentId);
                if (fareId == null) continue;
                SegmentAir air = bookedAir(store, fareRef(itinerary, fareId), itinerary.addOns.get(fareId), booking.gdsLocator);
                air.segmentNo = segmentNo++;
                air.metadata = payment(paidWith.get(segment.segmentId));
                booking.segments.add(air);
            } else {
                QBItemHotel hotel = ((QBSegmentHotel) segment).hotels.stream().filter(h -> h.selected).findFirst().orElse(null);
                if (hotel == null) continue;
                SegmentHotel stay = bookedHotel(store, itinerary.hotelCriteria, hotel, (QBSegmentHotel) segment);
                stay.segmentNo = segmentNo++;
                stay.metadata = payment(paidWith.get(segment.segmentId));
                booking.segments.add(stay);
            }
        }
        String destination = itinerary.hotelCriteria != null ? itinerary.hotelCriteria.cityCode
                : itinerary.flightCriteria.get(0).destinationAirport;
        booking.mainDestination = airport(store, destination);
        booking.name = "Trip to " + store.reference.city(destination).name
                + (reference != null ? " (" + reference.code + ")" : "");
        itinerary.bookingWarnings.clear();
        if (breaksPolicy) itinerary.bookingWarnings.add("The booking waits for approval by " + approver.name + ".");
        return booking;
    }

    /** The booked segment's record of what paid for it: category "Payment", the method, the card's id as key. */
    private static List<Metadata> payment(SegmentPaymentMethod method) {
        if (method == null) return null;
        Metadata paid = new Metadata();
        paid.category = "Payment";
        paid.subCategory = String.valueOf(method.paymentMethodType);
        if (method instanceof CreditCardSegmentPaymentMethod) paid.key = ((CreditCardSegmentPaymentMethod) method).creditCardId;
        return List.of(paid);
    }

    static SegmentAir bookedAir(Store store, Itinerary.FareRef ref, Itinerary.AddOnRef addOn, String locator) {
        QBItemFlight offered = ref.flight;
        Location from = airport(store, offered.departAirport.code);
        Location to = airport(store, offered.arriveAirport.code);
        SegmentAir air = new SegmentAir();
        air.type = SegmentTypes.Air;
        air.id = store.nextId();
        air.cancel = true;
        air.change = true;
        air.status = "Confirmed";
        air.travelType = from.country.code.equals(to.country.code) ? AirTravelTypes.Domestic : AirTravelTypes.TransTasman;
        air.canSelectSeat = true;
        air.totalTravelTime = offered.totalTime;
        air.totalFlyingTime = offered.totalTime;
        Flight flight = new Flight();
        flight.id = store.nextId();
        flight.vendorLocator = locator;
        flight.sequenceNo = 1;
        flight.stops = 0;
        flight.depart = offered.departDateTime;
        flight.arrive = offered.arriveDateTime;
        flight.airline = offered.airline;
        flight.flightNumber = offered.flightNumber;
        flight.aircraft = codeName(null, ref.route.aircraft);
        flight.clazz = codeName(ref.fareClass.code, ref.fareClass.cabinClass);
        flight.mealsServed = ref.fareClass.meal;
        flight.fareBasis = ref.fareClass.basis;
        double bags = ref.fareClass.bags + (addOn == null ? 0 : addOn.source.bags);
        flight.checkedBaggage = bags > 0 ? CheckedBaggageTypes.Yes : CheckedBaggageTypes.No;
        flight.flyingTime = offered.totalTime;
        flight.departAirportLocation = from;
        flight.arriveAirportLocation = to;
        flight.departCityLocation = from;
        flight.arriveCityLocation = to;
        flight.distanceOfFlightInKm = TravelRoutes.distanceKm(from.mapLocation, to.mapLocation);
        air.flights = new ArrayList<>();
        air.flights.add(flight);
        return air;
    }

    private static SegmentHotel bookedHotel(Store store, HotelCriteria criteria, QBItemHotel offered, QBSegmentHotel segment) {
        Inventory.Hotel source = store.inventory.hotel(offered.hotelId);
        Location city = airport(store, source.cityCode);
        ZoneId zone = ZoneId.of(city.timezone);
        SegmentHotel stay = new SegmentHotel();
        stay.type = SegmentTypes.Hotel;
        stay.id = store.nextId();
        stay.cancel = true;
        stay.change = true;
        stay.status = "Confirmed";
        stay.city = city;
        stay.masterCity = city;
        stay.hotel = codeName(source.chain, source.name);
        stay.chain = codeName(source.chain, source.name);
        stay.hotelLocation = source.location;
        stay.address = new com.melmevik.Serko.api.Address();
        stay.address.streetAddress = new ArrayList<>(source.address);
        stay.address.city = codeName(source.cityCode, store.reference.city(source.cityCode).name);
        stay.address.country = city.country;
        stay.phoneNumber = source.phone;
        stay.numberOfRooms = 1;
        LocalDate checkIn = localTime(criteria.checkinDate, "checkinDate").toLocalDate();
        stay.checkIn = at(checkIn.atTime(CHECK_IN).atZone(zone));
        stay.checkOut = at(checkIn.plusDays(segment.numberOfNights).atTime(CHECK_OUT).atZone(zone));
        stay.roomDescription = offered.roomRate.summary;
        stay.rateDescription = offered.roomRate.description;
        stay.duration = segment.numberOfNights;
        stay.durationDescription = segment.numberOfNights + (segment.numberOfNights == 1 ? " night" : " nights");
        stay.confirmation = locator();
        stay.serviceComment = Boolean.TRUE.equals(offered.roomRate.refundable) ? null : "Non-refundable rate.";
        return stay;
    }

    private static String locator() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) builder.append(LOCATOR_LETTERS.charAt(RANDOM.nextInt(LOCATOR_LETTERS.length())));
        return builder.toString();
    }
    //endregion

    //region Helpers

    private static Itinerary itinerary(Call call) {
        int id = call.pathInt("itineraryId");
        Itinerary itinerary = call.user.itineraries.get(id);
        if (itinerary == null) throw ApiException.notFound("There is no itinerary " + id + ".");
        return itinerary;
    }

    private static Itinerary ready(Itinerary itinerary) {
        if (System.currentTimeMillis() < itinerary.readyAt) {
            throw new ApiException(409, "search_in_progress", "The search for itinerary " + itinerary.id + " is still running.");
        }
        return itinerary;
    }

    private static Itinerary unbooked(Itinerary itinerary) {
        if (itinerary.bookingId != null) {
            throw new ApiException(409, "BookingExpired", "Itinerary " + itinerary.id + " has already been booked.");
        }
        return itinerary;
    }

    private static Itinerary.FareRef fare(Itinerary itinerary, Call call) {
        int segmentId = call.pathInt("segmentId");
        int flightId = call.pathInt("flightId");
        int fareId = call.pathInt("fareId");
        itinerary.segment(segmentId);
        Itinerary.FareRef ref = itinerary.fares.get(fareId);
        if (ref == null || ref.segmentId != segmentId || ref.flight.flightId != flightId) {
            throw ApiException.notFound("Flight " + flightId + " of segment " + segmentId + " has no fare " + fareId + ".");
        }
        return ref;
    }

    static FlightFareRulesGetResponse fareRules(Itinerary.FareRef ref) {
        FlightFareRulesGetResponse response = new FlightFareRulesGetResponse();
        response.heading = ref.fareClass.name + " (" + ref.fareClass.basis + ")";
        response.paragraphs = new ArrayList<>();
        response.paragraphs.add(new ArrayList<>(ref.fareClass.rules));
        List<String> restriction = new ArrayList<>();
        restriction.add(ref.fareClass.restriction);
        response.paragraphs.add(restriction);
        return response;
    }

    private static QBItemHotel hotel(Itinerary itinerary, Call call) {
        int segmentId = call.pathInt("segmentId");
        int hotelId = call.pathInt("hotelId");
        QBSegment segment = itinerary.segment(segmentId);
        if (segment instanceof QBSegmentHotel) {
            for (QBItemHotel hotel : ((QBSegmentHotel) segment).hotels) {
                if (hotel.hotelId == hotelId) return hotel;
            }
        }
        throw ApiException.notFound("Segment " + segmentId + " has no hotel " + hotelId + ".");
    }

    private static RoomRate rate(QBItemHotel hotel, int rateId) {
        for (RoomRate rate : hotel.roomRates) {
            if (rate.rateId == rateId) return rate;
        }
        throw ApiException.notFound("Hotel " + hotel.hotelId + " has no room rate " + rateId + ".");
    }

    private static Inventory.Rate sourceRate(Inventory inv, int rateId) {
        for (Inventory.Hotel hotel : inv.hotels) {
            for (Inventory.Rate rate : hotel.rates) {
                if (rate.rateId == rateId) return rate;
            }
        }
        throw ApiException.notFound("There is no room rate " + rateId + ".");
    }

    private static SortOptionsResponse sortOptions(Inventory inv, String kind) {
        SortOptionsResponse response = new SortOptionsResponse();
        response.sortOptions = new ArrayList<>(inv.sortOptions.getOrDefault(kind, new ArrayList<>()));
        return response;
    }

    private static GeocodeResult geocodeResult(Inventory.Address entry) {
        GeocodeResult result = new GeocodeResult();
        result.formattedAddress = entry.address;
        // The place id is the hexadecimal form of the address text's String.hashCode. It stays the
        // same for the same text, and two different addresses can share one. Google's place IDs
        // are opaque identifiers that other Google calls accept.
        result.placeId = Integer.toHexString(entry.address.hashCode());
        result.types = new ArrayList<>();
        // Every result here is typed street_address, while Google gives each result the types of
        // what it found, such as route, locality or premise.
        result.types.add("street_address");
        result.geometry = new Geometry();
        result.geometry.location = latLng(entry.location.latitude, entry.location.longitude);
        // The location type is always ROOFTOP here, while Google reports the precision it reached,
        // which can also be RANGE_INTERPOLATED, GEOMETRIC_CENTER or APPROXIMATE.
        result.geometry.locationType = "ROOFTOP";
        result.geometry.viewport = new com.melmevik.Serko.api.googleapis.Viewport();
        // The viewport is a fixed box 0.001 degree each way around the point. For example,
        // latitude 10.000 gives 10.001 to the northeast and 9.999 to the southwest. Google sizes
        // the viewport to the place it found.
        result.geometry.viewport.northeast = latLng(entry.location.latitude + 0.001, entry.location.longitude + 0.001);
        result.geometry.viewport.southwest = latLng(entry.location.latitude - 0.001, entry.location.longitude - 0.001);
        result.addressComponents = new ArrayList<>();
        // Only three components are given: postal code, locality and country, in that order, each
        // with equal long and short names. Google also returns components such as street number,
        // route and administrative areas, and there a country's short name is its two-letter code.
        result.addressComponents.add(component(entry.postCode, entry.postCode, "postal_code"));
        result.addressComponents.add(component(entry.city, entry.city, "locality"));
        result.addressComponents.add(component(entry.country, entry.country, "country"));
        return result;
    }

    /**
     * Each component built here carries exactly one type, while Google often lists several per
     * component, for example locality together with political.
     */
    private static AddressComponent component(String longName, String shortName, String type) {
        AddressComponent component = new AddressComponent();
        component.longName = longName;
        component.shortName = shortName;
        component.types = new ArrayList<>();
        component.types.add(type);
        return component;
    }

    private static LatLng latLng(double lat, double lng) {
        LatLng latLng = new LatLng();
        latLng.lat = lat;
        latLng.lng = lng;
        return latLng;
    }

    private static SearchLocation searchLocation(String name, GeoLocation at, String cityTypeCode) {
        SearchLocation location = new SearchLocation();
        location.name = name;
        location.geocode = at;
        location.cityTypeCode = cityTypeCode;
        return location;
    }

    static Location airport(Store store, String code) {
        Location airport = code == null ? null : store.reference.airport(code);
        if (airport == null) throw ApiException.badRequest("Unknown airport " + code + ".");
        return airport;
    }

    /** A date-time sent by the app ("2024-05-01T08:00:00Z", with or without zone or millis), as local time. */
    static LocalDateTime localTime(String value, String name) {
        if (value == null) throw ApiException.badRequest(name + " is required.");
        try {
            if (value.length() == 10) return LocalDate.parse(value).atStartOfDay();
            return LocalDateTime.parse(value.substring(0, 19));
        } catch (DateTimeParseException | StringIndexOutOfBoundsException e) {
            throw ApiException.badRequest(name + " must be a date and time (yyyy-MM-ddTHH:mm:ss).");
        }
    }

    static com.melmevik.Serko.api.LocationDateTime at(ZonedDateTime time) {
        com.melmevik.Serko.api.LocationDateTime at = new com.melmevik.Serko.api.LocationDateTime();
        at.timeZone = codeName(time.getZone().getId(), time.getZone().getId());
        at.setLocal(Store.LOCAL.format(time.toLocalDateTime()));
        at.setUtc(Store.UTC.format(time.withZoneSameInstant(ZoneOffset.UTC)));
        return at;
    }

    static CodeName codeName(String code, String name) {
        CodeName codeName = new CodeName();
        codeName.code = code;
        codeName.name = name;
        return codeName;
    }

    private static Amount amount(BigDecimal value, UserAccount user) {
        Amount amount = new Amount();
        amount.value = value;
        amount.currency = user.profile.currency;
        return amount;
    }

    private static BaggageAllowance baggage(double count, double weight) {
        BaggageAllowance allowance = new BaggageAllowance();
        allowance.count = count;
        allowance.weight = weight;
        return allowance;
    }

    private static Amenity amenity(String code, String name) {
        Amenity amenity = new Amenity();
        amenity.code = code;
        amenity.name = name;
        return amenity;
    }

    private static Paragraph paragraph(String heading, List<String> lines) {
        Paragraph paragraph = new Paragraph();
        paragraph.heading = heading;
        paragraph.lines = new ArrayList<>(lines);
        return paragraph;
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }
    //endregion
}
