/*
 * Part of the stand-in for the app's API server (see ApiServer): builds the travel-day (concierge)
 * cards from the user's next trip and the current time.
 */
package com.melmevik.Serko.server;

import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.CheckItem;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.Location;
import com.melmevik.Serko.api.LocationDateTime;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.PreferredTransport;
import com.melmevik.Serko.api.Range;
import com.melmevik.Serko.api.Rating;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentCar;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.SegmentTransfer;
import com.melmevik.Serko.api.Taxi;
import com.melmevik.Serko.api.TimeToGate;
import com.melmevik.Serko.api.TimeToGateDetails;
import com.melmevik.Serko.api.TravellerExperience;
import com.melmevik.Serko.api.WeatherDayReport;
import com.melmevik.Serko.api.WeatherReport;
import com.melmevik.Serko.api.conciergecards.AdvertisingCard;
import com.melmevik.Serko.api.conciergecards.AirportTransitCard;
import com.melmevik.Serko.api.conciergecards.CarDetailCard;
import com.melmevik.Serko.api.conciergecards.CarDropOff;
import com.melmevik.Serko.api.conciergecards.CarPickUp;
import com.melmevik.Serko.api.conciergecards.ChangeFlightCard;
import com.melmevik.Serko.api.conciergecards.CheckListCard;
import com.melmevik.Serko.api.conciergecards.ConfigurationCard;
import com.melmevik.Serko.api.conciergecards.FlightDetailCard;
import com.melmevik.Serko.api.conciergecards.GateOnTimeCard;
import com.melmevik.Serko.api.conciergecards.HotelCheckIn;
import com.melmevik.Serko.api.conciergecards.HotelCheckOut;
import com.melmevik.Serko.api.conciergecards.HotelDetailCard;
import com.melmevik.Serko.api.conciergecards.HotelTransitCard;
import com.melmevik.Serko.api.conciergecards.TransferDetailCard;
import com.melmevik.Serko.api.conciergecards.TransferFromAirport;
import com.melmevik.Serko.api.conciergecards.TransferToAirport;
import com.melmevik.Serko.api.conciergecards.TravelPreparationCard;
import com.melmevik.Serko.api.enums.CheckItemTypes;
import com.melmevik.Serko.api.enums.ConciergeCardTypes;
import com.melmevik.Serko.api.enums.FlightStatus;
import com.melmevik.Serko.api.enums.RatingColour;
import com.melmevik.Serko.api.enums.WeatherConditions;
import com.melmevik.Serko.api.requests.ConciergeCardsReqObj;
import com.melmevik.Serko.api.responses.ConciergeCardsResponse;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ConciergeCards {
    /** Cards are issued for this long; the app polls again after that. */
    private static final Duration VALIDITY = Duration.ofMinutes(15);
    private static final Duration DAY = Duration.ofHours(24);

    private ConciergeCards() {
    }

    static ConciergeCardsResponse build(Store store, UserAccount user, ConciergeCardsReqObj request, Instant now) {
        ConciergeCardsResponse response = new ConciergeCardsResponse();
        response.issuedUtc = utc(now);
        response.expiresUtc = utc(now.plus(VALIDITY));
        response.temperatureUnits = request.temperatureUnits;
        response.windspeedUnits = request.windspeedUnits;
        response.coordinates = request.coordinates;
        response.cards = new ArrayList<>();
        if (request.includeBookings) response.bookings = new ArrayList<>(user.bookings);

        Booking trip = nextTrip(user, now);
        if (trip == null) return response;

        Instant tripStart = start(trip.segments.get(0));
        if (now.isBefore(tripStart)) {
            TravelPreparationCard preparation = card(new TravelPreparationCard(), ConciergeCardTypes.TravelPreparation,
                    "Get ready for " + trip.name, now);
            preparation.bookingId = trip.id;
            preparation.destination = trip.mainDestination;
            SegmentAir firstAir = (SegmentAir) trip.getSegmentByType(com.melmevik.Serko.api.enums.SegmentTypes.Air, 0);
            if (firstAir != null && !firstAir.flights.isEmpty()) preparation.checkedBaggage = firstAir.flights.get(0).checkedBaggage;
            preparation.destination = destination(trip.mainDestination);
            preparation.destinationInfo = preparation.destination.cityRating;
            preparation.weatherReport = forecast(trip.mainDestination, deviceDate(request, now), request);
            response.cards.add(preparation);
        }
        response.cards.add(checkList(trip, now));

        for (Segment segment : trip.segments) {
            if ("Cancelled".equals(segment.status)) continue;
            if (segment instanceof SegmentAir) {
                airCards(store, trip, (SegmentAir) segment, request, user, now, response.cards);
            } else if (segment instanceof SegmentHotel) {
                hotelCards(store, trip, (SegmentHotel) segment, now, response.cards);
            } else if (segment instanceof SegmentCar) {
                carCards(trip, (SegmentCar) segment, now, response.cards);
            } else if (segment instanceof SegmentTransfer) {
                transferCard((SegmentTransfer) segment, now, response.cards);
            }
        }
        response.cards.add(configuration(user, now));
        response.cards.add(advertising(trip, now));
        return response;
    }

    /** The earliest booking, not cancelled, that has not ended yet. */
    static Booking nextTrip(UserAccount user, Instant now) {
        Booking next = null;
        for (Booking booking : user.bookings) {
            if ("Cancelled".equals(booking.status) || booking.segments == null || booking.segments.isEmpty()) continue;
            if (end(booking.segments.get(booking.segments.size() - 1)).isBefore(now)) continue;
            if (next == null || start(booking.segments.get(0)).isBefore(start(next.segments.get(0)))) next = booking;
        }
        return next;
    }

    private static CheckListCard checkList(Booking trip, Instant now) {
        CheckListCard card = card(new CheckListCard(), ConciergeCardTypes.CheckList, "Trip checklist", now);
        card.items = new ArrayList<>();
        CheckItem status = item(CheckItemTypes.BookingStatus, trip.id, 0, trip.status);
        status.status = trip.status;
        status.agency = trip.agency;
        status.authoriser = trip.authoriser;
        card.items.add(status);
        for (Segment segment : trip.segments) {
            if ("Cancelled".equals(segment.status)) continue;
            if (segment instanceof SegmentAir) {
                card.items.add(item(CheckItemTypes.FrequentFlyer, trip.id, segment.id, numbers(trip.frequentFlyerMemberships)));
                for (Flight flight : ((SegmentAir) segment).flights) {
                    if (((SegmentAir) segment).canSelectSeat) {
                        card.items.add(item(CheckItemTypes.ReserveSeat, trip.id, segment.id, flight.seatingRequirements));
                    }
                }
                if (((SegmentAir) segment).onlineCheckin != null && ((SegmentAir) segment).onlineCheckin.onlineCheckinSupported) {
                    card.items.add(item(CheckItemTypes.AirOnlineCheckin, trip.id, segment.id, ((SegmentAir) segment).onlineCheckin));
                }
            } else if (segment instanceof SegmentHotel) {
                card.items.add(item(CheckItemTypes.HotelLoyalty, trip.id, segment.id, numbers(trip.hotelLoyaltyMemberships)));
            } else if (segment instanceof SegmentCar) {
                card.items.add(item(CheckItemTypes.CarLoyalty, trip.id, segment.id, numbers(trip.carLoyaltyMemberships)));
            }
        }
        return card;
    }

    private static void airCards(Store store, Booking trip, SegmentAir air, ConciergeCardsReqObj request, UserAccount user, Instant now, List<ConciergeCard> cards) {
        for (Flight flight : air.flights) {
            Instant depart = instant(flight.depart);
            Instant arrive = instant(flight.arrive);
            if (now.isBefore(depart) && now.isAfter(depart.minus(DAY)) || now.isAfter(depart) && now.isBefore(arrive)) {
                FlightDetailCard detail = card(new FlightDetailCard(), ConciergeCardTypes.FlightDetail,
                        flight.airline.name + " " + flight.flightNumber, now);
                detail.bookingId = trip.id;
                detail.bookingStatus = trip.status;
                detail.flightSequence = flight.sequenceNo;
                detail.air = air;
                detail.agency = trip.agency;
                detail.authoriser = trip.authoriser;
                detail.happy = flight.rating;
                detail.flightStatus = store.reference.flightStatus.getOrDefault(flight.id, FlightStatus.OnTime);
                detail.terminal = flight.departureTerminal;
                detail.gate = flight.departureGate;
                detail.checkInDesk = flight.airline.name + " check-in, " + (flight.departureTerminal == null ? "main terminal" : "terminal " + flight.departureTerminal);
                detail.setBoarding(shifted(flight.depart, 0, -30).getLocal());
                detail.frequentFlyerMemberships = trip.frequentFlyerMemberships;
                cards.add(detail);
            }
            if (now.isBefore(depart) && now.isAfter(depart.minus(DAY)) && air.change) {
                ChangeFlightCard change = card(new ChangeFlightCard(), ConciergeCardTypes.ChangeFlight, "Change flight", now);
                change.bookingId = trip.id;
                change.air = air;
                change.depart = flight.depart;
                change.departEarlier = shifted(flight.depart, -2);
                change.departLater = shifted(flight.depart, 2);
                cards.add(change);
            }
            if (now.isBefore(depart) && now.isAfter(depart.minus(Duration.ofHours(4)))) {
                GateOnTimeCard gate = card(new GateOnTimeCard(), ConciergeCardTypes.GateOnTime, "Be at the gate on time", now);
                gate.bookingId = trip.id;
                gate.air = air;
                gate.travelTimesToGate = new ArrayList<>();
                gate.travelTimesToGate.add(timeToGate(request, user, flight, now));
                cards.add(gate);
            }
            if (now.isAfter(arrive) && now.isBefore(arrive.plus(Duration.ofHours(2))) && flight.arriveAirportLocation != null) {
                AirportTransitCard transit = card(new AirportTransitCard(), ConciergeCardTypes.AirportTransit,
                        "Arrived at " + flight.arriveAirportLocation.name.name, now);
                transit.name = flight.arriveAirportLocation.name.name;
                transit.coordinates = flight.arriveAirportLocation.mapLocation;
                transit.taxis = taxis(store, transit.coordinates);
                cards.add(transit);
            }
        }
    }

    private static void hotelCards(Store store, Booking trip, SegmentHotel hotel, Instant now, List<ConciergeCard> cards) {
        Instant checkIn = instant(hotel.checkIn);
        Instant checkOut = instant(hotel.checkOut);
        HotelDetailCard card = null;
        if (now.isBefore(checkIn) && now.isAfter(checkIn.minus(DAY))) {
            card = card(new HotelCheckIn(), ConciergeCardTypes.HotelCheckIn, "Check in at " + hotel.hotel.name, now);
        } else if (now.isBefore(checkOut) && now.isAfter(checkOut.minus(DAY))) {
            card = card(new HotelCheckOut(), ConciergeCardTypes.HotelCheckOut, "Check out of " + hotel.hotel.name, now);
        } else if (now.isAfter(checkIn) && now.isBefore(checkOut)) {
            card = card(new HotelDetailCard(), ConciergeCardTypes.HotelDetail, hotel.hotel.name, now);
        }
        if (card == null) return;
        card.bookingId = trip.id;
        card.bookingStatus = trip.status;
        card.hotel = hotel;
        card.loyaltyMemberships = trip.hotelLoyaltyMemberships;
        cards.add(card);
        if (card instanceof HotelCheckIn && hotel.hotelLocation != null) {
            HotelTransitCard transit = card(new HotelTransitCard(), ConciergeCardTypes.HotelTransit, "Getting to " + hotel.hotel.name, now);
            transit.name = hotel.hotel.name;
            transit.coordinates = hotel.hotelLocation;
            transit.taxis = taxis(store, hotel.hotelLocation);
            cards.add(transit);
        }
    }

    /**
     * When to leave for the airport: the way there (the chosen transport, else the profile's)
     * from the device's coordinates, plus check-in and the walk to the gate before departure.
     * Without coordinates the time can't be worked out and the rating is Unknown.
     */
    private static TimeToGate timeToGate(ConciergeCardsReqObj request, UserAccount user, Flight flight, Instant now) {
        TimeToGate time = new TimeToGate();
        time.groundTransportType = request.groundTransportType;
        if (time.groundTransportType == null) {
            TravellerExperience experience = user.profile.travellerExperience;
            time.groundTransportType = experience != null && "SelfDrive".equals(experience.preferredTransport)
                    ? PreferredTransport.SelfDrive : PreferredTransport.Taxi;
        }
        time.timeToGateDetails = new TimeToGateDetails();
        GeoLocation airport = flight.departAirportLocation == null ? null : flight.departAirportLocation.mapLocation;
        if (request.coordinates == null || airport == null) {
            time.rating = RatingColour.Unknown;
            time.topMessage1 = "Location unknown";
            time.bottomMessage = "Turn on location to see when to leave.";
            return time;
        }
        double km = TravelRoutes.distanceKm(request.coordinates, airport);
        boolean drive = time.groundTransportType == PreferredTransport.SelfDrive;
        // Road speed 40 km/h, plus 10 minutes to find a taxi or 20 to park.
        Duration travel = Duration.ofMinutes(Math.round(km * 60 / 40) + (drive ? 20 : 10));
        Instant depart = instant(flight.depart);
        Instant mustLeaveBy = depart.minus(Duration.ofMinutes(45)).minus(travel);
        Instant shouldLeaveBy = mustLeaveBy.minus(Duration.ofMinutes(30));
        ZoneOffset device = deviceOffset(request);
        time.timeToGateDetails.setMustLeaveBy(Store.LOCAL.format(mustLeaveBy.atOffset(device)));
        time.timeToGateDetails.setShouldLeaveBy(Store.LOCAL.format(shouldLeaveBy.atOffset(device)));
        if (now.isBefore(shouldLeaveBy)) {
            time.rating = RatingColour.Green;
            time.topMessage1 = "Leave by";
            time.setDisplayTime(Store.LOCAL.format(shouldLeaveBy.atOffset(device)));
        } else if (now.isBefore(mustLeaveBy)) {
            time.rating = RatingColour.Orange;
            time.topMessage1 = "Leave now";
        } else {
            time.rating = RatingColour.Red;
            time.topMessage1 = "You may miss your flight";
            time.bottomMessage = "Call your agent to change it.";
            return time;
        }
        time.topMessage2 = (drive ? "Driving: " : "By taxi: ") + travel.toMinutes() + " min to the airport. ";
        return time;
    }

    /** The traveller's alert choice (experience rating) from the profile. */
    private static ConfigurationCard configuration(UserAccount user, Instant now) {
        ConfigurationCard card = card(new ConfigurationCard(), ConciergeCardTypes.Configuration, "Your travel alerts", now);
        TravellerExperience experience = user.profile.travellerExperience;
        if (experience != null && experience.experienceRating != null && experience.experienceRating.matches("\\d+")) {
            card.experienceRating = Integer.parseInt(experience.experienceRating);
        }
        return card;
    }

    /** The offer shown for the trip's destination. */
    private static AdvertisingCard advertising(Booking trip, Instant now) {
        AdvertisingCard card = card(new AdvertisingCard(), ConciergeCardTypes.Advertising, "Offers in " + trip.mainDestination.name.name, now);
        card.url = "http://localhost:8089/offers/" + trip.mainDestination.name.code.toLowerCase();
        return card;
    }

    /** The destination with its city rating (a copy: the booking's own stays as it is). */
    private static Location destination(Location city) {
        Location copy = new Location();
        copy.timezone = city.timezone;
        copy.name = city.name;
        copy.country = city.country;
        copy.mapLocation = city.mapLocation;
        copy.cityRating = city.cityRating;
        if (copy.cityRating == null) {
            copy.cityRating = new Rating();
            copy.cityRating.description = city.name.name + ", " + city.country.name
                    + ": a safe city for travellers; take the usual care at night.";
        }
        return copy;
    }

    /**
     * A four-day forecast for the city from the device's today: a steady pattern worked out from
     * the city's position and the date, so the same day always reads the same.
     */
    private static WeatherReport forecast(Location city, LocalDate today, ConciergeCardsReqObj request) {
        WeatherConditions[] pattern = {WeatherConditions.Sunny, WeatherConditions.PartlyCloudy,
                WeatherConditions.Rain, WeatherConditions.Cloudy, WeatherConditions.MostlySunny};
        String[] words = {"Sunny", "Partly cloudy", "Rain", "Cloudy", "Mostly sunny"};
        WeatherReport report = new WeatherReport();
        report.temperatureUnits = request.temperatureUnits;
        report.windspeedUnits = request.windspeedUnits;
        report.days = new ArrayList<>();
        double latitude = city.mapLocation == null ? 0 : city.mapLocation.latitude;
        for (int i = 0; i < 4; i++) {
            LocalDate date = today.plusDays(i);
            int n = (int) ((date.toEpochDay() + Math.round(Math.abs(latitude))) % pattern.length);
            WeatherDayReport day = new WeatherDayReport();
            day.setDate(date.toString());
            day.conditions = pattern[n].name();
            day.description = words[n];
            int warm = 30 - (int) Math.round(Math.abs(latitude) / 3) - (n == 2 ? 4 : 0);
            day.temperature = new Range();
            day.temperature.minimum = BigDecimal.valueOf(warm - 8);
            day.temperature.maximum = BigDecimal.valueOf(warm);
            report.days.add(day);
        }
        return report;
    }

    /** The device's offset from the request's local time (ISO with offset), else UTC. */
    private static ZoneOffset deviceOffset(ConciergeCardsReqObj request) {
        try {
            return OffsetDateTime.parse(request.localDateTime).getOffset();
        } catch (RuntimeException e) {
            return ZoneOffset.UTC;
        }
    }

    private static LocalDate deviceDate(ConciergeCardsReqObj request, Instant now) {
        return now.atOffset(deviceOffset(request)).toLocalDate();
    }

    private static void carCards(Booking trip, SegmentCar car, Instant now, List<ConciergeCard> cards) {
        Instant pickup = instant(car.pickup);
        Instant dropOff = instant(car.dropOff);
        CarDetailCard card = null;
        if (now.isBefore(pickup) && now.isAfter(pickup.minus(DAY))) {
            card = card(new CarPickUp(), ConciergeCardTypes.CarPickUp, "Pick up your car", now);
        } else if (now.isBefore(dropOff) && now.isAfter(dropOff.minus(DAY))) {
            card = card(new CarDropOff(), ConciergeCardTypes.CarDropOff, "Return your car", now);
        } else if (now.isAfter(pickup) && now.isBefore(dropOff)) {
            card = card(new CarDetailCard(), ConciergeCardTypes.CarDetail, car.carCompany.name, now);
        }
        if (card == null) return;
        card.bookingId = trip.id;
        card.bookingStatus = trip.status;
        card.car = car;
        card.loyaltyMemberships = trip.carLoyaltyMemberships;
        cards.add(card);
    }

    private static void transferCard(SegmentTransfer transfer, Instant now, List<ConciergeCard> cards) {
        Instant pickup = instant(transfer.pickupTime);
        if (!now.isBefore(pickup) || !now.isAfter(pickup.minus(DAY))) return;
        boolean fromAirport = transfer.airportCity != null && transfer.airportCity.mapLocation != null
                && transfer.pickupLocation != null
                && TravelRoutes.distanceKm(transfer.pickupLocation, transfer.airportCity.mapLocation) < 5;
        TransferDetailCard card = fromAirport
                ? card(new TransferFromAirport(), ConciergeCardTypes.FromAirportTransfer, "Transfer from the airport", now)
                : card(new TransferToAirport(), ConciergeCardTypes.ToAirportTransfer, "Transfer to the airport", now);
        Location airport = transfer.airportCity;
        if (airport != null) {
            card.airportName = airport.name.name;
            card.airport = airport.name;
            card.airportLocation = airport.mapLocation;
        }
        card.pickupTime = transfer.pickupTime;
        card.flightNo = transfer.linkedFlightNo;
        card.pickupLocation = transfer.pickupLocation;
        card.dropOffLocation = transfer.dropOffLocation;
        card.pickupLocationAddress = transfer.pickupLocationAddress;
        card.dropOffLocationAddress = transfer.dropOffLocationAddress;
        card.pickupArrangement = transfer.pickupArrangement;
        card.pickupArrangementUrl = transfer.pickupArrangementUrl;
        card.driverName = transfer.driverName;
        card.driverCarRegistration = transfer.driverCarRegistration;
        card.driverPhone = transfer.driverPhone;
        card.eTicketUrl = transfer.eTicketReceiptUrl;
        card.transferCompany = transfer.transferCompany;
        card.transferCompanyPhone = transfer.transferCompanyPhone;
        card.transferCompanyImage = transfer.transferCompanyLogo;
        card.transferSupplier = transfer.transferSupplier;
        cards.add(card);
    }

    private static List<Taxi> taxis(Store store, GeoLocation at) {
        List<Taxi> taxis = new ArrayList<>();
        if (at == null) return taxis;
        for (Reference.TaxiCompany company : store.reference.taxis) {
            if (TravelRoutes.distanceKm(at, company.base) <= company.radiusKm) taxis.add(company.taxi);
        }
        return taxis;
    }

    private static <T extends ConciergeCard> T card(T card, ConciergeCardTypes type, String heading, Instant now) {
        card.type = type;
        card.heading = heading;
        card.version = 1;
        card.issuedUtc = utc(now);
        card.expiresUtc = utc(now.plus(VALIDITY));
        return card;
    }

    private static CheckItem item(CheckItemTypes type, int bookingId, int segmentId, Object value) {
        CheckItem item = new CheckItem();
        item.type = type;
        item.bookingId = bookingId;
        item.segmentId = segmentId;
        item.value = value;
        return item;
    }

    private static String numbers(List<Membership> memberships) {
        if (memberships == null || memberships.isEmpty()) return null;
        StringBuilder text = new StringBuilder();
        for (Membership membership : memberships) {
            if (text.length() > 0) text.append(", ");
            text.append(membership.number);
        }
        return text.toString();
    }

    private static LocationDateTime shifted(LocationDateTime time, int hours) {
        return shifted(time, hours, 0);
    }

    private static LocationDateTime shifted(LocationDateTime time, int hours, int minutes) {
        Duration by = Duration.ofHours(hours).plusMinutes(minutes);
        LocationDateTime copy = new LocationDateTime();
        copy.timeZone = time.timeZone;
        copy.setLocal(Store.LOCAL.format(LocalDateTime.parse(time.getLocal().substring(0, 19)).plus(by)));
        copy.setUtc(utc(instant(time).plus(by)));
        return copy;
    }

    static Instant start(Segment segment) {
        if (segment instanceof SegmentAir) return instant(((SegmentAir) segment).flights.get(0).depart);
        if (segment instanceof SegmentHotel) return instant(((SegmentHotel) segment).checkIn);
        if (segment instanceof SegmentCar) return instant(((SegmentCar) segment).pickup);
        if (segment instanceof SegmentTransfer) return instant(((SegmentTransfer) segment).pickupTime);
        return Instant.MIN;
    }

    static Instant end(Segment segment) {
        if (segment instanceof SegmentAir) {
            List<Flight> flights = ((SegmentAir) segment).flights;
            return instant(flights.get(flights.size() - 1).arrive);
        }
        if (segment instanceof SegmentHotel) return instant(((SegmentHotel) segment).checkOut);
        if (segment instanceof SegmentCar) return instant(((SegmentCar) segment).dropOff);
        return start(segment);
    }

    /** The moment of a LocationDateTime: its utc value, or else its local value in its time zone. */
    static Instant instant(LocationDateTime time) {
        if (time.getUtc() != null) {
            return LocalDateTime.parse(time.getUtc().substring(0, 19)).toInstant(ZoneOffset.UTC);
        }
        ZoneId zone = time.timeZone != null ? ZoneId.of(time.timeZone.code) : ZoneId.systemDefault();
        return LocalDateTime.parse(time.getLocal().substring(0, 19)).atZone(zone).toInstant();
    }

    static String utc(Instant instant) {
        return Store.UTC.format(instant.atOffset(ZoneOffset.UTC));
    }

    static final Comparator<Booking> BY_START = Comparator.comparing(b ->
            b.segments == null || b.segments.isEmpty() ? Instant.MAX : start(b.segments.get(0)));
}
