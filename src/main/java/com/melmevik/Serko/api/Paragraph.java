/*
 * Java-serializable block of text made of a heading and its list of lines.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;
import java.util.List;

public class Paragraph implements Serializable {
    private static final long serialVersionUID = 8594237510453503509L;

    public String heading;
    public List<String> lines;
    
}
