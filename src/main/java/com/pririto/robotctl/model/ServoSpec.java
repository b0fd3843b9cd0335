package com.pririto.robotctl.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A servo hardware model: pulse-width endpoints and travel, independent of
 * which physical channel the servo lives on.
 */
public final class ServoSpec {

    public final String id;
    public final String label;
    /** Pulse-width endpoints in microseconds (servo min / max). */
    public final int minUs, maxUs;
    /** Shaft travel in degrees. */
    public final int travelDeg;

    public ServoSpec(String id, String label, int minUs, int maxUs, int travelDeg) {
        this.id = id;
        this.label = label;
        this.minUs = minUs;
        this.maxUs = maxUs;
        this.travelDeg = travelDeg;
    }

    /** Built-in servo library: micro servos (500..2400us / 180) and
     *  standard / high-torque ones (500..2500us / 180). Unknown ids fall
     *  back to the MG996R. */
    public static final String DEFAULT_ID = "mg996r";

    public static final List<ServoSpec> BUILTIN = Collections.unmodifiableList(Arrays.asList(
        new ServoSpec("sg90",  "SG90 micro",      500, 2400, 180),
        new ServoSpec("mg90s", "MG90S micro",     500, 2400, 180),
        new ServoSpec("mg996r", "MG996R standard",  500, 2500, 180),
        new ServoSpec("ds3218", "DS3218 high-torque", 500, 2500, 180)
    ));

    /**
     * A null or unknown id matches nothing and returns the MG996R. The recursive call ends because
     * DEFAULT_ID is in BUILTIN.
     */
    public static ServoSpec byId(String id) {
        for (ServoSpec s : BUILTIN) if (s.id.equals(id)) return s;
        return byId(DEFAULT_ID);
    }

    /**
     * Same order as labels(), so index i in one array matches index i in the other.
     */
    public static String[] ids() {
        String[] a = new String[BUILTIN.size()];
        for (int i = 0; i < a.length; i++) a[i] = BUILTIN.get(i).id;
        return a;
    }

    public static String[] labels() {
        String[] a = new String[BUILTIN.size()];
        for (int i = 0; i < a.length; i++) a[i] = BUILTIN.get(i).label;
        return a;
    }
}
