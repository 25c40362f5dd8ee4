/*
 * Stand-in for the sign-in service's exception for any refusal of the sign-in service (see FirebaseAuth in this folder).
 */
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception
{
    public FirebaseAuthException(String message)
    {
        super(message);
    }
}
