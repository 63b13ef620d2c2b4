/*
 * A Button whose typeface comes from the first attribute of the FontView styleable, looked up
 * through AppApplication.fonts, with "generic-bold" as the fallback. init does nothing without XML
 * attributes, so the Context-only constructor keeps the platform typeface. The two-argument
 * constructor skips init in the layout editor; the three-argument one does not.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;

public class FontButtonView extends Button {
    public FontButtonView(Context context) {
        super(context);
        init(null);
    }

    public FontButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) init(attrs);
    }

    public FontButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styleAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.FontView);
            // Index 0 of the FontView styleable holds the font name; it is null when the layout
            // does not set it.
            String font = styleAttrs.getString(0);

            if (font == null) {
                font = "generic-bold";
            }

            setTypeface(AppApplication.fonts.getFont(font));
            styleAttrs.recycle();
        }
    }
}
