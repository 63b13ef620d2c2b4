/*
 * Keeps the state of a booking in progress: trip cities and search type, cost centres with one
 * selected, the itinerary's segments, fare and rate selections, payment options, approvers,
 * consultants, custom fields and break-policy entries. setAdditionalData loads most of the lists
 * from one response and pre-selects options when there is only one choice. getCheckItems and the
 * boolean checks below it report which steps are still incomplete, and getBookingReqObj turns the
 * current selections into the booking request. Segments must be set before payment options,
 * because setPaymentOptions walks mSegments to choose defaults. Terms and conditions must be set
 * before setAdditionalData, because the fare-rule flags read them.
 */
package com.melmevik.Serko.core;

import com.melmevik.Serko.api.AirFareSelectionResult;
import com.melmevik.Serko.api.Amount;
import com.melmevik.Serko.api.Authoriser;
import com.melmevik.Serko.api.BestFlightFare;
import com.melmevik.Serko.api.BestRoomRate;
import com.melmevik.Serko.api.BillingReferenceClassification;
import com.melmevik.Serko.api.BillingReferenceField;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.BreakPolicyData;
import com.melmevik.Serko.api.City;
import com.melmevik.Serko.api.CostCentre;
import com.melmevik.Serko.api.CreditCardPaymentOptionResponse;
import com.melmevik.Serko.api.CreditCardSegmentPaymentMethod;
import com.melmevik.Serko.api.CustomField;
import com.melmevik.Serko.api.CustomFieldValue;
import com.melmevik.Serko.api.HotelRateSelectionResult;
import com.melmevik.Serko.api.HotelSearchCriteria;
import com.melmevik.Serko.api.PaymentOptionResponse;
import com.melmevik.Serko.api.Policy;
import com.melmevik.Serko.api.QBFlightFare;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.QBSegment;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.SegmentBreakPolicyReason;
import com.melmevik.Serko.api.SegmentPaymentMethod;
import com.melmevik.Serko.api.TermsAndConditions;
import com.melmevik.Serko.api.enums.BookingCheckItem;
import com.melmevik.Serko.api.enums.HotelSearchMode;
import com.melmevik.Serko.api.enums.PaymentMethodTypes;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.requests.BookingReqObj;
import com.melmevik.Serko.api.responses.AdditionalDataGetResponse;
import com.melmevik.Serko.api.responses.CreditCardResponse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The list fields are final and never replaced; their setters clear and refill them in place, so a
 * reference returned by a getter stays live. Instances are Serializable, so every object reachable
 * from these fields must be serializable for an instance to be written out.
 */
public class BookingParameter implements Cloneable, Serializable
{
    /**
     * Fixed so that serialized instances stay readable while the field layout stays compatible.
     */
    private static final long serialVersionUID = 7678173067413662204L;
    /**
     * getCheckItems calls equals on this field, so it must be set before that method runs.
     */
    private SearchTypes searchTypes;

    private City departure;
    private City destination;
    /**
     * Stored by reference in setCostCentres, so setCostCentre changes the caller's list and its
     * CostCentre objects directly.
     */
    private List<CostCentre> costCentres;
    private CostCentre defaultCostCentre;

    /**
     * Order matters: getSegment counts positions per segment type in this list's order.
     */
    private final List<QBSegment> mSegments = new ArrayList<>();
    private final List<String> mWarnings = new ArrayList<>();
    private final List<AirFareSelectionResult> mAirFareSelections = new ArrayList<>();
    private final List<HotelRateSelectionResult> mHotelRateSelections = new ArrayList<>();
    private final List<TermsAndConditions> mTermsAndConditions = new ArrayList<>();
    /**
     * After setPaymentOptions or clone, this list is sorted by segmentId.
     */
    private final List<PaymentOptionResponse> mPaymentOptions = new ArrayList<>();
    private final List<Authoriser> mApprovers = new ArrayList<>();
    private final List<Authoriser> mConsultants = new ArrayList<>();
    private final List<CustomField> mCustomFields = new ArrayList<>();
    private final List<CustomFieldValue> mCustomFieldValues = new ArrayList<>();
    private final List<BreakPolicyData> mBreakPolicyData = new ArrayList<>();
    public int itineraryId;
    /**
     * Looked up in the selected cost centres by findPolicyById to reach the hotel search criteria.
     */
    public int policyId;
    /**
     * Multiplies each best nightly room rate in getPotentialSavings.
     */
    public int numberOfNights;
    public Long checkInDate;
    public Long checkOutDate;
    /**
     * Subtracted from the air fare total only while useAirCredit is true.
     */
    public Amount availableAirCredit;
    public boolean useAirCredit;
    /**
     * Copied from the additional data response; together with terms and conditions it decides
     * needAcceptFareRules.
     */
    public boolean mustAcceptFareRules;
    public boolean needAcceptFareRules;
    /**
     * Reset to the opposite of needAcceptFareRules on each setAdditionalData call, so nothing that
     * needs accepting starts out as accepted.
     */
    public boolean acceptedFareRules;
    public AdditionalDataGetResponse additionalData;
    public boolean hideHotels;
    public boolean forceTravellerToSelectAirfare;
    /**
     * Set from the additional data response; a null field or a skipped one turns off the
     * order-type check and the billing reference in the request.
     */
    public BillingReferenceField billingreferencefield;
    public Booking booking;

