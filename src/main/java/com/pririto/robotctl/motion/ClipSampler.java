/*
 * Computes a clip's pose at a given time by easing between the two keyframes around it with
 * smoothstep, treating any joint a key lacks as 0.
 */
package com.pririto.robotctl.motion;

import com.pririto.robotctl.model.Clip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClipSampler {
    private ClipSampler() {}

    /** Keyframed pose at time t (seconds). Linear interpolation w/ smoothstep, optional wrap. */
    public static Map<String, Double> sample(Clip clip, double t) {
        Set<String> ids = clip.joints();
        Map<String, Double> zero = new LinkedHashMap<>();
        for (String id : ids) zero.put(id, 0.0);

        List<Clip.Key> keys = clip.sortedKeys();
        // With no keys every joint of the clip reads 0.
        if (keys.isEmpty()) return zero;

        double dur = clip.duration;
        double time = t;
        List<Clip.Key> src = keys;

        if (clip.loop && dur > 0) {                 // loop seam: ghost keys one cycle out
            // Wraps time into one cycle, also for negative t: t = -1 with duration 4 gives 3.
            time = ((t % dur) + dur) % dur;
            List<Clip.Key> g = new ArrayList<>();
            // Ghost copies of the last key one cycle earlier and the first key one cycle later let
            // the span across the seam interpolate: keys at 0.5 and 3 with duration 4 put time 3.5
            // between 3 and 4.5.
            g.add(src.get(src.size() - 1).withTime(src.get(src.size() - 1).t - dur));
            g.addAll(src);
            g.add(src.get(0).withTime(src.get(0).t + dur));
            src = g;
        }

        Clip.Key a = src.get(0);
        Clip.Key b = src.get(src.size() - 1);
        if (time <= a.t) return fill(zero, a);
        if (time >= b.t) return fill(zero, b);

        for (int i = 0; i < src.size() - 1; i++) {
            if (time >= src.get(i).t && time <= src.get(i + 1).t) {
                a = src.get(i); b = src.get(i + 1);
                break;
            }
        }
        // The floor keeps two keys at the same time from dividing by zero.
        double span = Math.max(1e-6, b.t - a.t);
        double p = smoothstep((time - a.t) / span);
        Map<String, Double> out = new LinkedHashMap<>();
        for (String id : ids) out.put(id, value(a, id) * (1 - p) + value(b, id) * p);
        return out;
    }

    public static double smoothstep(double x) {
        double c = Math.max(0, Math.min(1, x));
        return c * c * (3 - 2 * c);
    }

    private static double value(Clip.Key k, String id) {
        Double v = k.pose.get(id);
        return v == null ? 0.0 : v;
    }

    private static Map<String, Double> fill(Map<String, Double> template, Clip.Key k) {
        for (String id : template.keySet()) template.put(id, value(k, id));
        return template;
    }
}
