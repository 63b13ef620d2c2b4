/*
 * Reports whether push registration exists for the given tag.
 */
package com.melmevik.Serko.api.responses;

public class PushIsRegisteredResponse {
	public String tag;
	public boolean registered;
}
