/*
 * Contract that SuggestionAdapter casts each item to, covering text, indent level, visibility,
 * sorting and query matching.
 */
package com.melmevik.Serko.adapters;

public interface SuggestionHelper {

	String getDisplayText();

	String getName();

	String getCompareString();

	String getCode();

	Integer getLevel();

	boolean isVisible();

	boolean isSelectable();

	boolean isRecommended();

	boolean matchByFilter(String filter);

}
