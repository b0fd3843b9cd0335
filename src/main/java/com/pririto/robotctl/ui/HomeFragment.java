/*
 * Wires the home tab's layout: three cards each start a different controller activity
 * (MainActivity, CarActivity, QuadActivity), and a text line shows the current app version read
 * from UpdateManager.
 */
package com.pririto.robotctl.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pririto.robotctl.R;

/** Home tab of the bottom-nav shell: the three controller cards plus the
 *  version line. */
public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        // The listeners call requireContext only at tap time, and they are set again each time the
        // view is created.
        v.findViewById(R.id.card_humanoid).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), MainActivity.class)));
        v.findViewById(R.id.card_car).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), CarActivity.class)));
        v.findViewById(R.id.card_quad).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), QuadActivity.class)));
        ((TextView) v.findViewById(R.id.home_version)).setText(
                "Bolt Forge · Robot Controller " + com.pririto.robotctl.update.UpdateManager.currentVersion(requireContext()));
    }
}
