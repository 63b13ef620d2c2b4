/*
 * Checks that the Gson built by JsonUtils.defaultGson turns JSON arrays of polymorphic objects
 * into the right concrete subclasses, each family choosing by its own field: type, segmentType,
 * paymentMethodType or category. Each test reads an array typed by the base class, then checks
 * each element's exact runtime class. Segment, ConciergeCard and ItinerarySegment must fall back
 * to a "none" subclass when the field is unknown or absent. QBSegment must instead throw on an
 * unknown value.
 */
package com.melmevik.Serko.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.CreditCardPaymentOptionResponse;
import com.melmevik.Serko.api.OnAccountPaymentOptionResponse;
import com.melmevik.Serko.api.PaymentOptionResponse;
import com.melmevik.Serko.api.QBSegment;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.Segment;
import com.melmevik.Serko.api.SegmentAir;
import com.melmevik.Serko.api.SegmentHotel;
import com.melmevik.Serko.api.SegmentNone;
import com.melmevik.Serko.api.conciergecards.ConciergeNoCard;
import com.melmevik.Serko.api.conciergecards.FlightDetailCard;
import com.melmevik.Serko.api.conciergecards.HotelDetailCard;
import com.melmevik.Serko.incharge_api.ItinerarySegment;
import com.melmevik.Serko.incharge_api.ItinerarySegmentAir;
import com.melmevik.Serko.incharge_api.ItinerarySegmentNone;

import org.junit.Test;

public class JsonUtilsTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own Gson from
     * this field.
     */
    private final Gson gson = JsonUtils.defaultGson();

    @Test
    public void segmentsReadIntoTheirTypeAndUnknownIntoNone() {
        // The four elements cover two known types, an unknown value ("Boat") and a missing type
        // field, and the last two must both become SegmentNone.
        Segment[] segments = gson.fromJson(
                "[{\"type\":\"Air\",\"id\":1},{\"type\":\"Hotel\",\"id\":2},{\"type\":\"Boat\",\"id\":3},{\"id\":4}]",
                Segment[].class);
        // assertSame on the Class object needs the exact class, so a subclass of SegmentAir would
        // fail here.
        assertSame(SegmentAir.class, segments[0].getClass());
        assertSame(SegmentHotel.class, segments[1].getClass());
        assertSame(SegmentNone.class, segments[2].getClass());
        assertSame(SegmentNone.class, segments[3].getClass());
        // Shows that fields other than the type field are still read, here id 2 of the second
        // element.
        assertEquals(2, segments[1].id);
    }

    @Test
    public void conciergeCardsReadIntoTheirTypeAndUnknownIntoNoCard() {
        // "Weather" stands for an unknown type value, which must give ConciergeNoCard rather than
        // fail.
        ConciergeCard[] cards = gson.fromJson(
                "[{\"type\":\"FlightDetail\"},{\"type\":\"HotelDetail\"},{\"type\":\"Weather\"}]", ConciergeCard[].class);
        assertSame(FlightDetailCard.class, cards[0].getClass());
        assertSame(HotelDetailCard.class, cards[1].getClass());
        assertSame(ConciergeNoCard.class, cards[2].getClass());
    }

    @Test
    public void quickBookingSegmentsAndPaymentOptionsHaveNoDefault() {
        QBSegment[] segments = gson.fromJson(
                "[{\"segmentType\":\"Air\",\"segmentId\":7},{\"segmentType\":\"Hotel\",\"segmentId\":8}]", QBSegment[].class);
        assertSame(QBSegmentAir.class, segments[0].getClass());
        assertSame(QBSegmentHotel.class, segments[1].getClass());
        assertEquals(8, segments[1].segmentId);

        // Only known paymentMethodType values are tried, so this test says nothing of how an
        // unknown one is handled.
        PaymentOptionResponse[] options = gson.fromJson(
                "[{\"paymentMethodType\":\"CreditCard\"},{\"paymentMethodType\":\"OnAccount\"}]", PaymentOptionResponse[].class);
        assertSame(CreditCardPaymentOptionResponse.class, options[0].getClass());
        assertSame(OnAccountPaymentOptionResponse.class, options[1].getClass());

        // Any RuntimeException subclass satisfies this, so the test does not fix the exact
        // exception type.
        assertThrows(RuntimeException.class, () -> gson.fromJson("{\"segmentType\":\"Ship\"}", QBSegment.class));
    }

    @Test
    public void itinerarySegmentsReadByCategory() {
        // The value "Flight" gives ItinerarySegmentAir, so category values need not match class
        // names; the element with no category must become ItinerarySegmentNone.
        ItinerarySegment[] segments = gson.fromJson(
                "[{\"category\":\"Flight\",\"index\":1},{\"index\":2}]", ItinerarySegment[].class);
        assertSame(ItinerarySegmentAir.class, segments[0].getClass());
        assertSame(ItinerarySegmentNone.class, segments[1].getClass());
    }
}
