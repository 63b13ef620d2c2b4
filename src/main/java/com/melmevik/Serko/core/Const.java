/*
 * Holds the constants used across the app, grouped into nested holders: relative REST endpoint
 * paths and URL templates, permission request codes, an intent action, bundle extra keys,
 * durations and cache lifetimes, feature switches, limits, and preference keys with request and
 * notification ids. Only the API holder does work when loaded: its two base-URL fields are read
 * from Android resources through the application context when that holder is initialized. Timeout
 * values are built by multiplying the DurationInMillis units, so changing a unit shifts every
 * duration derived from it. Every member is static, and holders with private constructors cannot
 * be instantiated.
 */
package com.melmevik.Serko.core;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;

/**
 * typedef for static resources used in the entire project
 */
public final class Const {

	/**
	 * The private constructor stops anyone creating a Const; it only serves as a namespace for the
	 * nested holders.
	 */
	private Const() {
	}

	/**
	 * String fields initialized with literals are compile-time constants, so Java copies them into
	 * every class that reads them; changing one needs all users recompiled, and reading one does
	 * not initialize this class.
	 */
	public static final class API {
		private API() {
		}

		/**
		 * A plain key name, not a path; it is kept with the endpoints but is not joined to a base
		 * URL like the entries below.
		 */
		public static final String TOKEN = "token";

		/**
		 * Unlike the literal constants, this field is filled when API is initialized, which
		 * happens the first time URL_BASES or URL_BASE_RELEASE is read; the application context
		 * must already be available at that moment, because the lookup runs inside the static
		 * initializer.
		 */
		public static final String[] URL_BASES = AppApplication.getAppContext().getResources().getStringArray(R.array.ws_endpoints_dev);
		/**
		 * Read in the same static initialization as URL_BASES, from a single string resource
		 * rather than an array, so there is one production endpoint and possibly several
		 * development ones.
		 */
		public static final String URL_BASE_RELEASE = AppApplication.getAppContext().getString(R.string.ws_endpoint_production);

		/**
		 * A String.format template taking two arguments, address then client; it matches the path
		 * and query of the full template below without the host or the signature parameter.
		 */
		public static final String GOOGLE_GEOCODING_API_INIT_URL = "/maps/api/geocode/json?address=%s&client=%s";
		/**
		 * Uses named brace placeholders instead of %s, so it must be filled by replacing address,
		 * client and signature by name, not by String.format.
		 */
		public static final String GOOGLE_GEOCODING_API = "http://maps.googleapis.com/maps/api/geocode/json?address={address}&client={client}&signature={signature}";

		/**
		 * The entries from here on are relative paths with no leading slash, meant to be resolved
		 * against one of the base URLs above.
		 */
		public static final String GET_PREFERENCE_MEAL = "travel/preference/meal";
		public static final String PREFERENCE_AIRLINE_FOOD = "travel/preference/airlinefood/profile";

		public static final String PUT_TRAVEL_PASSWORD = "travel/profile/password";
		public static final String RESET_TRAVEL_PASSWORD = "travel/profile/password/reset";
		public static final String PUT_PROFILE_PREFERENCE = "travel/profile/preferences";
		/**
		 * BOOKING and GET_TRAVEL_BOOKING share a prefix; the latter adds a bookingId path segment
		 * that must be replaced before use.
		 */
		public static final String BOOKING = "travel/booking";
		public static final String GET_TRAVEL_PROFILE = "travel/profile";
		/**
		 * Same path as GET_TRAVEL_PROFILE; the read and the write differ only in the HTTP method
		 * the caller uses.
		 */
		public static final String PUT_TRAVEL_PROFILE = "travel/profile";

		public static final String FREQUENT_FLYER_PROFILE = "travel/frequentflyer/profile";
		public static final String FREQUENT_FLYER_PROGRAMS = "travel/frequentflyer/programs";
		public static final String FREQUENT_FLYER_BOOKING = "travel/frequentflyer/booking";
		public static final String HOTEL_LOYALTY_PROFILE = "travel/loyalty/hotel/profile";
		public static final String HOTEL_LOYALTY_PROGRAMS = "travel/loyalty/hotel/programs";
		public static final String HOTEL_LOYALTY_BOOKING = "travel/loyalty/hotel/booking";
		public static final String CAR_LOYALTY_PROFILE = "travel/loyalty/car/profile";
		public static final String CAR_LOYALTY_PROGRAMS = "travel/loyalty/car/programs";
		public static final String CAR_LOYALTY_BOOKING = "travel/loyalty/car/booking";
		public static final String PASSPORT = "travel/passport";

