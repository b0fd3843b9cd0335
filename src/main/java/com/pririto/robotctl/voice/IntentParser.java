package com.pririto.robotctl.voice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule-based natural-language understanding for voice commands, working only
 * on the speech-to-text result string and the robot's joint/clip vocabulary.
 *
 * <p>It tries rules in a fixed priority order and the first match wins:
 * exact, common phrases ("go home") are checked before anything vaguer.
 */
public final class IntentParser {
    private IntentParser() {}

    /**
     * Maps zero to nineteen, the tens twenty to ninety, and hundred to their values; only
     * normalise uses it, to turn spoken numbers into digit tokens.
     */
    private static final Map<String, Integer> NUMBER_WORDS = new HashMap<>();
    static {
        String[] small = {"zero", "one", "two", "three", "four", "five", "six",
                "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen",
                "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
        for (int i = 0; i < small.length; i++) NUMBER_WORDS.put(small[i], i);
        String[] tens = {"twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
        for (int i = 0; i < tens.length; i++) NUMBER_WORDS.put(tens[i], 20 + i * 10);
        NUMBER_WORDS.put("hundred", 100);
    }

    // --- Simple fixed-phrase patterns, tried first (highest priority). ---
    private static final Pattern HOME = Pattern.compile(
            "^(please )?(go |go to |return |move )?(home|reset|neutral|stand( up)?|cent(er|re))( position| pose| all)?( please)?$");

    private static final Pattern RELAX = Pattern.compile(
            "^(please )?(relax|release|loosen|rest|go limp|power off|servos off|switch off)( all| servos| everything)?( please)?$");

    private static final Pattern STOP_CLIP = Pattern.compile(
            "^(please )?(stop|end|cancel|finish) (playing|the clip|clip|animation|the animation|dance|dancing|motion|it|that)( please)?$");

    private static final Pattern STOP = Pattern.compile(
            "^(please )?(stop|freeze|hold|halt|wait|pause)( all| everything| now| there)?( please)?$");

    private static final Pattern SPEED_WORD = Pattern.compile("\\b(slow|slower|slowly|fast|faster|quick|quicker|quickly|normal|medium|default)\\b");

    // --- Joint movement parsing pieces. ---
    private static final Pattern ABSOLUTE = Pattern.compile("\\bto (\\d{1,3})( degrees?)?\\b");
    private static final Pattern DELTA = Pattern.compile("\\b(\\d{1,3}) degrees?\\b");

    // --- Clip-play parsing pieces. ---
    private static final Pattern PLAY_PREFIX = Pattern.compile(
            "^(please )?(play|do|start|perform|dance|run|show|make)( the| a| an)? ");
    private static final Pattern PLAY_SUFFIX = Pattern.compile(
            " (in a loop|on loop|looped|loop|forever|once|1 time|only once)$");

    /**
     * Interpret {@code raw} against the robot's {@code clipNames} and the
     * user's {@code userPhrases} map (phrase -> [action, value]). Returns an
     * UNKNOWN intent rather than null so callers can always show the "Heard:"
     * line even when nothing matched.
     */
    public static Intent parse(String raw, Collection<String> clipNames, Map<String, String[]> userPhrases) {
        String norm = normalise(raw);
        // Null, blank or punctuation-only input yields UNKNOWN with empty text.
        if (norm.isEmpty()) return unknown(norm);

        // Priority 0: a user's own saved phrase always wins over anything else.
        // Longest-key match first ("stand still" before "stand") so a shorter,
        // more generic phrase never shadows a more specific one the user set.
        if (userPhrases != null) {
            String bestKey = null;
            for (String phrase : userPhrases.keySet()) {
                String np = normalise(phrase);
                if (np.isEmpty()) continue;
                // Both strings are normalised, so these space checks match only whole words, the
                // same rule as wholeWord.
                boolean match = norm.equals(np) || norm.contains(" " + np + " ")
                        || norm.startsWith(np + " ") || norm.endsWith(" " + np);
                // On equal normalised length the key found first in the map's iteration order
                // keeps the match.
                if (match && (bestKey == null || np.length() > normalise(bestKey).length())) {
                    bestKey = phrase;
                }
            }
            if (bestKey != null) {
                Intent it = new Intent(Intent.Type.USER_PHRASE);
                it.text = norm;
                // The lookup uses the original key, not its normalised form, and the stored array
                // needs at least two entries.
                String[] stored = userPhrases.get(bestKey);
                it.userAction = stored[0];
                it.userRef = stored[1];
                return it;
            }
        }

        // Each fixed pattern is anchored with ^ and $, so a phrase with extra words falls through
        // to the vaguer rules below.
        if (HOME.matcher(norm).matches()) return simple(Intent.Type.HOME, norm);
        if (RELAX.matcher(norm).matches()) return simple(Intent.Type.RELAX, norm);
        if (STOP_CLIP.matcher(norm).matches()) return simple(Intent.Type.STOP_CLIP, norm);
        if (STOP.matcher(norm).matches()) return simple(Intent.Type.STOP, norm);

        // Clip-play has to be checked BEFORE speed: "fast walk"/"slow walk" both
        // contain speed words, so a speed intent must lose to a matching clip.
        Intent clipIntent = matchClip(norm, clipNames);
        if (clipIntent != null) return clipIntent;

        // A bare speed word ("slow down", "go faster", "normal"). Only treated
        // as speed when no joint part or look/turn/tilt/nod word is present, so a
        // joint command containing a speed word still parses as a joint move.
        if (!mentionsPart(norm)) {
            Matcher sm = SPEED_WORD.matcher(norm);
            // Only the first speed word counts: slow, slower or slowly gives 60; fast or quick
            // forms give 300; normal, medium or default gives 120 degrees/second.
            if (sm.find()) {
                Intent it = new Intent(Intent.Type.SPEED);
                it.text = norm;
                String word = sm.group(1);
                if (word.startsWith("slow")) it.speed = 60;
                else if (word.startsWith("fast") || word.startsWith("quick")) it.speed = 300;
                else it.speed = 120; // normal/medium/default
                return it;
            }
        }

        Intent jointIntent = matchJoint(norm);
        if (jointIntent != null) return jointIntent;

        return unknown(norm);
    }

    /** Clip matching: "play walk in place", "do a dance", "bow please", "walk". */
    private static Intent matchClip(String norm, Collection<String> clipNames) {
        // With no clip names nothing can match here, so parsing moves on to speed and joints.
        if (clipNames == null || clipNames.isEmpty()) return null;
        // Work on a copy with the leading "play/do/" prefix and any trailing
        // loop/once hint stripped off, so what's left is just the clip name.
        String body = norm;
        Boolean loop = null;
        // The loop hint is stripped before the play prefix, so "play walk once" leaves the body
        // "walk" with loop false. "in a loop", "looped" or "forever" give true.
        Matcher ls = PLAY_SUFFIX.matcher(body);
        if (ls.find()) {
            String hint = ls.group(1);
            loop = !(hint.startsWith("once") || hint.startsWith("1 time") || hint.startsWith("only"));
            body = body.substring(0, ls.start()).trim();
        }
        boolean hadPlayPrefix = false;
        Matcher pm = PLAY_PREFIX.matcher(body);
        // The prefix must be followed by a word, so a bare "play" stays in the body.
        if (pm.find()) {
            body = body.substring(pm.end()).trim();
            hadPlayPrefix = true;
        }
        // Catches a leading "the" when no play verb came before it, as in "the wave".
        if (body.startsWith("the ")) body = body.substring(4);
        // Only a trailing please/now is dropped; one in mid-phrase stays part of the body.
        body = body.replaceAll(" (please|now)$", "").trim();

        // Also accept common synonyms for a clip name, so "walk" or "march"
        // still hit "walk in place".
        Map<String, String> synonyms = new HashMap<>();
        synonyms.put("walk", "walk in place");
        synonyms.put("walking", "walk in place");
        synonyms.put("march", "walk in place");
        synonyms.put("look", "look around");
        synonyms.put("look round", "look around");
        synonyms.put("wave hello", "wave");
        synonyms.put("wave hi", "wave");
        synonyms.put("say hello", "wave");
        synonyms.put("say hi", "wave");
        synonyms.put("hello", "wave");
        synonyms.put("hi", "wave");
        synonyms.put("bow down", "bow");
        synonyms.put("take a bow", "bow");
        synonyms.put("sit", "squat");
        synonyms.put("squat down", "squat");

        String best = null;
        String bestKey = null;
        for (String clipName : clipNames) {
            String key = normalise(clipName);
            if (key.isEmpty()) continue;
            // Collect this clip's spoken forms: its own (normalised) name plus
            // any synonym that maps to it. Without a play prefix a form must
            // appear as whole words; after a play prefix any substring counts.
            // The longest matching form wins.
            List<String> forms = new ArrayList<>();
            forms.add(key);
            for (Map.Entry<String, String> syn : synonyms.entrySet()) {
                if (syn.getValue().equals(key)) forms.add(syn.getKey());
            }
            for (String form : forms) {
                if (body.equals(form) || (hadPlayPrefix && body.contains(form)) || wholeWord(body, form)) {
                    // Only a strictly longer form wins, so on equal length the clip seen first in
                    // clipNames keeps the match.
                    if (bestKey == null || form.length() > bestKey.length()) {
                        best = clipName;
                        bestKey = form;
                    }
                }
            }
        }
        if (best != null) {
            // Avoid false positives when the command is leading with a joint
            // movement rather than actually naming the whole clip.
            if (!hadPlayPrefix && !body.equals(bestKey) && mentionsPart(body)) {
                return null;
            }
            Intent it = new Intent(Intent.Type.PLAY_CLIP);
            it.text = norm;
            it.clipName = best;
            it.loop = loop;
            return it;
        }
        return null;
    }

    /**
     * Joint-movement parsing: extracts the body part being talked about, any
     * side qualifier (left/right/both), an explicit "to N degrees" or relative
     * "N degrees" amount, and/or a movement direction word. Examples:
     *  - "raise your left leg"            -> HIP left, up
     *  - "look left"                      -> HEAD, left
     *  - "bend your knees"                -> KNEE both, bend
     *  - "left shoulder to 90 degrees"    -> absolute angle, no direction word needed
     *  - "straighten right elbow"         -> ELBOW right, straight
     */
    private static Intent matchJoint(String norm) {
        // Walk the words in order, picking up the first occurrence of each
        // kind (part, side, direction): "arm up forward" => part arm, dir up;
        // "right arm up forward" => part arm, side right, dir up (forward is
        // ignored once up already set, it's a secondary/disambiguation word).
        // "all the way" is an amount (read below from norm), so its "all" does not mean both sides.
        String[] words = norm.replace("all the way", "").split(" ");
        JointVocabulary.Part part = null;
        char side = 0; // 0 = unspecified, 'L', 'R', 'B' (both)
        String dir = null;
        boolean plural = false;
        // Only the first part word and the first direction word are kept. left/right are handled
        // before any lookup, so they never reach JointVocabulary.direction here.
        for (String w : words) {
            if (w.equals("left")) {
                // Right after a head part with no direction yet, "left" is the
                // direction; otherwise it is a side qualifier.
                if (part != JointVocabulary.Part.HEAD || dir != null) {
                    // A second, opposite side word widens to both: "left and right arm" gives 'B'.
                    if (side == 0) side = 'L'; else if (side == 'R') side = 'B';
                }
                else if (dir == null) dir = "left";
            }
            else if (w.equals("right")) {
                if (part != JointVocabulary.Part.HEAD || dir != null) {
                    if (side == 0) side = 'R'; else if (side == 'L') side = 'B';
                }
                else if (dir == null) dir = "right";
            }
            else if (w.equals("both") || w.equals("all")) side = 'B';
            else {
                JointVocabulary.Part p = JointVocabulary.part(w);
                // Later part words fall through to the direction lookup, which returns null for
                // them.
                if (p != null && part == null) {
                    part = p;
                    // A part word ending in "s" ("knees", "arms") marks both sides unless a side
                    // was spoken.
                    if (w.endsWith("s") && !w.equals("hips_")) plural = true;
                    continue;
                }
                // Generic "look"/"turn"/"tilt"/"nod" default to the head if no part
                // named, so "look up" / "turn left" work without saying "head".
                if (w.equals("look") || w.equals("turn") || w.equals("tilt") || w.equals("nod")) {
                    // Order matters: any part word after look/turn/tilt/nod is ignored, because
                    // part is already HEAD.
                    if (part == null) part = JointVocabulary.Part.HEAD;
                    continue;
                }
                String d = JointVocabulary.direction(w);
                if (d != null && dir == null) dir = d;
            }
        }
        if (part == null) return null;
        // A bare left/right (no explicit direction word) for a head is a side-to-side look.
        if (part == JointVocabulary.Part.HEAD && dir == null) {
            // "left head" sets side 'L' before the part is known; for a head that becomes a
            // lateral direction with no side.
            if (side == 'L') { dir = "left"; side = 0; }
            else if (side == 'R') { dir = "right"; side = 0; }
        }
        // resolve treats 0 and 'B' alike, so this only makes the side explicit.
        if (plural && side == 0) side = 'B';

        Intent it = new Intent(Intent.Type.JOINT_MOVE);
        it.text = norm;

        // Checked before a direction is required, so "left shoulder to 90 degrees" works. Values
        // up to 999 are clamped to 0..180.
        Matcher am = ABSOLUTE.matcher(norm);
        if (am.find()) {
            it.absoluteDeg = Math.max(0, Math.min(180, Integer.parseInt(am.group(1))));
            // With no direction word, the part's primary direction picks the joints and signs.
            Map<String, Integer> signs = (dir == null)
                    ? JointVocabulary.primary(part, side)
                    : JointVocabulary.resolve(part, side, dir);
            it.jointSigns.putAll(signs);
            // An empty sign map means nothing to move, so the phrase ends as UNKNOWN.
            return it.jointSigns.isEmpty() ? null : it;
        }
        if (dir == null) return null; // part alone, no direction or angle, means nothing to do

        Map<String, Integer> signs = JointVocabulary.resolve(part, side, dir);
        if (signs.isEmpty()) return null;
        it.jointSigns.putAll(signs);
        // The default nudge is 15 degrees. An explicit "N degrees" is clamped to 1..180, so "0
        // degrees" still moves 1.
        it.amountDeg = 15;
        Matcher dm = DELTA.matcher(norm);
        if (dm.find()) {
            it.amountDeg = Math.max(1, Math.min(180, Integer.parseInt(dm.group(1))));
        } else if (norm.matches(".*\\b(a little|a bit|slightly|a little bit|little)\\b.*")) {
            it.amountDeg = 5;
        } else if (norm.matches(".*\\b(a lot|lots|much|more|fully|all the way|way)\\b.*")) {
            it.amountDeg = 30;
        }
        return it;
    }

    /** True if the string clearly refers to a body part or movement word. */
    private static boolean mentionsPart(String s) {
        for (String w : s.split(" ")) {
            if (JointVocabulary.part(w) != null) return true;
            if (w.equals("look") || w.equals("turn") || w.equals("tilt") || w.equals("nod")) return true;
        }
        return false;
    }

    /**
     * True if {@code needle} equals {@code haystack} or is present in it as a
     * prefix, a suffix, or a standalone space-delimited word — but NOT merely
     * as a substring embedded inside another word, as plain
     * {@link String#contains} would report ("walker" contains "walk" without
     * there being a whole, standalone word "walk" anywhere in it). Inputs here
     * are already {@link #normalise normalised}, i.e. lowercase alphanumeric
     * words joined by single spaces, so checking for a leading/trailing/
     * embedded space is enough to find every real word-boundary occurrence.
     */
    private static boolean wholeWord(String haystack, String needle) {
        return haystack.equals(needle)
            || haystack.startsWith(needle + " ")
            || haystack.endsWith(" " + needle)
            || haystack.contains(" " + needle + " ");
    }

    private static Intent simple(Intent.Type type, String text) {
        Intent it = new Intent(type);
        it.text = text;
        return it;
    }

    private static Intent unknown(String text) {
        Intent it = new Intent(Intent.Type.UNKNOWN);
        it.text = text;
        return it;
    }

    /**
     * Lowercases, strips punctuation, and converts English number words
     * ("thirty", "twenty five") into digits so the {@code ABSOLUTE}/{@code DELTA}
     * number capture groups can rely on a plain numeric token.
     * Also collapses multiple spaces into one.
     */
    public static String normalise(String raw) {
        if (raw == null) return "";
        // Any run of characters outside a-z0-9 becomes one space, so "don't" splits into "don t"
        // and accented letters split words.
        String s = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
        if (s.isEmpty()) return s;
        String[] words = s.split(" ");
        StringBuilder out = new StringBuilder();
        // Join consecutive number words into one digit token ("twenty five" -> "25").
        int pending = -1;
        for (String w : words) {
            Integer n = NUMBER_WORDS.get(w);
            if (n != null) {
                // "hundred" multiplies the running value, starting from 1 if there is none:
                // "hundred" gives 100, "two hundred" gives 200.
                if (n == 100) {
                    if (pending <= 0) pending = 1;
                    pending *= 100;
                } else {
                    // Other number words add: "one hundred twenty five" gives 125. Digits such as
                    // "90" are not in the map and pass through as ordinary words.
                    if (pending < 0) pending = 0;
                    pending += n;
                }
            } else {
                // A non-number word flushes the pending value first, which keeps the word order.
                if (pending >= 0) { out.append(pending).append(' '); pending = -1; }
                out.append(w).append(' ');
            }
        }
        // A number at the very end of the phrase still has to be flushed.
        if (pending >= 0) out.append(pending);
        return out.toString().trim().replaceAll(" +", " ");
    }

    /** Convenience overload with no user-defined phrases. */
    public static Intent parse(String raw, Collection<String> clipNames) {
        // With an empty map the saved-phrase step matches nothing.
        return parse(raw, clipNames, Collections.emptyMap());
    }
}
