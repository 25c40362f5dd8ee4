/*
 * Stand-in for the sign-in service's client library, which is not served here (see README.md,
 * stubs/). Accounts are kept in memory for the life of the process. It applies the rules a
 * sign-in service applies: a well-formed e-mail address, a password of at least six characters,
 * one account per address, and the right password for sign-in. Results come back as real Tasks
 * of the served play-services-tasks, completed at once.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth
{
    private static final FirebaseAuth s_instance = new FirebaseAuth();

    /** e-mail address (lower case) to password */
    private final Map<String, String> m_accounts = new HashMap<>();
    private FirebaseUser m_currentUser;

    public static FirebaseAuth getInstance()
    {
        return s_instance;
    }

    static String key(String email)
    {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    static boolean isWellFormed(String email)
    {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password)
    {
        if (!isWellFormed(email))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The e-mail address is badly formatted."));
        if (password == null || password.length() < 6)
            return Tasks.forException(new FirebaseAuthWeakPasswordException("The password must be at least six characters."));
        if (m_accounts.containsKey(key(email)))
            return Tasks.forException(new FirebaseAuthUserCollisionException("The e-mail address is already in use."));
        m_accounts.put(key(email), password);
        m_currentUser = new FirebaseUser(this, email.trim());
        return Tasks.forResult(new AuthResult(m_currentUser));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password)
    {
        if (!isWellFormed(email) || !m_accounts.containsKey(key(email)))
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no account for this e-mail address."));
        if (!m_accounts.get(key(email)).equals(password))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is wrong."));
        m_currentUser = new FirebaseUser(this, email.trim());
        return Tasks.forResult(new AuthResult(m_currentUser));
    }

    public synchronized FirebaseUser getCurrentUser()
    {
        return m_currentUser;
    }

    public synchronized void signOut()
    {
        m_currentUser = null;
    }

    /**
     * Succeeds for a known address; no mail leaves this machine.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email)
    {
        if (!m_accounts.containsKey(key(email)))
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no account for this e-mail address."));
        return Tasks.forResult(null);
    }

    synchronized Task<Void> changeEmail(FirebaseUser user, String email)
    {
        if (!isWellFormed(email))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The e-mail address is badly formatted."));
        if (m_accounts.containsKey(key(email)))
            return Tasks.forException(new FirebaseAuthUserCollisionException("The e-mail address is already in use."));
        String password = m_accounts.remove(key(user.getEmail()));
        m_accounts.put(key(email), password);
        user.m_strEmail = email.trim();
        return Tasks.forResult(null);
    }

    synchronized Task<Void> changePassword(FirebaseUser user, String password)
    {
        if (password == null || password.length() < 6)
            return Tasks.forException(new FirebaseAuthWeakPasswordException("The password must be at least six characters."));
        m_accounts.put(key(user.getEmail()), password);
        return Tasks.forResult(null);
    }
}