		public static final String GET_BOOKINGS = "travel/bookings";
		/**
		 * The brace placeholder bookingId must be substituted by name before the request is sent.
		 */
		public static final String GET_TRAVEL_BOOKING = "travel/booking/{bookingId}";

		public static final String GET_AIRPORTS = "travel/airport";
		public static final String GET_TAXIS = "travel/places/taxis";
		public static final String GET_CURRENCIES = "currencies";
		public static final String GET_COUNTRIES = "travel/country";
		public static final String GET_LEGAL_TERMS = "travel/legal/terms";
		public static final String GET_LEGAL_PRIVACY = "travel/legal/privacy";
		public static final String GET_FLIGHT_RATING = "travel/flightRatings/{ratingId}";

		public static final String AIR_SEAT_MAP = "travel/air/seatmap";
		public static final String AIR_FARE_RULES = "travel/air/change/rules";
		/**
		 * Takes two named placeholders, bookingId then segmentId, both of which must be filled.
		 */
		public static final String GET_HOTEL_CANCEL_POLICY = "travel/hotel/{bookingId}/{segmentId}/cancellationPolicy";

		public static final String AIR_CHANGE_SEARCH = "travel/air/change/search";
		public static final String AIR_CHANGE_VALIDATE = "travel/air/change/validate";
		public static final String AIR_CHANGE_BOOKING = "travel/air/change/book";
		public static final String AIR_SEAT = "travel/air/seat";
		public static final String HOTEL_CHANGE_SEARCH = "travel/hotel/changedates";
		public static final String CAR_CHANGE_SEARCH = "travel/car/change/search";
		public static final String CAR_CHANGE_BOOKING = "travel/car/change/book";
		public static final String CAR_SEGMENT = "travel/car";
		public static final String HOTEL_SEGMENT = "travel/hotel";
		public static final String TRANSFER_CHANGE_SEARCH = "";
		public static final String TRANSFER_SEGMENT = "travel/transfer";

		public static final String TRAVEL_CONCIERGE = "travel/concierge";
		public static final String TRAVEL_CONCIERGE_POLL = "travel/concierge/poll";

		public static final String GET_PENDING_EXPENSES = "expense/expenses";
		/**
		 * POST_EXPENSES and GET_PENDING_EXPENSES hold the same path; which one applies depends
		 * only on the HTTP method.
		 */
		public static final String POST_EXPENSES = "expense/expenses";
		/**
		 * UPDATE_EXPENSES and GET_EXPENSE_DETAIL are the same expenseId template, separated only
		 * by the request method.
		 */
		public static final String UPDATE_EXPENSES = "expense/expenses/{expenseId}";
		public static final String GET_INCHARGE_PROFILE = "expense/profile/notifications";
		public static final String PUT_INCHARGE_PASSWORD = "expense/password";
		public static final String RESET_INCHARGE_PASSWORD = "expense/password/retrieveRequest";
		public static final String GET_EXPENSE_INVOICES = "expense/expenses/{expenseId}/invoices";
		public static final String GET_EXPENSE_DETAIL = "expense/expenses/{expenseId}";
		/**
		 * Format template with two %s arguments in order: the expense id for the segment after
		 * expenses, then the invoice id after invoices.
		 */
		public static final String GET_EXPENSE_INVOICE = "expense/expenses/%s/invoices/%s";
		/**
		 * Takes four String.format arguments in order: expense id, invoice id, width, height; for
		 * example ids 12 and 3 with 200 and 300 give
		 * expense/expenses/12/invoices/3/thumbnail?width=200&height=300.
		 */
		public static final String GET_EXPENSES_INVOICES = "expense/expenses/%s/invoices/%s/thumbnail?width=%s&height=%s";
		public static final String GET_EXPENSE_CONFIGURATION = "expense/configuration";
		/**
		 * One %s argument, placed as the last path segment after generalLedgerFields.
		 */
		public static final String GET_LEDGER_FIELDS = "expense/configuration/generalLedgerFields/%s";
		/**
		 * Two %s arguments: the same path segment as GET_LEDGER_FIELDS, then the value for the
		 * linkedFieldValue query parameter.
		 */
		public static final String GET_LEDGER_FIELDS_LINKED = "expense/configuration/generalLedgerFields/%s?linkedFieldValue=%s";
		/**
		 * Ends with a bare question mark, so query parameters are expected to be appended directly
		 * after it without another separator.
		 */
		public static final String GET_EXPENSE_GROUPS = "expense/configuration/groups?";