    /**
     * Builds a new instance instead of calling super.clone, so only the fields assigned below
     * carry over and the rest keep their defaults. Plain fields are copied by reference, so the
     * clone shares City, Amount, Booking and response objects with the original.
     */
    public Object clone()
    {
        BookingParameter parameter = new BookingParameter();

        parameter.searchTypes = searchTypes;
        parameter.departure = departure;
        parameter.destination = destination;
        parameter.costCentres = costCentres;
        parameter.itineraryId = itineraryId;
        parameter.policyId = policyId;
        parameter.numberOfNights = numberOfNights;
        parameter.checkInDate = checkInDate;
        parameter.checkOutDate = checkOutDate;
        parameter.availableAirCredit = availableAirCredit;
        parameter.useAirCredit = useAirCredit;
        parameter.mustAcceptFareRules = mustAcceptFareRules;
        parameter.needAcceptFareRules = needAcceptFareRules;
        parameter.acceptedFareRules = acceptedFareRules;
        parameter.additionalData = additionalData;
        parameter.booking = booking;

        // The lists are new, but their elements are the same objects, so changing a selected flag
        // on the clone's segment, option or authoriser also changes it on the original.
        parameter.mSegments.addAll(mSegments);
        parameter.mWarnings.addAll(mWarnings);
        parameter.mAirFareSelections.addAll(mAirFareSelections);
        parameter.mHotelRateSelections.addAll(mHotelRateSelections);
        parameter.mTermsAndConditions.addAll(mTermsAndConditions);
        parameter.mPaymentOptions.addAll(mPaymentOptions);
        parameter.mApprovers.addAll(mApprovers);
        parameter.mConsultants.addAll(mConsultants);
        parameter.mCustomFields.addAll(mCustomFields);
        parameter.mBreakPolicyData.addAll(mBreakPolicyData);

        // Puts the options in segmentId order, as setPaymentOptions does. segmentId is a boxed
        // value compared with compareTo, so a null id would throw here. Collections.sort is
        // stable, so options for the same segment keep their relative order.
        Collections.sort(parameter.mPaymentOptions, new Comparator<PaymentOptionResponse>() {
            public int compare(PaymentOptionResponse paymentOption1, PaymentOptionResponse paymentOption2) {
                return paymentOption1.segmentId.compareTo(paymentOption2.segmentId);
            }
        });

        return parameter;
    }

    public SearchTypes getSearchTypes()
    {
        return searchTypes;
    }

    public void setSearchTypes(SearchTypes value)
    {
        searchTypes = value;
    }

    public City getDeparture()
    {
        return departure;
    }

    public void setDeparture(City value)
    {
        departure = value;
    }

    public City getDestination()
    {
        return destination;
    }

    public void setDestination(City value)
    {
        destination = value;
    }

    /**
     * Null-safe: yields null instead of throwing when no departure city is set.
     */
    public String getDepartureName()
    {
        return departure == null ? null : departure.getName();
    }

    public String getDestinationName()
    {
        return destination == null ? null : destination.getName();
    }

    /**
     * Chooses the type code from the hotel policy's search mode. Address and Office return the
     * mode's own name, and Location returns the criteria item's city type code. Any other mode, or
     * no criteria at all, falls through to the destination city, which must then be non-null.
     */
    public String getDestinationTypeCode()
    {
        HotelSearchCriteria result = getHotelCriteria();
        if (result != null) {
            if (result.searchMode == HotelSearchMode.Address || result.searchMode == HotelSearchMode.Office) {
                return result.searchMode.toString();
            } else if (result.searchMode == HotelSearchMode.Location) {
                return result.getCriteriaItem().getCityTypeCode();
            }
        }
        return destination.getCityTypeCode();
    }

    public CostCentre getDefaultCostCentre()
    {
        return defaultCostCentre;
    }

    public void setDefaultCostCentre(CostCentre value)
    {
        defaultCostCentre = value;
    }

    public List<CostCentre> getCostCentres()
    {
        return costCentres;
    }

    public void setCostCentres(List<CostCentre> value)
    {
        costCentres = value;
    }

    /**
     * Follows policyId into the selected cost centres through findPolicyById. Returns null when no
     * selected centre has that policy or the policy has no hotel search criteria.
     */
    public HotelSearchCriteria getHotelCriteria()
    {
        HotelSearchCriteria result = null;
        Policy hotelPolicy = findPolicyById(policyId);
        if (hotelPolicy != null && hotelPolicy.hotelSearchCriteria != null) {
            result = hotelPolicy.hotelSearchCriteria.getSearchCriteria();
        }
        return result;
    }

    public HotelSearchMode getHotelSearchMode()
    {
        HotelSearchCriteria searchCriteria = getHotelCriteria();
        // With no hotel criteria available, Location is the default mode.
        return searchCriteria != null ? searchCriteria.searchMode : HotelSearchMode.Location;
    }

