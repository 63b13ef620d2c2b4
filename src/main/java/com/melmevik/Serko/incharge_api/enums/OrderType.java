/*
 * Two plain constants for ordering lists, by date or by name.
 */
package com.melmevik.Serko.incharge_api.enums;

public enum OrderType {
    Date,
    Name,
}
