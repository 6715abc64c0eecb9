/*
 * Shared message and tag strings; PlacesTag is not final and can be reassigned.
 */
package com.dradetro.partner.util;

public class Constants {
	public static String PlacesTag = "Google Places Auto Complete";
	public static final String API_NOT_CONNECTED = "Google API not connected";
	public static final String SOMETHING_WENT_WRONG = "OOPs!!! Something went wrong...";

}
