/*
 * Stand-in for the sign-in service's exception for a password shorter than six characters (see FirebaseAuth in this folder).
 */
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException
{
    public FirebaseAuthWeakPasswordException(String message)
    {
        super(message);
    }
}
