package com.lorvaro.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Tests of the parts that need a user: accounts at the sign-in stand-in and the stub server,
 * and the signed-in start.
 */
public abstract class AccountAppTest extends AppTest
{
    protected static final String PASSWORD = "secret12";

    /**
     * The app's preferences, also before it starts.
     */
    protected SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lorvaro", Context.MODE_PRIVATE);
    }

    /**
     * An account with PASSWORD, stored as the app's login: the app starts signed in, on the home
     * page (the stub server learns the user at that login).
     */
    protected void startSignedIn(String email)
    {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD);
        prefs().edit().putString("username", email).putString("password", PASSWORD).putBoolean("autologin", true).commit();
        launch();
        waitForScreen(R.id.home_screen);
    }

    /**
     * The stub server's user with that e-mail address, or null.
     */
    protected JSONObject serverUser(String email)
    {
        JSONArray users = server.state("users");
        for (int i = 0; i < users.length(); i++)
            if (users.optJSONObject(i).optString("email").equals(email))
                return users.optJSONObject(i);
        return null;
    }

    protected static String httpRequest(String strURL, String strBody) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(strURL).openConnection();
        if (strBody != null)
        {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream())
            {
                os.write(strBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream is = conn.getInputStream())
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            is.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    protected JSONObject serverPost(String strCommand, String strParams) throws Exception
    {
        return new JSONObject(httpRequest(RuntimeEnvironment.getApplication().getString(R.string.server_address) + "/" + strCommand, strParams));
    }

    /**
     * The row of the screen's table that shows the text.
     */
    protected View row(String text)
    {
        RecyclerView table = (RecyclerView) view(R.id.table);
        for (int i = 0; i < table.getChildCount(); i++)
            if (hasText(table.getChildAt(i), text))
                return table.getChildAt(i);
        throw new AssertionError("no row " + text + " on " + describeScreen());
    }

    private static boolean hasText(View v, String text)
    {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * The shown text view, under v, whose text contains the text.
     */
    protected static TextView textView(View v, String text)
    {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            TextView found = textView(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The view of the id in the same row (or card) as the text.
     */
    protected View inRow(String text, int id)
    {
        View v = textView(screen().getView(), text);
        if (v == null)
            throw new AssertionError("no " + text + " on " + describeScreen());
        while (v.findViewById(id) == null)
            v = (View) v.getParent();
        return v.findViewById(id);
    }

    protected String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The message box's text while it shows, else null.
     */
    protected String messageBox()
    {
        if (activity.m_message_box.getVisibility() != View.VISIBLE)
            return null;
        return ((TextView) activity.findViewById(R.id.message_box_text)).getText().toString();
    }

    protected void dialogButton(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }
}
