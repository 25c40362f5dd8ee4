/*
 * Stand-in for the card-reader service's client library, which is not served here (see
 * README.md, stubs/): a simulated reader with only the members the app calls.
 */
package com.stripe.stripeterminal;

public class Terminal
{
    private static Terminal s_instance;

    public static boolean isInitialized()
    {
        return s_instance != null;
    }
}
