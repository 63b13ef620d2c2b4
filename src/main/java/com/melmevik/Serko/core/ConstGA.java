/*
 * Groups fixed string names into three nested holders: screen names, category names and event
 * names, each a public static final String. The outer class and each holder have private
 * constructors, so nothing is ever instantiated and the constants are reached only as
 * ConstGA.Screens.X, ConstGA.Categories.X or ConstGA.Events.X. Values are plain literals with
 * words joined by underscores. Callers get exactly these strings, so changing a value changes what
 * every user of that constant receives, while renaming a constant changes only source code.
 */
package com.melmevik.Serko.core;

public class ConstGA {

    /**
     * Private so the outer class is never instantiated; it only namespaces the nested holders.
     */
    private ConstGA(){
    }

    /**
     * Screen names. Several constant names differ from their values, so search by value when
     * matching a recorded name back to the code.
     */
    public static final class Screens {
        private Screens() {
        }
        /**
         * All CONCIERGE_ names share the Travel_Concierge_ value prefix. CONCIERGE_TRAVEL_PREP
         * holds Packing_Preparation and CONCIERGE_CONFIGURATION holds Alert_Configuration in the
         * value.
         */
        public static final String CONCIERGE_HOTEL_CHECK_IN = "Travel_Concierge_Hotel_Check_In";
        public static final String CONCIERGE_HOTEL_CHECK_OUT = "Travel_Concierge_Hotel_Check_Out";
        public static final String CONCIERGE_HOTEL_TRANSIT = "Travel_Concierge_Hotel_Transit";
        public static final String CONCIERGE_AIRPORT_TRANSIT = "Travel_Concierge_Airport_Transit";
        public static final String CONCIERGE_GATE_ON_TIME = "Travel_Concierge_Gate_On_Time";
        public static final String CONCIERGE_TRAVEL_CHECKLIST = "Travel_Concierge_Travel_Checklist";
        public static final String CONCIERGE_TRAVEL_PREP = "Travel_Concierge_Packing_Preparation";
        public static final String CONCIERGE_CAR_PICK_UP = "Travel_Concierge_Car_Pick_Up";
        public static final String CONCIERGE_CAR_DROP_OFF = "Travel_Concierge_Car_Drop_Off";
        public static final String CONCIERGE_TRANSFER_FROM = "Travel_Concierge_Transfer_From";
        public static final String CONCIERGE_TRANSFER_TO = "Travel_Concierge_Transfer_To";
        public static final String CONCIERGE_FLIGHT_DETAIL = "Travel_Concierge_Flight_Detail";
        public static final String CONCIERGE_FLIGHT_CHANGE = "Travel_Concierge_Flight_Change";
        public static final String CONCIERGE_ADVERTISING = "Travel_Concierge_Advertising";
        public static final String CONCIERGE_CONFIGURATION = "Travel_Concierge_Alert_Configuration";
        public static final String PRIVACY_POLICY = "Privacy_Policy";
        public static final String TERMS_CONDITIONS = "Terms_Conditions";

        /**
         * The value here is Trips, not Bookings.
         */
        public static final String FRAGMENT_BOOKINGS = "Trips";
        public static final String FRAGMENT_PROFILE = "User_Profile";
        public static final String MAP_CAR = "Car_Map";
        public static final String MAP_HOTEL = "Hotel_Map";
        public static final String MAP_TRANSFER = "Transfer_Map";

        /**
         * Detail screens are named by their item in the value; for example, FRAGMENT_CAR_SCREEN
         * holds Rental_Car_Detail.
         */
        public static final String FRAGMENT_AIR_SCREEN = "Flight_Detail";
        public static final String FRAGMENT_CAR_SCREEN = "Rental_Car_Detail";
        public static final String FRAGMENT_HOTEL_SCREEN = "Hotel_Detail";
        public static final String FRAGMENT_TRANSFER_SCREEN = "Transfer_Detail";
        public static final String FRAGMENT_AIR_CHANGE_RESULT = "Air_Change_Result";

        public static final String SEAT_SELECT = "Seat_Plan";
        public static final String FARE_RULES = "Fare_Rules";

        /**
         * CREATE_PIN has no FRAGMENT_ prefix in its name, unlike the constants around it.
         */
        public static final String FRAGMENT_CREATE_PASSWORD = "Create_New_Password";
        public static final String FRAGMENT_PIN_LOGIN = "Pin_Login";
        public static final String FRAGMENT_HOME_SCREEN = "Home_Screen";
        public static final String FRAGMENT_LOGIN = "Login";
        public static final String CREATE_PIN = "Create_Pin";
        public static final String FRAGMENT_PIN_LOCKED = "Pin_Locked";
        public static final String FRAGMENT_CITY_SAFE = "City_Safe";

