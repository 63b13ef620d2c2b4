/*
 * Rejects any edit whose resulting text is not an optional minus sign, up to 100 digits, and
 * optionally a dot with at most two digits.
 */
package com.melmevik.Serko.views;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter
{
    Pattern mPattern;

    public DecimalDigitsInputFilter()
    {
        mPattern = Pattern.compile("^-?[0-9]{0,100}+((\\.[0-9]{0,2})?)");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        StringBuilder stringBuilder = new StringBuilder(dest.toString());
        // Splices the replacement into the current text, e.g. typing 5 after 1.23 gives 1.235,
        // which fails the pattern; empty text, "-" and "." all pass.
        stringBuilder.replace(dstart, dend, source.subSequence(start, end).toString());

        Matcher matcher = mPattern.matcher(stringBuilder);
        // Returning an empty string drops the inserted text, while null accepts the edit as typed.
        if (!matcher.matches())
            return "";
        return null;
    }
}
