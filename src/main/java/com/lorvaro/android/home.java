/*
 * Shows the home layout and toggles its "working" overlay in response to broadcasts passed in
 * through recieveBroadcast, which hops onto the UI thread before touching views.
 */
package com.lorvaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class home extends Fragment
{
    private View m_view;
    private MainActivity m_activity;

    /**
     * Its onReceive runs through recieveBroadcast. A "working" extra of true shows the overlay,
     * and a missing or false extra hides it; before onCreateView sets m_view the intent is
     * ignored.
     */
    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (m_view != null)
            {
                RelativeLayout overlay = m_view.findViewById(R.id.working);
                if (intent.getBooleanExtra("working", false))
                {
                    overlay.setVisibility(View.VISIBLE);
                }
                else
                {
                    overlay.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Drops the intent if the fragment has no activity. Otherwise it posts onReceive to the UI
     * thread, since it changes view visibility.
     */
    public void recieveBroadcast(Context context, Intent intent)
    {
        MainActivity m = (MainActivity)getActivity();
        if (m != null)
        {
            m.runOnUiThread(() -> m_broadcastReceiver.onReceive(context, intent));
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Fills in m_activity if onCreateView has not already set it.
        if (m_activity == null)
        {
            m_activity = (MainActivity)getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        m_activity = (MainActivity)getActivity();
        // Kept so the broadcast receiver can find the overlay later.
        m_view = view;

        return view;
    }
}
