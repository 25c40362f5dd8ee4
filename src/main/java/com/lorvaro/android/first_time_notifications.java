/*
 * Shows the notifications prompt with OK and Skip buttons. Both become clickable 500 ms after the
 * view is created, and tapping either one only makes both unclickable again.
 */
package com.lorvaro.android;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class first_time_notifications extends Fragment
{
    private MainActivity m_activity;
    private Button m_buttonOK;
    private Button m_buttonSkip;

    public first_time_notifications()
    {
    }

    /**
     * Changes clickability only, so the buttons ignore taps without changing their look.
     */
    private void enableControls(boolean b)
    {
        m_buttonOK.setClickable(b);
        m_buttonSkip.setClickable(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        m_activity = (MainActivity) getActivity();

        View v = inflater.inflate(R.layout.fragment_first_time_home, container, false);

        m_activity.setLayoutTheme(v, Color.TRANSPARENT);

        m_buttonOK = v.findViewById(R.id.ok);
        m_buttonOK.setOnClickListener(view -> enableControls(false));

        m_buttonSkip = v.findViewById(R.id.cancel);
        m_buttonSkip.setOnClickListener(view -> enableControls(false));

        enableControls(false);

        Handler h;

        h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> enableControls(true), 500);

        return v;
    }
}
