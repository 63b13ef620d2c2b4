package com.dranelor.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevik.Serko.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class shows a Dranelor happiness factor icon using the bundled icon font. The icon is chosen
 * from a RHHappinessFactorIconType, or from a RHHappinessType together with a happiness id. The color
 * of the icon follows its sentiment, thus indicating a positive or negative experience, unless an
 * override color has been set.
 *
 * @see RHHappinessSentiment
 * @see RHHappinessType
 */
public class DranelorHappinessView extends RelativeLayout {

    private static final String TAG = "DranelorHappinessView";
    /**
     * Shared by all instances, so the font is decoded once per process. fontLoaded turns true only
     * after a non-null typeface, so a failed load is retried by the next view.
     */
    private static boolean fontLoaded;
    private static Typeface happinessTypeface;
    /**
     * Static and reassigned by every constructor just before commonInit, so each view's TextView
     * is built with the context passed to that view.
     */
    private static Context cx;
    private RHHappinessSentiment sentiment;
    private RHHappinessType happinessType;
    private RHHappinessFactorIconType factorIconType;
    private String happinessId;
    private TextView textView;
    /**
     * Stays 0, a fully transparent color, until refreshDisplay applies a sentiment or override
     * color.
     */
    private int textColor;

    private HashMap<RHHappinessFactorIconType, String> fontMap;
    private List<RHFactorIconMapping> iconMappings;

    /**
     * -1 means no override. Color.WHITE is also -1 (0xFFFFFFFF), so passing white clears the
     * override instead of forcing white. Shared by every view.
     */
    static public int overrideColor = -1;


    /**
     * The TextView must exist before loadFont, which sets its typeface. Text and color are set
     * in refreshDisplay, which runs here and in the setters.
     */
    private void commonInit() {
        textView = new TextView(cx);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(2);
        // Units are scaled pixels (sp), as with setFontSize.
        textView.setTextSize(20);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(textView);

        // load the font
        loadFont();

        // build a string map for the different text codes.
        setupFontMap();

        setupIDMap();

        refreshDisplay();
        cx = null;
    }

    /**
     * Initializes a new instance of the DranelorHappinessView class
     * to display a factor icon of a given {@link RHHappinessFactorIconType}.
     *
     * @param context     The context to use for this view.
     * @param factorType  The RHHappinessFactorIconType to be displayed.
     * @param displaytype The RHHappinessSentiment, used to define the colour.
     */
    public DranelorHappinessView(Context context, RHHappinessFactorIconType factorType, RHHappinessSentiment displaytype) {
        super(context);
        cx = context;
        this.factorIconType = factorType;
        this.sentiment = displaytype;

        commonInit();
    }

    /**
     * Initializes a new instance of the DranelorHappinessView class
     * to display a factor icon of a given {@link RHHappinessType}, and a happinessId.
     *
     * @param context     The context to use for this view.
     * @param factorType  The RHHappinessType to be displayed.
     * @param happinessId The string that defines the happinessId for the flight.
     */
    public DranelorHappinessView(Context context, RHHappinessType factorType, String happinessId) {
        super(context);
        cx = context;
        this.happinessType = factorType;
        this.happinessId = happinessId;

        commonInit();
    }

    /**
     * Initializes a new instance of the DranelorHappinessView class
     * using an inflater.
     *
     * @param context The context to use for this view.
     * @param attrs   The attrs to use.
     */
    public DranelorHappinessView(Context context, AttributeSet attrs) {
        // Inflated views start with no type, id or sentiment, so they show nothing until
        // setHappinessTypeAndId is called.
        super(context, attrs);
        cx = context;
        commonInit();
    }

