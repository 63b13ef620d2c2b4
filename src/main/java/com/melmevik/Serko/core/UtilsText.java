/*
 * Text helpers for joining arrays and lists, tidying capitalisation, guarded substrings and
 * emptiness checks, email validation, and an expiry countdown built from Joda-Time periods and
 * string resources.
 */
package com.melmevik.Serko.core;

import android.content.Context;
import android.util.Patterns;

import com.melmevik.Serko.R;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Years;

public class UtilsText
{

	// Combines the given string array with the given delimiter
	public static String combine(String[] strArray, String delim )
	{
		// An empty array returns null, while the List overload returns "" for null or empty input.
		// A null array throws. Example: combine({"a","b"}, "-") gives "a-b".
		int size = strArray.length;
		if (size == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(strArray[0]);
		for (int i = 1; i < size; i++)
		{
			sb.append(delim).append(strArray[i]);
		}
		return sb.toString();
	}

	public static String combine(List<String> strArray, String delim )
	{
		if (strArray == null || strArray.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(strArray.get(0));
		for (int i = 1; i < strArray.size(); i++)
		{
			sb.append(delim).append(strArray.get(i));
		}
		return sb.toString();
	}

	public static String specialString(String value)
	{
		if (value == null || value.isEmpty()) return "";
		// Newlines become spaces before lowercasing, so the words on either side get capitals:
		// "NEW\nYORK" gives "New York".
		return toTitleCase(value.replace("\n", " ").toLowerCase());
	}

	public static String toTitleCase(String str) {
		if (str == null || str.isEmpty()) return "";
		StringBuilder output = new StringBuilder();
	    boolean next = true;
	    for (char c : str.toCharArray()) {
	        // isSpaceChar covers Unicode space separators but not tab, so "a\tb" becomes "A\tb".
	        // Each run of spaces restarts capitalisation at the next non-space character.
	        if (Character.isSpaceChar(c)) {
	            next = true;
	        } else if (next) {
	            c = Character.toTitleCase(c);
	            next = false;
	        }
			output.append(c);
	    }
	    return output.toString();
	}

	public static String substring(String searchString, int start, int end) {
		// Only end is checked. A null or too-short string is returned unchanged (substring("abc",
		// 0, 5) is "abc"), but a negative start or a start above end still throws.
		if (searchString != null && searchString.length() >= end) {
			return searchString.substring(start, end);
		}

		return searchString;
	}

	public static boolean isValidEmail(CharSequence target) {
	    return (target != null) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/***
	 * Check if a string is null or empty.
	 * @param s string.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/***
	 * Returns the time left until the given expiry date as text,
	 * using the largest whole unit, or the expired text.
	 * @param context context
	 * @param expiryDateTime expiry date time
	 */
	public static String getExpiryDateText(Context context, DateTime expiryDateTime) {
		DateTime nowDateTime = DateTime.now();
		// Units are tried from largest to smallest, and each between() counts only whole units. So
		// 1 year 11 months ahead reads as 1 year, and 59 seconds ahead reads as 59 seconds. A time
		// in the past, or less than a second away, gives the expired text.
		int years = Years.yearsBetween(nowDateTime, expiryDateTime).getYears();
		if (years >= 1) {
			String year = context.getString(R.string.txt_year);
			return getFormattedExpiryText(context, year, years);
		} else {
			int months = Months.monthsBetween(nowDateTime, expiryDateTime).getMonths();
			if (months >= 1) {
				String month = context.getString(R.string.txt_month);
				return getFormattedExpiryText(context, month, months);
			} else {
				int days = Days.daysBetween(nowDateTime, expiryDateTime).getDays();
				if (days >= 1) {
					String day = context.getString(R.string.txt_day);
					return getFormattedExpiryText(context, day, days);
				} else {
					int hours = Hours.hoursBetween(nowDateTime, expiryDateTime).getHours();
					if (hours >= 1) {
						String hour = context.getString(R.string.txt_hour);
						return getFormattedExpiryText(context, hour, hours);
					} else {
						int minutes = Minutes.minutesBetween(nowDateTime, expiryDateTime).getMinutes();
						if (minutes >= 1) {
							String minute = context.getString(R.string.txt_minute);
							return getFormattedExpiryText(context, minute, minutes);
						} else {
							int seconds = Seconds.secondsBetween(nowDateTime, expiryDateTime).getSeconds();
							if (seconds >= 1) {
								String second = context.getString(R.string.txt_second);
								return getFormattedExpiryText(context, second, seconds);
							} else {
								return context.getString(R.string.txt_expired);
							}
						}
					}
				}
			}
		}
	}

	private static String getFormattedExpiryText(Context context, String unit, int value) {
		String text = context.getString(R.string.txt_expires);
		text = text + " " + value + " " + unit;
		if (value > 1) {
			// An uppercase S is appended only when the value is above 1. Example: 3 days gives the
			// expires text, then " 3 ", then the day text, then "S".
			text = text + "S";
		}
		return text;
	}

	/**
	 * Returns the string of string array
	 * @param strings string array
	 */
	public static String arrayTtoString(String[] strings) {
		// Null gives the text "null", an empty array gives "", and {"a","b"} gives "a, b". Six
		// characters per element is only the initial capacity.
		if (strings == null) {
			return "null";
		}
		final int iMax = strings.length - 1;
		if (iMax == -1) {
			return "";
		}

		StringBuilder b = new StringBuilder(strings.length * 6);
		b.append(strings[0]);
		for (int i = 1; i <= iMax; i++) {
			b.append(", ");
			b.append(strings[i]);
		}

		return b.toString();
	}

	public static String chkNull(String value)
	{
		return String.valueOf(value == null ? "" : value);
	}
}
