package com.melmevik.Serko.adapters;

import java.util.List;

/**
 * T is the list element type; an empty constraint is left to implementations.
 */
public interface FilterCallback<T> {
	/** FILTER THE PASSED VALUE(CONSTARAINT) AND SEND THE FILTERED LIST PASSED. */
	List<T> getFilterResults(CharSequence constraint);
}
