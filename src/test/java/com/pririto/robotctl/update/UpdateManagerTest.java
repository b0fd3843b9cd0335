/*
 * Checks UpdateManager.compare. Dot-separated parts compare as numbers, missing parts count as
 * zero, and surrounding spaces are ignored. A suffix after the digits, such as -beta, does not
 * change the result.
 */
package com.pririto.robotctl.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateManagerTest {
    @Test public void comparesVersionsNumberByNumber() {
        assertTrue(UpdateManager.compare("2.10", "2.9") > 0);
        assertTrue(UpdateManager.compare("2.4.0", "2.3.1") > 0);
        assertTrue(UpdateManager.compare("2.3.0", "2.3.1") < 0);
        assertTrue(UpdateManager.compare("3", "2.99.99") > 0);
        assertEquals(0, UpdateManager.compare("2.3", "2.3.0"));
        assertEquals(0, UpdateManager.compare(" 2.3.1 ", "2.3.1"));
        assertEquals(0, UpdateManager.compare("2.4.0-beta", "2.4.0"));
        assertTrue(UpdateManager.compare("2.4.1-rc1", "2.4.0") > 0);
    }
}
