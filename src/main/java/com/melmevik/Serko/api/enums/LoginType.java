/*
 * Three login kinds as constants, where Both is its own value.
 */
package com.melmevik.Serko.api.enums;

public enum LoginType {
    Online, Incharge, Both
}
