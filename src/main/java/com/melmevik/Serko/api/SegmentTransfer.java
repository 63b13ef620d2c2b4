/*
 * Holds one booked ground transfer as a Segment subtype, with pickup and drop-off points, vehicle,
 * driver, linked flight and transfer company details. Jackson ignores unknown JSON keys when
 * reading it, and it is Serializable so it can pass through Java serialization.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SegmentTransfer extends Segment implements Serializable {

    /**
     * Fixed serialization version, so instances serialized earlier can still be read back.
     */
    private static final long serialVersionUID = 58236413830135406L;

    public String confirmation;
    public LocationDateTime pickupTime;
    public String transferType;
    public GeoLocation pickupLocation;
    public GeoLocation dropOffLocation;
    public Location airportCity;
    public Location airportMasterCity;
    public String pickupMethod;
    public String vehicleType;
    /**
     * Primitive counts default to 0 when the JSON leaves them out.
     */
    public int bookedPassengers;
    public int bookedBags;
    public String pickupArrangement;
    public String pickupArrangementUrl;
    /**
     * Both Jackson and Gson map the wire key driverDataAvailable onto this field, so the Java name
     * differs from the JSON name.
     */
    @JsonProperty("driverDataAvailable")
    @SerializedName("driverDataAvailable")
    public boolean driverDataProvided;
    public String driverName;
    public String driverCarRegistration;
    public String driverPhone;
    public String eTicketReceiptUrl;
    public String linkedFlightNo;
    public String linkedFlightDescription;
    public String linkedFlightDate;
    public boolean hasLinkedAir;
    public CodeName transferCompany;
    public ImageUrl transferCompanyLogo;
    public CodeName transferSupplier;
    public String specialInstructions;
    public Address pickupLocationAddress;
    public Address dropOffLocationAddress;
    public List<Address> additionalStops;
    public int numberOfVehicles;
    public String transferCompanyPhone;
}
