/*
 * Jackson-mapped, Java-serializable base with selected and recommended flags. resetSelectFare does
 * nothing in this class.
 */
package com.melmevik.Serko.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QBItemBase implements Serializable{
    private static final long serialVersionUID = 4223117906927978570L;
    public boolean selected;
    public boolean recommended;

    public void resetSelectFare() {

    }

}