		public static final String GET_ITINERARIES_APPROVAL = "expense/itineraryApprovals";
		/**
		 * Single-item variants take itineraryId in the path; the multiple-item variants have no
		 * placeholder, so the ids have to travel elsewhere, such as in the request body.
		 */
		public static final String ITINERARY_APPROVAL_SINGLE = "expense/itineraryApprovals/{itineraryId}/approval";
		public static final String ITINERARY_APPROVAL_MULTIPLE = "expense/itineraryApprovals/approvals";
		public static final String ITINERARY_SINGLE_REJECTION = "expense/itineraryApprovals/{itineraryId}/rejection";
		public static final String ITINERARY_MULTIPLE_REJECTION = "expense/itineraryApprovals/rejections";
		public static final String GET_ITINERARY_APPROVAL_DETAIL = "expense/itineraryApprovals/{itineraryId}";
		public static final String GET_EXPENSE_APPROVAL = "expense/expenseApprovals";
		public static final String EXPENSE_APPROVAL_SINGLE = "expense/expenseApprovals/{expenseId}/approval";
		public static final String EXPENSE_APPROVAL_MULTIPLE = "expense/expenseApprovals/approvals";
		public static final String EXPENSES_SINGLE_REJECTION = "expense/expenseApprovals/{expenseId}/rejection";
		public static final String EXPENSES_MULTIPLE_REJECTION = "expense/expenseApprovals/rejections";
		public static final String GET_EXPENSE_APPROVAL_DETAIL = "expense/expenseApprovals/{expenseId}";
		/**
		 * Four %s arguments in the same order as GET_EXPENSES_INVOICES, but under the
		 * expenseApprovals path instead of expenses.
		 */
		public static final String GET_EXPENSE_APPROVAL_INVOICES = "expense/expenseApprovals/%s/invoices/%s/thumbnail?width=%s&height=%s";
		/**
		 * Two %s arguments, expense id then invoice id, mirroring GET_EXPENSE_INVOICE for the
		 * approvals path.
		 */
		public static final String GET_EXPENSE_APPROVAL_INVOICE = "expense/expenseApprovals/%s/invoices/%s";

		public static final String POST_ANALYTICS = "analytics/activities";

