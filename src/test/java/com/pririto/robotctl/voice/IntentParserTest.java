/*
 * Checks IntentParser on plain strings. normalise lowercases, strips punctuation and writes spoken
 * numbers as digits. parse turns a line into an Intent whose type, signed joints, amount or
 * absolute angle, speed, clip name, loop flag or user reference the tests read. The known clip
 * names are passed in, and user phrases come in an optional third argument.
 */
package com.pririto.robotctl.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntentParserTest {
    /**
     * Some names overlap other vocabulary: "Fast walk" holds a speed word and "Look around" a
     * joint word.
     */
    private static final List<String> CLIPS = Arrays.asList("Wave", "Bow", "Squat", "Walk in place", "Look around", "Fast walk");

    private static Intent parse(String s) { return IntentParser.parse(s, CLIPS); }

    /**
     * Flattens a joint move to its sign map, relative amount and absolute angle, such as "{elR=-1}
     * 25.0 null" for a 25° bend.
     */
    private static String joints(String s) {
        Intent it = parse(s);
        assertEquals(s, Intent.Type.JOINT_MOVE, it.type);
        return it.jointSigns + " " + it.amountDeg + " " + it.absoluteDeg;
    }

    @Test public void numbersBecomeDigitsAndAmounts() {
        assertEquals("125 degrees", IntentParser.normalise("One hundred twenty-five Degrees!"));
        // A bare "hundred" counts as 100, and runs of spaces collapse to one.
        assertEquals("turn 200 or 100", IntentParser.normalise("turn two hundred  or hundred"));
        assertEquals("{shLx=-1} 0.0 90", joints("left arm to ninety degrees"));
        // An absolute angle above the range is held at 180, so 250 gives 180.
        assertEquals("{shLx=-1} 0.0 180", joints("left arm to 250 degrees"));
        assertEquals("{elR=-1} 25.0 null", joints("bend your right elbow twenty five degrees"));
        // A relative amount of 0 becomes 1°, "a little" gives 5°, "fully" 30°, and no amount gives
        // the 15° default.
        assertEquals("{elR=-1} 1.0 null", joints("bend your right elbow 0 degrees"));
        assertEquals("{elR=-1} 5.0 null", joints("bend your right elbow a little"));
        assertEquals("{elR=-1} 30.0 null", joints("bend your right elbow fully"));
    }

    @Test public void speedWordsUnlessAPartOrClipIsNamed() {
        assertEquals(60, parse("slow down").speed);
        assertEquals(300, parse("go faster please").speed);
        assertEquals(120, parse("normal speed").speed);
        // "fast walk" names a clip, so it plays the clip. "arms up slowly" names parts, so it
        // stays a 15° joint move.
        assertEquals(Intent.Type.PLAY_CLIP, parse("fast walk").type);
        assertEquals("{shRx=-1, shLx=-1} 15.0 null", joints("arms up slowly"));
    }

    @Test public void jointWordsAndSides() {
        assertEquals("{hipLx=-1} 15.0 null", joints("raise your left leg"));
        assertEquals("{shLx=-1} 30.0 null", joints("raise the left arm all the way"));
        assertEquals("{knR=1, knL=1} 15.0 null", joints("bend your knees"));
        assertEquals("{shRz=1, shLz=-1} 15.0 null", joints("left and right arm out"));
        assertEquals("{shRz=1} 15.0 null", joints("right shoulder up"));
        assertEquals("{headY=1} 15.0 null", joints("look left"));
        assertEquals("{headY=-1} 15.0 null", joints("right head"));
        assertEquals("{headX=-1} 15.0 null", joints("tilt your head up"));
        assertEquals("{ankL=1} 15.0 null", joints("point your left foot"));
        assertEquals("{spineX=1} 15.0 null", joints("bend your body forward"));
        assertEquals("shRx −, shLx − 15°", parse("arms up").describe());
        // a part with no direction or angle, or a direction the part lacks, means nothing
        assertEquals(Intent.Type.UNKNOWN, parse("left knee").type);
        assertEquals(Intent.Type.UNKNOWN, parse("head out").type);
    }

    @Test public void fixedPhrasesAndClipNames() {
        assertEquals(Intent.Type.HOME, parse("Please go to home position.").type);
        assertEquals(Intent.Type.RELAX, parse("servos off").type);
        assertEquals(Intent.Type.STOP, parse("freeze").type);
        assertEquals(Intent.Type.STOP_CLIP, parse("stop dancing").type);
        Intent walk = parse("play walk in place once");
        assertEquals("Walk in place", walk.clipName);
        assertEquals("Play \"Walk in place\" (once)", walk.describe());
        // loop is TRUE for "forever" and null when neither "forever" nor "once" is said.
        assertEquals(Boolean.TRUE, parse("the wave forever").loop);
        assertNull(parse("bow").loop);
        // Synonyms map to clips, such as hello to Wave and march to Walk in place; filler words
        // around a name are ignored.
        assertEquals("Wave", parse("say hello").clipName);
        assertEquals("Walk in place", parse("march").clipName);
        assertEquals("Squat", parse("do a squat now").clipName);
        assertEquals("Look around", parse("look around").clipName);
        // a synonym inside a joint command, or a clip name inside another word, is no clip
        assertEquals(Intent.Type.JOINT_MOVE, parse("look up").type);
        assertEquals(Intent.Type.UNKNOWN, parse("walker").type);
        // With no clip list, even a clip name stays unknown.
        assertEquals(Intent.Type.UNKNOWN, IntentParser.parse("wave", null).type);
    }

    @Test public void userPhrasesWinLongestFirst() {
        Map<String, String[]> mine = new HashMap<>();
        mine.put("Home", new String[] {"pose", "p-1"});
        mine.put("stand still", new String[] {"clip", "c-2"});
        mine.put("stand", new String[] {"pose", "p-3"});
        // User phrases match ignoring case and punctuation and take precedence over built-in
        // meanings, as "go home" gives the custom pose; the longer "stand still" beats "stand".
        Intent it = IntentParser.parse("go home", CLIPS, mine);
        assertEquals("Custom: pose p-1", it.describe());
        assertEquals("c-2", IntentParser.parse("Stand still, please", CLIPS, mine).userRef);
        assertEquals("p-3", IntentParser.parse("stand", CLIPS, mine).userRef);
        // whole words only
        assertEquals(Intent.Type.UNKNOWN, IntentParser.parse("homework", CLIPS, mine).type);
    }

    @Test public void unknownKeepsTheText() {
        // null, empty and punctuation-only input all give unknown rather than an error.
        for (String s : new String[] {null, "", " ?! ", "banana bread"}) {
            Intent it = parse(s);
            assertEquals(Intent.Type.UNKNOWN, it.type);
            assertEquals("Not understood", it.describe());
        }
        // text keeps the normalised line: lower case, with punctuation gone.
        assertEquals("banana bread", parse("Banana, bread").text);
    }
}
