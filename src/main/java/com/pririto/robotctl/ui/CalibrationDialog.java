/*
 * Shows a modal calibration editor for one joint channel, working on a copy of its ChannelMap.
 * Opening it unlocks the channel's logical index on a connected session so the slider can drive
 * the servo with raw positions. The set buttons record the slider position as min, centre or max.
 * Done stores the invert choice and hands the edited copy to the callback, while Cancel and
 * back-out discard it and call syncCalibration. All three paths first drop any pending sweep
 * steps.
 */
package com.pririto.robotctl.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.proto.Protocol;

import java.util.Locale;

/**
 * Calibration dialog: limits and centre for one channel, moved live with a slider (sends the
 * raw position; Done hands the edited copy to the callback).
 */
public final class CalibrationDialog {
    public interface Callback {
        void onDone(ChannelMap map);
    }

    private CalibrationDialog() {}

    public static void show(Context context, RobotSession session, ChannelMap src, Callback callback) {
        // All edits go to this copy, so the caller's map changes only through the callback.
        final ChannelMap map = src.copy();
        final int logical = map.logicalIndex();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_calibration, null);
        TextView title = v.findViewById(R.id.cal_title);
        TextView value = v.findViewById(R.id.cal_value);
        TextView summary = v.findViewById(R.id.cal_summary);
        Slider slider = v.findViewById(R.id.cal_slider);
        CheckBox invert = v.findViewById(R.id.cal_invert);
        Handler h = new Handler(Looper.getMainLooper());

        title.setText(map.label + "  (board " + map.board + ", channel " + map.channel + ")");
        invert.setChecked(map.invert);

        // The slider starts at the joint's current target, clamped by the protocol, so opening the
        // dialog doesn't jump the servo.
        int start = Protocol.clampDeg(session.target(map.jointId));
        slider.setValue(start);
        value.setText(String.format(Locale.ROOT, "%d°", start));

        Runnable refreshSummary = () -> summary.setText(String.format(Locale.ROOT,
                "min %d · centre %d · max %d", map.minDeg, map.centerDeg, map.maxDeg));
        refreshSummary.run();

        // Unlock the channel for calibration so the slider and sweep can drive it.
        if (session.isConnected()) session.unlockForCalibration(logical);

        Runnable drive = () -> {
            int deg = (int) slider.getValue();
            value.setText(String.format(Locale.ROOT, "%d°", deg));
            // Sends the slider position as a raw value to the channel's logical index rather than
            // by joint id.
            session.setRaw(logical, deg);
        };
        // The user flag is ignored, so programmatic moves from the plus, minus and sweep steps
        // also drive the servo.
        slider.addOnChangeListener((s, val, user) -> drive.run());
        // The plus and minus steps are clamped to 0–180.
        v.findViewById(R.id.cal_minus).setOnClickListener(b -> slider.setValue(Math.max(0, slider.getValue() - 1)));
        v.findViewById(R.id.cal_plus).setOnClickListener(b -> slider.setValue(Math.min(180, slider.getValue() + 1)));
        v.findViewById(R.id.cal_set_min).setOnClickListener(b -> {
            map.minDeg = (int) slider.getValue();
            // Keeps min at or below max by moving the other limit along, so setting min 150 while
            // max is 120 makes max 150.
            if (map.maxDeg < map.minDeg) map.maxDeg = map.minDeg;
            refreshSummary.run();
        });
        v.findViewById(R.id.cal_set_max).setOnClickListener(b -> {
            map.maxDeg = (int) slider.getValue();
            if (map.minDeg > map.maxDeg) map.minDeg = map.maxDeg;
            refreshSummary.run();
        });
        v.findViewById(R.id.cal_set_center).setOnClickListener(b -> {
            map.centerDeg = (int) slider.getValue();
            refreshSummary.run();
        });

        v.findViewById(R.id.cal_sweep).setOnClickListener(b -> {
            // Sweep timeline: min immediately, max after 1.2 s, centre after 2.6 s (moving the
            // slider too), and speed 0 after 3.8 s. Each step reads the map's limits when it
            // fires.
            session.send(Protocol.speed(90));
            session.setRaw(logical, map.minDeg);
            h.postDelayed(() -> session.setRaw(logical, map.maxDeg), 1200);
            h.postDelayed(() -> { session.setRaw(logical, map.centerDeg); slider.setValue(map.centerDeg); }, 2600);
            h.postDelayed(() -> session.send(Protocol.speed(0)), 3800);
        });

        new AlertDialog.Builder(context)
                .setView(v)
                .setPositiveButton("Done", (d, w) -> {
                    map.invert = invert.isChecked();
                    // Pending sweep steps are removed so they can't move the servo after the
                    // dialog closes.
                    h.removeCallbacksAndMessages(null);
                    callback.onDone(map);
                })
                .setNegativeButton("Cancel", (d, w) -> {
                    h.removeCallbacksAndMessages(null);
                    // Restore the stored calibration on the robot.
                    session.syncCalibration();
                })
                .setOnCancelListener(d -> {
                    // Dismissing with back or an outside tap takes the same path as Cancel.
                    h.removeCallbacksAndMessages(null);
                    session.syncCalibration();
                })
                .show();
    }
}