		public static final String STATUS_PUSH_NOTIFICATION = "pushnotification/status";
		public static final String SEND_PUSH_NOTIFICATION = "test/sendpushnotification";
		public static final String PUSH_NOTIFICATION = "pushnotification";

//======= QB booking API Constants=======
		public static final String QB_GET_SORT_OPTIONS_AIR = "travel/sortOptions/air";
		public static final String QB_GET_SORT_OPTIONS_HOTEL = "travel/sortOptions/hotel";
		public static final String QB_GET_ITINERARY_SEGMENT = "travel/itineraries/{itineraryId}/segments/{segmentId}";
		/**
		 * Mixes a path placeholder with a query placeholder; both itineraryId and shortlisted must
		 * be replaced by name.
		 */
		public static final String QB_GET_SHORT_LISTED = "travel/itineraries/{itineraryId}/segments?shortlisted={shortlisted}";
		public static final String QB_GET_SEARCH_STATUS = "travel/itineraries/{itineraryId}/segments/searchStatus";
		public static final String QB_PATCH_ITINERARY_SEGMENT = "travel/itineraries/{itineraryId}/segments";
		public static final String QB_PATCH_ITINERARY = "travel/itineraries/{itineraryId}";
		public static final String QB_POST_ITINERARY = "travel/itineraries";
		public static final String QB_DELETE_ITINERARY = "travel/itineraries/{itineraryId}";
		public static final String QB_GET_HOTEL = "travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}";
		public static final String QB_GET_HOTEL_DETAILS = "travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/details";
		/**
		 * All three query values are brace placeholders; each must be replaced, since any brace
		 * left in place would be sent as literal text.
		 */
		public static final String QB_GET_HOTEL_SEARCH_CRITERIA = "travel/hotelSearchCriteria?cityCode={cityCode}&policyId={policyId}&costCentreId={costCentreId}";
		public static final String QB_GET_HOTEL_ROOM_RATES = "travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/roomRates";
		public static final String QB_GET_HOTEL_ROOM_RATE_DETAILS = "travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/roomRates/{roomRateId}/details";
		public static final String QB_GET_HOTEL_ROOM_RATE_RULE = "travel/itineraries/{itineraryId}/segments/{segmentId}/hotels/{hotelId}/roomRates/{roomRateId}/rules";
		public static final String QB_GET_ADDITIONAL_DATA = "travel/itineraries/{itineraryId}/additionalData";
		/**
		 * The two query values need both billing reference ids; the variant below omits them and
		 * ends with a question mark for parameters to be appended.
		 */
		public static final String QB_GET_ADDITIONAL_AUTHORIZERS = "travel/itineraries/{itineraryId}/additionalData/authorisers?billingReferenceClassificationId={billingReferenceClassificationId}&billingReferenceId={billingReferenceId}";
		/**
		 * Ends with a question mark, so the caller appends its own query parameters, unlike the
		 * fixed pair in the template above.
		 */
		public static final String QB_GET_ADDITIONAL_AUTHORIZERS2 = "travel/itineraries/{itineraryId}/additionalData/authorisers?";
		public static final String QB_ADD_CREDIT_CARD = "travel/itineraries/{itineraryId}/creditCards";
		/**
		 * Same as QB_GET_COST_CENTRES plus a q parameter, so a search and a plain listing differ
		 * only in that extra value.
		 */
		public static final String QB_GET_SEARCH_COST_CENTRES = "travel/costcentres?searchType={searchType}&origin={origin}&destination={destination}&q={q}";
		public static final String QB_GET_COST_CENTRES = "travel/costcentres?searchType={searchType}&origin={origin}&destination={destination}";
		/**
		 * The hotel-only variants drop origin, keeping only the parameters that a destination-only
		 * search uses.
		 */
		public static final String QB_GET_COST_CENTRES_HOTELONLY = "travel/profile/costcentres?searchType={searchType}&destination={destination}";
		public static final String QB_GET_DESTINATIONS = "travel/profile/destinations?searchType={searchType}&origin={origin}";
		public static final String QB_GET_DESTINATIONS_HOTELONLY = "travel/profile/destinations?searchType={searchType}";
		public static final String QB_GET_ORIGINS = "travel/profile/origins";
		public static final String QB_GET_CITIES = "travel/cities";
		public static final String QB_GET_DEFAULT_ORIGIN = "travel/profile/cities/default";
		public static final String QB_GET_DEFAULT_COST_CENTRES = "travel/profile/costcentres/default?searchType={searchType}&origin={origin}&destination={destination}";
		/**
		 * Paging template: q, take and page are all placeholders, and two path ids come before
		 * them.
		 */
		public static final String QB_GET_BILLING_REFERENCES = "travel/itineraries/{itineraryId}/billingReferenceClassifications/{billingReferenceClassificationId}/billingReferences?q={q}&take={take}&page={page}";
		public static final String QB_GET_FLIGHT_FARE_RULES = "travel/itineraries/{itineraryId}/segments/{segmentId}/flights/{flightId}/fares/{fareId}/rules";
		/**
		 * The includeAddons query placeholder comes after four path ids, all of which must be
		 * replaced.
		 */
		public static final String QB_GET_FARES = "travel/itineraries/{itineraryId}/segments/{segmentId}/flights/{flightId}/fares/{fareId}?includeAddons={includeAddons}";
		public static final String QB_GET_POLICIES = "travel/policies?searchType={searchType}&origin={origin}&destination={destination}&costCentreId={costCentreId}";
		/**
		 * QB_GET_BOOKING and QB_POST_BOOKING hold the same template; the HTTP method tells them
		 * apart.
		 */
		public static final String QB_GET_BOOKING = "travel/itineraries/{itineraryId}/booking";
		public static final String QB_GET_BOOKING_STATUS = "travel/itineraries/{itineraryId}/booking/status";
		public static final String QB_POST_BOOKING = "travel/itineraries/{itineraryId}/booking";
		//testing
		public static final String QB_GET_TEST_SEARCH_CRITERIA = "travel/testSearchCriteria";
	}

	/**
	 * Request codes handed to permission requests and matched again in the result callback; the
	 * three values are distinct, so each result can be routed back to its request.
	 */
	public static final class Requests {
		// allow multiple permissions
		public static final int REQ_PERMISSIONS = 4096;
		// ACCESS_FINE_LOCATION
		public static final int REQ_GPS_PERMISSION = 4097;
		// CAMERA
		public static final int REQ_CAMERA_PERMISSION = 4098;
	}

