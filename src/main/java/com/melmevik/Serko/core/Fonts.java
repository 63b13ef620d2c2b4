/*
 * Loads eight typefaces from the app's assets and hands them out by getter or by short key.
 * setAssets must run before any getter or getFont, otherwise they return null. decorateViews walks
 * a view tree and applies the medium face to edit texts and the bold face to compound buttons,
 * taking both from the shared instance in AppApplication.fonts. checkIfInAssets reports whether a
 * name appears in the top-level asset listing.
 */
package com.melmevik.Serko.core;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.melmevik.Serko.AppApplication;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class Fonts {

    /**
     * Each typeface field is null until setAssets runs.
     */
    private Typeface fontGenericLight;
    private Typeface fontGenericRegular;
    private Typeface fontGenericMedium;
    private Typeface fontGenericBold;
    private Typeface fontGenericHeavy;
    private Typeface fontGenericBlack;

    private Typeface fontUniversLtStdCn;
    private Typeface fontUniversLtStdUltraCn;

    List<String> mapList = null;

    /**
     * The listing is read once and cached in mapList, so later calls ignore the assetManager
     * argument. Only the root of assets is listed, so a name must match a top-level entry exactly,
     * such as the fonts folder rather than a file inside it.
     */
    public boolean checkIfInAssets(AssetManager assetManager, String fontName) {

        if(mapList == null) {
            try {
                mapList = Arrays.asList(assetManager.list(""));
            } catch (IOException ignored) {
            }
        }

        return mapList.contains(fontName);
    }

    public void setAssets(AssetManager assetManager) {

        fontGenericLight = Typeface.createFromAsset(assetManager, "fonts/Generic-Light.ttf");
        fontGenericRegular = Typeface.createFromAsset(assetManager, "fonts/Generic-Regular.ttf");
        fontGenericMedium = Typeface.createFromAsset(assetManager, "fonts/Generic-Medium.ttf");
        fontGenericBold = Typeface.createFromAsset(assetManager, "fonts/Generic-Bold.ttf");
        fontGenericHeavy = Typeface.createFromAsset(assetManager, "fonts/Generic-Heavy.ttf");
        fontGenericBlack = Typeface.createFromAsset(assetManager, "fonts/Generic-Black.ttf");

        fontUniversLtStdCn = Typeface.createFromAsset(assetManager, "fonts/UniversLTStd-Cn.otf");
        fontUniversLtStdUltraCn = Typeface.createFromAsset(assetManager, "fonts/UniversLTStd-UltraCn.otf");
    }

    /**
     * Maps a short key such as univ-cn to its loaded typeface. Any other key returns null, and a
     * null key throws because equals is called on it.
     */
    public Typeface getFont(final String fontName) {
        if (fontName.equals("generic-light")) {
            return fontGenericLight;
        } else if (fontName.equals("generic-regular")) {
            return fontGenericRegular;
        } else if (fontName.equals("generic-medium")) {
            return fontGenericMedium;
        } else if (fontName.equals("generic-bold")) {
            return fontGenericBold;
        } else if (fontName.equals("generic-heavy")) {
            return fontGenericHeavy;
        } else if (fontName.equals("generic-black")) {
            return fontGenericBlack;
        } else if (fontName.equals("univ-cn")) {
            return fontUniversLtStdCn;
        } else if (fontName.equals("univ-ultra-cn")) {
            return fontUniversLtStdUltraCn;
        } else {
            return null;
        }
    }

    public Typeface getFontGenericLight() {
        return fontGenericLight;
    }

    public Typeface getFontGenericMedium() {
        return fontGenericMedium;
    }

    public Typeface getFontGenericBold() {
        return fontGenericBold;
    }

    public Typeface getFontGenericRegular() {
        return fontGenericRegular;
    }

    public Typeface getFontGenericHeavy() {
        return fontGenericHeavy;
    }

    public Typeface getFontGenericBlack() {
        return fontGenericBlack;
    }

    public Typeface getFontUniversLtStdCn() {
        return fontUniversLtStdCn;
    }

    public Typeface getFontUniversLtStdUltraCn() {
        return fontUniversLtStdUltraCn;
    }

    /**
     * Recurses into every nested ViewGroup first, so descendants at any depth are styled, and
     * views of other types keep their typeface. Requires AppApplication.fonts to have had
     * setAssets called.
     */
    public static void decorateViews(ViewGroup viewTree){

        for(int i = 0 ; i < viewTree.getChildCount() ; i++){
            View view = viewTree.getChildAt(i);

            if(view instanceof ViewGroup){
                decorateViews((ViewGroup)view);

            } else if (view instanceof EditText) {
                ((EditText)view).setTypeface(AppApplication.fonts.getFontGenericMedium());

            } else if (view instanceof CompoundButton) {
                ((CompoundButton)view).setTypeface(AppApplication.fonts.getFontGenericBold());

            }
        }
    }

}