        public static final String CITY_RATING = "City_Rating";
        public static final String DRANELOR_SCORE = "Dranelor_Score";

        public static final String SELECT_PREFERENCES = "Select_Preference";
    }

    /**
     * Four category names. AUTH is the short constant for the value Authentication.
     */
    public static final class Categories {
        private Categories() {
        }
        public static final String USER_ACTION = "User_Action";
        public static final String ERROR = "Error";
        public static final String AUTH = "Authentication";
        public static final String MOBILE_BOOKING = "Mobile_Booking";
    }

    /**
     * Event names. Membership events come in two sets with distinct values, Profile_Membership_*
     * and Membership_*, so PROFILE_MEMBER_DELETE and MEMBERSHIP_DELETE are not interchangeable.
     */
    public static final class Events {
        private Events() {
        }
        public static final String FLIGHT_CHANGE_SEARCH = "Flight_Change_Search";
        public static final String CAR_CHANGE_SEARCH = "Car_Change_Search";
        public static final String HOTEL_CHANGE_SEARCH = "Hotel_Change_Search";
        public static final String FLIGHT_VALIDATE = "Flight_Validate";
        public static final String FLIGHT_BOOK = "Flight_Book";
        public static final String PULL_REFRESH_TRIPS = "Pull_To_Refresh_Trips";
        public static final String PULL_REFRESH_PROFILE = "Pull_To_Refresh_Profile";
        public static final String PROFILE_UPDATE = "Profile_Update";
        public static final String PASSPORT_UPDATE = "Passport_Update";
        public static final String PASSPORT_ADD = "Passport_Add";
        public static final String PASSPORT_DELETE = "Passport_Delete";
        public static final String PROFILE_MEMBER_DELETE = "Profile_Membership_Delete";
        public static final String MEMBERSHIP_DELETE = "Membership_Delete";
        public static final String MEMBERSHIP_ADD = "Membership_Add";
        public static final String PROFILE_MEMBER_ADD = "Profile_Membership_Add";
        public static final String PROFILE_MEMBER_UPDATE = "Profile_Membership_Update";
        public static final String PROFILE_NOTIF_UPDATE = "Profile_Notification_Update";
        public static final String AIRLINE_FOOD_DELETE = "Airline_Food_Delete";
        public static final String SEAT_UPDATE = "Seat_Update";
        public static final String RENAME_BOOKING = "Rename_Booking";
        public static final String CANCEL_BOOKING = "Cancel_Booking";
        public static final String CANCEL_SEGMENT = "Cancel_Segment";
        public static final String BOOKING_CANCELLED = "Booking_Cancelled";
        public static final String LOGGED_OUT = "Logged_Out";
        public static final String LOGGED_IN = "Logged_In";
        /**
         * The value reads Image_Path_Unspecified, not No_Image_Path.
         */
        public static final String NO_IMAGE_PATH = "Image_Path_Unspecified";

        // Server & Network Errors
        public static final String SERVER_ERROR = "Server_Error";
        public static final String NETWORK_ERROR = "Network_Error";
        public static final String CALL_HANDLER_ERROR = "Call_Handler_Error";
        public static final String ABORT_NETWORK_LOAD = "Aborted_Network_Load";
        /**
         * The value is only Client_Error, without the HTTP part of the constant name.
         */
        public static final String HTTP_CLIENT_ERROR = "Client_Error";
        public static final String REGISTER_PUSH_NOTIFICATION = "Register_Push_Notification";

        public static final String SEARCH_CANCELLED = "Search_Cancelled";
        public static final String SEARCH_COMPLETED = "Search_Completed";

        // Pin Events
        public static final String PIN_ATTEMPTS_FAIL = "Pin_Attempts_Exhausted";
        public static final String PIN_CREATED = "Pin_Created";

        // Preferences Events
        public static final String PREFERRED_TRANSPORT_UPDATE = "Preferred_Transport_Update";

        // Preference Events
        public static final String PREFERENCE_CHANGE = "Preference_Change";

        /**
         * These two names are separate values, so the recommended and shortlisted cases never
         * share one event string.
         */
        public static final String RECOMMENDED_FLIGHT_BOOKED = "Recommended_Flight_Booked";
        public static final String SHORTLISTED_FLIGHT_BOOKED = "Shortlisted_Flight_Booked";
        /**
         * The value, Play_Services_Not_Found, carries the not-found meaning that the constant name
         * leaves out.
         */
        public static final String PLAY_SERVICES = "Play_Services_Not_Found";
    }

}
