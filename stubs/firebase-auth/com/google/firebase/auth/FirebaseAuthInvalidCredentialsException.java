/*
 * Stand-in for the sign-in service's exception for a badly formed e-mail address or a wrong password (see FirebaseAuth in this folder).
 */
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException
{
    public FirebaseAuthInvalidCredentialsException(String message)
    {
        super(message);
    }
}
