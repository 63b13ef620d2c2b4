/*
 * Part of the stand-in for the app's API server (see ApiServer): the user's bookings, their
 * segments, loyalty numbers, seats, and the travel-day (concierge) cards.
 */
package com.melmevik.Serko.server;

import com.google.gson.JsonParser;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Bookings;
import com.melmevik.Serko.api.CancellationPolicy;
import com.melmevik.Serko.api.Flight;
import com.melmevik.Serko.api.IdName;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.SeatMap;
import com.melmevik.Serko.api.SeatMapColleague;
import com.melmevik.Serko.api.SeatMapRow;
import com.melmevik.Serko.api.SeatMapSeat;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentCar;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.SegmentTransfer;
import com.melmevik.Serko.api.enums.SeatRowTypes;
import com.melmevik.Serko.api.enums.SeatRowWindows;
import com.melmevik.Serko.api.enums.SeatTypes;
import com.melmevik.Serko.api.requests.ConciergeCardsReqObj;
import com.melmevik.Serko.api.requests.MembershipBookingReqObj;
import com.melmevik.Serko.api.requests.SeatChangeReqObj;
import com.melmevik.Serko.api.requests.TripRenameReqObj;
import com.melmevik.Serko.api.responses.CancellationPolicyResponse;
import com.melmevik.Serko.api.responses.ConciergeCardsResponse;
import com.melmevik.Serko.api.responses.StatusResponse;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static com.melmevik.Serko.server.ApiServer.Access.ONLINE;

final class BookingRoutes {
    private static final String CANCELLED = "Cancelled";
    private static final int SEAT_ROWS = 30;
    private static final String SEAT_LETTERS = "ABC DEF";
    private static final int EXIT_ROW = 12;

    private BookingRoutes() {
    }

