/*
 * Start and cancel contract shared by the indicator view and its animated children.
 */
package com.melmevik.Serko.widget.indicator;

/**
 * Animation interface
 */
public interface Animation {
    void start();
    void cancel();
}
