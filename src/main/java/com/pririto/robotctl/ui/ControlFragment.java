/*
 * Drives the manual control screen: a RecyclerView of joint sliders through JointAdapter, a speed
 * slider, and home, stop and relax buttons, all acting on the app-wide RobotSession. The fragment
 * is the adapter's Host, so the adapter reads slider values through target() and reports drags and
 * centre taps back here, where they become session.setJoint calls. Each change to
 * session.targetsVersion rebinds every row. The profile is read once per view, so the joint list
 * and the empty label reflect it as of view creation.
 */
package com.pririto.robotctl.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.JointDefs;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.motion.Calibration;

import java.util.Locale;

/** Sliders for every configured channel + speed + emergency buttons. */
public class ControlFragment extends Fragment implements JointAdapter.Host {
    private RobotSession session;
    private Profile profile;
    private JointAdapter adapter;
    private SwitchMaterial mirror;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        return inflater.inflate(R.layout.fragment_control, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle b) {
        session = App.get().session();
        profile = session.profile();
        mirror = v.findViewById(R.id.sw_mirror);
        RecyclerView list = v.findViewById(R.id.joints);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new JointAdapter(this);
        list.setAdapter(adapter);
        adapter.setProfile(profile);
        // shown when the profile has no joints
        v.findViewById(R.id.empty).setVisibility(
                profile.joints.isEmpty() ? View.VISIBLE : View.GONE);

        v.findViewById(R.id.btn_home).setOnClickListener(v2 -> session.home());
        v.findViewById(R.id.btn_stop).setOnClickListener(v2 -> session.stop());
        v.findViewById(R.id.btn_relax).setOnClickListener(v2 -> session.relax());

        TextView speedLabel = v.findViewById(R.id.speed_label);
        Slider speed = v.findViewById(R.id.speed);
        // 0..600 in 10° steps; a stored value off the step lands on the step below.
        int start = Math.max(0, Math.min(600, profile.speedDegPerSec));
        // Example: a stored 455 survives the clamp, the slider sits at 450, and the label still
        // reads 455 until the slider moves; -20 or 700 clamp to 0 or 600.
        speed.setValue(start - start % 10);
        speedLabel.setText(speedText(start));
        // The label follows every value change, whether programmatic or from the user.
        speed.addOnChangeListener((s, value, fromUser) -> speedLabel.setText(speedText((int) value)));
        speed.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            public void onStartTrackingTouch(Slider s) {}
            // Speed is sent and saved only when the finger lifts, not on each step of a drag; the
            // stored profile is updated and saved, then the in-memory copy here gets the same
            // value.
            public void onStopTrackingTouch(Slider s) {
                int speed = (int) s.getValue();
                session.setSpeed(speed);
                // persist the speed in the stored profile
                Profile stored = App.get().store().profile();
                stored.speedDegPerSec = speed;
                App.get().store().saveProfile(stored);
                profile.speedDegPerSec = speed;
            }
        });

        // refresh every slider when the session's targets change
        session.targetsVersion.observe(getViewLifecycleOwner(), n -> adapter.notifyDataSetChanged());
    }

    /** Label for the speed slider; zero means instant. */
    private static String speedText(int speed) {
        // Locale.ROOT keeps the digits ASCII; 120 gives "Speed 120°/s".
        return speed == 0 ? "Speed: instant"
                : String.format(Locale.ROOT, "Speed %d°/s", speed);
    }

    @Override public int target(String jointId) { return session.target(jointId); }

    /**
     * With mirror on, the servo angle becomes a pose angle through this joint's calibration, is
     * mirrored by JointDefs, then becomes a servo angle through the partner's own calibration.
     * Nothing more happens for a joint without a partner or whose partner is absent from the
     * profile; only the partner's row is rebound, and a negative position skips that.
     */
    @Override public void onUserChange(ChannelMap m, int servoDeg) {
        session.setJoint(m.jointId, servoDeg);
        if (mirror.isChecked()) {
            String other = JointDefs.mirrorOf(m.jointId);
            ChannelMap om = other == null ? null : profile.find(other);
            if (om != null) {
                int posVal = Calibration.servoDeg(om, JointDefs.mirrorPose(m.jointId, Calibration.poseDeg(m, servoDeg)));
                session.setJoint(om.jointId, posVal);
                int idx = adapter.positionOf(om.jointId);
                if (idx >= 0) adapter.notifyItemChanged(idx);
            }
        }
    }

    @Override public void onCenter(ChannelMap m) { session.setJoint(m.jointId, m.centerDeg); }

    @Override public void onTouchStart() {
        // manual control wins: stop any live motion playback
        App.get().player().stop();
    }
}
