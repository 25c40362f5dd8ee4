/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorvaro.android;

public class GeofenceTransitionsIntentService {
}