	/**
	 * The action string must match exactly on both the sending and the receiving side of an
	 * intent, so it should not be changed on one side only.
	 */
	public static final class Actions {

		public static final String ACTION_LOGOUT = "com.melmevik.Fcmtravel.ACTION_LOGOUT";
	}

	/**
	 * Extra and argument key names; a value written under one key is only found by a reader using
	 * the same string.
	 */
	public static final class Bundle {

		public static final String URL = "url";
		public static final String SEGMENT_ID = "segment_id";
		public static final String FLIGHT_ID = "flight_id";
		public static final String BODY_TEXT = "body_text";
		public static final String CONTENT_TEXT = "content_text";
		/**
		 * Bundle key whose text matches the name of DurationInMillis.ALWAYS_EXPIRED; it is a
		 * bundle key string here, not the duration value.
		 */
		public static final String ALWAYS_EXPIRED = "always_expired";
		public static final String SEGMENTS = "segments";
		public static final String HOTEL_CRITERIA = "hotel_criteria";
		public static final String HOTEL_DETAILS = "hotel_details";
		public static final String HOTEL_LIST = "hotel_list";
		public static final String BOOKING = "booking";
		public static final String IMAGE_LIST = "image_list";
		public static final String IMAGE_POSITION = "image_position";
		public static final String FLIGHT = "flight";
		public static final String ROOM_RATE_RULES = "room_rate_rules";
		public static final String RATING = "rating";
		public static final String GA = "ga";
		public static final String ACTION = "action";
		public static final String IS_NEW_EXPENSE = "is_new_expense";
		public static final String CAN_SELECT_SEAT = "can_select_seat";
		public static final String DESCRIPTION_TEXT = "description_text";
		public static final String OVERRIDE_URL_LOADING = "override_url_loading";
		public static final String NEW_CHECKIN = "new_checkin";
		public static final String NEW_CHECKOUT = "new_checkout";
		public static final String NEW_PICKUP = "new_pickup";
		public static final String NEW_DROPOFF = "new_dropoff";
		public static final String AIR_SEGMENT_IDS = "air_segment_ids";
		public static final String LAUNCH_ACTION = "launch_action";
		public static final String SELECTED_SEAT = "selected_seat";
		public static final String SHORT_LISTED = "short_listed";
		/**
		 * The push notification keys are short plain words such as type and data, so they must
		 * match the field names in the incoming payload rather than follow the snake_case style of
		 * the other keys.
		 */
		public static final String PUSH_NOTIF_TYPE = "type";
		/**
		 * PUSH_NOTIF_MESSAGE and MESSAGE both hold "message", so a value put under either constant
		 * is read back by the other.
		 */
		public static final String PUSH_NOTIF_MESSAGE = "message";
		public static final String PUSH_NOTIF_TITLE = "title";
		public static final String PUSH_NOTIF_DATA = "data";
		public static final String NOTIFICATION_EXTRAS = "notification_extras";
		public static final String LOGIN_ACTION = "login_action";
		public static final String OLD_PASSWORD = "old_password";
		public static final String MESSAGE = "message";
		public static final String TERMS = "terms";
		public static final String IS_CORPORATE_EXPENSE = "is_corporate";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String IS_INVOICE_SKIP_USED = "invoice_skip_used";
		public static final String INVOICE_CAPTURE_METHOD = "invoice_capture_method";
		public static final String NEW_INVOICE_PATH = "new_invoice_path";
		public static final String OPEN_AS_CARD = "open_as_card";
		public static final String PROFILE_POLICY = "profile_policy";
		public static final String BREAK_POLICY = "break_policy";
		public static final String FORCE_INCHARGE_RELOAD = "force_incharge_reload";
		public static final String BOOKING_ID = "booking_id";
		public static final String BOOKING_NAME = "booking_name";
		public static final String ITINERARY_ID = "itinerary_id";
		public static final String DEPART_MILLIS = "depart_millis";
		public static final String BOOKING_PARAMS = "booking_params";
		public static final String COST_CENTRE = "cost_centre";
		public static final String KEY = "key";
		public static final String ITEM_LIST = "item_list";
		public static final String MARKER_TITLE = "marker_title";
		public static final String LOGIN_TYPE = "login_type";
		public static final String LOGIN_BOTH = "login_both";
		public static final String LOGIN_HIDE_BACK = "login_hide_back";
		public static final String LOCK_SCREEN = "lock_screen";
		public static final String CONCIERGE_TITLE = "concierge_title";
		public static final String ARRAY_INDEX = "array_index";
		public static final String IMAGE_HOLDER = "image_holder";
		public static final String TITLE_TEXT = "title_text";
		public static final String FLIGHT_NUMBER = "flight_number";
		public static final String DEST_CODE = "dest_code";
		public static final String PIN_ENFORCEMENT = "pin_enforcement";
		public static final String SEGMENT_NUMBERS = "segment_numbers";
		public static final String MORE_FLIGHTS = "more_flights";
		public static final String IS_FROM_WIDGET = "from_widget";
		public static final String QUICK_BOOKING = "quick_booking";
		public static final String SEND_REQUEST = "send_request";


