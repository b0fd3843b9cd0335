/*
 * Holds one named static pose as an insertion-ordered map from key to whole degrees.
 */
package com.pririto.robotctl.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** A single named static pose: key -> degrees. */
public final class Pose {
    public String id;
    public String name;
    public final Map<String, Integer> deg = new LinkedHashMap<>();

    public Pose() {}
    public Pose(String id, String name) { this.id = id; this.name = name; }

    /**
     * Id is "p-" plus the current milliseconds in base 36, so two poses created in the same
     * millisecond get the same id.
     */
    public static String newId() { return "p-" + Long.toString(System.currentTimeMillis(), 36); }
}