    static void register(ApiServer server) {
        Reference ref = server.store.reference;

        server.route("GET", "travel/bookings", ONLINE, call -> {
            Bookings bookings = new Bookings();
            call.user.bookings.forEach(BookingRoutes::sortKeys);
            bookings.bookings.addAll(call.user.bookings);
            bookings.bookings.sort(ConciergeCards.BY_START);
            bookings.updatedTimestamp = ConciergeCards.utc(Instant.ofEpochMilli(call.user.bookingsUpdated));
            bookings.noChange = false;
            return bookings;
        });

        server.route("GET", "travel/booking/{id}", ONLINE, call -> sortKeys(call.user.booking(call.pathInt("id"))));

        server.route("PUT", "travel/booking/{id}/name", ONLINE, call -> {
            Booking booking = call.user.booking(call.pathInt("id"));
            TripRenameReqObj request = call.body(TripRenameReqObj.class);
            if (TravelRoutes.isBlank(request.name)) throw ApiException.badRequest("A trip name is required.");
            booking.name = request.name.trim();
            changed(call);
            return new StatusResponse();
        });

        server.route("DELETE", "travel/booking/{id}", ONLINE, call -> {
            Booking booking = call.user.booking(call.pathInt("id"));
            if (!booking.cancel) throw new ApiException(400, "not_cancellable", "This booking cannot be cancelled.");
            booking.status = CANCELLED;
            booking.cancel = false;
            booking.change = false;
            for (Segment segment : booking.segments) cancel(segment);
            changed(call);
            return new StatusResponse();
        });

        server.route("POST", "travel/booking/{id}/authemail", ONLINE, call -> {
            Booking booking = call.user.booking(call.pathInt("id"));
            if (!"Pending".equals(booking.status)) {
                throw new ApiException(400, "not_pending", "This booking is not waiting for authorisation.");
            }
            if (booking.authoriser == null || TravelRoutes.isBlank(booking.authoriser.email)) {
                throw new ApiException(400, "no_authoriser", "This booking has no authoriser to e-mail.");
            }
            return new StatusResponse();
        });

        //region Segments
        registerSegmentCancel(server, "travel/car", SegmentCar.class);
        registerSegmentCancel(server, "travel/hotel", SegmentHotel.class);
        registerSegmentCancel(server, "travel/transfer", SegmentTransfer.class);

        server.route("GET", "travel/hotel/{bookingId}/{segmentId}/cancellationPolicy", ONLINE, call -> {
            Booking booking = call.user.booking(call.pathInt("bookingId"));
            SegmentHotel hotel = segment(booking, call.pathInt("segmentId"), SegmentHotel.class);
            CancellationPolicy policy = new CancellationPolicy();
            policy.heading = hotel.hotel.name;
            policy.lines = new ArrayList<>();
            if (hotel.serviceComment != null) policy.lines.add(hotel.serviceComment);
            policy.lines.addAll(ref.hotelCancellationPolicy);
            CancellationPolicyResponse response = new CancellationPolicyResponse();
            response.cancellationPolicy = new ArrayList<>();
            response.cancellationPolicy.add(policy);
            return response;
        });
        //endregion

        //region Loyalty numbers on a booking
        registerBookingMemberships(server, "travel/frequentflyer", ref.frequentFlyerPrograms,
                b -> b.frequentFlyerMemberships, p -> p.frequentFlyerMemberships);
        registerBookingMemberships(server, "travel/loyalty/hotel", ref.hotelPrograms,
                b -> b.hotelLoyaltyMemberships, p -> p.hotelLoyaltyMemberships);
        registerBookingMemberships(server, "travel/loyalty/car", ref.carPrograms,
                b -> b.carLoyaltyMemberships, p -> p.carLoyaltyMemberships);
        //endregion

        //region Seats
        server.route("GET", "travel/air/seatmap/{bookingId}/{airSegmentId}", ONLINE, call -> {
            Booking booking = call.user.booking(call.pathInt("bookingId"));
            return seatMap(call.server.store, call.user, booking, flight(booking, call.pathInt("airSegmentId")));
        });

        server.route("PUT", "travel/air/seat/{bookingId}/{airSegmentId}", ONLINE, call -> {
            Booking booking = call.user.booking(call.pathInt("bookingId"));
            Flight flight = flight(booking, call.pathInt("airSegmentId"));
            if (!call.user.profile.changeSeat || !airSegmentOf(booking, flight).canSelectSeat) {
                throw new ApiException(400, "seat_not_selectable", "Seats cannot be chosen on this flight.");
            }
            String seatNumber = call.body(SeatChangeReqObj.class).seatNumber;
            SeatMapSeat seat = seatNumber == null ? null : findSeat(seatMap(call.server.store, call.user, booking, flight), seatNumber.trim().toUpperCase());
            if (seat == null) throw ApiException.badRequest("There is no seat " + seatNumber + " on this flight.");
            if (seat.type != SeatTypes.Empty && seat.type != SeatTypes.EmptyVip
                    && seat.type != SeatTypes.Selected && seat.type != SeatTypes.SelectedVip) {
                throw new ApiException(400, "seat_taken", "Seat " + seat.id + " is not free.");
            }
            flight.seatingRequirements = seat.id;
            changed(call);
            return new StatusResponse();
        });
        //endregion

        //region Concierge
        server.route("POST", "travel/concierge", ONLINE, BookingRoutes::cards);
        server.route("POST", "travel/concierge/poll", ONLINE, BookingRoutes::cards);
        //endregion
    }

