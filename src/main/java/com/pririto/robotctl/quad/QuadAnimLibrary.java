/*
 * Builds, on first request, an ordered table of named quadruped motion sequences, each a list of
 * timed eight-angle keyframes. all() lazily calls build(), which fills the table through the
 * generator helpers. Every keyframe pose comes from makeStep, which mirrors the right-leg joints,
 * clamps each angle to 0..180 and raises any duration below 100 ms to 100; scaled only copies and
 * retimes such frames. Once built, the same map is returned on every later call, so all callers
 * share its lists and Step objects.
 */
package com.pririto.robotctl.quad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in named animations for the quadruped, each a list of keyframes.
 *
 * Angles are given in [FL,FR,RL,RR] leg order: even index = hip, odd index = knee.
 * The joints of the right legs (FR and RR) are mirrored as 180 - a, and every angle
 * is clamped to 0..180.
 */
public final class QuadAnimLibrary {

    /** keyframe: 8 angles [FL hip,FL knee, FR,FR, RL,RL, RR,RR] in degrees */
    public static final class Step {
        /**
         * Holds the caller's array itself rather than a copy, so writing into it changes every
         * list that contains this Step.
         */
        public final float[] pose;
        /**
         * Duration in milliseconds; frames made by makeStep or scaled are at least 100.
         */
        public final int ms;
        public Step(float[] pose, int ms) { this.pose = pose; this.ms = ms; }
    }

    /**
     * Null until the first all() call and never reset afterwards.
     */
    private static Map<String, List<Step>> cache;

    /**
     * The lock on the class makes concurrent first calls run build() only once, and every caller
     * receives that same mutable map in insertion order.
     */
    public static synchronized Map<String, List<Step>> all() {
        if (cache == null) cache = build();
        return cache;
    }

    // ---- pose builders ----

    /** a is in the 4-pair order [hip,knee]x4 (FL,FR,RL,RR); joints on the right legs are mirrored */
    private static Step makeStep(int ms, float... a) {
        // Input angles are in the left-leg sense; mirroring happens here so that callers never
        // have to.
        float[] pose = new float[8];
        for (int i = 0; i < 8; i++) {
            float v = a[i];
            // Selects indices 2, 3, 6 and 7, the hip and knee of FR and RR.
            boolean rightLeg = (i >= 2 && i <= 3) || i >= 6;
            // A right-leg 30 becomes 150, and a right-leg -20 becomes 200 before the clamp below
            // lowers it to 180.
            if (rightLeg) v = 180 - v;
            // Clamping happens after mirroring, so a left-leg -20 ends up as 0.
            pose[i] = Math.max(0, Math.min(180, v));
        }
        // A requested 50 ms becomes 100 ms.
        return new Step(pose, Math.max(100, ms));
    }

    /**
     * All inputs are zero, so the left joints are 0 and the mirrored right joints are 180.
     */
    private static Step stand(int ms) {
        return makeStep(ms, 0,0,0,0, 0,0,0,0);
    }

    /**
     * Hips stay at 0; the front pair of knees gets front and the rear pair gets back, so (50, 8)
     * is a forward bow.
     */
    private static Step knees(int ms, float front, float back) {
        return makeStep(ms, 0,front,0,front, 0,back,0,back);
    }

