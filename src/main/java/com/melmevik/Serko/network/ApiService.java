/*
 * Declares the HTTP endpoints of the travel and expense back end as a Retrofit interface: Retrofit
 * builds the implementation at runtime, and each annotated method turns its arguments into one
 * request against the configured base URL and decodes the reply into the declared type. Every
 * method except refreshToken returns an RxJava Observable, so no request is sent until something
 * subscribes, and each new subscription sends the request again. No method takes an access token
 * argument, so the credentials obtained from the token endpoint have to be attached by the HTTP
 * client that the Retrofit instance is built with. The base URL and the body converters also come
 * from that builder.
 */
package com.melmevik.Serko.network;

import com.melmevik.Serko.api.Airports;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Bookings;
import com.melmevik.Serko.api.Cities;
import com.melmevik.Serko.api.CostCentres;
import com.melmevik.Serko.api.Countries;
import com.melmevik.Serko.api.Currencies;
import com.melmevik.Serko.api.DefaultCostCentre;
import com.melmevik.Serko.api.DefaultOrigin;
import com.melmevik.Serko.api.Paragraphs;
import com.melmevik.Serko.api.Password;
import com.melmevik.Serko.api.Policies;
import com.melmevik.Serko.api.Preferences;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.QBHappyRating;
import com.melmevik.Serko.api.SeatMap;
import com.melmevik.Serko.api.Taxis;
import com.melmevik.Serko.api.TravellerExperience;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.api.googleapis.GeocodeResponse;
import com.melmevik.Serko.api.requests.AirChangeBookReqObj;
import com.melmevik.Serko.api.requests.AirChangeSearchReqObj;
import com.melmevik.Serko.api.requests.AirChangeValidateReqObj;
import com.melmevik.Serko.api.requests.AnalyticsReqObj;
import com.melmevik.Serko.api.requests.BookingReqObj;
import com.melmevik.Serko.api.requests.CarChangeSearchReqObj;
import com.melmevik.Serko.api.requests.ConciergeCardsReqObj;
import com.melmevik.Serko.api.requests.CreditCardPostRequest;
import com.melmevik.Serko.api.requests.HotelChangeDatesReqObj;
import com.melmevik.Serko.api.requests.ItineraryPatchRequest;
import com.melmevik.Serko.api.requests.ItineraryPostReqObj;
import com.melmevik.Serko.api.requests.ItinerarySegmentsPatchObj;
import com.melmevik.Serko.api.requests.MembershipBookingReqObj;
import com.melmevik.Serko.api.requests.MembershipProfileReqObj;
import com.melmevik.Serko.api.requests.PassportReqObj;
import com.melmevik.Serko.api.requests.PasswordResetReqObj;
import com.melmevik.Serko.api.requests.ProfileAirlineFoodPreferenceReqObj;
import com.melmevik.Serko.api.requests.ProfileUpdateReqObj;
import com.melmevik.Serko.api.requests.PushRegisterReqObj;
import com.melmevik.Serko.api.requests.SeatChangeReqObj;
import com.melmevik.Serko.api.requests.TaxisReqObj;
import com.melmevik.Serko.api.requests.TripRenameReqObj;
import com.melmevik.Serko.api.responses.AdditionalAuthorizersGetResponse;
import com.melmevik.Serko.api.responses.AdditionalDataGetResponse;
import com.melmevik.Serko.api.responses.AirChangeBookResponse;
import com.melmevik.Serko.api.responses.AirChangeRulesResponse;
import com.melmevik.Serko.api.responses.AirChangeSearchResponse;
import com.melmevik.Serko.api.responses.AirChangeValidateResponse;
import com.melmevik.Serko.api.responses.BillingReferencesGetResponse;
import com.melmevik.Serko.api.responses.BookingPostResponse;
import com.melmevik.Serko.api.responses.CancellationPolicyResponse;
import com.melmevik.Serko.api.responses.ConciergeCardsResponse;
import com.melmevik.Serko.api.responses.CreditCardResponse;
import com.melmevik.Serko.api.responses.FlightFareGetResponse;
import com.melmevik.Serko.api.responses.FlightFareRulesGetResponse;
import com.melmevik.Serko.api.responses.HotelGetAdditionalDetailsResponse;
import com.melmevik.Serko.api.responses.HotelRoomRateDetailsGetResponse;
import com.melmevik.Serko.api.responses.HotelRoomRateRulesGetResponse;
import com.melmevik.Serko.api.responses.HotelRoomRatesGetResponse;
import com.melmevik.Serko.api.responses.HotelSearchCriteriaGetResponse;
import com.melmevik.Serko.api.responses.ItineraryPatchResponse;
import com.melmevik.Serko.api.responses.ItineraryPostResponse;
import com.melmevik.Serko.api.responses.ItinerarySearchStatusResponse;
import com.melmevik.Serko.api.responses.ItinerarySegmentGetResponse;
import com.melmevik.Serko.api.responses.ItinerarySegmentsPatchResponse;
import com.melmevik.Serko.api.responses.ItinerarySegmentsResponse;
import com.melmevik.Serko.api.responses.ItinerarySubmissionStatusResponse;
import com.melmevik.Serko.api.responses.MembershipProgramsResponse;
import com.melmevik.Serko.api.responses.PushIsRegisteredResponse;
import com.melmevik.Serko.api.responses.SortOptionsResponse;
import com.melmevik.Serko.api.responses.StatusResponse;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.incharge_api.ExpenseApprovalSummaryList;
import com.melmevik.Serko.incharge_api.ExpenseConfiguration;
import com.melmevik.Serko.incharge_api.ExpenseMultipleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.ExpenseSingleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.ExpensesApprovalDetail;
import com.melmevik.Serko.incharge_api.GeneralLedgerFieldValue;
import com.melmevik.Serko.incharge_api.ItineraryApprovalDetail;
import com.melmevik.Serko.incharge_api.ItineraryApprovalSummaryList;
import com.melmevik.Serko.incharge_api.ItineraryMultipleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.ItinerarySingleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.PendingExpenseSummaryList;
import com.melmevik.Serko.incharge_api.requests.ExpenseApproveReqObj;
import com.melmevik.Serko.incharge_api.requests.ExpenseRejectListReqObj;
import com.melmevik.Serko.incharge_api.requests.ItineraryApproveReqObj;
import com.melmevik.Serko.incharge_api.requests.ItineraryRejectListReqObj;
import com.melmevik.Serko.incharge_api.requests.ProfileNotificationUpdateReqObj;
import com.melmevik.Serko.incharge_api.requests.RejectReasonObj;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {
    /**
     * Sends the fields as an application/x-www-form-urlencoded body. This shares the token
     * endpoint with refreshToken, but this one carries scope, username and password, where
     * refreshToken sends refresh_token instead. Any null argument drops that field from the form
     * rather than sending an empty value.
     */
    @FormUrlEncoded
    @POST("token")
    Observable<Token> login(@Field("client_id") String clientId,
                            @Field("client_secret") String clientSecret,
                            @Field("client_version") String clientVersion,
                            @Field("client_uniqueid") String clientUniqueid,
                            @Field("grant_type") String grantType,
                            @Field("scope") String scope,
                            @Field("username") String userEmail,
                            @Field("password") String userPassword);

    /**
     * Carries no parameters or body, so the server can identify the token to remove only from what
     * the HTTP client adds to the request.
     */
    @DELETE("token")
    Observable<StatusResponse> deleteToken();

    @GET
    Observable<GeocodeResponse> getGeoCode(@Url String url, @Query("address") String address, @Query("client") String client, @Query("signature") String signature);

    //region Places
    @GET("travel/airport/{countryCode}")
    Observable<Airports> getAirport(@Path("countryCode") String countryCode);

    /**
     * Takes no arguments, so the request is identical on every call and only the server decides
     * what the list contains.
     */
    @GET("travel/cities")
    Observable<Cities> getCities();

    @GET("travel/country")
    Observable<Countries> getCountries();

    /**
     * Reads from the root of the base path rather than under travel/, unlike the other reference
     * lists nearby.
     */
    @GET("currencies")
    Observable<Currencies> getCurrencies();

    /**
     * The TaxisReqObj is serialised by the registered body converter and posted as the request
     * body, and the reply is decoded as Taxis.
     */
    @POST("travel/places/taxis")
    Observable<Taxis> postTaxis(@Body TaxisReqObj body);
    //endregion

    @GET("travel/profile")
    Observable<Profile> getTravelProfile();

    /**
     * Only a StatusResponse comes back, so a caller that wants the updated profile has to fetch it
     * again with getTravelProfile.
     */
    @PUT("travel/profile")
    Observable<StatusResponse> putTravelProfile(@Body ProfileUpdateReqObj request);

    /**
     * Sends the TravellerExperience model itself as the body rather than a dedicated request
     * object.
     */
    @PUT("travel/profile/preferences")
    Observable<StatusResponse> updatePreferences(@Body TravellerExperience travellerExperience);

    /**
     * The SearchTypes enum goes out as a query value through Retrofit's string conversion. A null
     * origin or destination simply drops that key, so passing only a search type sends a single
     * searchType parameter.
     */
    @GET("travel/profile/costcentres/default")
    Observable<DefaultCostCentre> getDefaultCostCentre(@Query("searchType") SearchTypes searchType,
                                                       @Query("origin") String originCityCode,
                                                       @Query("destination") String destinationCityCode);

    /**
     * Takes no arguments, so which origin is returned depends entirely on the identity the server
     * sees on the request.
     */
    @GET("travel/profile/cities/default")
    Observable<DefaultOrigin> getDefaultOrigin();

    // region Policies
    @GET("travel/policies")
    Observable<Policies> getPolicies(@Query("searchType") SearchTypes searchType,
                                     @Query("origin") String originCityCode,
                                     @Query("destination") String destinationCityCode,
                                     @Query("costCentreId") Integer costCentreId);

    /**
     * policyId and costCentreId are boxed Integers, so passing null omits them from the query
     * instead of sending zero. For example, cityCode "AKL" with both ids null sends only
     * ?cityCode=AKL.
     */
    @GET("travel/hotelSearchCriteria")
    Observable<HotelSearchCriteriaGetResponse> getHotelSearchCriteria(@Query("cityCode") String cityCode,
                                                                      @Query("policyId") Integer policyId,
                                                                      @Query("costCentreId") Integer costCentreId);
    //endregion

    @PUT("travel/profile/password")
    Observable<StatusResponse> putTravelPassword(@Body Password criteria);

    /**
     * Unlike the password PUT just above, this posts a reset request and replies with a status
     * only.
     */
    @POST("travel/profile/password/reset")
    Observable<StatusResponse> resetTravelPassword(@Body PasswordResetReqObj criteria);

    // region Costcentres
    @GET("travel/costcentres")
    Observable<CostCentres> getCostCentres(@Query("searchType") SearchTypes searchType,
                                           @Query("origin") String originCityCode,
                                           @Query("destination") String destinationCityCode,
                                           @Query("q") String searchText);
    //endregion

    // region Meal / Dietary Preferences
    @GET("travel/preference/meal")
    Observable<Preferences> getPreferenceMeal();

    /**
     * Adds a meal preference to the profile, and the server reply carries only a status, not the
     * new preference id that deletePreferenceAirlineFoodProfile needs.
     */
    @POST("travel/preference/airlinefood/profile")
    Observable<StatusResponse> postPreferenceAirlineFoodProfile(@Body ProfileAirlineFoodPreferenceReqObj postData);

    /**
     * The id is inserted as a path segment, so a null id fails inside Retrofit before any request
     * is made.
     */
    @DELETE("travel/preference/airlinefood/profile/{airlineFoodPreferenceId}")
    Observable<StatusResponse> deletePreferenceAirlineFoodProfile(@Path("airlineFoodPreferenceId") Integer airlineFoodPreferenceId);
    // endregion

    // region Passport
    @POST("travel/passport")
    Observable<StatusResponse> postPassport(@Body PassportReqObj passport);

    /**
     * Updates use the same PassportReqObj body as creation, with the target passport picked by the
     * id in the path.
     */
    @PUT("travel/passport/{passportId}")
    Observable<StatusResponse> putPassport(@Path("passportId") Integer passportId, @Body PassportReqObj passport);

    /**
     * Removes the passport named by the path id and returns a status only.
     */
    @DELETE("travel/passport/{passportId}")
    Observable<StatusResponse> deletePassport(@Path("passportId") Integer passportId);
    // endregion

    //region Loyalty
    @POST("travel/loyalty/car/profile")
    Observable<StatusResponse> postLoyaltyCarProfile(@Body MembershipProfileReqObj membershipProfile);

    /**
     * Uses the same MembershipProfileReqObj body as the POST, and the membership to change is
     * chosen by the path id.
     */
    @PUT("travel/loyalty/car/profile/{membershipId}")
    Observable<StatusResponse> putLoyaltyCarProfile(@Path("membershipId") Integer membershipId, @Body MembershipProfileReqObj membershipProfile);

    /**
     * Deletes the stored car loyalty membership from the profile, not from any booking.
     */
    @DELETE("travel/loyalty/car/profile/{membershipId}")
    Observable<StatusResponse> deleteLoyaltyCarProfile(@Path("membershipId") Integer membershipId);

    /**
     * Attaches a membership to an existing booking, with the booking chosen in the path and the
     * membership details in the body.
     */
    @POST("travel/loyalty/car/booking/{bookingId}")
    Observable<StatusResponse> postLoyaltyCarBooking(@Path("bookingId") Integer bookingId, @Body MembershipBookingReqObj membershipBooking);

    /**
     * Three path segments are filled in order. The Boolean becomes the text true or false, so
     * booking 12, membership 5 and false give travel/loyalty/car/booking/12/5/false. A null in any
     * of them makes Retrofit throw.
     */
    @DELETE("travel/loyalty/car/booking/{bookingId}/{membershipId}/{updateProfile}")
    Observable<StatusResponse> deleteLoyaltyCarBooking(@Path("bookingId") Integer bookingId, @Path("membershipId") Integer membershipId, @Path("updateProfile") Boolean updateProfile);

    /**
     * Returns the car programs that membership entries can refer to.
     */
    @GET("travel/loyalty/car/programs")
    Observable<MembershipProgramsResponse> getLoyaltyCarPrograms();

    /**
     * The hotel loyalty calls mirror the car ones field for field, and differ only in the hotel
     * path segment.
     */
    @POST("travel/loyalty/hotel/profile")
    Observable<StatusResponse> postLoyaltyHotelProfile(@Body MembershipProfileReqObj membershipProfile);

    /**
     * The hotel membership to update is chosen by the path id, with the same body type as
     * creation.
     */
    @PUT("travel/loyalty/hotel/profile/{membershipId}")
    Observable<StatusResponse> putLoyaltyHotelProfile(@Path("membershipId") Integer membershipId, @Body MembershipProfileReqObj membershipProfile);

    /**
     * Removes a hotel membership from the profile by its id.
     */
    @DELETE("travel/loyalty/hotel/profile/{membershipId}")
    Observable<StatusResponse> deleteLoyaltyHotelProfile(@Path("membershipId") Integer membershipId);

    /**
     * Links a hotel membership to the booking named in the path.
     */
    @POST("travel/loyalty/hotel/booking/{bookingId}")
    Observable<StatusResponse> postLoyaltyHotelBooking(@Path("bookingId") Integer bookingId, @Body MembershipBookingReqObj membershipBooking);

    /**
     * Same three-segment layout as the car version, with the Boolean rendered as true or false in
     * the last segment.
     */
    @DELETE("travel/loyalty/hotel/booking/{bookingId}/{membershipId}/{updateProfile}")
    Observable<StatusResponse> deleteLoyaltyHotelBooking(@Path("bookingId") Integer bookingId, @Path("membershipId") Integer membershipId, @Path("updateProfile") Boolean updateProfile);

    /**
     * Lists the hotel programs for the loyalty forms.
     */
    @GET("travel/loyalty/hotel/programs")
    Observable<MembershipProgramsResponse> getLoyaltyHotelPrograms();
    //endregion

    //region Frequent Flyer
    @POST("travel/frequentflyer/profile")
    Observable<StatusResponse> postFrequentFlyerProfile(@Body MembershipProfileReqObj membershipProfile);

    /**
     * The frequent flyer calls use the same request types as loyalty, but sit under
     * travel/frequentflyer without the loyalty prefix.
     */
    @PUT("travel/frequentflyer/profile/{membershipId}")
    Observable<StatusResponse> putFrequentFlyerProfile(@Path("membershipId") Integer membershipId, @Body MembershipProfileReqObj membershipProfile);

    /**
     * Deletes a frequent flyer membership by its path id.
     */
    @DELETE("travel/frequentflyer/profile/{membershipId}")
    Observable<StatusResponse> deleteFrequentFlyerProfile(@Path("membershipId") Integer membershipId);

    /**
     * Adds a frequent flyer membership to one booking.
     */
    @POST("travel/frequentflyer/booking/{bookingId}")
    Observable<StatusResponse> postFrequentFlyerBooking(@Path("bookingId") Integer bookingId, @Body MembershipBookingReqObj membershipBooking);

    /**
     * The path ends with booking, membership and the true or false flag, in that order.
     */
    @DELETE("travel/frequentflyer/booking/{bookingId}/{membershipId}/{updateProfile}")
    Observable<StatusResponse> deleteFrequentFlyerBooking(@Path("bookingId") Integer bookingId, @Path("membershipId") Integer membershipId, @Path("updateProfile") Boolean updateProfile);

    /**
     * Lists the airline programs for frequent flyer entries.
     */
    @GET("travel/frequentflyer/programs")
    Observable<MembershipProgramsResponse> getFrequentFlyerPrograms();
    //endregion

    //region Booking
    @GET("travel/bookings")
    Observable<Bookings> getBookings();

    /**
     * Fetches one booking. Note the singular booking segment here, against the plural bookings
     * used for the list.
     */
    @GET("travel/booking/{id}")
    Observable<Booking> getBooking(@Path("id") Integer id);

    /**
     * Only the name is changed, through the TripRenameReqObj body. The reply is a status, not the
     * renamed booking.
     */
    @PUT("travel/booking/{id}/name")
    Observable<StatusResponse> updateBookingName(@Path("id") Integer id, @Body TripRenameReqObj tripRenameRequest);

    /**
     * Deletes the whole booking. The per-segment car, hotel and transfer deletes further down
     * remove parts of a booking instead.
     */
    @DELETE("travel/booking/{id}")
    Observable<StatusResponse> deleteBooking(@Path("id") Integer id);

    @POST("travel/booking/{id}/authemail")
    Observable<StatusResponse> postBookingAuthemail(@Path("id") Integer id);

    /**
     * Returns the sort choices for air results, fetched separately from the results themselves.
     */
    @GET("travel/sortOptions/air")
    Observable<SortOptionsResponse> getSortOptionsAir();

    /**
     * Hotel counterpart of the air sort options.
     */
    @GET("travel/sortOptions/hotel")
    Observable<SortOptionsResponse> getSortOptionsHotel();

    /**
     * Reads the extra booking data attached to an itinerary. The authoriser and billing reference
     * calls below use the same itinerary id.
     */
    @GET("travel/itineraries/{itineraryId}/additionalData")
    Observable<AdditionalDataGetResponse> getItineraryAdditionalData(@Path("itineraryId") Integer itineraryId);

    /**
     * Both filter ids are optional query values. When null they are omitted, and the server
     * returns authorisers without that filter.
     */
    @GET("travel/itineraries/{itineraryId}/additionalData/authorisers")
    Observable<AdditionalAuthorizersGetResponse> getItineraryAdditionalDataAuthorisers(@Path("itineraryId") Integer itineraryId,
                                                                                       @Query("billingReferenceClassificationId") Integer billingReferenceClassificationId,
                                                                                       @Query("billingReferenceId") Integer billingReferenceId);

    /**
     * The classification id is part of the path, while the search text and paging values are
     * optional queries. For example, q null, take 20 and page 2 send ?take=20&page=2.
     */
    @GET("travel/itineraries/{itineraryId}/billingReferenceClassifications/{billingReferenceClassificationId}/billingReferences")
    Observable<BillingReferencesGetResponse> getItineraryBillingReferences(@Path("itineraryId")
                                                                           Integer itineraryId,
                                                                           @Path("billingReferenceClassificationId")
                                                                           Integer billingReferenceClassificationId,
                                                                           @Query("q") String query,
                                                                           @Query("take") Integer take,
                                                                           @Query("page") Integer page);

    /**
     * The X-Serko-ActivityId header is set per call from the argument. A null value leaves the
     * header out entirely.
     */
    @POST("travel/itineraries")
    Observable<ItineraryPostResponse> postItineraries(@Header("X-Serko-ActivityId") String XSerkoActivityId,
                                                      @Body ItineraryPostReqObj itinPostReq);

    /**
     * Applies a partial update to the itinerary named in the path, carrying the same activity
     * header as the creation call.
     */
    @PATCH("travel/itineraries/{itineraryId}")
    Observable<ItineraryPatchResponse> patchItinerary(@Header("X-Serko-ActivityId") String XSerkoActivityId,
                                                      @Path("itineraryId") Integer itineraryId,
                                                      @Body ItineraryPatchRequest itineraryPatchPreq);

    /**
     * Overloaded with the next method. This one lists all segments of an itinerary, and an
     * optional shortlisted flag is added as a query value.
     */
    @GET("travel/itineraries/{itineraryId}/segments")
    Observable<ItinerarySegmentsResponse> getItinerarySegment(@Header("X-Serko-ActivityId") String XSerkoActivityId,
                                                              @Path("itineraryId") Integer itineraryId,
                                                              @Query("shortlisted") Boolean shortlisted);

    /**
     * The single-segment overload. Java picks it by the extra Integer segmentId argument, which
     * becomes a path segment instead of a query.
     */
    @GET("travel/itineraries/{itineraryId}/segments/{segmentId}")
    Observable<ItinerarySegmentGetResponse> getItinerarySegment(@Header("X-Serko-ActivityId") String XSerkoActivityId,
                                                                @Path("itineraryId") Integer itineraryId,
                                                                @Path("segmentId") Integer segmentId);

    /**
     * Reads the submission state of an itinerary booking. It can be called repeatedly after
     * postItineraryBooking, which itself returns no body.
     */
    @GET("travel/itineraries/{itineraryId}/booking/status")
    Observable<ItinerarySubmissionStatusResponse> getItineraryBookingStatus(@Path("itineraryId") Integer itineraryId);

    /**
     * Four nested path ids select one fare. The includeAddons query is optional, so null sends the
     * request without it.
     */
    @GET("travel/itineraries/{itineraryId}/segments/{segmentId}/flights/{flightId}/fares/{fareId}")
    Observable<FlightFareGetResponse> getItinerarySegmentFlightFare(@Path("itineraryId") Integer itineraryId,
                                                                    @Path("segmentId") Integer segmentId,
                                                                    @Path("flightId") Integer flightId,
                                                                    @Path("fareId") Integer fareId,
                                                                    @Query("includeAddons") Boolean includeAddons);

    /**
     * Reports segment search progress for the itinerary, tagged with the same activity header as
     * the segment reads.
     */
    @GET("travel/itineraries/{itineraryId}/segments/searchStatus")
    Observable<ItinerarySearchStatusResponse> getItinerarySegmentSearchStatus(@Header("X-Serko-ActivityId") String XSerkoActivityId, @Path("itineraryId") Integer itineraryId);

    /**
     * Same path as the fare lookup with a rules suffix, and no addons option.
     */
    @GET("travel/itineraries/{itineraryId}/segments/{segmentId}/flights/{flightId}/fares/{fareId}/rules")
    Observable<FlightFareRulesGetResponse> getItinerarySegmentFlightFareRules(@Path("itineraryId") Integer itineraryId,
                                                                              @Path("segmentId") Integer segmentId,
                                                                              @Path("flightId") Integer flightId,
                                                                              @Path("fareId") Integer fareId);

    /**
     * Selects a hotel within a segment's results by three path ids and returns its extra details.
     */
    @GET("travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/details")
    Observable<HotelGetAdditionalDetailsResponse> getItinerarySegmentHotelDetails(@Path("itineraryId") Integer itineraryId,
                                                                                  @Path("segmentId") Integer segmentId,
                                                                                  @Path("hotelId") Integer hotelId);

    /**
     * Drills one level below the room rate list, to a single rate's details.
     */
    @GET("travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/roomRates/{roomRateId}/details")
    Observable<HotelRoomRateDetailsGetResponse> getItinerarySegmentHotelRoomRateDetails(@Path("itineraryId") Integer itineraryId,
                                                                                        @Path("segmentId") Integer segmentId,
                                                                                        @Path("hotelId") Integer hotelId,
                                                                                        @Path("roomRateId") Integer roomRateId);

    /**
     * The rules counterpart of the room rate details, addressed by the same four ids.
     */
    @GET("travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/roomRates/{roomRateId}/rules")
    Observable<HotelRoomRateRulesGetResponse> getItinerarySegmentHotelRoomRateRules(@Path("itineraryId") Integer itineraryId,
                                                                                    @Path("segmentId") Integer segmentId,
                                                                                    @Path("hotelId") Integer hotelId,
                                                                                    @Path("roomRateId") Integer roomRateId);

    /**
     * Lists the room rates for one hotel. Its ids are what the details and rules calls above take
     * as roomRateId.
     */
    @GET("travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/roomRates")
    Observable<HotelRoomRatesGetResponse> getItinerarySegmentHotelRoomRates(@Path("itineraryId") Integer itineraryId,
                                                                            @Path("segmentId") Integer segmentId,
                                                                            @Path("hotelId") Integer hotelId);

    /**
     * Returns Response<Void>, so no body is decoded. The caller reads only the HTTP status and
     * headers, and the booking result is fetched separately.
     */
    @POST("travel/itineraries/{itineraryId}/booking")
    Observable<Response<Void>> postItineraryBooking(@Path("itineraryId") Integer itineraryId, @Body BookingReqObj bookingReq);

    /**
     * The same path as the booking POST, read with GET and decoded as BookingPostResponse.
     */
    @GET("travel/itineraries/{itineraryId}/booking")
    Observable<BookingPostResponse> getItineraryBooking(@Path("itineraryId") Integer itineraryId);

    /**
     * Patches segments in bulk from one body and, unlike the other itinerary calls here, sends no
     * activity header.
     */
    @PATCH("travel/itineraries/{itineraryId}/segments")
    Observable<ItinerarySegmentsPatchResponse> patchItinerarySegment(@Path("itineraryId") Integer itineraryId,
                                                                     @Body ItinerarySegmentsPatchObj itinSegPatchObj);

    /**
     * Like the booking POST, this yields only status and headers through Response<Void>.
     */
    @DELETE("travel/itineraries/{itineraryId}")
    Observable<Response<Void>> deleteItinerary(@Path("itineraryId") Integer id);

    /**
     * Removes one car segment from an existing booking, addressed by booking id then segment id.
     */
    @DELETE("travel/car/{bookingId}/{segmentId}")
    Observable<StatusResponse> deleteCarBookingSegment(@Path("bookingId") Integer bookingId,
                                                       @Path("segmentId") Integer segmentId);

    /**
     * Same two-id path form as the car delete, for hotel segments.
     */
    @DELETE("travel/hotel/{bookingId}/{segmentId}")
    Observable<StatusResponse> deleteHotelBookingSegment(@Path("bookingId") Integer bookingId,
                                                         @Path("segmentId") Integer segmentId);

    /**
     * Reads the hotel segment's cancellation terms, using the same two ids as the hotel segment
     * delete.
     */
    @GET("travel/hotel/{bookingId}/{segmentId}/cancellationPolicy")
    Observable<CancellationPolicyResponse> getHotelCancellationPolicy(@Path("bookingId") Integer bookingId,
                                                                      @Path("segmentId") Integer segmentId);

    /**
     * Transfer counterpart of the car and hotel segment deletes.
     */
    @DELETE("travel/transfer/{bookingId}/{segmentId}")
    Observable<StatusResponse> deleteTransferBookingSegment(@Path("bookingId") Integer bookingId,
                                                            @Path("segmentId") Integer segmentId);
    //endregion

    //region Push Notifications

    @POST("pushnotification")
    Observable<StatusResponse> postPushNotification(@Body PushRegisterReqObj postData);

    /**
     * Reads back from the server whether this device is registered for push notifications.
     */
    @GET("pushnotification")
    Observable<PushIsRegisteredResponse> getPushNotification();

    /**
     * The handle is a String path segment, so Retrofit percent-encodes any characters that are not
     * safe in a path before sending.
     */
    @DELETE("pushnotification/{pnshandle}")
    Observable<StatusResponse> deletePushNotification(@Path("pnshandle") String pnshandle);

    //endregion

    //region Analytics
    @POST("analytics/activities")
    Observable<Response<Void>> postAnalytics(@Body AnalyticsReqObj postData);

    //endregion

    //region Lounge Concierge QBHappy
    @POST("travel/concierge")
    Observable<ConciergeCardsResponse> postConcierge(@Body ConciergeCardsReqObj req);

    /**
     * Polling reuses the ConciergeCardsReqObj and ConciergeCardsResponse types of the initial
     * concierge POST, so the same request object can be sent again.
     */
    @POST("travel/concierge/poll")
    Observable<ConciergeCardsResponse> postConciergePoll(@Body ConciergeCardsReqObj req);

    /**
     * The rating id is passed as a String and placed straight into the path.
     */
    @GET("travel/flightRatings/{ratingId}")
    Observable<QBHappyRating> getFligthRatings(@Path("ratingId") String ratingId);

    //endregion

    //region Legal

    @GET("travel/legal/terms")
    Observable<Paragraphs> getLegalTerms();

    /**
     * Same Paragraphs model as the terms call, fetched from the privacy path.
     */
    @GET("travel/legal/privacy")
    Observable<Paragraphs> getLegalPrivacy();

    //endregion

    //region Air Seatmap

    @GET("travel/air/seatmap/{bookingId}/{airSegmentId}")
    Observable<SeatMap> getAirSeatMap(@Path("bookingId") Integer bookingId, @Path("airSegmentId") Integer airSegmentId);

    /**
     * The seat change goes to the same booking and air segment ids as the seat map read, in the
     * same order.
     */
    @PUT("travel/air/seat/{bookingId}/{airSegmentId}")
    Observable<StatusResponse> putAirSeat(@Path("bookingId") Integer bookingId,
                                          @Path("airSegmentId") Integer airSegmentId,
                                          @Body SeatChangeReqObj seatChangeRequest);
    //endregion

    //region Air Change

    @GET("travel/air/change/rules/{bookingId}/{sessionId}/fare/{fareId}")
    Observable<AirChangeRulesResponse>
    getAirChangeRules(@Path("bookingId") Integer bookingId,
                      @Path("sessionId") Integer sessionId,
                      @Path("fareId") Integer fareId);

    /**
     * The air change search, validate and book calls each post their own request object. Nothing
     * in this interface links one step's reply to the next.
     */
    @POST("travel/air/change/search")
    Observable<AirChangeSearchResponse>
    postAirChangeSearch(@Body AirChangeSearchReqObj airChangeSearchReq);

    /**
     * The request details come entirely from AirChangeValidateReqObj, and the reply is decoded as
     * AirChangeValidateResponse.
     */
    @POST("travel/air/change/validate")
    Observable<AirChangeValidateResponse>
    postAirChangeValidate(@Body AirChangeValidateReqObj airChangeValidateReq);

    /**
     * Posts the booking request for the changed flight and returns AirChangeBookResponse.
     */
    @POST("travel/air/change/book")
    Observable<AirChangeBookResponse>
    postAirChangeBook(@Body AirChangeBookReqObj airChangeBookReq);
    //endregion

    //region Car Change

    @POST("travel/car/change/search")
    Observable<StatusResponse>
    postCarChangeSearch(@Body CarChangeSearchReqObj carChangeSearchReq);

    //endregion

    //region Hotel Change

    @POST("travel/hotel/changedates")
    Observable<StatusResponse>
    postHotelChangeDates(@Body HotelChangeDatesReqObj hotelChangeDatesReq);

    //endregion

    //region Incharge

    @FormUrlEncoded
    @POST("token")
    Call<Token> refreshToken(@Field("client_id") String clientId,
                             @Field("client_secret") String clientSecret,
                             @Field("client_version") String clientVersion,
                             @Field("client_uniqueid") String clientUniqueid,
                             @Field("grant_type") String grantType,
                             @Field("refresh_token") String refreshToken);

    /**
     * Reads the expense-side profile from the notifications path into the same Profile model the
     * travel profile uses.
     */
    @GET("expense/profile/notifications")
    Observable<Profile> getInchargeProfile();

    /**
     * A PUT that, unlike the travel profile update, returns the resulting Profile rather than a
     * bare status.
     */
    @PUT("expense/profile/notifications")
    Observable<Profile> putInchargeProfile(@Body ProfileNotificationUpdateReqObj postData);

    /**
     * Reuses the Password body of the travel password change, but targets the expense path.
     */
    @PUT("expense/password")
    Observable<StatusResponse> saveInchargePassword(@Body Password criteria);

    /**
     * Expense counterpart of the password reset, posted to a retrieveRequest path with the same
     * request type.
     */
    @POST("expense/password/retrieveRequest")
    Observable<StatusResponse> resetInchargePassword(@Body PasswordResetReqObj criteria);

    /**
     * Lists the expense approvals. Ids from this list feed the per-expense calls that follow.
     */
    @GET("expense/expenseApprovals")
    Observable<ExpenseApprovalSummaryList> getExpenseApprovals();

    /**
     * Fetches one approval's detail by its Integer path id.
     */
    @GET("expense/expenseApprovals/{expenseId}")
    Observable<ExpensesApprovalDetail> getExpenseApprovalById(@Path("expenseId") Integer expenseId);

    /**
     * Approves a single expense. The POST has no body, so the path id is the only input.
     */
    @POST("expense/expenseApprovals/{expenseId}/approval")
    Observable<ExpenseSingleApprovalOrRejection> approvalExpense(@Path("expenseId") Integer expenseId);

    /**
     * Rejection takes the same path id plus a RejectReasonObj body carrying the reason.
     */
    @POST("expense/expenseApprovals/{expenseId}/rejection")
    Observable<ExpenseSingleApprovalOrRejection> rejectExpense(@Path("expenseId") Integer expenseId,
                                                               @Body RejectReasonObj rejectReason);

    /**
     * The batch form. The ids go in the body instead of the path, and the reply type differs from
     * the single-item call.
     */
    @POST("expense/expenseApprovals/approvals")
    Observable<ExpenseMultipleApprovalOrRejection> approvalExpenses(@Body ExpenseApproveReqObj approvalData);

    /**
     * Batch rejection, with ids and reasons together in one ExpenseRejectListReqObj.
     */
    @POST("expense/expenseApprovals/rejections")
    Observable<ExpenseMultipleApprovalOrRejection> rejectExpenses(@Body ExpenseRejectListReqObj rejectionData);

    /**
     * encoded = true inserts width and height exactly as given, without percent-encoding, so the
     * caller must pass values that are already URL-safe. Response<Void> leaves the body undecoded,
     * so only the status and headers are read.
     */
    @GET("expense/expenseApprovals/{expenseId}/invoices/{invoiceId}/thumbnail")
    Observable<Response<Void>> getExpenseApprovalInvoiceThumbnail(@Path("expenseId") String expenseId,
                                                                  @Path("invoiceId") String invoiceId,
                                                                  @Query(value = "width", encoded = true) String encodedWidth,
                                                                  @Query(value = "height", encoded = true) String encodedHeight);

    /**
     * Shares its URL with the next method. The two differ only in the type Retrofit converts the
     * response body into, which picks the converter used.
     */
    @GET("expense/expenseApprovals/{expenseId}/invoices/{invoiceId}")
    Observable<byte[]> getExpenseApprovalInvoiceBinary(@Path("expenseId") Integer expenseId, @Path("invoiceId") Integer invoiceId);

    /**
     * The same invoice request as the binary variant, decoded as a String instead.
     */
    @GET("expense/expenseApprovals/{expenseId}/invoices/{invoiceId}")
    Observable<String> getExpenseApprovalInvoice(@Path("expenseId") Integer expenseId, @Path("invoiceId") Integer invoiceId);

    /**
     * Itinerary approvals mirror the expense approval calls under an itineraryApprovals path.
     */
    @GET("expense/itineraryApprovals")
    Observable<ItineraryApprovalSummaryList> getExpenseItineraryApprovals();

    /**
     * Fetches one itinerary approval's detail by its path id.
     */
    @GET("expense/itineraryApprovals/{itineraryId}")
    Observable<ItineraryApprovalDetail> getExpenseItineraryApprovalById(@Path("itineraryId") Integer itineraryId);

    /**
     * Single approval with no body, keyed only by the path id.
     */
    @POST("expense/itineraryApprovals/{itineraryId}/approval")
    Observable<ItinerarySingleApprovalOrRejection> approvalExpenseItinerary(@Path("itineraryId") Integer itineraryId);

    /**
     * Single rejection with a reason body, the same RejectReasonObj the expense rejection uses.
     */
    @POST("expense/itineraryApprovals/{itineraryId}/rejection")
    Observable<ItinerarySingleApprovalOrRejection> rejectExpenseItinerary(@Path("itineraryId") Integer itineraryId,
                                                                          @Body RejectReasonObj rejectReason);

    /**
     * Batch approval, with the itinerary ids carried in the request body.
     */
    @POST("expense/itineraryApprovals/approvals")
    Observable<ItineraryMultipleApprovalOrRejection> approvalExpenseItineraries(@Body ItineraryApproveReqObj approvalData);

    /**
     * Batch rejection of itineraries through one request object.
     */
    @POST("expense/itineraryApprovals/rejections")
    Observable<ItineraryMultipleApprovalOrRejection> rejectExpenseItineraries(@Body ItineraryRejectListReqObj rejectionData);

    /**
     * Reads the expense configuration, with no arguments.
     */
    @GET("expense/configuration")
    Observable<ExpenseConfiguration> getExpenseConfiguration();

    /**
     * Lists pending expenses. Individual ones are then read, updated or deleted by id under the
     * same base path.
     */
    @GET("expense/expenses")
    Observable<PendingExpenseSummaryList> getExpenses();

    /**
     * Returns a plain array of values. The f search text and linkedFieldValue are both optional
     * queries, so a null group code fetches values without that link.
     */
    @GET("expense/configuration/generalLedgerFields/{fieldId}")
    Observable<GeneralLedgerFieldValue[]> getLedgerField(@Path("fieldId") Integer fieldId,
                                                         @Query("f") String searchText,
                                                         @Query("linkedFieldValue") String selectedGroupCode);

    /**
     * Reuses the GeneralLedgerFieldValue array type for groups, with only the f search query.
     */
    @GET("expense/configuration/groups")
    Observable<GeneralLedgerFieldValue[]> getExpenseGroups(@Query("f") String searchText);

    /**
     * GET and DELETE share this path. The GET decodes the body straight into the database model
     * DbPendingExpense.
     */
    @GET("expense/expenses/{expenseId}")
    Observable<DbPendingExpense> getExpenseById(@Path("expenseId") Integer expenseId);

    /**
     * Only the HTTP status and headers are available through Response<Void>. No body is decoded.
     */
    @DELETE("expense/expenses/{expenseId}")
    Observable<Response<Void>> deleteExpenseById(@Path("expenseId") Integer expenseId);

    @Multipart
    @POST("expense/expenses")
    Observable<DbPendingExpense> postExpense(
            @Part List<MultipartBody.Part> images,
            @Part("expenseAction") RequestBody action);

    /**
     * Same parts as creation, sent with PUT to the expense named in the path.
     */
    @Multipart
    @PUT("expense/expenses/{expenseId}")
    Observable<DbPendingExpense> updateExpenseById(
            @Path("expenseId") Integer expenseId,
            @Part List<MultipartBody.Part> images,
            @Part("expenseAction") RequestBody action);

    /**
     * Shares its URL with the next method and differs only in the body type that Retrofit converts
     * the invoice into.
     */
    @GET("expense/expenses/{expenseId}/invoices/{invoiceId}")
    Observable<byte[]> getExpenseInvoiceBinary(@Path("expenseId") Integer expenseId, @Path("invoiceId") Integer invoiceId);

    /**
     * String-decoded variant of the invoice request above.
     */
    @GET("expense/expenses/{expenseId}/invoices/{invoiceId}")
    Observable<String> getExpenseInvoice(@Path("expenseId") Integer expenseId, @Path("invoiceId") Integer invoiceId);

    /**
     * As with the approval thumbnail, width and height skip percent-encoding, and only the status
     * and headers come back.
     */
    @GET("expense/expenses/{expenseId}/invoices/{invoiceId}/thumbnail")
    Observable<Response<Void>> getExpenseInvoiceThumbnail(@Path("expenseId") String expenseId,
                                                          @Path("invoiceId") String invoiceId,
                                                          @Query(value = "width", encoded = true) String encodedWidth,
                                                          @Query(value = "height", encoded = true) String encodedHeight);
    //endregion

    //region Credit Cards

    @POST("travel/itineraries/{itineraryId}/creditCards")
    Observable<CreditCardResponse>
    postItineraryCreditCards(@Path("itineraryId") Integer itineraryId, @Body CreditCardPostRequest creditCardPostRequest);

    //endregion
}
