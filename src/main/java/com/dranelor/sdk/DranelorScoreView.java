/*
 * Shows a numeric score in one centered TextView, drawn with glyphs from custom fonts loaded from
 * the app's assets. Setting a score first picks a color band and a smiley glyph, then maps each
 * character of the score to a font glyph through fontMap and writes the combined text. The display
 * type chooses the typeface, the glyph mapping and the text layout: bubble-plane puts a bubble
 * glyph before the number, while other types put the smiley on a second line. Typefaces, the
 * context and overrideColor are static, so every instance shares them.
 */
package com.dranelor.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class DranelorScoreView extends RelativeLayout {
    /**
     * Any value other than -1 replaces the computed text color for all views, including 0 and
     * negative colors.
     */
    public static int overrideColor = -1;

    private float scoreValue;
    private int textColor;
    private String smileyCharacter;
    private TextView textView;
    private HashMap<String, String> fontMap;
    private RHScoreDisplayType displayType;
    private static boolean fontLoaded;

    private final static String TAG = "DranelorSDK";
    private static Context cx;
    private static Typeface emoticonTypeface;
    private static Typeface bubblePlaneTypeface;


    /**
     * The font map must be built before any score is set, because every later lookup reads it.
     */
    private void commonInit() {
        textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        // Two lines allow the number and the smiley below it, and the 0.4 spacing multiplier pulls
        // those lines close together.
        textView.setMaxLines(2);
        textView.setLineSpacing(0, 0.4f);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(textView);
        loadFonts();
        setupFontMap();

    }

    public DranelorScoreView(Context context, RHScoreDisplayType type) {
        super(context);

        // In the layout editor nothing is built and textView stays null, which setFontSize checks
        // for.
        if (isInEditMode()) return;
        cx = context.getApplicationContext();
        displayType = type;
        commonInit();
    }

    public DranelorScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) return;
        cx = context.getApplicationContext();
        displayType = RHScoreDisplayType.BUBBLE_PLANE;
        commonInit();
    }

    public DranelorScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) return;
        cx = context.getApplicationContext();
        displayType = RHScoreDisplayType.BUBBLE_PLANE;
        commonInit();
    }

    /**
     * The typeface statics are created from assets only while fontLoaded is false. Only EMOTICON
     * and BUBBLE_PLANE set a typeface; any other type keeps the default font.
     */
    private void loadFonts() {
        if (!fontLoaded) {
            final AssetManager assets = getContext().getAssets();
            emoticonTypeface = Typeface.createFromAsset(assets, "Routerhappy/rhscore_emoticon.ttf");
            bubblePlaneTypeface = Typeface.createFromAsset(assets, "Routerhappy/rhscore_bubbleplane.ttf");
        }
        if (this.displayType == RHScoreDisplayType.EMOTICON) {
            textView.setTypeface(emoticonTypeface);
        }
        else if (this.displayType == RHScoreDisplayType.BUBBLE_PLANE) {
            textView.setTypeface(bubblePlaneTypeface);
        }
    }


    private void setComplexTextValue() {

        // The score is turned into text with String.valueOf before mapping, so 7.5f becomes "7.5"
        // and each of '7', '.', '5' is looked up as its own glyph.
        final String scoreNumberForDisplay = translateString(String.valueOf(scoreValue));
        final String scoreComposite;
        // set the score
        if (this.displayType == RHScoreDisplayType.BUBBLE_PLANE) {
            scoreComposite = fontMap.get("bubble_empty").concat(scoreNumberForDisplay);
        } else {
            scoreComposite = scoreNumberForDisplay.concat("\n" + smileyCharacter);
        }

        textView.setText(scoreComposite);
    }

    /**
     * The base entries map digits, the decimal point and mood names to glyphs. BUBBLE_PLANE then
     * remaps 4, 5 and 8 and adds the bubble keys, so the map has to be rebuilt whenever the
     * display type changes.
     */
    private void setupFontMap() {
        fontMap = new HashMap<>();

        fontMap.put("0", "\uE000");
        fontMap.put("1", "\uE006");
        fontMap.put("2", "\uE001");
        fontMap.put("3", "\uE002");
        fontMap.put("4", "\uE00f");
        fontMap.put("5", "\uE010");
        fontMap.put("6", "\uE003");
        fontMap.put("7", "\uE004");
        fontMap.put("8", "\uE011");
        fontMap.put("9", "\uE007");
        fontMap.put(".", "\uE005");

        fontMap.put("very_happy", "\uE008");
        fontMap.put("happy", "\uE009");
        fontMap.put("pleased", "\uE00a");
        fontMap.put("flat", "\uE00b");
        fontMap.put("unhappy", "\uE00c");
        fontMap.put("peaved", "\uE00d");
        fontMap.put("no_good", "\uE00e");

        if (this.displayType == RHScoreDisplayType.BUBBLE_PLANE) {
            fontMap.put("4", "\uE008");
            fontMap.put("5", "\uE009");
            fontMap.put("8", "\uE00a");

            fontMap.put("bubble_empty", "\uE00b");
            fontMap.put("bubble_filled", "\uE00c");
        }
    }

    /**
     * The score is matched against inclusive upper bounds checked in order. For example, 7.2 fails
     * every check up to 6.9, passes 7.4 and gets #4f8fb8 with the pleased glyph. A score above
     * 10.0 matches no band, so it keeps the zero-alpha starting color and an empty smiley.
     */
    void calculateColorAndSmiley() {
        int newColor = 0x00FFFFFF;
        String smiley = "";

        if (scoreValue <= 2.9f) {
            newColor = Color.parseColor("#cd1e20");
            smiley = fontMap.get("no_good");
        } else if (scoreValue <= 4.9f) {
            newColor = Color.parseColor("#ab4546");
            smiley = fontMap.get("peaved");
        } else if (scoreValue <= 5.9f) {
            newColor = Color.parseColor("#8f5a61");
            smiley = fontMap.get("unhappy");
        } else if (scoreValue <= 6.9f) {
            newColor = Color.parseColor("#757a7d");
            smiley = fontMap.get("flat");
        } else if (scoreValue <= 7.4f) {
            newColor = Color.parseColor("#4f8fb8");
            smiley = fontMap.get("pleased");
        } else if (scoreValue <= 8.4f) {
            newColor = Color.parseColor("#0096d6");
            smiley = fontMap.get("happy");
        } else if (scoreValue <= 10.0f) {
            newColor = Color.parseColor("#ff8a01");
            smiley = fontMap.get("very_happy");
        }


        // The two checks together mean any override other than -1 wins: 0 fails the first test but
        // passes the second.
        textColor = overrideColor > 0 ? overrideColor : newColor;

        if (overrideColor != -1) {
            textColor = overrideColor;
        }

        smileyCharacter = smiley;
        textView.setTextColor(textColor);
    }

    /**
     * Each character is replaced with its mapped glyph and appended in order. If a mapped string
     * is empty, the result is set back to the whole untranslated input.
     */
    String translateString(String unicodeString) {
        String newString = "";
        int length = unicodeString.length();
        for (int i = 0; i < length; i++) {
            String thisCharacter = String.valueOf(unicodeString.charAt(i));
            String newChar = fontMap.get(thisCharacter);
            if (newChar.length() > 0) {
                newString = newString.concat(newChar);
            } else {
                newString = unicodeString;
            }
        }
        return newString;

    }

    /**
     * Equal scores are skipped, so on a fresh view setScoreValue(0) does nothing.
     */
    public void setScoreValue(float score) {
        // The color and smiley are computed before the text is built, because setComplexTextValue
        // reads smileyCharacter.
        if (scoreValue != score) {
            scoreValue = score;
            calculateColorAndSmiley();
            setComplexTextValue();
        }
    }

    public void setFontSize(int value) {
        if (textView != null) {
            textView.setTextSize(value);
        }
    }

    /**
     * Changing the type sets the typeface, rebuilds the glyph map, and then redraws the current
     * score with the new mapping.
     */
    public void setDisplayType(RHScoreDisplayType displayType) {
        this.displayType = displayType;
        if (this.displayType == RHScoreDisplayType.EMOTICON) {
            textView.setTypeface(emoticonTypeface);
        }
        else if (this.displayType == RHScoreDisplayType.BUBBLE_PLANE) {
            textView.setTypeface(bubblePlaneTypeface);
        }
        setupFontMap();
        calculateColorAndSmiley();
        setComplexTextValue();
    }


}