		/**
		 * The private constructor keeps Bundle from being instantiated; only its static keys are
		 * used.
		 */
		private Bundle() {
		}
	}

	/**
	 * Fields of an interface are implicitly public, static and final, so these behave like the
	 * constants in the classes around them.
	 */
	public interface DurationInMillis {

		/**
		 * The sentinels 0 and -1 are special values, not real durations, so they must not be mixed
		 * into arithmetic with the units below.
		 */
		long ALWAYS_RETURNED = 0;
		long ALWAYS_EXPIRED = -1;

		long ONE_SECOND = 1000;
		/**
		 * Each unit builds on the previous one: a minute is 60,000, an hour 3,600,000, a day
		 * 86,400,000 and a week 604,800,000 milliseconds.
		 */
		long ONE_MINUTE = 60 * ONE_SECOND;
		long ONE_HOUR = 60 * ONE_MINUTE;
		long ONE_DAY = 24 * ONE_HOUR;
		/**
		 * The week still fits comfortably in a long, so multiplying it again, as Timeout does with
		 * days, does not overflow.
		 */
		long ONE_WEEK = 7 * ONE_DAY;
		/**
		 * Holds the same value as ALWAYS_RETURNED, so code using either name gets identical
		 * behaviour.
		 */
		@Deprecated
		long ALWAYS = 0;
		/**
		 * Equal to ALWAYS_EXPIRED, minus one; kept only under the deprecated name.
		 */
		@Deprecated
		long NEVER = -1;

	}

	/**
	 * Most fields are milliseconds built from DurationInMillis, but some are in seconds or
	 * minutes, as their names show, so check the unit before mixing them.
	 */
	public static final class Timeout {
		private Timeout() {
		}

		/**
		 * Ten seconds, that is 10 * 1,000 = 10,000 milliseconds.
		 */
		public static final long ASYNC_FUTURE = DurationInMillis.ONE_SECOND * 10;
		/**
		 * 120 * 1,000 = 120,000 milliseconds, narrowed to int; the value fits easily, as an int
		 * holds up to about 2.1 billion.
		 */
		public static final int WEBSERVICES_TIMEOUT = (int) (DurationInMillis.ONE_SECOND * 120);

		/**
		 * The product with zero always comes to 0 milliseconds, whatever ONE_DAY holds.
		 */
		public static final long TIMEOUT_LOCK = DurationInMillis.ONE_DAY * 0;
		/**
		 * One hour, 3,600,000 milliseconds.
		 */
		public static final long PROFILE = DurationInMillis.ONE_HOUR * 1;
		public static final long BOOKINGS = DurationInMillis.ONE_MINUTE * 2;
		public static final long TRANSFER_CANCEL = DurationInMillis.ONE_HOUR * 4;
		public static final long CONCIERGE = DurationInMillis.ONE_MINUTE * 2;
		public static final long TAXIS = DurationInMillis.ONE_MINUTE * 1;
		/**
		 * Seven days, 604,800,000 milliseconds, the same as LEGAL_TERMS and LEGAL_PRIVACY.
		 */
		public static final long COUNTRIES = DurationInMillis.ONE_DAY * 7;
		public static final long LEGAL_TERMS = DurationInMillis.ONE_DAY * 7;
		public static final long LEGAL_PRIVACY = DurationInMillis.ONE_DAY * 7;
		/**
		 * Three days, 259,200,000 milliseconds, matching AIRPORTS.
		 */
		public static final long MEAL_TYPES = DurationInMillis.ONE_DAY * 3;
		public static final long MEMBERSHIPS = DurationInMillis.ONE_DAY * 1;
		public static final long AIR_SEAT_MAP = DurationInMillis.ONE_MINUTE * 10;
		public static final long AIRPORTS = DurationInMillis.ONE_DAY * 3;
		/**
		 * A plain count of seconds, not milliseconds, unlike the long values above it.
		 */
		public static final int ALARM_BUFFER_SECONDS = 20;
		/**
		 * Counted in minutes, so it must be converted before being compared with any millisecond
		 * timestamp.
		 */
		public static final int ALARM_DUE_LEAVE_BUFFER_MINS = 15;
		public static final int SCHEDULE_RETRY_MINS = 1;

