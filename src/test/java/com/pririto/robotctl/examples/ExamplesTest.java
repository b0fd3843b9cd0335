/*
 * Checks the Examples library: categories() lists five names in library order as a new list on
 * each call, inCategory() splits ALL into those categories in order, and both inCategory() and
 * byId() match only exact strings.
 */
package com.pririto.robotctl.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExamplesTest {
    @Test public void categoriesKeepLibraryOrderAndLookupIsExact() {
        List<String> cats = Examples.categories();
        assertEquals(Arrays.asList("Basics", "Servos & motion", "Sensors", "Bluetooth", "Robot building blocks"), cats);
        List<Examples.Example> all = new ArrayList<>();
        for (String c : cats) all.addAll(Examples.inCategory(c));
        assertEquals(Examples.ALL, all);                       // every example in exactly one category, in order
        assertEquals(4, Examples.inCategory("Sensors").size());
        // Lookup is case-sensitive, and a miss or a null category gives an empty list rather than
        // null.
        assertTrue(Examples.inCategory("sensors").isEmpty());
        assertTrue(Examples.inCategory(null).isEmpty());
        cats.clear();                                          // a fresh list: the library is untouched
        assertEquals(5, Examples.categories().size());

        assertEquals("DHT11 temperature & humidity", Examples.byId("dht11").title);
        // byId matches exactly as well: an id in the wrong case, or null, returns null.
        assertNull(Examples.byId("DHT11"));
        assertNull(Examples.byId(null));
        for (Examples.Example e : Examples.ALL) assertEquals(e, Examples.byId(e.id));   // ids are unique
    }
}
