/*
 * Stand-in for the sign-in service's exception for an e-mail address that already has an account (see FirebaseAuth in this folder).
 */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException
{
    public FirebaseAuthUserCollisionException(String message)
    {
        super(message);
    }
}
