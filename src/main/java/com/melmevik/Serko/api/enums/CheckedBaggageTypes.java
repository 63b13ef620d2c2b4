/*
 * Checked baggage answers as constants: Yes, No, or Unknown when undetermined.
 */
package com.melmevik.Serko.api.enums;

public enum CheckedBaggageTypes {
    Yes, No, Unknown
}
