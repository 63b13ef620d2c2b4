/*
 * Part of the stand-in for the app's API server (see ApiServer): changes to a booking. Air-change
 * search offers the schedule's flights on the new dates; validate and book change the booking;
 * hotel date and car time changes are checked against the booking and applied.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.AirAvailabilityFare;
import com.melmevik.Serko.api.AirAvailabilityFlight;
import com.melmevik.Serko.api.AirAvailabilityFlightLeg;
import com.melmevik.Serko.api.AirAvailabilitySegment;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.FareBand;
import com.melmevik.Serko.api.FareRules;
import com.melmevik.Serko.api.FareUpgradeOption;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.FlightFare;
import com.melmevik.Serko.api.FlightFareUpgradeOption;
import com.melmevik.Serko.api.IdName;
import com.melmevik.Serko.api.Location;
import com.melmevik.Serko.api.LocationDateTime;
import com.melmevik.Serko.api.Paragraph;
import com.melmevik.Serko.api.Policy;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentCar;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.Time;
import com.melmevik.Serko.api.ValidateFlightFare;
import com.melmevik.Serko.api.enums.CheckedBaggageTypes;
import com.melmevik.Serko.api.requests.AirChangeBookReqObj;
import com.melmevik.Serko.api.requests.AirChangeSearchReqObj;
import com.melmevik.Serko.api.requests.AirChangeSearchSegmentReqObj;
import com.melmevik.Serko.api.requests.AirChangeValidateReqObj;
import com.melmevik.Serko.api.requests.CarChangeSearchReqObj;
import com.melmevik.Serko.api.requests.HotelChangeDatesReqObj;
import com.melmevik.Serko.api.responses.AirChangeBookResponse;
import com.melmevik.Serko.api.responses.AirChangeRulesResponse;
import com.melmevik.Serko.api.responses.AirChangeSearchResponse;
import com.melmevik.Serko.api.responses.AirChangeValidateResponse;
import com.melmevik.Serko.api.responses.StatusResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import static com.melmevik.Serko.server.ApiServer.Access.ONLINE;

final class ChangeRoutes {
    private static final String CANCELLED = "Cancelled";
    private static final String[] BAND_COLOURS = {"#4CAF50", "#2196F3", "#9C27B0"};
    private static final int MAX_NIGHTS = 30;
    private static final int MAX_CAR_DAYS = 30;

    private ChangeRoutes() {
    }

    static void register(ApiServer server) {
        Store store = server.store;
        Inventory inv = store.inventory;

        //region Air change
        server.route("POST", "travel/air/change/search", ONLINE, call -> {
            AirChangeSearchReqObj request = call.body(AirChangeSearchReqObj.class);
            Booking booking = changeable(call.user.booking(request.bookingId));
            if (request.segments == null || request.segments.isEmpty()) throw ApiException.badRequest("segments are required.");
            AirChange change = new AirChange();
            change.sessionId = store.nextId();
            change.bookingId = booking.id;
            AirChangeSearchResponse response = new AirChangeSearchResponse();
            response.sessionId = change.sessionId;
            response.segments = new ArrayList<>();
            for (AirChangeSearchSegmentReqObj wanted : request.segments) {
                SegmentAir air = airSegment(booking, wanted.airSegmentId);
                LocalDate date = QuickBookingRoutes.localTime(wanted.getDepart(), "depart").toLocalDate();
                if (date.isBefore(LocalDate.now())) throw ApiException.badRequest("The new date is in the past.");
                Flight first = air.flights.get(0);
                Flight last = air.flights.get(air.flights.size() - 1);
                String from = first.departAirportLocation.name.code;
                String to = last.arriveAirportLocation.name.code;
                BigDecimal currentCost = currentCost(inv, air, from, to);
                AirAvailabilitySegment segment = new AirAvailabilitySegment();
                segment.segmentNo = wanted.segmentNo;
                segment.departAirport = first.departAirportLocation.name;
                segment.arriveAirport = last.arriveAirportLocation.name;
                segment.depart = QuickBookingRoutes.at(date.atStartOfDay(ZoneId.of(first.departAirportLocation.timezone)));
                segment.fares = new ArrayList<>();
                segment.flights = new ArrayList<>();
                for (QuickBookingRoutes.Departure departure : QuickBookingRoutes.departures(store, from, to, date)) {
                    AirAvailabilityFlight flight = new AirAvailabilityFlight();
                    flight.id = store.nextId();
                    flight.totalTravelTime = Time.valueOf(departure.route.minutes * 60_000L);
                    flight.totalFlyingTime = flight.totalTravelTime;
                    flight.stops = 0;
                    flight.legs = new ArrayList<>();
                    flight.legs.add(leg(store, departure, flight));
                    flight.fareBands = new ArrayList<>();
                    int band = 0;
                    for (Inventory.FareClass fareClass : inv.fareClasses) {
                        AirChange.Offer offer = new AirChange.Offer();
                        offer.segmentNo = wanted.segmentNo;
                        offer.airSegmentId = air.id;
                        offer.flightId = flight.id;
                        offer.departure = departure;
                        offer.fareClass = fareClass;
                        offer.currentCost = currentCost;
                        offer.fare = new AirAvailabilityFare();
                        offer.fare.id = store.nextId();
                        offer.fare.clazz = QuickBookingRoutes.codeName(fareClass.code, fareClass.cabinClass);
                        offer.fare.cost = departure.route.price.multiply(fareClass.factor).setScale(0, RoundingMode.HALF_UP);
                        offer.fare.costDifference = offer.fare.cost.subtract(currentCost);
                        offer.fare.basis = fareClass.basis;
                        offer.fare.checkedBaggage = fareClass.bags > 0 ? CheckedBaggageTypes.Yes : CheckedBaggageTypes.No;
                        offer.fare.restriction = fareClass.restriction;
                        offer.fare.meal = fareClass.meal;
                        offer.fare.upgradable = fareClass.upgradable;
                        offer.fare.instantPurchase = fareClass.instantPurchase;
                        BigDecimal max = limits(store).maxAirFare;
                        offer.fare.breaksPolicy = max != null && offer.fare.cost.compareTo(max) > 0;
                        offer.fare.returnFare = false;
                        segment.fares.add(offer.fare);
                        change.offers.put(offer.fare.id, offer);
                        FareBand fareBand = new FareBand();
                        fareBand.name = fareClass.name;
                        fareBand.color = BAND_COLOURS[band++ % BAND_COLOURS.length];
                        fareBand.fares = new ArrayList<>();
                        FlightFare flightFare = new FlightFare();
                        flightFare.fareId = offer.fare.id;
                        fareBand.fares.add(flightFare);
                        flight.fareBands.add(fareBand);
                    }
                    segment.flights.add(flight);
                }
                if (!segment.fares.isEmpty()) {
                    segment.fares.stream().min((a, b) -> a.cost.compareTo(b.cost)).get().bestFare = true;
                }
                response.segments.add(segment);
            }
            call.user.airChanges.put(change.sessionId, change);
            return response;
        });

        server.route("GET", "travel/air/change/rules/{bookingId}/{sessionId}/fare/{fareId}", ONLINE, call -> {
            AirChange change = session(call.user, call.pathInt("bookingId"), call.pathInt("sessionId"));
            AirChange.Offer offer = change.offers.get(call.pathInt("fareId"));
            if (offer == null) throw ApiException.notFound("Session " + change.sessionId + " has no fare " + call.pathInt("fareId") + ".");
            AirChangeRulesResponse response = new AirChangeRulesResponse();
            response.bookingId = change.bookingId;
            response.sessionId = change.sessionId;
            response.fareRules = new ArrayList<>();
            FareRules rules = new FareRules();
            rules.fareId = offer.fare.id;
            rules.rules = new ArrayList<>();
            rules.rules.add(paragraph(offer.fareClass.name + " (" + offer.fareClass.basis + ")", offer.fareClass.rules));
            List<String> restriction = new ArrayList<>();
            restriction.add(offer.fareClass.restriction);
            rules.rules.add(paragraph("Restrictions", restriction));
            response.fareRules.add(rules);
            return response;
        });

        server.route("POST", "travel/air/change/validate", ONLINE, call -> {
            AirChangeValidateReqObj request = call.body(AirChangeValidateReqObj.class);
            AirChange change = session(call.user, request.bookingId, request.sessionId);
            Booking booking = changeable(call.user.booking(request.bookingId));
            if (request.fares == null || request.fares.isEmpty()) throw ApiException.badRequest("fares are required.");
            List<AirChange.Offer> chosen = new ArrayList<>();
            for (ValidateFlightFare fare : request.fares) {
                AirChange.Offer offer = change.offers.get(fare.fareId);
                if (offer == null || offer.flightId != fare.flightId || offer.segmentNo != fare.segmentNo) {
                    throw ApiException.badRequest("Fare " + fare.fareId + " is not offered on flight " + fare.flightId
                            + " for segment " + fare.segmentNo + ".");
                }
                if (chosen.stream().anyMatch(o -> o.airSegmentId == offer.airSegmentId)) {
                    throw ApiException.badRequest("Only one fare per segment may be chosen.");
                }
                chosen.add(offer);
            }
            AirChangeValidateResponse response = new AirChangeValidateResponse();
            response.bookingId = booking.id;
            response.sessionId = change.sessionId;
            response.fareIncrease = BigDecimal.ZERO;
            response.airlineFee = BigDecimal.ZERO;
            response.agencyFee = inv.agencyChangeFee;
            boolean breaks = false;
            for (AirChange.Offer offer : chosen) {
                response.fareIncrease = response.fareIncrease.add(offer.fare.costDifference);
                Inventory.FareClass booked = bookedClass(inv, airSegment(booking, offer.airSegmentId));
                if (booked != null) response.airlineFee = response.airlineFee.add(booked.changeFee);
                response.mustAcceptFareRules |= offer.fareClass.changeFee.signum() > 0;
                breaks |= offer.fare.breaksPolicy;
            }
            response.totalCost = response.fareIncrease.max(BigDecimal.ZERO).add(response.airlineFee).add(response.agencyFee);
            if (breaks) {
                response.breaksPolicy = paragraph("Outside the travel policy",
                        List.of("The new fare is over the policy limit of " + limits(store).maxAirFare + "."));
                response.breakPolicyReasons = new ArrayList<>(inv.breakPolicyReasons);
            }
            response.flightUpgradeOptions = new ArrayList<>();
            for (ValidateFlightFare fare : request.fares) {
                if (!fare.includeUpgradeOptions) continue;
                AirChange.Offer offer = change.offers.get(fare.fareId);
                FlightFareUpgradeOption upgrades = new FlightFareUpgradeOption();
                upgrades.flightId = fare.flightId;
                upgrades.segmentNo = fare.segmentNo;
                upgrades.options = new ArrayList<>();
                for (AirChange.Offer other : change.offers.values()) {
                    if (other.flightId != offer.flightId || other.fare.cost.compareTo(offer.fare.cost) <= 0) continue;
                    FareUpgradeOption option = new FareUpgradeOption();
                    option.fareId = other.fare.id;
                    option.cost = other.fare.cost.subtract(offer.fare.cost);
                    option.restrictions = other.fareClass.restriction;
                    option.description = other.fareClass.name + " (" + other.fareClass.cabinClass + ")";
                    option.checkedBaggage = other.fare.checkedBaggage;
                    option.meal = other.fareClass.meal;
                    upgrades.options.add(option);
                }
                upgrades.options.sort((a, b) -> a.cost.compareTo(b.cost));
                if (!upgrades.options.isEmpty()) response.flightUpgradeOptions.add(upgrades);
            }
            change.validated = chosen;
            change.validatedBreaksPolicy = breaks;
            response.success = true;
            response.reason = "";
            return response;
        });

        server.route("POST", "travel/air/change/book", ONLINE, call -> {
            AirChangeBookReqObj request = call.body(AirChangeBookReqObj.class);
            AirChange change = session(call.user, request.bookingId, request.sessionId);
            Booking booking = changeable(call.user.booking(request.bookingId));
            if (change.validated.isEmpty()) throw ApiException.badRequest("Validate the new fares before booking them.");
            if (change.validatedBreaksPolicy) {
                Integer reasonId = request.breakPolicyReason == null ? null : request.breakPolicyReason.reasonId;
                if (reasonId == null || inv.breakPolicyReasons.stream().noneMatch(r -> r.id == reasonId)) {
                    throw ApiException.badRequest("A reason is required for going outside the policy.");
                }
            }
            for (AirChange.Offer offer : change.validated) {
                SegmentAir air = airSegment(booking, offer.airSegmentId);
                String locator = air.flights.get(0).vendorLocator;
                air.flights = new ArrayList<>();
                air.flights.add(flight(store, offer, locator));
                air.totalTravelTime = Time.valueOf(offer.departure.route.minutes * 60_000L);
                air.totalFlyingTime = air.totalTravelTime;
            }
            call.user.airChanges.remove(change.sessionId);
            call.user.bookingsUpdated = System.currentTimeMillis();
            AirChangeBookResponse response = new AirChangeBookResponse();
            response.success = true;
            response.reason = "";
            response.bookingId = booking.id;
            return response;
        });
        //endregion

        //region Hotel and car
        server.route("POST", "travel/hotel/changedates", ONLINE, call -> {
            HotelChangeDatesReqObj request = call.body(HotelChangeDatesReqObj.class);
            Booking booking = changeable(call.user.booking(request.bookingId));
            Segment segment = booking.getSegmentById(true, request.hotelSegmentId, null);
            if (!(segment instanceof SegmentHotel)) {
                throw ApiException.notFound("Booking " + booking.id + " has no hotel " + request.hotelSegmentId + ".");
            }
            SegmentHotel hotel = (SegmentHotel) segment;
            segmentChangeable(hotel);
            LocalDate checkIn = QuickBookingRoutes.localTime(request.getCheckIn(), "checkIn").toLocalDate();
            LocalDate checkOut = QuickBookingRoutes.localTime(request.getCheckOut(), "checkOut").toLocalDate();
            int nights = (int) ChronoUnit.DAYS.between(checkIn, checkOut);
            if (checkIn.isBefore(LocalDate.now())) throw ApiException.badRequest("The check-in date is in the past.");
            if (nights < 1 || nights > MAX_NIGHTS) throw ApiException.badRequest("A stay must be from 1 to " + MAX_NIGHTS + " nights.");
            // A stay may not start before the trip's flight into the city lands, nor run past the
            // day its flight out of the city leaves.
            ZoneId zone = zone(hotel.checkIn);
            Instant newIn = checkIn.atTime(localOf(hotel.checkIn).toLocalTime()).atZone(zone).toInstant();
            Instant newOut = checkOut.atTime(localOf(hotel.checkOut).toLocalTime()).atZone(zone).toInstant();
            String city = hotel.city == null || hotel.city.name == null ? null : hotel.city.name.code;
            for (Segment other : booking.segments) {
                if (city == null || !(other instanceof SegmentAir) || CANCELLED.equals(other.status)) continue;
                for (Flight flight : ((SegmentAir) other).flights) {
                    LocalDate arrives = localOf(flight.arrive).toLocalDate();
                    LocalDate departs = localOf(flight.depart).toLocalDate();
                    if (flight.arriveAirportLocation != null && city.equals(flight.arriveAirportLocation.name.code)
                            && arrives.isAfter(checkIn) && arrives.isBefore(checkOut)) {
                        throw ApiException.badRequest("The new check-in is before flight " + flight.flightNumber + " lands on " + arrives + ".");
                    }
                    if (flight.departAirportLocation != null && city.equals(flight.departAirportLocation.name.code)
                            && departs.isAfter(checkIn) && departs.isBefore(checkOut)) {
                        throw ApiException.badRequest("The new check-out is after flight " + flight.flightNumber + " leaves on " + departs + ".");
                    }
                }
            }
            hotel.checkIn = QuickBookingRoutes.at(newIn.atZone(zone));
            hotel.checkOut = QuickBookingRoutes.at(newOut.atZone(zone));
            hotel.duration = nights;
            hotel.durationDescription = nights + (nights == 1 ? " night" : " nights");
            call.user.bookingsUpdated = System.currentTimeMillis();
            return new StatusResponse();
        });

        server.route("POST", "travel/car/change/search", ONLINE, call -> {
            CarChangeSearchReqObj request = call.body(CarChangeSearchReqObj.class);
            SegmentCar car = null;
            Booking owner = null;
            for (Booking booking : call.user.bookings) {
                for (Segment segment : booking.segments) {
                    if (segment instanceof SegmentCar && segment.id == request.id) {
                        car = (SegmentCar) segment;
                        owner = booking;
                    }
                }
            }
            if (car == null) throw ApiException.notFound("There is no car booking " + request.id + ".");
            changeable(owner);
            segmentChangeable(car);
            ZoneId pickupZone = zone(car.pickup);
            ZoneId dropOffZone = zone(car.dropOff);
            ZonedDateTime pickup = QuickBookingRoutes.localTime(request.getPickup(), "pickup").atZone(pickupZone);
            ZonedDateTime dropOff = QuickBookingRoutes.localTime(request.getDropOff(), "dropOff").atZone(dropOffZone);
            if (pickup.toInstant().isBefore(Instant.now())) throw ApiException.badRequest("The new pick-up time is in the past.");
            if (!dropOff.toInstant().isAfter(pickup.toInstant().plus(Duration.ofHours(1)))) {
                throw ApiException.badRequest("The drop-off must be at least an hour after the pick-up.");
            }
            long hours = Duration.between(pickup.toInstant(), dropOff.toInstant()).toHours();
            int days = (int) Math.max(1, (hours + 23) / 24);
            if (days > MAX_CAR_DAYS) throw ApiException.badRequest("A hire may last at most " + MAX_CAR_DAYS + " days.");
            car.pickup = QuickBookingRoutes.at(pickup);
            car.dropOff = QuickBookingRoutes.at(dropOff);
            car.duration = days;
            car.durationDescription = days + (days == 1 ? " day" : " days");
            call.user.bookingsUpdated = System.currentTimeMillis();
            return new StatusResponse();
        });
        //endregion
    }

    //region Helpers

    private static Booking changeable(Booking booking) {
        if (!booking.change || CANCELLED.equals(booking.status)) {
            throw new ApiException(400, "not_changeable", "Booking " + booking.id + " cannot be changed.");
        }
        return booking;
    }

    private static void segmentChangeable(Segment segment) {
        if (!segment.change || CANCELLED.equals(segment.status)) {
            throw new ApiException(400, "not_changeable", "Segment " + segment.id + " cannot be changed.");
        }
    }

    private static SegmentAir airSegment(Booking booking, int airSegmentId) {
        for (Segment segment : booking.segments) {
            if (segment instanceof SegmentAir && segment.id == airSegmentId) {
                segmentChangeable(segment);
                if (((SegmentAir) segment).flights == null || ((SegmentAir) segment).flights.isEmpty()) {
                    throw ApiException.badRequest("Segment " + airSegmentId + " has no flights.");
                }
                return (SegmentAir) segment;
            }
        }
        throw ApiException.notFound("Booking " + booking.id + " has no air segment " + airSegmentId + ".");
    }

    private static AirChange session(UserAccount user, int bookingId, int sessionId) {
        user.booking(bookingId);
        AirChange change = user.airChanges.get(sessionId);
        if (change == null || change.bookingId != bookingId) {
            throw ApiException.notFound("There is no change session " + sessionId + " for booking " + bookingId + ".");
        }
        return change;
    }

    private static Inventory.Limits limits(Store store) {
        for (Policy policy : store.reference.policies) {
            if (policy.recommended) return store.inventory.limits(policy.id);
        }
        return new Inventory.Limits();
    }

    /** The fare class the segment was booked in, matched on the class code. */
    private static Inventory.FareClass bookedClass(Inventory inv, SegmentAir air) {
        Flight flight = air.flights.get(0);
        for (Inventory.FareClass fareClass : inv.fareClasses) {
            if (flight.clazz != null && fareClass.code.equalsIgnoreCase(flight.clazz.code)) return fareClass;
        }
        return null;
    }

    /** What the booked segment costs today on the schedule, in the class it was booked in. */
    private static BigDecimal currentCost(Inventory inv, SegmentAir air, String from, String to) {
        Inventory.FareClass booked = bookedClass(inv, air);
        BigDecimal factor = booked == null ? BigDecimal.ONE : booked.factor;
        for (Inventory.Route route : inv.schedule) {
            if (route.from.equalsIgnoreCase(from) && route.to.equalsIgnoreCase(to)) {
                return route.price.multiply(factor).setScale(0, RoundingMode.HALF_UP);
            }
        }
        return BigDecimal.ZERO;
    }

    private static AirAvailabilityFlightLeg leg(Store store, QuickBookingRoutes.Departure departure, AirAvailabilityFlight flight) {
        Inventory.Airline airline = store.inventory.airline(departure.route.airline);
        AirAvailabilityFlightLeg leg = new AirAvailabilityFlightLeg();
        leg.id = flight.id;
        leg.flyingTime = flight.totalFlyingTime;
        leg.depart = QuickBookingRoutes.at(departure.depart);
        leg.arrive = QuickBookingRoutes.at(departure.arrive);
        leg.departAirport = QuickBookingRoutes.airport(store, departure.route.from).name;
        leg.arriveAirport = QuickBookingRoutes.airport(store, departure.route.to).name;
        leg.airline = QuickBookingRoutes.codeName(airline.code, airline.name);
        leg.flightNumber = departure.flightNumber;
        leg.aircraft = QuickBookingRoutes.codeName(null, departure.route.aircraft);
        return leg;
    }

    private static Flight flight(Store store, AirChange.Offer offer, String locator) {
        QuickBookingRoutes.Departure departure = offer.departure;
        Inventory.Airline airline = store.inventory.airline(departure.route.airline);
        Location from = QuickBookingRoutes.airport(store, departure.route.from);
        Location to = QuickBookingRoutes.airport(store, departure.route.to);
        Flight flight = new Flight();
        flight.id = store.nextId();
        flight.vendorLocator = locator;
        flight.sequenceNo = 1;
        flight.stops = 0;
        flight.depart = QuickBookingRoutes.at(departure.depart);
        flight.arrive = QuickBookingRoutes.at(departure.arrive);
        flight.airline = QuickBookingRoutes.codeName(airline.code, airline.name);
        flight.flightNumber = departure.flightNumber;
        flight.aircraft = QuickBookingRoutes.codeName(null, departure.route.aircraft);
        flight.clazz = QuickBookingRoutes.codeName(offer.fareClass.code, offer.fareClass.cabinClass);
        flight.mealsServed = offer.fareClass.meal;
        flight.fareBasis = offer.fareClass.basis;
        flight.checkedBaggage = offer.fare.checkedBaggage;
        flight.flyingTime = Time.valueOf(departure.route.minutes * 60_000L);
        flight.departAirportLocation = from;
        flight.arriveAirportLocation = to;
        flight.departCityLocation = from;
        flight.arriveCityLocation = to;
        flight.distanceOfFlightInKm = TravelRoutes.distanceKm(from.mapLocation, to.mapLocation);
        return flight;
    }

    private static ZoneId zone(LocationDateTime time) {
        return time != null && time.timeZone != null ? ZoneId.of(time.timeZone.code) : ZoneId.systemDefault();
    }

    private static LocalDateTime localOf(LocationDateTime time) {
        return LocalDateTime.parse(time.getLocal().substring(0, 19));
    }

    private static Paragraph paragraph(String heading, List<String> lines) {
        Paragraph paragraph = new Paragraph();
        paragraph.heading = heading;
        paragraph.lines = new ArrayList<>(lines);
        return paragraph;
    }
    //endregion
}
