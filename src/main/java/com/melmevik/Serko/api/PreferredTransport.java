/*
 * Ground transport choices: taxi or self drive.
 */
package com.melmevik.Serko.api;

public enum PreferredTransport {
    Taxi,
    SelfDrive
}