    /**
     * The cards for now. The request model's constructor fills in coordinates of 0,0, so a body
     * without coordinates (the device has no location fix) is read back as a place unknown.
     */
    private static ConciergeCardsResponse cards(Call call) {
        ConciergeCardsReqObj request = call.body(ConciergeCardsReqObj.class);
        if (!JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8)).getAsJsonObject().has("coordinates")) request.coordinates = null;
        return ConciergeCards.build(call.server.store, call.user, request, Instant.now());
    }

    /** Each segment carries its start in UTC, the key the app keeps its trip list in order by. */
    private static Booking sortKeys(Booking booking) {
        for (Segment segment : booking.segments) segment.timelineSortbyUtc = ConciergeCards.utc(ConciergeCards.start(segment));
        return booking;
    }

    private static void changed(Call call) {
        call.user.bookingsUpdated = System.currentTimeMillis();
    }

    private static void cancel(Segment segment) {
        segment.status = CANCELLED;
        segment.cancel = false;
        segment.change = false;
    }

    private static void registerSegmentCancel(ApiServer server, String base, Class<? extends Segment> type) {
        server.route("DELETE", base + "/{bookingId}/{segmentId}", ONLINE, call -> {
            Booking booking = call.user.booking(call.pathInt("bookingId"));
            Segment segment = segment(booking, call.pathInt("segmentId"), type);
            if (!segment.cancel) throw new ApiException(400, "not_cancellable", "This segment cannot be cancelled.");
            cancel(segment);
            boolean allCancelled = true;
            for (Segment each : booking.segments) allCancelled &= CANCELLED.equals(each.status);
            if (allCancelled) {
                booking.status = CANCELLED;
                booking.cancel = false;
                booking.change = false;
            }
            changed(call);
            return new StatusResponse();
        });
    }

    private static void registerBookingMemberships(ApiServer server, String base, List<IdName> programs,
                                                   Function<Booking, List<Membership>> onBooking,
                                                   Function<Profile, List<Membership>> onProfile) {
        Store store = server.store;
        server.route("POST", base + "/booking/{bookingId}", ONLINE, call -> {
            Booking booking = call.user.booking(call.pathInt("bookingId"));
            MembershipBookingReqObj request = call.body(MembershipBookingReqObj.class);
            Membership membership = new Membership();
            membership.id = store.nextId();
            TravelRoutes.fillMembership(store.reference, programs, membership, request.program, request.number);
            List<Membership> list = list(booking, onBooking);
            list.removeIf(m -> m.program.id == membership.program.id);
            list.add(membership);
            if (request.updateProfile) {
                Profile profile = call.user.profile;
                if (!profile.changeMemberships) throw TravelRoutes.forbidden();
                List<Membership> own = onProfile.apply(profile);
                if (own != null && own.stream().noneMatch(m -> m.program.id == membership.program.id
                        && m.number.equals(membership.number))) {
                    Membership copy = new Membership();
                    copy.id = store.nextId();
                    copy.program = membership.program;
                    copy.number = membership.number;
                    own.add(copy);
                }
            }
            changed(call);
            return new StatusResponse();
        });

        server.route("DELETE", base + "/booking/{bookingId}/{membershipId}/{updateProfile}", ONLINE, call -> {
            Booking booking = call.user.booking(call.pathInt("bookingId"));
            boolean updateProfile = call.pathBoolean("updateProfile");
            List<Membership> list = list(booking, onBooking);
            Membership membership = TravelRoutes.membership(list, call.pathInt("membershipId"));
            list.remove(membership);
            if (updateProfile) {
                List<Membership> own = onProfile.apply(call.user.profile);
                if (own != null) {
                    own.removeIf(m -> m.program.id == membership.program.id && m.number.equals(membership.number));
                }
            }
            changed(call);
            return new StatusResponse();
        });
    }

    /** The booking's membership list of one kind, made on first use. */
    private static List<Membership> list(Booking booking, Function<Booking, List<Membership>> onBooking) {
        if (onBooking.apply(booking) == null) {
            booking.frequentFlyerMemberships = booking.frequentFlyerMemberships == null ? new ArrayList<>() : booking.frequentFlyerMemberships;
            booking.hotelLoyaltyMemberships = booking.hotelLoyaltyMemberships == null ? new ArrayList<>() : booking.hotelLoyaltyMemberships;
            booking.carLoyaltyMemberships = booking.carLoyaltyMemberships == null ? new ArrayList<>() : booking.carLoyaltyMemberships;
        }
        return onBooking.apply(booking);
    }

    private static <T extends Segment> T segment(Booking booking, int segmentId, Class<T> type) {
        Segment segment = booking.getSegmentById(true, segmentId, null);
        if (!type.isInstance(segment)) {
            throw ApiException.notFound("Booking " + booking.id + " has no " + type.getSimpleName() + " " + segmentId + ".");
        }
        return type.cast(segment);
    }

    /** The flight with this id, or the first flight of the air segment with this id. */
    private static Flight flight(Booking booking, int id) {
        for (Segment segment : booking.segments) {
            if (!(segment instanceof SegmentAir)) continue;
            for (Flight flight : ((SegmentAir) segment).flights) {
                if (flight.id == id) return flight;
            }
            if (segment.id == id && !((SegmentAir) segment).flights.isEmpty()) return ((SegmentAir) segment).flights.get(0);
        }
        throw ApiException.notFound("Booking " + booking.id + " has no flight " + id + ".");
    }

    private static SegmentAir airSegmentOf(Booking booking, Flight flight) {
        for (Segment segment : booking.segments) {
            if (segment instanceof SegmentAir && ((SegmentAir) segment).flights.contains(flight)) return (SegmentAir) segment;
        }
        throw ApiException.notFound("No segment holds flight " + flight.id + ".");
    }

    /**
     * The cabin of a flight: the same seats are taken every time for the same flight, colleagues
     * (other users on the same flight number and day) show in their seats, and the user's seat is Selected.
     */
    private static SeatMap seatMap(Store store, UserAccount user, Booking booking, Flight flight) {
        SeatMap map = new SeatMap();
        map.rows = new ArrayList<>();
        map.colleagues = new ArrayList<>();
        List<String> colleagueSeats = new ArrayList<>();
        // Other users' seats on the same flight show as colleagues.
        for (UserAccount other : store.users) {
            if (other == user) continue;
            for (Booking theirs : other.bookings) {
                for (Segment segment : theirs.segments) {
                    if (!(segment instanceof SegmentAir)) continue;
                    for (Flight f : ((SegmentAir) segment).flights) {
                        if (f.flightNumber != null && f.flightNumber.equals(flight.flightNumber)
                                && f.depart.getLocal().equals(flight.depart.getLocal()) && f.seatingRequirements != null) {
                            SeatMapColleague colleague = new SeatMapColleague();
                            colleague.seatId = f.seatingRequirements;
                            colleague.name = other.profile.firstname + " " + other.profile.surname;
                            map.colleagues.add(colleague);
                            colleagueSeats.add(f.seatingRequirements);
                        }
                    }
                }
            }
        }
        java.util.Random occupied = new java.util.Random(flight.flightNumber == null ? flight.id : flight.flightNumber.hashCode());
        for (int row = 1; row <= SEAT_ROWS; row++) {
            SeatMapRow seatRow = new SeatMapRow();
            seatRow.windows = SeatRowWindows.BothSides;
            seatRow.type = row == EXIT_ROW ? SeatRowTypes.Exit : row >= 10 && row <= 15 ? SeatRowTypes.Wing : SeatRowTypes.Standard;
            seatRow.seats = new ArrayList<>();
            for (char letter : SEAT_LETTERS.toCharArray()) {
                SeatMapSeat seat = new SeatMapSeat();
                if (letter == ' ') {
                    seat.id = "";
                    seat.type = SeatTypes.AisleDivider;
                } else {
                    seat.id = row + String.valueOf(letter);
                    boolean vip = row <= 3;
                    boolean taken = occupied.nextInt(100) < 35;
                    if (seat.id.equals(flight.seatingRequirements)) {
                        seat.type = vip ? SeatTypes.SelectedVip : SeatTypes.Selected;
                    } else if (colleagueSeats.contains(seat.id)) {
                        seat.type = vip ? SeatTypes.ColleagueVip : SeatTypes.Colleague;
                    } else if (taken) {
                        seat.type = SeatTypes.Occupied;
                    } else {
                        seat.type = vip ? SeatTypes.EmptyVip : SeatTypes.Empty;
                    }
                }
                seatRow.seats.add(seat);
            }
            map.rows.add(seatRow);
        }
        return map;
    }

    private static SeatMapSeat findSeat(SeatMap map, String id) {
        for (SeatMapRow row : map.rows) {
            for (SeatMapSeat seat : row.seats) {
                if (seat.id.equals(id)) return seat;
            }
        }
        return null;
    }
}