		/**
		 * Two hours, 7,200,000 milliseconds.
		 */
		public static final long EXPENSE_CONFIG_TIMEOUT = DurationInMillis.ONE_HOUR * 2;

		/**
		 * The value is in milliseconds: 30 * 60,000 = 1,800,000.
		 */
		public static final long LOCK_SCREEN_TIMEOUT = DurationInMillis.ONE_MINUTE * 30;

		/**
		 * Two minutes is 120,000 milliseconds, while the fastest interval below is only 2,000; the
		 * default stays the larger of the pair.
		 */
		public static final long GPS_DEFAULT_INTERVAL = DurationInMillis.ONE_MINUTE * 2;
		public static final long GPS_FASTEST_INTERVAL = DurationInMillis.ONE_SECOND * 2;
		/**
		 * Same two minutes, 120,000 milliseconds, as GPS_DEFAULT_INTERVAL.
		 */
		public static final long GPS_FIX_EXPIRY = DurationInMillis.ONE_MINUTE * 2;

		/**
		 * A raw count of 120 seconds, not derived from DurationInMillis, so it equals two minutes
		 * only when read as seconds.
		 */
		public static final long TOKEN_EXPIRY_BUFFER_SEC = 120;
	}

	/**
	 * Compile-time constant switches: because they are inlined into readers, flipping one takes
	 * effect only after every class that reads it is rebuilt.
	 */
	public static final class Features {
		public static final boolean ENABLE_FOOD_PREFERENCE = false;
		public static final boolean ENABLE_ALERT_NO_INVOICE = false;
		public static final boolean ENABLE_ALERT_PREFERENCE = false;
	}

	/**
	 * Plain integer limits and defaults; their units are not fixed here, so check the code that
	 * reads each one.
	 */
	public static final class Values {
		public static final int DEFAULT_HOTEL_DISTANCE = 2;
		public static final int MAXIMUM_MERCHANT = 50;
		public static final int GROUP_FIELD_TAG_ID = 65000;
		public static final int MAXIMUM_NOTES = 100;
		public static final int MAXIMUM_COMMENTS = 500;
	}

	/**
	 * Strings here are mainly preference and back stack names, while the int values are request
	 * and notification ids.
	 */
	public static final class Keys {

		/**
		 * The product name is an exact identifier string; it has to match exactly wherever the
		 * purchase is looked up.
		 */
		public static final String BILLING_PRODUCT_NAME = "premium_subscription_4";
		public static final String CLIENT_VERSION = "1.0.0.0";
		public static final String BUILDTYPE_RELEASE = "release";
		public static final String BUILDTYPE_BETA = "beta";
		public static final String BUILDTYPE_DEBUG = "debug";

