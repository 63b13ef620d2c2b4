/*
 * Builds fixed preference lookup tables once, when the class is first loaded. Two arrays hold
 * resource ids, and several LinkedHashMaps map stored keys to display labels; insertion order is
 * kept, so iteration follows the order written here. Most labels are read from string resources
 * through AppApplication.getAppContext(). The application context must therefore exist before
 * first use, and the labels stay in the language current at that moment.
 */
package com.melmevik.Serko.core;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapPreference {
    /**
     * Static fields initialize in the order written, but none of these builders reads another
     * field, so the order is not a dependency.
     */
    public static final int[] Background = getBackground();
    public static final int[] PrefStepPin = getPrefStepPin();

    public static final Map<String, String> Rating = getRating();
    public static final Map<String, String> Rating2 = getRating2();
    public static final Map<String, String> OnTimePreference = getOnTimePreference();
    public static final Map<String, String> NonPreferredMealTypes = getNonPreferredMealTypes();
    public static final Map<String, String> PreferredTransport = getPreferredTransport();

    /**
     * Seven entries, six drawables and then a transparent colour. That is one more than
     * PrefStepPin holds, so index 6 has no matching step pin.
     */
    private static int[] getBackground() {
        return new int[]{
                R.drawable.bg_welcome_preferences,
                R.drawable.bg_ground_transport,
                R.drawable.bg_experience,
                R.drawable.bg_time_buffer,
                R.drawable.bg_food_type,
                R.drawable.bg_tips,
                R.color.transparent
        };
    }

    private static int[] getPrefStepPin() {
        return new int[]{
                R.id.pref_step_1,
                R.id.pref_step_2,
                R.id.pref_step_3,
                R.id.pref_step_4,
                R.id.pref_step_5,
                R.id.pref_step_6,
        };
    }

    /**
     * Keys are the numbers 1, 5 and 10 as strings, not a contiguous range.
     */
    private static Map<String, String> getRating() {
        Map<String, String> Rating = new LinkedHashMap<>();
        Rating.put("1", AppApplication.getAppContext().getString(R.string.preference_rating_1));
        Rating.put("5", AppApplication.getAppContext().getString(R.string.preference_rating_5));
        Rating.put("10", AppApplication.getAppContext().getString(R.string.preference_rating_10));
        return Rating;
    }

    //Same data different show case
    private static Map<String, String> getRating2() {
        Map<String, String> Rating2 = new LinkedHashMap<>();
        // Each label has its line breaks replaced by spaces so it reads on one line.
        Rating2.put("1", AppApplication.getAppContext().getString(R.string.preference_rating_1).replace("\n", " "));
        Rating2.put("5", AppApplication.getAppContext().getString(R.string.preference_rating_5).replace("\n", " "));
        Rating2.put("10", AppApplication.getAppContext().getString(R.string.preference_rating_10).replace("\n", " "));
        return Rating2;
    }

    /**
     * Keys are fixed identifiers such as TimeToSpare, and only the values are translated, so
     * compare against the keys, not the labels.
     */
    private static Map<String, String> getOnTimePreference() {
        Map<String, String> OnTimePreference = new LinkedHashMap<>();
        OnTimePreference.put("TimeToSpare", AppApplication.getAppContext().getString(R.string.preference_ontime_timetospare));
        OnTimePreference.put("NotEarlyNotLate", AppApplication.getAppContext().getString(R.string.preference_ontime_notearlynotlate));
        OnTimePreference.put("JustEnoughTime", AppApplication.getAppContext().getString(R.string.preference_ontime_justenoughtime));
        return OnTimePreference;
    }

    /**
     * Unlike the other maps, keys and values are identical literals not read from resources, so
     * these labels are not translated.
     */
    private static Map<String, String> getNonPreferredMealTypes() {
        Map<String, String> NonPreferredMealTypes = new LinkedHashMap<>();
        NonPreferredMealTypes.put("Chinese", "Chinese");
        NonPreferredMealTypes.put("Indian", "Indian");
        NonPreferredMealTypes.put("Italian", "Italian");
        NonPreferredMealTypes.put("Vegetarian", "Vegetarian");
        NonPreferredMealTypes.put("Mexican", "Mexican");
        NonPreferredMealTypes.put("Thai", "Thai");
        NonPreferredMealTypes.put("French", "French");
        return NonPreferredMealTypes;
    }

    /**
     * Two transport keys, Taxi and SelfDrive, each with a translated label.
     */
    private static Map<String, String> getPreferredTransport() {
        Map <String, String> PreferredTransport = new LinkedHashMap<>();
        PreferredTransport.put("Taxi", AppApplication.getAppContext().getString(R.string.preference_transport_taxi));
        PreferredTransport.put("SelfDrive", AppApplication.getAppContext().getString(R.string.preference_transport_selfdrive));
        return PreferredTransport;
    }

    private static Map<String, String> getOfflineCommunication() {
        Map <String, String> OfflineCommunication = new LinkedHashMap<>();
        OfflineCommunication.put("Email", AppApplication.getAppContext().getString(R.string.preference_offline_email));
        OfflineCommunication.put("Phone", AppApplication.getAppContext().getString(R.string.preference_offline_phone));
        OfflineCommunication.put("Sms", AppApplication.getAppContext().getString(R.string.preference_offline_sms));
        return OfflineCommunication;
    }
}
