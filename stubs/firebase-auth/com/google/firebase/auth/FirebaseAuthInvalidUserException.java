/*
 * Stand-in for the sign-in service's exception for an e-mail address with no account (see FirebaseAuth in this folder).
 */
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException
{
    public FirebaseAuthInvalidUserException(String message)
    {
        super(message);
    }
}
