/*
 * Checks that Protocol.chunk packs comma-separated parts behind a command letter into
 * newline-ended lines of at most 95 characters, and that parseHello and parseConfig return null
 * for malformed replies.
 */
package com.pririto.robotctl.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class ProtocolTest {
    @Test public void chunksFillLinesUpTo95Characters() {
        List<String> parts = new ArrayList<>(Collections.nCopies(13, "10:180"));
        parts.add("1:1");   // 1 + 13×6 + 12 commas = 91, + ",1:1" = 95: still fits
        parts.add("2:2");   // would make 99: starts a new line
        List<byte[]> out = Protocol.chunk('M', parts);
        assertEquals(2, out.size());
        // 95 characters plus the newline.
        assertEquals(96, out.get(0).length);
        assertTrue(Protocol.ascii(out.get(0)).endsWith(",10:180,1:1\n"));
        assertEquals("M2:2\n", Protocol.ascii(out.get(1)));
        // An empty move produces no lines at all.
        assertTrue(Protocol.move(new TreeMap<>()).isEmpty());
    }

    @Test public void parsesHelloAndConfigReplies() {
        // Surrounding spaces and the carriage return are ignored.
        Protocol.Hello h = Protocol.parseHello(" OK v1 32 2 \r");
        assertEquals(32 + 2, h.channels + h.boards);
        // Without a board count the reply means one board, and a fifth token makes the reply
        // invalid.
        assertEquals(1, Protocol.parseHello("OK v1 16").boards);
        assertNull(Protocol.parseHello("OK v1 16 1 x"));
        assertNull(Protocol.parseHello("ERR"));
        assertEquals("9600 baud · HC-05 TXD→D10 RXD←D11 · 1 board",
                Protocol.parseConfig("OK K 9600 10 11 1").toString());
        // Two boards give the plural "boards".
        assertEquals("38400 baud · HC-05 TXD→D2 RXD←D3 · 2 boards",
                Protocol.parseConfig("OK K 38400 2 3 2").toString());
        assertNull(Protocol.parseConfig("OK K"));
        // A hello reply is not taken as a config reply.
        assertNull(Protocol.parseConfig("OK v1 16 1"));
    }
}
