/*
 * Cancellation policy text, given as a heading followed by lines.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class CancellationPolicy {
    public String heading;
    public List<String> lines;
}