    /**
     * leg is 0..3 in FL, FR, RL, RR order, and any other value throws. For example, leg 1, hip 45,
     * knee 20, others 18 gives [0,18,45,20,0,18,0,18] before mirroring, which sets FR to hip 135
     * and knee 160.
     */
    private static Step legBraced(int ms, int leg, float hip, float knee, float others) {
        float[] a = new float[8];
        // Bends every knee to others and leaves every hip at 0, which braces the body; the line
        // after it overwrites the selected leg.
        for (int p = 0; p < 4; p++) a[p * 2 + 1] = others;
        a[leg * 2] = hip; a[leg * 2 + 1] = knee;
        return makeStep(ms, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7]);
    }

    // ---- generators ----

    private static List<Step> seq(Step... s) { return new ArrayList<>(Arrays.asList(s)); }

    /**
     * Clones each pose, so the result shares no arrays with frames. The duration is truncated and
     * floored at 100; for example, 300 × 0.5 gives 150, and a factor of 1 gives an unchanged copy.
     */
    private static List<Step> scaled(List<Step> frames, float f) {
        List<Step> out = new ArrayList<>();
        for (Step s : frames) out.add(new Step(s.pose.clone(), Math.max(100, (int) (s.ms * f))));
        return out;
    }

    /**
     * With swing 600, the frame times are 600, 300, 300, 300, 300 and 600. The hip swings between
     * 30 and -20, and after mirroring and clamping the -20 becomes 0 on a left leg or 180 on a
     * right leg.
     */
    private static List<Step> wave(int leg, int swing) {
        return seq(legBraced(swing, leg, 0, 60, 15), legBraced(swing / 2, leg, 30, 60, 15),
                legBraced(swing / 2, leg, -20, 60, 15), legBraced(swing / 2, leg, 30, 60, 15),
                legBraced(swing / 2, leg, -20, 60, 15), stand(swing));
    }

    /**
     * A wind-up, then a snap at a third of the time (166 ms for 500), a return to straight, and
     * then a stand at half time.
     */
    private static List<Step> kick(int leg, int wind) {
        return seq(legBraced(wind, leg, -15, 35, 12), legBraced(wind / 3, leg, 45, 10, 12),
                legBraced(wind, leg, 0, 0, 12), stand(wind / 2));
    }

    /**
     * The leg is lifted at knee 50 and dropped fast (133 ms for 400), then the stand takes 200 ms.
     */
    private static List<Step> stomp(int leg, int up) {
        return seq(legBraced(up, leg, 0, 50, 8), legBraced(up / 3, leg, 0, 0, 8), stand(up / 2));
    }

    /**
     * The same pose is repeated with double the time, so the stretch is held for three times hold
     * before standing.
     */
    private static List<Step> stretchLeg(int leg, int hold) {
        return seq(legBraced(hold, leg, 40, 10, 15), legBraced(hold * 2, leg, 40, 10, 15), stand(hold));
    }

    /**
     * up lifts the FL and RR knees and down lifts the FR and RL knees. Both Step objects appear
     * twice in the list, so the list holds the same instances more than once.
     */
    private static List<Step> march(int speed) {
        Step up = makeStep(speed, 0,40,0,0, 0,0,0,40);
        Step down = makeStep(speed, 0,0,0,40, 0,40,0,0);
        return seq(up, down, up, down, stand(speed));
    }

    /**
     * a bends both left knees and b bends both right knees, which rocks the body from side to
     * side.
     */
    private static List<Step> sway(int speed, float lean) {
        Step a = makeStep(speed, 0,lean,0,0, 0,lean,0,0);
        Step b = makeStep(speed, 0,0,0,lean, 0,0,0,lean);
        return seq(a, b, a, b, stand(speed));
    }

    /**
     * The left hips get turn and the right hips get -turn before mirroring. With turn 22, frame a
     * sets the hips to 22, 180, 22 and 180, and frame b clamps the left hips to 0 and sets the
     * right hips to 158.
     */
    private static List<Step> twist(int speed, float turn) {
        Step a = makeStep(speed, turn,8,-turn,8, turn,8,-turn,8);
        Step b = makeStep(speed, -turn,8,turn,8, -turn,8,turn,8);
        return seq(a, b, a, b, stand(speed));
    }

    /**
     * Alternates rise, crouch, rise, crouch, rise on all four knees, then stands; crouch and rise
     * are just knee angles, whichever is larger.
     */
    private static List<Step> bounce(int speed, float crouch, float rise) {
        return seq(knees(speed, rise, rise), knees(speed, crouch, crouch),
                knees(speed, rise, rise), knees(speed, crouch, crouch),
                knees(speed, rise, rise), stand(speed));
    }

    /**
     * Each repetition adds a depth frame and a nearly straight frame at knee 5. When n is 0 or
     * negative, the result is only the final stand.
     */
    private static List<Step> pushups(int speed, float depth, int n) {
        List<Step> f = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            f.add(knees(speed, depth, depth));
            f.add(knees(speed, 5, 5));
        }
        f.add(stand(speed));
        return f;
    }

    /**
     * Shifts the knee bend front, left, back, right and front again, tracing a circle before
     * standing.
     */
    private static List<Step> tiltCircle(int speed, float tilt) {
        return seq(knees(speed, tilt, 0), makeStep(speed, 0,tilt,0,0, 0,tilt,0,0),
                knees(speed, 0, tilt), makeStep(speed, 0,0,0,tilt, 0,0,0,tilt),
                knees(speed, tilt, 0), stand(speed));
    }

    // ---- the library ----

    private static Map<String, List<Step>> build() {
        // LinkedHashMap makes all() list the entries in the order they are put. Putting a name a
        // second time would replace its value but keep its first position.
        Map<String, List<Step>> L = new LinkedHashMap<>();

        // ===== basic postures =====
        L.put("Bow", seq(knees(700, 50, 8), knees(900, 50, 8), stand(700)));
        // Most entries follow this form: move into a pose, repeat it with a longer time as a hold,
        // then return to stand.
        L.put("Deep bow", seq(knees(900, 65, 10), knees(1100, 65, 10), stand(800)));
        L.put("Quick bow", seq(knees(300, 45, 5), stand(300)));
        L.put("Sit", seq(knees(800, 5, 60), knees(1200, 5, 60), stand(800)));
        L.put("Deep sit", seq(knees(900, 10, 75), knees(1400, 10, 75), stand(900)));
        L.put("Crouch", seq(knees(700, 35, 35), knees(1000, 35, 35), stand(700)));
        L.put("Deep crouch", seq(knees(900, 55, 55), knees(1200, 55, 55), stand(800)));
        L.put("Sphinx", seq(knees(800, 55, 15), knees(1400, 55, 15), stand(800)));
        L.put("Look up", seq(knees(700, 0, 35), knees(1100, 0, 35), stand(700)));
        L.put("Look up high", seq(knees(800, 0, 55), knees(1300, 0, 55), stand(800)));
        L.put("Play bow", seq(makeStep(800, 20,55,20,55, 0,8,0,8),
                makeStep(1200, 20,55,20,55, 0,8,0,8), stand(700)));
        L.put("Zen rest", seq(knees(1400, 45, 45), knees(2000, 45, 45), stand(1200)));
        L.put("Alert stance", seq(knees(300, 10, 10), knees(900, 10, 10), stand(400)));
        // The first frame passes through a shallower bend before the 70-degree rest, so the knees
        // do not drop straight to their deepest angle.
        L.put("Flat rest", seq(knees(1000,40,40), knees(1200,70,70), knees(1500,70,70), stand(1200)));

        L.put("Wave front-left", wave(0, 600));
        L.put("Wave front-right", wave(1, 600));
        L.put("Wave back-left", wave(2, 600));
        L.put("Wave back-right", wave(3, 600));
        // Halving wave(0, 600) gives 300, 150, 150, 150, 150 and 300 ms.
        L.put("Quick wave front-left", scaled(wave(0, 600), 0.5f));
        L.put("Quick wave front-right", scaled(wave(1, 600), 0.5f));

        // ===== expressive / dance =====
        L.put("High five left", seq(legBraced(600, 0, 45, 20, 18), legBraced(900, 0, 45, 20, 18), stand(600)));
        L.put("High five right", seq(legBraced(600, 1, 45, 20, 18), legBraced(900, 1, 45, 20, 18), stand(600)));

        L.put("Salute left", seq(legBraced(600, 0, 10, 65, 15), legBraced(1000, 0, 10, 65, 15), stand(600)));
        L.put("Salute right", seq(legBraced(600, 1, 10, 65, 15), legBraced(1000, 1, 10, 65, 15), stand(600)));

        L.put("Handshake left", seq(legBraced(600, 0, 35, 30, 15), legBraced(250, 0, 35, 15, 15),
                legBraced(250, 0, 35, 30, 15), legBraced(250, 0, 35, 15, 15), stand(600)));
        L.put("Handshake right", seq(legBraced(600, 1, 35, 30, 15), legBraced(250, 1, 35, 15, 15),
                legBraced(250, 1, 35, 30, 15), legBraced(250, 1, 35, 15, 15), stand(600)));

        L.put("Double high five", seq(makeStep(700, 40,25,40,25, 0,30,0,30), makeStep(1000, 40,25,40,25, 0,30,0,30), stand(700)));

        // wave(0, 400) times of 400 and 200 scaled by 0.6 become 240 and 120.
        L.put("Bye-bye left", scaled(wave(0, 400), 0.6f));
        L.put("Bye-bye right", scaled(wave(1, 400), 0.6f));

        L.put("Greet and bow", seq(legBraced(500, 0, 30, 55, 15), legBraced(400, 0, -10, 55, 15),
                legBraced(400, 0, 30, 55, 15), stand(400), knees(700, 50, 8), stand(700)));

        L.put("Kick front-left", kick(0, 500));
        L.put("Kick front-right", kick(1, 500));
        L.put("Kick back-left", kick(2, 500));
        L.put("Kick back-right", kick(3, 500));

        L.put("Stomp front-left", stomp(0, 400));
        L.put("Stomp front-right", stomp(1, 400));
        L.put("Stomp back-left", stomp(2, 400));
        L.put("Stomp back-right", stomp(3, 400));
        L.put("Double stomp front", seq(knees(400, 45, 5), knees(150, 0, 5), knees(400, 45, 5), knees(150, 0, 5), stand(400)));
        L.put("Double stomp back", seq(knees(400, 5, 45), knees(150, 5, 0), knees(400, 5, 45), knees(150, 5, 0), stand(400)));
        L.put("Tantrum stomps", seq(makeStep(200, 0,40,0,0, 0,0,0,40), makeStep(200, 0,0,0,40, 0,40,0,0),
                makeStep(200, 0,40,0,0, 0,0,0,40), makeStep(200, 0,0,0,40, 0,40,0,0), stand(300)));
        // march(700) scaled by 1.4 gives copies of the shared up and down frames, so these frames
        // are distinct objects from march's.
        L.put("Slow stomp march", scaled(march(700), 1.4f));

        L.put("Lean forward", seq(knees(600, 30, 0), knees(900, 30, 0), stand(600)));
        L.put("Lean back", seq(knees(600, 0, 30), knees(900, 0, 30), stand(600)));
        L.put("Lean left", seq(makeStep(600, 0,30,0,0, 0,30,0,0), makeStep(900, 0,30,0,0, 0,30,0,0), stand(600)));
        L.put("Lean right", seq(makeStep(600, 0,0,0,30, 0,0,0,30), makeStep(900, 0,0,0,30, 0,0,0,30), stand(600)));
        L.put("Deep lean forward", seq(knees(700, 45, 0), knees(1000, 45, 0), stand(700)));
        L.put("Deep lean back", seq(knees(700, 0, 45), knees(1000, 0, 45), stand(700)));
        L.put("Deep lean left", seq(makeStep(700, 0,45,0,0, 0,45,0,0), makeStep(1000, 0,45,0,0, 0,45,0,0), stand(700)));
        L.put("Deep lean right", seq(makeStep(700, 0,0,0,45, 0,0,0,45), makeStep(1000, 0,0,0,45, 0,0,0,45), stand(700)));

        L.put("Tilt circle", tiltCircle(500, 30));
        L.put("Slow tilt circle", tiltCircle(900, 35));
        L.put("March in place", march(500));
        L.put("Fast march", march(250));
        L.put("Sway", sway(600, 28));
        L.put("Fast sway", sway(300, 22));
        L.put("Twist", twist(600, 22));
        L.put("Fast twist", twist(300, 18));
        L.put("Bounce", bounce(450, 5, 28));
        L.put("Fast bounce", bounce(220, 5, 22));

        L.put("Happy dance", seq(knees(250,22,22), knees(250,5,5),
                makeStep(300, 18,8,-18,8, 18,8,-18,8), makeStep(300, -18,8,18,8, -18,8,18,8),
                knees(250,22,22), knees(250,5,5), stand(400)));
        L.put("Disco", seq(makeStep(220, 0,40,0,0, 0,0,0,0), makeStep(220, 0,0,0,40, 0,0,0,0),
                makeStep(220, 0,0,0,0, 0,0,0,40), makeStep(220, 0,0,0,0, 0,40,0,0), stand(300)));
        L.put("Robot dance", seq(knees(150,30,0), knees(700,30,0), knees(150,0,30), knees(700,0,30),
                makeStep(150, 20,15,-20,15, 20,15,-20,15), makeStep(700, 20,15,-20,15, 20,15,-20,15), stand(300)));
        L.put("Moonwalk", seq(makeStep(500, -25,5,15,0, 15,0,-25,5), makeStep(500, 15,0,-25,5, -25,5,15,0),
                makeStep(500, -25,5,15,0, 15,0,-25,5), stand(500)));
        // A factor of 1 keeps every time at 180 but gives this entry its own cloned poses.
        L.put("Shimmy", scaled(sway(180, 14), 1));
        L.put("Head bang", seq(knees(250,35,5), knees(250,10,5), knees(250,35,5), knees(250,10,5), stand(300)));
        L.put("Tail wag", seq(makeStep(250, 0,5,0,5, 18,10,-18,10), makeStep(250, 0,5,0,5, -18,10,18,10),
                makeStep(250, 0,5,0,5, 18,10,-18,10), makeStep(250, 0,5,0,5, -18,10,18,10), stand(300)));
        L.put("Cha-cha", seq(makeStep(350, 15,20,15,0, 15,20,15,0), makeStep(350, -15,0,-15,20, -15,0,-15,20),
                makeStep(350, 15,20,15,0, 15,20,15,0), stand(400)));

        // Three repetitions give seven frames: depth 55, knee 5, repeated three times, then a
        // stand.
        L.put("Push-ups", pushups(600, 55, 3));
        L.put("Fast push-ups", pushups(300, 45, 4));
        L.put("Front push-ups", seq(knees(500,50,10), knees(500,5,10), knees(500,50,10), knees(500,5,10), stand(500)));
        // bounce frames of 800 ms scaled by 1.2 become 960 ms.
        L.put("Squats", scaled(bounce(800, 10, 50), 1.2f));

        L.put("Leg stretch front-left", stretchLeg(0, 700));
        L.put("Leg stretch front-right", stretchLeg(1, 700));
        L.put("Leg stretch back-left", stretchLeg(2, 700));
        L.put("Leg stretch back-right", stretchLeg(3, 700));
        L.put("Downward dog", seq(knees(900,50,5), knees(1400,50,5), stand(800)));
        L.put("Upward dog", seq(knees(900,5,50), knees(1400,5,50), stand(800)));
        L.put("Cat stretch", seq(knees(900,40,40), knees(900,10,45), knees(900,45,10), stand(800)));
        // Scaling by 1.5 turns every 900 ms frame into 1350 ms.
        L.put("Cool-down", scaled(bounce(900, 8, 20), 1.5f));

        L.put("Startled jump", seq(knees(150,45,45), knees(250,0,0), knees(600,8,8), stand(400)));
        L.put("Curious tilt", seq(makeStep(700, 0,25,0,0, 0,25,0,0), makeStep(900, 0,25,0,0, 0,25,0,0),
                makeStep(700, 0,0,0,25, 0,0,0,25), makeStep(900, 0,0,0,25, 0,0,0,25), stand(700)));
        L.put("Sleepy", seq(knees(1500,25,25), knees(1800,50,50), knees(2200,68,68), stand(1500)));
        L.put("Excited wiggle", scaled(twist(200, 14), 1));
        L.put("Angry stomps", seq(knees(250,50,8), knees(120,0,8), knees(250,50,8), knees(120,0,8),
                knees(250,50,8), knees(120,0,8), stand(400)));
        L.put("Shy hide", seq(knees(800,55,12), makeStep(900, -15,55,-15,55, 0,12,0,12), stand(800)));
        // Two bounceStep frames crouch and rise, then front-left and front-right are each raised
        // in turn.
        L.put("Victory", seq(bounceStep(250, 25), bounceStep(250, 5), legBraced(400, 0, 40, 30, 15),
                legBraced(400, 1, 40, 30, 15), stand(500)));
        L.put("Sneeze", seq(knees(300,12,0), knees(140,48,5), knees(500,5,5), stand(400)));

        L.put("Stretch and shake", seq(knees(900,40,40), knees(900,10,45),
                makeStep(180, 0,12,0,0, 0,12,0,0), makeStep(180, 0,0,0,12, 0,0,0,12),
                makeStep(180, 0,12,0,0, 0,12,0,0), stand(500)));
        L.put("Penguin waddle", seq(makeStep(450, 10,25,10,0, 10,25,10,0), makeStep(450, -10,0,-10,25, -10,0,-10,25),
                makeStep(450, 10,25,10,0, 10,25,10,0), stand(500)));
        L.put("Swim paddle", seq(makeStep(400, 40,30,-10,5, 0,8,0,8), makeStep(400, -10,5,40,30, 0,8,0,8),
                makeStep(400, 40,30,-10,5, 0,8,0,8), makeStep(400, -10,5,40,30, 0,8,0,8), stand(500)));
        L.put("Drum feet", seq(makeStep(150, 0,30,0,0, 0,0,0,0), makeStep(150, 0,0,0,30, 0,0,0,0),
                makeStep(150, 0,0,0,0, 0,30,0,0), makeStep(150, 0,0,0,0, 0,0,0,30), stand(300)));
        L.put("Tiny steps", seq(makeStep(350, 8,25,0,0, 0,0,8,25), makeStep(350, 0,0,8,25, 8,25,0,0),
                makeStep(350, 8,25,0,0, 0,0,8,25), stand(400)));
        L.put("Big steps", seq(makeStep(600, 25,45,0,0, 0,0,25,45), makeStep(600, 0,0,25,45, 25,45,0,0),
                makeStep(600, 25,45,0,0, 0,0,25,45), stand(600)));
        L.put("Turn hint left", seq(makeStep(500, -20,25,20,0, -20,0,20,25), makeStep(500, 0,0,0,25, 0,25,0,0), stand(500)));
        L.put("Turn hint right", seq(makeStep(500, 20,25,-20,0, 20,0,-20,25), makeStep(500, 0,0,0,25, 0,25,0,0), stand(500)));
        L.put("Balance test left", seq(legBraced(800, 0, 0, 55, 10), legBraced(1500, 0, 0, 55, 10), stand(700)));
        L.put("Balance test right", seq(legBraced(800, 1, 0, 55, 10), legBraced(1500, 1, 0, 55, 10), stand(700)));
        L.put("Wake up", seq(knees(300,68,68), knees(1500,40,40), knees(1500,15,15), stand(1200)));
        // The sequence ends on knees at 68 with no closing stand, so the robot is left crouched.
        L.put("Power off pose", seq(knees(1200,20,20), knees(1500,45,45), knees(1800,68,68)));

        return L;
    }

    /**
     * Both knee pairs get the same angle, which makes this a single uniform crouch frame used by
     * Victory.
     */
    private static Step bounceStep(int speed, float crouch) { return knees(speed, crouch, crouch); }

    /**
     * The private constructor leaves the class usable only through its static all().
     */
    private QuadAnimLibrary() {}
}