		// app shared preference related
		public static final String PREF_APP = "APP_PREFS";
		/**
		 * Preference keys: renaming one makes values saved under the old name unreachable, since
		 * reads look up only the current string.
		 */
		public static final String PREF_SERVICE_CURRENT = "SERVICE_CURRENT";
		public static final String PREF_SERVICE_BUS = "SERVICE_BUS";
		public static final String PREF_SERVICE_SCOPE = "SERVICE_SCOPE";
		public static final String PREF_UUID = "UUID";
		public static final String PREF_PROPERTY_REG_ID = "PROPERTY_REG_ID";
		public static final String PREF_PROPERTY_APP_VERSION = "PROPERTY_APP_VERSION";
		public static final String PREF_AUTH_RESPONSE_OBJECT = "AUTH_RESPONSE_OBJECT";
		public static final String PREF_TRAVEL_MODE = "TRAVEL_MODE";
		public static final String PREF_TIME_OUT_LOCK = "TIME_OUT_LOCK";
		public static final String PREF_IS_LOCKED = "IS_LOCKED";
		public static final String PREF_USER_ID = "USER_ID";
		public static final String PREF_PIN = "PIN";
		public static final String PREF_PIN_REQUIRED = "PIN_REQUIRED";
		public static final String PREF_PIN_ATTEMPTS = "PIN_ATTEMPTS";
		public static final String PREF_PROFILE_TIMESTAMP = "PROFILE_TIMESTAMP";
		public static final String PREF_EXPENSE_PROFILE_TIMESTAMP = "EXPENSE_PROFILE_TIMESTAMP";
		public static final String PREF_INCHARGE_EMAIL = "INCHARGE_EMAIL";
		public static final String PREF_BOOK_A_TRIP_HELP_SHOWN = "BOOK_A_TRIP_HELP";
		public static final String PREF_EXPENSE_NOTIFICATION = "EXPENSE_NOTIFICATION";
		public static final String PREF_ITINERARY_NOTIFICATION = "ITINERARY_NOTIFICATION";
		public static final String PREF_HAS_CORPORATE_POLICY = "HAS_CORPORATE_POLICY";
		public static final String PREF_HAS_POCKET_POLICY = "HAS_POCKET_POLICY";
		public static final String PREF_SIC_TOUR_SHOWN = "SIC_SETUP_SHOWN";
		public static final String PREF_SOL_TOUR_SHOWN = "SOL_SETUP_SHOWN";
		public static final String PREF_SOL_PW_TASK_DONE = "SOL_PW_TASK_DONE";
		public static final String PREF_SIC_PW_TASK_DONE = "SIC_PW_TASK_DONE";
		public static final String PREF_IS_APPROVER = "IS_APPROVER";
		public static final String PREF_LOCK_SCREEN_TIMEOUT = "LOCK_SCREEN_TIMEOUT";
		public static final String PREF_ACTIVE_BOOKING_ID = "ACTIVE_BOOKING_ID";
		public static final String PREF_BAG_LOCATION_TRACKING = "BAG_LOCATION_TRACKING";
		public static final String PREF_BAG_LOCATION_ALERT = "BAG_LOCATION_ALERT";
		public static final String PREF_LAST_CURRENCY_USED = "LAST_CURRENCY_USED";

		/**
		 * Names used to tag back stack entries and a cache directory; the same string must be used
		 * wherever each is written and read back.
		 */
		public static final String BACKSTACK_PROFILE = "backstack-profile";
		public static final String BACKSTACK_TRIP = "backstack-trip";
		public static final String HTTP_CACHE_DIR = "http-cache";

		// constants
		public static final int MAX_IMAGE_WIDTH_IN_PORTRAIT = 600;
		/**
		 * Portrait is 600 wide by 800 high and landscape swaps the two, so both keep the same
		 * budget of 480,000 pixels.
		 */
		public static final int MAX_IMAGE_HEIGHT_IN_PORTRAIT = 800;
		public static final int MAX_IMAGE_WIDTH_IN_LANDSCAPE = 800;
		public static final int MAX_IMAGE_HEIGHT_IN_LANDSCAPE = 600;

		/**
		 * The pending intent ids run 310 to 315 with 313 unused; each value in the group is
		 * distinct.
		 */
		public static final int PENDING_INTENT_PUSH_RECEIVE = 310;
		public static final int PENDING_INTENT_ALARM_RECEIVE = 311;
		public static final int PENDING_INTENT_ALARM_DUE_LEAVE = 312;
		public static final int PENDING_INTENT_SIC_EXPENSE = 314;
		public static final int PENDING_INTENT_SIC_LOGIN = 315;

		/**
		 * Ids 320 to 328 are all distinct, and none of them overlaps the pending intent ids above.
		 */
		public static final int NOTIFICATION_PUSH = 320;
		public static final int NOTIFICATION_ALARM = 321;
		public static final int BILLING_INTENT_PURCHASE_CODE = 322;
		public static final int CAMERA_REQUEST = 323;
		public static final int INCHARGE_PIN_INTENT_CODE = 324;
		public static final int BOOKING_SUCCESS_REQUEST = 325;
		public static final int NOTIFICATION_BAG = 326;
		public static final int QUICK_BOOKING = 327;
		public static final int BOOKING_CHANGE = 328;

		/**
		 * Sits apart from the 3xx range, so it cannot collide with the request codes above.
		 */
		public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

		/**
		 * The private constructor prevents instantiation; Keys only exposes static members.
		 */
		private Keys() {
		}
	}
}
