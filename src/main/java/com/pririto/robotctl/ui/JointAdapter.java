/*
 * Builds a flat row list from a Profile, with each group's header followed by the joints whose
 * group matches it, and a null group counted as "Custom". Rows are bound to one of two holder
 * types, chosen by whether the row carries a ChannelMap. Binding a joint row asks the Host for the
 * current target, clamps it into the slider range, and attaches fresh listeners. Those listeners
 * send user drags, touch starts and center taps back to the Host. Rows exist only after
 * setProfile, and positionOf finds a joint's row index by id.
 */
package com.pririto.robotctl.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.pririto.robotctl.R;
import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Grouped slider list for the live control. Two row types (group header / joint
 * row) with explicit ViewHolders.
 *
 * Slider targets are displayed in DEGREES.
 */
public final class JointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter keeps no joint values of its own: each bind reads the target from the Host, and
     * every user action is handed back to it.
     */
    public interface Host {
        int target(String jointId);                       // current target, degrees
        void onUserChange(ChannelMap map, int degrees);   // user dragged a slider
        void onCenter(ChannelMap map);
        void onTouchStart();
    }

    private final Host host;
    /**
     * Positions passed in by RecyclerView index straight into this list, so it must always match
     * what getItemCount reports.
     */
    private final List<Row> rows = new ArrayList<>();

    public JointAdapter(Host host) {
        this.host = host;
    }

    /** Rebuild rows: clear, then for each group add a header followed by its joints. */
    public void setProfile(Profile profile) {
        rows.clear();
        for (String group : profile.groups()) {
            rows.add(Row.header(group));
            // All joints are scanned once per group, so a joint whose group name is not in
            // profile.groups() gets no row at all, and a group name listed twice repeats its
            // joints.
            for (ChannelMap m : profile.joints) {
                String g = m.group == null ? "Custom" : m.group;
                if (g.equals(group)) rows.add(Row.joint(m));
            }
        }
        // A full refresh is used because the row count and the row types can all change at once.
        notifyDataSetChanged();
    }

    /** position of the row for jointId, or -1 */
    public int positionOf(String jointId) {
        for (int i = 0; i < rows.size(); i++) {
            // Header rows have a null map and are skipped; the first matching joint wins.
            if (rows.get(i).map != null && rows.get(i).map.jointId.equals(jointId)) return i;
        }
        return -1;
    }

    @Override public int getItemViewType(int position) {
        // These codes must match the checks in onCreateViewHolder: 0 inflates a header, anything
        // else a joint row.
        return rows.get(position).isHeader() ? 0 : 1;
    }

    @Override public int getItemCount() { return rows.size(); }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new HeaderVH(inf.inflate(R.layout.item_header, parent, false));
        }
        return new JointVH(inf.inflate(R.layout.item_joint, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        if (holder instanceof HeaderVH) {
            ((HeaderVH) holder).title.setText(row.header);
            return;
        }
        JointVH vh = (JointVH) holder;
        ChannelMap map = row.map;

        // For example, label "Elbow" on board 1, channel 3 with invert set shows "Elbow  ·  1:3
        // (inv)".
        vh.label.setText(map.label + "  ·  " + map.board + ":" + map.channel
                + (map.invert ? "  (inv)" : ""));

        // slider range in degrees; fall back to 0..180 when the range is empty
        int vFrom = Math.min(map.minDeg, map.maxDeg);
        int vTo = Math.max(map.minDeg, map.maxDeg);
        // minDeg 150 and maxDeg 30 become the range 30..150; equal limits such as 90 and 90 fall
        // back to 0..180.
        if (vTo <= vFrom) { vFrom = 0; vTo = 180; }

        // detach listeners while we update the slider programmatically
        if (vh.listener != null) vh.slider.removeOnChangeListener(vh.listener);
        // Holders are recycled, so without removing them the listeners from an earlier bind would
        // stay attached next to the new ones and keep acting for the old joint.
        if (vh.touch != null) vh.slider.removeOnSliderTouchListener(vh.touch);

        vh.slider.setValueFrom(vFrom);
        vh.slider.setValueTo(vTo);
        // The Host's target is clamped into the slider's range, so a target of 170 on a 30..150
        // range shows 150.
        int target = Math.max(vFrom, Math.min(vTo, host.target(map.jointId)));
        vh.slider.setValue(target);
        vh.value.setText(String.format(Locale.ROOT, "%d°", target));

        // The listener runs for programmatic changes too, so it always updates the readout. Only
        // drags with fromUser set reach the Host. Values are truncated, so 42.7 becomes 42.
        vh.listener = (s, v, fromUser) -> {
            vh.value.setText(String.format(Locale.ROOT, "%d°", (int) v));
            if (fromUser) host.onUserChange(map, (int) v);
        };
        vh.slider.addOnChangeListener(vh.listener);

        vh.touch = new Slider.OnSliderTouchListener() {
            @Override public void onStartTrackingTouch(@NonNull Slider slider) { host.onTouchStart(); }
            @Override public void onStopTrackingTouch(@NonNull Slider slider) { }
        };
        vh.slider.addOnSliderTouchListener(vh.touch);

        // The Host is told first; then the slider jumps to centerDeg, clamped to its current
        // range. Because this setValue is not from the user, the change listener only updates the
        // readout. For example, centerDeg 90 on a 0..60 range lands on 60.
        vh.center.setOnClickListener(v -> {
            host.onCenter(map);
            int c = Math.max((int) vh.slider.getValueFrom(),
                    Math.min((int) vh.slider.getValueTo(), map.centerDeg));
            vh.slider.setValue(c);
        });
    }

    /** One adapter row: either a group header or a joint. */
    static final class Row {
        final String header;     // non-null => header row
        final ChannelMap map;    // non-null => joint row
        private Row(String h, ChannelMap m) { header = h; map = m; }
        static Row header(String h) { return new Row(h, null); }
        static Row joint(ChannelMap m) { return new Row(null, m); }
        /**
         * A row counts as a header only because its map is null; the header text itself is not
         * checked.
         */
        boolean isHeader() { return map == null; }
    }

    static final class HeaderVH extends RecyclerView.ViewHolder {
        final TextView title;
        HeaderVH(@NonNull View v) { super(v); title = v.findViewById(R.id.header); }
    }

    static final class JointVH extends RecyclerView.ViewHolder {
        final TextView label, value;
        final Slider slider;
        final View center;
        /**
         * Kept so the next bind can detach exactly these instances before adding new ones.
         */
        Slider.OnChangeListener listener;
        Slider.OnSliderTouchListener touch;
        JointVH(@NonNull View v) {
            super(v);
            label = v.findViewById(R.id.label);
            value = v.findViewById(R.id.value);
            slider = v.findViewById(R.id.slider);
            center = v.findViewById(R.id.btn_center);
        }
    }
}
