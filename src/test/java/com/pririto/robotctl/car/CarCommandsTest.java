package com.pririto.robotctl.car;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CarCommandsTest {
    private static String of(String binding, float... xy) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < xy.length; i += 2) s.append(CarCommands.combined(xy[i], xy[i + 1], binding));
        return s.toString();
    }

    /** x is the left stick (up negative), y the right stick (left negative). */
    @Test public void sticksGiveOneBoundLetterWithDiagonalsAndAnInclusiveDeadZone() {
        assertEquals("SFBLR", of("FBLR", .34f, -.34f, -.35f, 0, 1, .2f, 0, -1, .1f, .5f));
        assertEquals("GIHJ", of("FBLR", -1, -1, -1, 1, 1, -1, 1, 1));
        assertEquals("LFGJ", of("LRFB", -1, 0, 0, -1, -1, -1, 1, 1));   // swapped: corners stay corners
        assertEquals("IFF", of("FFLR", 1, 1) + of("FB", -1, 0) + of(null, -1, 0));
        assertEquals('L', CarCommands.swapped('F'));
        assertEquals('B', CarCommands.swapped('R'));
        assertEquals("Back-Right", CarCommands.label('J'));
        // command takes x left/right and y up/down: up, left, down-left
        assertEquals("FLH", "" + CarCommands.command(0, -1) + CarCommands.command(-1, 0) + CarCommands.command(-1, 1));
    }
}