    /**
     * Returns the first cost centre whose selected flag is set, or null when the list is null,
     * empty or has nothing selected.
     */
    public CostCentre getCostCentre()
    {
        CostCentre result = null;
        if (costCentres != null && costCentres.size() > 0) {
            for (CostCentre costCentre : costCentres) {
                if (costCentre.selected) {
                    result = costCentre;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Selection is by id: the chosen centre (the default one comes from its own request, with its
     * policies) takes the place of the list's entry. Passing null, or a centre not in the list,
     * deselects every centre.
     */
    public void setCostCentre(CostCentre value)
    {
        // All flags are cleared first, so at most the matching entries end up selected.
        if (costCentres != null && costCentres.size() > 0) {
            for (CostCentre costCentre : costCentres) {
                costCentre.selected = false;
            }
            // The loop does not stop at the first match, so every entry sharing value's id is
            // replaced by the same value object.
            for (int i = 0; value != null && i < costCentres.size(); i++) {
                if (costCentres.get(i).id == value.id) {
                    costCentres.set(i, value);
                    value.selected = true;
                }
            }
        }
    }

    /**
     * Searches only selected cost centres and returns the first one's policy with that id. Returns
     * null when nothing is selected, so hotel criteria depend on a cost centre being selected
     * first.
     */
    public Policy findPolicyById(int id)
    {
        Policy result = null;
        if (costCentres != null && costCentres.size() > 0) {
            for (CostCentre costCentre : costCentres) {
                if (costCentre.selected && costCentre.findPolicyById(id) != null) {
                    result = costCentre.findPolicyById(id);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * position counts only segments of the given type. For segments [Air, Hotel, Air],
     * getSegment(Air, 1) returns the third element and getSegment(Hotel, 1) returns null. A
     * negative or too-large position yields null.
     */
    public QBSegment getSegment(SegmentTypes segmentType, int position)
    {
        QBSegment result = null;
        if (mSegments != null && mSegments.size() > 0) {
            int index = 0;
            for (QBSegment segment : mSegments) {
                if (segmentType == segment.segmentType) {
                    if (position == index) {
                        result = segment;
                        break;
                    }
                    index += 1;
                }
            }
        }
        return result;
    }

    /**
     * Indexes the whole list regardless of type and returns null instead of throwing when out of
     * range.
     */
    public QBSegment getSegmentByPosition(int position)
    {
        QBSegment result = null;
        if (position >= 0 && position < mSegments.size()) {
            result = mSegments.get(position);
        }
        return result;
    }

    /**
     * Returns the first segment with this id, or null if there is none.
     */
    public QBSegment getSegmentById(int id)
    {
        QBSegment result = null;
        if (mSegments != null && mSegments.size() > 0) {
            for (QBSegment segment : mSegments) {
                if (id == segment.segmentId) {
                    result = segment;
                    break;
                }
            }
        }
        return result;
    }

    public List<QBSegment> getSegments()
    {
        return mSegments;
    }

    /**
     * The match uses both segmentId and segmentType. When no segment matches, the list is left
     * unchanged rather than the value being added.
     */
    public void setSegment(int position, QBSegment value)
    {
        if (mSegments != null && mSegments.size() > 0) {
            for (int i=0; i<mSegments.size(); i++) {
                QBSegment segment = mSegments.get(i);
                if (segment.segmentId == value.segmentId && segment.segmentType == value.segmentType) {
                    mSegments.set(i, value);
                    break;
                }
            }
        }
    }

    /**
     * The elements are copied into the internal list, so later changes to the caller's list have
     * no effect. Passing null empties the list.
     */
    public void setSegments(List<QBSegment> value)
    {
        mSegments.clear();
        if (value != null) {
            mSegments.addAll(value);
        }
    }

    public List<String> getWarnings()
    {
        return mWarnings;
    }

    /**
     * Each warning is followed by a newline. For ["A", "B"] the result is "A\nB\n", and with no
     * warnings it is an empty string.
     */
    public String getWarningsMessage()
    {
        String result = "";
        for (String warning : mWarnings) {
            result += warning + "\n";
        }
        return result;
    }

    public void setWarnings(List<String> value)
    {
        mWarnings.clear();
        if (value != null) {
            mWarnings.addAll(value);
        }
    }

    public List<AirFareSelectionResult> getAirFareSelections()
    {
        return mAirFareSelections;
    }

    public void setAirFareSelections(List<AirFareSelectionResult> value)
    {
        mAirFareSelections.clear();
        if (value != null) {
            mAirFareSelections.addAll(value);
        }
    }

    public List<HotelRateSelectionResult> getHotelRateSelections()
    {
        return mHotelRateSelections;
    }

    public void setHotelRateSelections(List<HotelRateSelectionResult> value)
    {
        mHotelRateSelections.clear();
        if (value != null) {
            mHotelRateSelections.addAll(value);
        }
    }

    /**
     * Adds up the final cost of the selected fare on every Air segment. Segments without a
     * selected fare are skipped, and null is returned if none has one. Each Air segment must be a
     * QBSegmentAir with a selected flight, or the cast or the call fails.
     */
    public Amount getAirFareTotal()
    {
        Amount result = null;
        for (QBSegment segment : getSegments()) {
            if (SegmentTypes.Air.equals(segment.segmentType)) {
                QBSegmentAir segmentAir = (QBSegmentAir)segment;
                QBFlightFare fare = segmentAir.getSelectedFlight().getSelectedFare();
                if (fare == null) {
                    continue;
                }
                if (result == null) {
                    result = fare.getFinalCost();
                } else {
                    result = result.add(fare.getFinalCost());
                }
            }
        }
        // Credit is applied only to an existing total and is floored at zero. Fares of 300 and 200
        // with 600 credit give 500 − 600 = −100, which becomes 0.
        if (result != null && availableAirCredit != null  && useAirCredit) {
            result = result.subtract(availableAirCredit);
            if (result.value.compareTo(BigDecimal.ZERO) < 0) {
                result.value = BigDecimal.ZERO;
            }
        }
        return result;
    }

    /**
     * Computed only while break-policy entries exist, otherwise null. It returns the selected
     * total minus the best total. The best total adds each air selection's best fare and each
     * hotel selection's best nightly rate times numberOfNights. The selected total adds the
     * matching air segment's selected flight cost and the first hotel segment's total. Example:
     * best fare 250 against a selected flight of 400, plus a best rate of 100 for 3 nights against
     * a hotel total of 450, gives 850 − 550 = 300.
     */
    public Amount getPotentialSavings()
    {
        Amount result = null;
        int size = getBreakPolicyDataSize();
        if (size > 0) {
            Amount totalSelectedAmount = null;
            Amount totalBestAmount = null;
            for (AirFareSelectionResult airFareSelection : mAirFareSelections) {
                if (airFareSelection.bestFare != null) {
                    BestFlightFare bestFare = airFareSelection.bestFare;
                    if (totalBestAmount != null) {
                        totalBestAmount = totalBestAmount.add(bestFare.amount);
                    } else {
                        totalBestAmount = bestFare.amount;
                    }
                    // The selection's segmentId ties it to its own Air segment, and that segment's
                    // selected flight supplies the compared cost.
                    QBSegmentAir segmentAir = (QBSegmentAir)getSegmentById(airFareSelection.segmentId);
                    if (segmentAir != null) {
                        QBItemFlight selectedFlight = segmentAir.getSelectedFlight();
                        if (totalSelectedAmount != null) {
                            totalSelectedAmount = totalSelectedAmount.add(selectedFlight.getFinalCost());
                        } else {
                            totalSelectedAmount = selectedFlight.getFinalCost();
                        }
                    }
                }
            }
            for (HotelRateSelectionResult hotelRateSelection : mHotelRateSelections) {
                if (hotelRateSelection.bestRoomRate != null) {
                    BestRoomRate bestRoomRate = hotelRateSelection.bestRoomRate;
                    if (totalBestAmount != null) {
                        totalBestAmount = totalBestAmount.add(bestRoomRate.amount.multiply(numberOfNights));
                    } else {
                        totalBestAmount = bestRoomRate.amount.multiply(numberOfNights);
                    }
                    // Every hotel selection is compared against the first Hotel segment in the
                    // list.
                    QBSegmentHotel segmentHotel = (QBSegmentHotel)getSegment(SegmentTypes.Hotel, 0);
                    if (segmentHotel != null) {
                        QBItemHotel selectedHotel = segmentHotel.getSelectedHotel();
                        if (totalSelectedAmount != null) {
                            totalSelectedAmount = totalSelectedAmount.add(selectedHotel.getTotalAmount());
                        } else {
                            totalSelectedAmount = selectedHotel.getTotalAmount();
                        }
                    }
                }
            }
            // No result is produced unless at least one best fare or best room rate was found.
            if (totalBestAmount != null) {
                result = totalSelectedAmount.subtract(totalBestAmount);
            }
        }
        return result;
    }

    public int getTermsAndConditionsSize()
    {
        return mTermsAndConditions.size();
    }

    /**
     * Returns null instead of throwing when position is out of range.
     */
    public TermsAndConditions getTermsAndConditions(int position)
    {
        TermsAndConditions result = null;
        if (position >= 0 && position < mTermsAndConditions.size()) {
            result = mTermsAndConditions.get(position);
        }
        return result;
    }

    public void setTermsAndConditions(List<TermsAndConditions> value)
    {
        mTermsAndConditions.clear();
        if (value != null) {
            mTermsAndConditions.addAll(value);
        }
    }

    public int getPaymentOptionsSize()
    {
        return mPaymentOptions.size();
    }

    /**
     * Returns the first option matching both segment and method type, or null. The int argument is
     * compared with the boxed segmentId by unboxing.
     */
    public PaymentOptionResponse getPaymentOption(int segmentId, PaymentMethodTypes paymentMethodType)
    {
        PaymentOptionResponse result = null;
        if (mPaymentOptions != null && mPaymentOptions.size() > 0) {
            for (PaymentOptionResponse paymentOption : mPaymentOptions) {
                if (segmentId == paymentOption.segmentId && paymentMethodType == paymentOption.paymentMethodType) {
                    result = paymentOption;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds a new list on each call, so changes to it do not reach mPaymentOptions, though its
     * elements are the shared option objects.
     */
    public List<PaymentOptionResponse> getPaymentOptions(int segmentId)
    {
        List<PaymentOptionResponse> result = new ArrayList<PaymentOptionResponse>();
        if (mPaymentOptions != null && mPaymentOptions.size() > 0) {
            for (PaymentOptionResponse paymentOption : mPaymentOptions) {
                if (segmentId == paymentOption.segmentId) {
                    result.add(paymentOption);
                }
            }
        }
        return result;
    }

    public List<PaymentOptionResponse> getPaymentOptions()
    {
        return mPaymentOptions;
    }

    /**
     * Chooses default selections segment by segment before storing the options. For each segment
     * in mSegments, all of its options are first deselected. A credit card option with exactly one
     * stored card has that card and the option selected. Otherwise, an on-account option is
     * selected only when the segment has no credit card option. Example: credit card with two
     * cards plus on-account selects nothing, so the traveller must choose. Options whose segmentId
     * matches no current segment keep whatever selected flag they arrived with.
     */
    public void setPaymentOptions(List<PaymentOptionResponse> value)
    {
        mPaymentOptions.clear();
        if (value != null) {
            for (QBSegment segment : mSegments) {
                CreditCardPaymentOptionResponse creditCardPaymentOption = null;
                PaymentOptionResponse onAccountPaymentOption = null;
                // If a segment has several options of the same method type, the last one in the
                // list is the one considered.
                for (PaymentOptionResponse paymentOption : value) {
                    if (paymentOption.segmentId.intValue() == segment.segmentId) {
                        paymentOption.selected = false;
                        if (PaymentMethodTypes.CreditCard.equals(paymentOption.paymentMethodType)) {
                            creditCardPaymentOption = (CreditCardPaymentOptionResponse)paymentOption;
                        } else if (PaymentMethodTypes.OnAccount.equals(paymentOption.paymentMethodType)) {
                            onAccountPaymentOption = paymentOption;
                        }
                    }
                }
                // existingCreditCards must be non-null on every credit card option that reaches
                // this check.
                if (creditCardPaymentOption != null && creditCardPaymentOption.existingCreditCards.size() == 1) {
                    CreditCardResponse creditCard = creditCardPaymentOption.existingCreditCards.get(0);
                    creditCard.selected = true;
                    creditCardPaymentOption.selected = true;
                } else if (onAccountPaymentOption != null && creditCardPaymentOption == null) {
                    onAccountPaymentOption.selected = true;
                }
            }
            // The caller's option objects are stored as-is, with the selected flags set above, and
            // then ordered by segmentId.
            mPaymentOptions.addAll(value);
            Collections.sort(mPaymentOptions, new Comparator<PaymentOptionResponse>() {
                public int compare(PaymentOptionResponse paymentOption1, PaymentOptionResponse paymentOption2) {
                    return paymentOption1.segmentId.compareTo(paymentOption2.segmentId);
                }
            });
        }
    }

    public int getApproversSize()
    {
        return mApprovers.size();
    }

    public Authoriser getApprover(int position)
    {
        Authoriser result = null;
        if (position >= 0 && position < mApprovers.size()) {
            result = mApprovers.get(position);
        }
        return result;
    }

    public List<Authoriser> getApprovers()
    {
        return mApprovers;
    }

    /**
     * A sole approver is selected on the caller's object itself, so isSelectedApprover passes
     * without user input. With two or more, none is selected here.
     */
    public void setApprovers(List<Authoriser> value)
    {
        mApprovers.clear();
        if (value != null) {
            if (value.size() == 1) {
                Authoriser approver = value.get(0);
                approver.selected = true;
            }
            mApprovers.addAll(value);
        }
    }

    public int getConsultantsSize()
    {
        return mConsultants.size();
    }

    public Authoriser getConsultant(int position)
    {
        Authoriser result = null;
        if (position >= 0 && position < mConsultants.size()) {
            result = mConsultants.get(position);
        }
        return result;
    }

    public List<Authoriser> getConsultants()
    {
        return mConsultants;
    }

    /**
     * Same single-entry auto-selection as setApprovers, applied to consultants.
     */
    public void setConsultants(List<Authoriser> value)
    {
        mConsultants.clear();
        if (value != null) {
            if (value.size() == 1) {
                Authoriser consultant = value.get(0);
                consultant.selected = true;
            }
            mConsultants.addAll(value);
        }
    }

    public int getCustomFieldsSize()
    {
        return mCustomFields.size();
    }

    /**
     * Counts the fields a traveller can fill in: top-level, not disabled, not hidden and not
     * read-only. isCompletedCustomField uses the same filter.
     */
    public int getCustomFieldsAvailableSize()
    {
        int result = 0;
        for (CustomField customField : mCustomFields) {
            if (customField.topLevel && !customField.disabled && !customField.hidden && !customField.readOnly) {
                result += 1;
            }
        }
        return result;
    }

    public CustomField getCustomField(int position)
    {
        CustomField result = null;
        if (position >= 0 && position < mCustomFields.size()) {
            result = mCustomFields.get(position);
        }
        return result;
    }

    /**
     * Linear search that returns the first field with this id, or null.
     */
    public CustomField getCustomFieldById(int id)
    {
        CustomField result = null;
        for (CustomField customField : mCustomFields) {
            if (customField.id == id) {
                result = customField;
                break;
            }
        }
        return result;
    }

    public List<CustomField> getCustomFields()
    {
        return mCustomFields;
    }

    public void setCustomFields(List<CustomField> value)
    {
        mCustomFields.clear();
        if (value != null) {
            mCustomFields.addAll(value);
        }
    }

    public List<CustomFieldValue> getCustomFieldValues()
    {
        return mCustomFieldValues;
    }

    public void setCustomFieldValues(List<CustomFieldValue> value)
    {
        mCustomFieldValues.clear();
        if (value != null) {
            mCustomFieldValues.addAll(value);
        }
    }

    public int getBreakPolicyDataSize()
    {
        return mBreakPolicyData.size();
    }

    public List<BreakPolicyData> getBreakPolicyData()
    {
        return mBreakPolicyData;
    }

    public void setBreakPolicyData(List<BreakPolicyData> value)
    {
        mBreakPolicyData.clear();
        if (value != null) {
            mBreakPolicyData.addAll(value);
        }
    }

    /**
     * Turns the current selections into a booking request. The first selected approver and
     * consultant supply their ids, and are left unset when none is selected. Payment methods are
     * built only from selected options. Air options are left out when no air payment is needed,
     * for example when air credit brings the fare total to zero. customFieldValues is assigned the
     * internal list itself, not a copy.
     */
    public BookingReqObj getBookingReqObj()
    {
        BookingReqObj result = new BookingReqObj();
        result.itineraryId = itineraryId;
        result.acceptedAllRules = acceptedFareRules;
        // set approver
        for (Authoriser approver : mApprovers) {
            if (approver.selected) {
                result.approverId = approver.id;
                break;
            }
        }
        // set consultant
        for (Authoriser consultant : mConsultants) {
            if (consultant.selected) {
                result.consultantId = consultant.id;
                break;
            }
        }
        // set payment method types
        ArrayList<SegmentPaymentMethod> paymentMethods = new ArrayList<SegmentPaymentMethod>();
        for (PaymentOptionResponse paymentOption : mPaymentOptions) {
            // needAirPaymentOptions recomputes the air total on each call, so air options are all
            // kept or all dropped by the same test.
            if (SegmentTypes.Air.equals(paymentOption.segmentType) && !needAirPaymentOptions()) {
                continue;
            }
            if (paymentOption.selected) {
                SegmentPaymentMethod segmentPaymentMethod;
                if (paymentOption.paymentMethodType == PaymentMethodTypes.CreditCard) {
                    // A selected credit card option must have a selected card here, or reading
                    // creditCardId fails.
                    CreditCardResponse selectedCard = ((CreditCardPaymentOptionResponse)paymentOption).getSelectedCard();
                    CreditCardSegmentPaymentMethod segmentPaymentMethodCard = new CreditCardSegmentPaymentMethod();
                    segmentPaymentMethodCard.creditCardId = selectedCard.creditCardId;
                    segmentPaymentMethodCard.paymentMethodType = paymentOption.paymentMethodType;
                    segmentPaymentMethodCard.segmentType = paymentOption.segmentType;
                    paymentMethods.add(segmentPaymentMethodCard);
                } else {
                    segmentPaymentMethod = new SegmentPaymentMethod();
                    segmentPaymentMethod.paymentMethodType = paymentOption.paymentMethodType;
                    segmentPaymentMethod.segmentType = paymentOption.segmentType;
                    paymentMethods.add(segmentPaymentMethod);
                }
            }
        }
        result.paymentMethods = paymentMethods;
        // set customFieldValues
        result.customFieldValues = mCustomFieldValues;
        // set break policy reasons
        List<SegmentBreakPolicyReason> breakPolicyReasons = new ArrayList<SegmentBreakPolicyReason>();
        // Only entries that have a reason chosen are sent; the reason's id and the free-text
        // comment go into the request.
        for (BreakPolicyData breakPolicyInfo : mBreakPolicyData) {
            if (breakPolicyInfo.reasonId != null) {
                SegmentBreakPolicyReason segmentBreakPolicyReason = new SegmentBreakPolicyReason();
                segmentBreakPolicyReason.segmentType = breakPolicyInfo.segmentType;
                segmentBreakPolicyReason.segmentId = breakPolicyInfo.segmentId;
                segmentBreakPolicyReason.reasonId = breakPolicyInfo.reasonId.id;
                segmentBreakPolicyReason.details = breakPolicyInfo.comment;
                breakPolicyReasons.add(segmentBreakPolicyReason);
            }
        }
        result.breakPolicyReasons = breakPolicyReasons;
        // set useAirCredit
        result.useAirCredit = useAirCredit;
        // set billing reference
        if (billingreferencefield != null && !billingreferencefield.skipped) {
            BillingReferenceClassification billingReferenceClassification = billingreferencefield.getBillingReferenceClassification();
            if (billingReferenceClassification != null) {
                result.billingReferenceClassificationId = billingReferenceClassification.id;
                if (billingReferenceClassification.billingReference != null) {
                    result.billingReferenceId = billingReferenceClassification.billingReference.id;
                }
            }
        }
        return result;
    }

    /**
     * Lists the steps still to do, in a fixed order that enabledCheckList depends on. For return
     * trips, if the inbound Air segment has payment options of its own, each direction is checked
     * separately. Otherwise a single PaymentOption item stands for the outbound segment. One-way
     * trips report OutboundPaymentOption. Trips with a hotel check the first Hotel segment.
     * searchTypes must be set, and the Air and Hotel segments these branches read must exist.
     */
    public List<BookingCheckItem> getCheckItems()
    {
        List<BookingCheckItem> items = new ArrayList<BookingCheckItem>();
        // Payment Options
        if (needAirPaymentOptions()) {
            if (searchTypes.equals(SearchTypes.ReturnFlight) || searchTypes.equals(SearchTypes.ReturnFlightWithHotel)) {
                QBSegment outbound = getSegment(SegmentTypes.Air, 0);
                QBSegment inbound = getSegment(SegmentTypes.Air, 1);
                if (hasPaymentOption(inbound.segmentId)) {
                    if (!isSelectedPaymentOption(outbound.segmentId)) {
                        items.add(BookingCheckItem.OutboundPaymentOption);
                    }
                    if (!isSelectedPaymentOption(inbound.segmentId)) {
                        items.add(BookingCheckItem.InboundPaymentOption);
                    }
                } else {
                    if (!isSelectedPaymentOption(outbound.segmentId)) {
                        items.add(BookingCheckItem.PaymentOption);
                    }
                }
            } else if (searchTypes.equals(SearchTypes.OneWayFlight) || searchTypes.equals(SearchTypes.OneWayFlightWithHotel)) {
                QBSegment segment = getSegment(SegmentTypes.Air, 0);
                if (!isSelectedPaymentOption(segment.segmentId)) {
                    items.add(BookingCheckItem.OutboundPaymentOption);
                }
            }
        }
        if (searchTypes.equals(SearchTypes.OneWayFlightWithHotel) || searchTypes.equals(SearchTypes.ReturnFlightWithHotel) || searchTypes.equals(SearchTypes.HotelOnly)) {
            QBSegment segment = getSegment(SegmentTypes.Hotel, 0);
            if (!isSelectedPaymentOption(segment.segmentId)) {
                items.add(BookingCheckItem.HotelPaymentOption);
            }
        }
        // Break Policies
        if (!checkedBreakPolicy()) {
            items.add(BookingCheckItem.BreakPolicy);
        }
        // OrderType
        if (!checkedOrderType()) {
            items.add(BookingCheckItem.OrderType);
        }
        // Approver
        if (!isSelectedApprover()) {
            items.add(BookingCheckItem.Approver);
        }
        // Consultant
        if (!isSelectedConsultant()) {
            items.add(BookingCheckItem.Consultant);
        }
        // Custom Fields
        if (!isCompletedCustomField()) {
            items.add(BookingCheckItem.CustomFields);
        }
        // Fare Rules
        if (!acceptedFareRules) {
            items.add(BookingCheckItem.AcceptFareRules);
        }
        return items;
    }

    /**
     * Returns true when the item is first in the check list or not in it at all, since index stays
     * −1 when nothing matches. Example: with outstanding [BreakPolicy, Approver], BreakPolicy
     * gives 0 and true, Approver gives 1 and false, and Consultant gives −1 and true.
     */
    public boolean enabledCheckList(BookingCheckItem checkItem)
    {
        boolean result = false;
        List<BookingCheckItem> items = getCheckItems();
        int index = -1;
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).hasValue(checkItem)) {
                index = i;
                break;
            }
        }
        if (index <= 0) {
            result = true;
        }
        return result;
    }

    /**
     * True as soon as any option exists for the segment, whether selected or not.
     */
    public boolean hasPaymentOption(int segmentId)
    {
        boolean result = false;
        for (PaymentOptionResponse paymentOption : mPaymentOptions) {
            if (segmentId == paymentOption.segmentId) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True when any selected option across all segments is a credit card.
     */
    public boolean hasCreditPaymentOption()
    {
        boolean result = false;
        for (PaymentOptionResponse paymentOption : mPaymentOptions) {
            if (paymentOption.selected && paymentOption.paymentMethodType == PaymentMethodTypes.CreditCard) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True when every segment offers a credit card option. A segment with no options at all keeps
     * hasCreditPayment true, so an empty option list also yields true. Example: segment A with
     * [OnAccount, CreditCard] passes, but segment B with only [OnAccount] makes the result false.
     */
    public boolean hasCreditPaymentOptions()
    {
        boolean result = true;
        for (QBSegment segment : mSegments) {
            boolean hasCreditPayment = true;
            for (PaymentOptionResponse paymentOption : getPaymentOptions(segment.segmentId)) {
                if (paymentOption.paymentMethodType == PaymentMethodTypes.CreditCard) {
                    hasCreditPayment = true;
                    break;
                } else {
                    hasCreditPayment = false;
                }
            }
            result = result & hasCreditPayment;
        }
        return result;
    }

    /**
     * Air payment is needed only for a strictly positive net total. A null total, or one reduced
     * to zero by air credit, means no air payment choice is required.
     */
    public boolean needAirPaymentOptions()
    {
        boolean result = false;
        Amount total = getAirFareTotal();
        if (total != null && total.value.compareTo(BigDecimal.ZERO) > 0) {
            result = true;
        }
        return result;
    }

    /**
     * A segment with no options counts as selected. Otherwise it counts as selected only if at
     * least one of its options has the flag set.
     */
    public boolean isSelectedPaymentOption(int segmentId)
    {
        boolean result = true;
        for (PaymentOptionResponse paymentOption : getPaymentOptions(segmentId)) {
            if (paymentOption.selected) {
                result = true;
                break;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Every segment must pass, except Air segments while no air payment is needed.
     */
    public boolean isSelectedPaymentOption()
    {
        boolean result = true;
        for (QBSegment segment : mSegments) {
            if (SegmentTypes.Air.equals(segment.segmentType) && !needAirPaymentOptions()) {
                continue;
            }
            if (!isSelectedPaymentOption(segment.segmentId)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Complete when there are no break-policy entries, or when every entry has a reason chosen.
     */
    public boolean checkedBreakPolicy()
    {
        boolean result = true;
        if (mBreakPolicyData.size() == 0) {
            result = true;
        } else {
            for (BreakPolicyData breakPolicyData : mBreakPolicyData) {
                if (breakPolicyData.reasonId == null) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Passes when the field is absent, skipped or has no items. Otherwise a classification must be
     * chosen, and it must either need no reference or already have one.
     */
    public boolean checkedOrderType()
    {
        boolean result = true;
        if (billingreferencefield != null && !billingreferencefield.skipped) {
            if (billingreferencefield.getItemCount() == 0) {
                result = true;
            } else {
                BillingReferenceClassification billingreferenceclassification = billingreferencefield.getBillingReferenceClassification();
                return billingreferenceclassification != null && (billingreferenceclassification.hasNoReference() || billingreferenceclassification.billingReference != null);
            }
        }
        return result;
    }

    /**
     * An empty approver list needs no choice; otherwise at least one approver must be selected.
     */
    public boolean isSelectedApprover()
    {
        boolean result = true;
        if (mApprovers.size() == 0) {
            result = true;
        } else {
            result = false;
            for (Authoriser approver : mApprovers) {
                if (approver.selected) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same rule as isSelectedApprover, applied to consultants.
     */
    public boolean isSelectedConsultant()
    {
        boolean result = true;
        if (mConsultants.size() == 0) {
            result = true;
        } else {
            result = false;
            for (Authoriser consultant : mConsultants) {
                if (consultant.selected) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * With no fillable fields the check passes. With fillable fields but an empty value list it
     * fails.
     */
    public boolean isCompletedCustomField()
    {
        boolean result = true;
        int size = 0;
        for (CustomField customField : mCustomFields) {
            if (customField.topLevel && !customField.disabled && !customField.hidden && !customField.readOnly) {
                size += 1;
            }
        }
        if (size == 0) {
            result = true;
        } else {
            if (mCustomFieldValues.size() == 0) {
                result = false;
            } else {
                for (CustomFieldValue customFieldValue : mCustomFieldValues) {
                    CustomField customField = getCustomFieldById(customFieldValue.id);
                }
            }
        }
        return result;
    }

    /**
     * Loads the per-booking options from one response and resets the traveller's progress.
     * setPaymentOptions runs after segments must already be set, and needAcceptFareRules reads the
     * terms and conditions already stored. Passing null clears every list this response would fill
     * and all related flags.
     */
    public void setAdditionalData(AdditionalDataGetResponse value)
    {
        if (value != null) {
            // set approvers
            setApprovers(value.approvers);
            // set break policy data
            setBreakPolicyData(value.breakPolicyData);
            // set consultants
            setConsultants(value.consultants);
            // set custom fields
            setCustomFields(value.customFields);
            // set payment options
            setPaymentOptions(value.paymentOptions);
            // set mustAcceptFareRules
            mustAcceptFareRules = value.mustAcceptFareRules;
            // set needAcceptFareRules
            needAcceptFareRules = mustAcceptFareRules || (mTermsAndConditions != null && mTermsAndConditions.size() > 0);
            // set billing reference
            billingreferencefield = value.billingReferenceField;
            // A field with exactly one item has that item chosen up front, with
            // classifications.get(0) treated as the single choice, so checkedOrderType can pass
            // without input.
            if (billingreferencefield != null && billingreferencefield.getItemCount() == 1) {
                BillingReferenceClassification billingreferenceclassification = billingreferencefield.classifications.get(0);
                billingreferencefield.setBillingReferenceClassification(billingreferenceclassification);
            }
        } else {
            mApprovers.clear();
            mBreakPolicyData.clear();
            mConsultants.clear();
            mCustomFields.clear();
            mPaymentOptions.clear();
            mustAcceptFareRules = false;
            needAcceptFareRules = false;
            billingreferencefield = null;
        }
        // Runs in both branches: reloading discards any entered custom field values. fare-rule
        // acceptance becomes true only when nothing needs accepting. Example: mustAcceptFareRules
        // false and no terms gives need false, so accepted is true and AcceptFareRules drops out
        // of the check list.
        mCustomFieldValues.clear();
        acceptedFareRules = !needAcceptFareRules;
        additionalData = value;
    }

    /**
     * Selection is exclusive: the matching approver is selected and all others are deselected. An
     * id that matches none clears every selection.
     */
    public void selectApprover(int authoriserId)
    {
        for (Authoriser authoriser : mApprovers) {
            authoriser.selected = authoriserId == authoriser.id;
        }
    }

    /**
     * Exclusive selection like selectApprover, applied to consultants; an unknown id leaves none
     * selected.
     */
    public void selectConsultant(int authoriserId)
    {
        for (Authoriser authoriser : mConsultants) {
            authoriser.selected = authoriserId == authoriser.id;
        }
    }
}
