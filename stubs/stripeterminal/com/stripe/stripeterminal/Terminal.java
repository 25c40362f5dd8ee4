/*
 * Stand-in for the card-reader service's client library, which is not served here (see
 * README.md, stubs/): a simulated reader with only the members the app calls. One simulated
 * reader is in reach: connecting to it always works, a remembered reader of another serial number
 * is not found. A payment is taken as if the customer presented a card CARD_DELAY_MS after the
 * reader asked for it, unless it is cancelled first. Answers come later on the main thread, as
 * the service's do.
 */
package com.stripe.stripeterminal;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class Terminal
{
    public interface Callback
    {
        void onSuccess(String strResult);

        void onFailure(String strMessage);
    }

    /** the serial number of the simulated reader */
    public static final String SIMULATED_READER = "SIM-READER-0001";
    /** how long the simulated customer takes to present a card */
    public static final long CARD_DELAY_MS = 2000;

    private static Terminal s_instance;

    private Handler m_handler;
    private String m_strReader;
    private Runnable m_payment;
    private int m_iPayments = 0;

    public static boolean isInitialized()
    {
        return s_instance != null;
    }

    public static void initTerminal()
    {
        if (s_instance == null)
            s_instance = new Terminal();
    }

    public static Terminal getInstance()
    {
        if (s_instance == null)
            throw new IllegalStateException("initTerminal must be called first");
        return s_instance;
    }

    /**
     * Connects to the reader of that serial number, or to the one in reach when it is null; the
     * callback gets the reader's serial number.
     */
    public void connectReader(String strSerial, Callback callback)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (strSerial != null && !strSerial.equals(SIMULATED_READER))
            {
                callback.onFailure(String.format(Locale.US, "The card reader %s was not found.", strSerial));
                return;
            }
            m_strReader = SIMULATED_READER;
            callback.onSuccess(m_strReader);
        });
    }

    /**
     * Takes a card payment of that many cents on the connected reader; the callback gets the
     * payment's id.
     */
    public void collectPayment(long lAmount, Callback callback)
    {
        cancelCollectPayment();
        m_handler = new Handler(Looper.getMainLooper());
        if (m_strReader == null)
        {
            m_handler.post(() -> callback.onFailure("No card reader is connected."));
            return;
        }
        m_payment = () ->
        {
            m_payment = null;
            m_iPayments++;
            callback.onSuccess(String.format(Locale.US, "%s-%d-%d", m_strReader, m_iPayments, lAmount));
        };
        m_handler.postDelayed(m_payment, CARD_DELAY_MS);
    }

    public void cancelCollectPayment()
    {
        if (m_payment != null)
            m_handler.removeCallbacks(m_payment);
        m_payment = null;
    }
}
