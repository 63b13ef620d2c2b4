package com.melmevik.Serko.widget.calendar;

/**
 * How taps on {@link CalendarView} build the selection: Single keeps one day, Range keeps every
 * day from a first tap to a second tap.
 */
public enum CalendarSelectionMode {
  Single, Range
}
