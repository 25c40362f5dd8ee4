/*
 * Stand-in for the sign-in service's signed-in user (see FirebaseAuth in this folder).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser
{
    private final FirebaseAuth m_auth;
    String m_strEmail;

    FirebaseUser(FirebaseAuth auth, String email)
    {
        m_auth = auth;
        m_strEmail = email;
    }

    public String getEmail()
    {
        return m_strEmail;
    }

    public Task<Void> updateEmail(String email)
    {
        return m_auth.changeEmail(this, email);
    }

    /**
     * Never demands a recent sign-in, unlike Firebase, which can.
     */
    public Task<Void> updatePassword(String password)
    {
        return m_auth.changePassword(this, password);
    }
}
