/*
 * Stand-in for the sign-in service's result of a sign-in (see FirebaseAuth in this folder).
 */
package com.google.firebase.auth;

public class AuthResult
{
    private final FirebaseUser m_user;

    AuthResult(FirebaseUser user)
    {
        m_user = user;
    }

    public FirebaseUser getUser()
    {
        return m_user;
    }
}