    /**
     * Initializes a new instance of the DranelorHappinessView class
     * using an inflater with specific attributes.
     *
     * @param context  The context to use for this view.
     * @param attrs    The attrs to use.
     * @param defStyle The defStyle to use.
     */
    public DranelorHappinessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cx = context;
        commonInit();
    }

    /**
     * If loading fails, the typeface stays null and the TextView keeps its default font.
     */
    private void loadFont() {
        if (!fontLoaded) {
            happinessTypeface = RHUtil.getFontFromRes(cx, R.raw.happiness_factors);
            if (happinessTypeface != null)
                fontLoaded = true;
        }

        textView.setTypeface(happinessTypeface);
    }

    private void setupIDMap() {
        // Rows are searched in this order and only within the same happiness type. The same id,
        // such as "N", can mean different rows under ENTERTAINMENT, WIFI and POWER. Each type has
        // a "DEFAULT" row, and the first one found is the fallback for unknown ids. Matching is
        // exact and case-sensitive.
        iconMappings = new ArrayList<RHFactorIconMapping>();
        String[] idList;

        //SEATS
        idList = new String[]{"DEFAULT"}; addMapping(RHHappinessType.SEAT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.SeatStandard, idList);
        idList = new String[]{"F0"}; addMapping(RHHappinessType.SEAT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.SeatAngledFlat, idList);
        idList = new String[]{"CS"}; addMapping(RHHappinessType.SEAT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.SeatCradle, idList);
        idList = new String[]{"F1", "F2", "F3", "PS"}; addMapping(RHHappinessType.SEAT, RHHappinessSentiment.Positive, RHHappinessFactorIconType.SeatFlat, idList);
        idList = new String[]{"RE"}; addMapping(RHHappinessType.SEAT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.SeatRecliner, idList);
        idList = new String[]{"EB"}; addMapping(RHHappinessType.SEAT, RHHappinessSentiment.Negative, RHHappinessFactorIconType.SeatRoomier, idList);
        idList = new String[]{"PE", "R32", "R32W", "R33", "R34", "REST", "SC"}; addMapping(RHHappinessType.SEAT, RHHappinessSentiment.Positive, RHHappinessFactorIconType.SeatRoomier, idList);
        idList = new String[]{"S", "S30W", "S31", "SNA", "SNR"}; addMapping(RHHappinessType.SEAT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.SeatStandard, idList);
        idList = new String[]{"S31W"}; addMapping(RHHappinessType.SEAT, RHHappinessSentiment.Positive, RHHappinessFactorIconType.SeatStandard, idList);
        idList = new String[]{"S-", "S30", "T27", "T28", "T28W", "T29", "T29W"}; addMapping(RHHappinessType.SEAT, RHHappinessSentiment.Negative, RHHappinessFactorIconType.SeatTight, idList);

        //LAYOUT
        idList = new String[]{"DEFAULT"}; addMapping(RHHappinessType.LAYOUT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.LayoutSeatLayout, idList);
        idList = new String[]{"762", "531", "47", "503", "500", "498", "499", "1041"}; addMapping(RHHappinessType.LAYOUT, RHHappinessSentiment.Negative, RHHappinessFactorIconType.LayoutSeatLayout, idList);
        idList = new String[]{"601", "942", "49", "46", "40", "501", "581", "SCNR", "822", "661", "527", "39", "801", "45", "52", "532", "525", "502", "641", "681", "530", "823", "542", "761", "497", "721", "1042", "533", "41", "528", "722", "762|531"}; addMapping(RHHappinessType.LAYOUT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.LayoutSeatLayout, idList);
        idList = new String[]{"51", "463", "529", "44", "523", "517", "513", "514", "515", "524", "544", "461", "496", "495", "518", "521", "522", "921", "520", "43", "48", "526", "50", "941", "519", "901", "62", "516", "42", "1100"}; addMapping(RHHappinessType.LAYOUT, RHHappinessSentiment.Positive, RHHappinessFactorIconType.LayoutSeatLayout, idList);

        //ENTERTAINMENT
        idList = new String[]{"DEFAULT"}; addMapping(RHHappinessType.ENTERTAINMENT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.Entertainment, idList);
        idList = new String[]{"N", "O", "A"}; addMapping(RHHappinessType.ENTERTAINMENT, RHHappinessSentiment.Negative, RHHappinessFactorIconType.Entertainment, idList);
        idList = new String[]{"JQ*H", "FLUX", "~$TV", "L", "U", "$H"}; addMapping(RHHappinessType.ENTERTAINMENT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.Entertainment, idList);
        idList = new String[]{"$TS", "HIFA", "S+TV", "TV+", "H", "$S", "$TV/$M", "S", "TV", "TV/$M", "~NZ", "TS", "AVOD", "SR"}; addMapping(RHHappinessType.ENTERTAINMENT, RHHappinessSentiment.Positive, RHHappinessFactorIconType.Entertainment, idList);

        //WIFI
        idList = new String[]{"DEFAULT"}; addMapping(RHHappinessType.WIFI, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.Wifi, idList);
        idList = new String[]{"U", "N", "C", "K", "T"}; addMapping(RHHappinessType.WIFI, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.Wifi, idList);
        idList = new String[]{"S", "S2", "S3", "Y3", "Y2", "S1", "Y1"}; addMapping(RHHappinessType.WIFI, RHHappinessSentiment.Positive, RHHappinessFactorIconType.Wifi, idList);

        //POWER
        idList = new String[]{"DEFAULT"}; addMapping(RHHappinessType.POWER, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.Plugs, idList);
        idList = new String[]{"ADPS", "N", "ADP"}; addMapping(RHHappinessType.POWER, RHHappinessSentiment.Negative, RHHappinessFactorIconType.Plugs, idList);
        idList = new String[]{"PNR", "PNA", "M"}; addMapping(RHHappinessType.POWER, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.Plugs, idList);
        idList = new String[]{"YUSBUK", "Y", "PSUSBA", "USB", "YS", "YUSB", "YUK"}; addMapping(RHHappinessType.POWER, RHHappinessSentiment.Positive, RHHappinessFactorIconType.Plugs, idList);

        //FOOD
        idList = new String[]{"DEFAULT"}; addMapping(RHHappinessType.FOOD, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.FoodFresh, idList);
        idList = new String[]{"NONE"}; addMapping(RHHappinessType.FOOD, RHHappinessSentiment.Negative, RHHappinessFactorIconType.FoodFresh, idList);
        idList = new String[]{"FINQ", "FUNK"}; addMapping(RHHappinessType.FOOD, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.FoodFresh, idList);
        idList = new String[]{"FFML", "FYML"}; addMapping(RHHappinessType.FOOD, RHHappinessSentiment.Positive, RHHappinessFactorIconType.FoodFree, idList);
        idList = new String[]{"FFFF"}; addMapping(RHHappinessType.FOOD, RHHappinessSentiment.Positive, RHHappinessFactorIconType.FoodFresh, idList);

        //AIRCRAFT
        idList = new String[]{"DEFAULT"}; addMapping(RHHappinessType.AIRCRAFT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.AircraftJet, idList);
        idList = new String[]{"P"}; addMapping(RHHappinessType.AIRCRAFT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.AircraftProp, idList);
        idList = new String[]{"R", "RR"}; addMapping(RHHappinessType.AIRCRAFT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.AircraftRegional, idList);
        idList = new String[]{"J"}; addMapping(RHHappinessType.AIRCRAFT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.AircraftJet, idList);
        idList = new String[]{"JJ", "JJJ"}; addMapping(RHHappinessType.AIRCRAFT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.AircraftWidebody, idList);
        idList = new String[]{"H"}; addMapping(RHHappinessType.AIRCRAFT, RHHappinessSentiment.Neutral, RHHappinessFactorIconType.AircraftHelicopter, idList);
    }

    private void addMapping(RHHappinessType happinessType, RHHappinessSentiment sentimentType, RHHappinessFactorIconType iconType, String[] idList) {
        iconMappings.add(new RHFactorIconMapping(happinessType, sentimentType, iconType, idList));
    }

    private void setupFontMap() {
        // Private-use code points of the bundled icon font. Every RHHappinessFactorIconType
        // constant needs an entry, or getStringForFactorType returns null for it. Put order does
        // not matter in a HashMap.
        fontMap = new HashMap<RHHappinessFactorIconType, String>();

        fontMap.put(RHHappinessFactorIconType.Wifi, "\ue000");
        fontMap.put(RHHappinessFactorIconType.SeatTight, "\ue001");
        fontMap.put(RHHappinessFactorIconType.SeatStandard, "\ue002");
        fontMap.put(RHHappinessFactorIconType.SeatRoomier, "\ue003");
        fontMap.put(RHHappinessFactorIconType.SeatRecliner, "\ue004");
        fontMap.put(RHHappinessFactorIconType.SeatFlat, "\ue005");
        fontMap.put(RHHappinessFactorIconType.SeatCradle, "\ue006");
        fontMap.put(RHHappinessFactorIconType.SeatAngledFlat, "\ue007");
        fontMap.put(RHHappinessFactorIconType.Plugs, "\ue008");
        fontMap.put(RHHappinessFactorIconType.FoodFree, "\ue00a");
        fontMap.put(RHHappinessFactorIconType.FoodFresh, "\ue009");
        fontMap.put(RHHappinessFactorIconType.Entertainment, "\ue00b");
        fontMap.put(RHHappinessFactorIconType.LayoutSeatLayout, "\ue00c");

        fontMap.put(RHHappinessFactorIconType.AircraftWidebody, "\ue00d");
        fontMap.put(RHHappinessFactorIconType.AircraftRegional, "\ue00e");
        fontMap.put(RHHappinessFactorIconType.AircraftProp, "\ue00f");
        fontMap.put(RHHappinessFactorIconType.AircraftJet, "\ue010");
        fontMap.put(RHHappinessFactorIconType.AircraftHelicopter, "\ue011");
    }

    /**
     * Callers pass only a non-null sentiment, because switching on null throws
     * NullPointerException. The final return 0 is reached only if a constant is added without a
     * case.
     */
    private int getColorForSentiment(RHHappinessSentiment sentiment) {
        switch (sentiment) {
            case Negative:
                return Color.parseColor("#CD1E20");
            case Neutral:
                return Color.parseColor("#4c5967");
            case Positive:
                return Color.parseColor("#0096d6");
        }

        return 0;
    }

    private void refreshDisplay() {
        RHHappinessSentiment shown = sentiment;
        // Without both type and id, the icon text comes from factorIconType, if set, and the color
        // is updated below.
        if (happinessId != null && happinessType != null) {
            RHFactorIconMapping correctMapping;
            // An id holding several values joined by "|", e.g. "762|531", is not split; the type's
            // DEFAULT row is used.
            if (happinessId.contains("|")) {
                correctMapping = getDefaultIconForType(happinessType);
            } else {
                correctMapping = getMapping(happinessType, happinessId);
            }

            // The mapping's sentiment is shown for this id only. A sentiment set explicitly always
            // wins over the mapping's.
            if (sentiment == null) {
                shown = correctMapping.sentimentType;
            }
            factorIconType = correctMapping.factorIconType;
            textView.setText(getStringForFactorType(factorIconType));

        } else if (factorIconType != null) {
            textView.setText(getStringForFactorType(factorIconType));
        }

        if (shown != null) {
            textColor = getColorForSentiment(shown);
        }

        // When set, the override color replaces the sentiment color.
        if (overrideColor != -1) {
            textColor = overrideColor;
        }
        textView.setTextColor(textColor);
    }

    private String getStringForFactorType(RHHappinessFactorIconType type) {
        return fontMap.get(type);
    }

    /**
     * Returns the first row, in setupIDMap order, whose type matches and whose idList holds
     * happinessId exactly, otherwise the type's DEFAULT row. Example: (SEAT, "F2") gives SeatFlat,
     * Positive; (SEAT, "f2") gives SeatStandard, Neutral.
     */
    private RHFactorIconMapping getMapping(RHHappinessType type, String happinessId) {
        for (int i = 0; i < iconMappings.size(); i++) {
            RHFactorIconMapping mapping = iconMappings.get(i);
            if (mapping.happinessType == type) {
                for (int y = 0; y < mapping.idList.length; y++)
                    if (mapping.idList[y].equals(happinessId)) {
                        return mapping;
                    }
            }
        }

        return getDefaultIconForType(type);
    }

    /**
     * Every type in setupIDMap has a DEFAULT row, so the built-in fallback is reached only for a
     * type without one. That fallback is not added to iconMappings.
     */
    private RHFactorIconMapping getDefaultIconForType(RHHappinessType type) {
        for (int i = 0; i < iconMappings.size(); i++) {
            RHFactorIconMapping mapping = iconMappings.get(i);
            if (mapping.happinessType == type) {
                for (int y = 0; y < mapping.idList.length; y++)
                    if (mapping.idList[y].equals("DEFAULT"))
                        return mapping;
            }
        }

        return new RHFactorIconMapping(RHHappinessType.SEAT, RHHappinessSentiment.Neutral,
                RHHappinessFactorIconType.SeatStandard, new String[0]);
    }

    /**
     * This sets the sentiment of the icon.
     *
     * @param sentiment The new sentiment of the icon.
     */
    public void setSentiment(RHHappinessSentiment sentiment) {
        // Passing null lets the next refresh take the sentiment from the id mapping again.
        this.sentiment = sentiment;
        refreshDisplay();
    }

    /**
     * This sets the RHHappinessType and the happiness id of the icon. The happiness id is a short
     * string of characters (e.g. "F1") that, together with the RHHappinessType, determines the icon
     * to display. For aircraft, only the part before the first "/" is used.
     *
     * @param happinessType The RHHappinessType for this view.
     * @param happinessId   The happiness id for this view.
     */
    public void setHappinessTypeAndId(RHHappinessType happinessType, String happinessId) {
        this.happinessType = happinessType;
        this.happinessId = happinessId;
        // happinessId must not be null for AIRCRAFT. The cut happens before refreshDisplay's "|"
        // check: "JJ/x" becomes "JJ" (widebody), and "/JJ" becomes "", which falls back to
        // DEFAULT.
        if (happinessType == RHHappinessType.AIRCRAFT && happinessId.contains("/"))
            this.happinessId = happinessId.split("/")[0];
        refreshDisplay();
    }

    /**
     * Sets the font size of the icon.
     *
     * @param size The size to change the font to.
     */
    public void setFontSize(int size) {
        if (textView != null)
            textView.setTextSize(size);

        refreshDisplay();
    }

    /**
     * Sets the color to use for this happiness view instead of the defaults.
     *
     * @param color The color to set as the new text color.
     */
    public static void setOverrideColor(int color) {
        // Existing views pick up the new color only at their next refreshDisplay, which one of
        // their setters triggers.
        overrideColor = color;
    }
}
