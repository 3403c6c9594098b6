/*
 * Tests AbstractConfig through a small subclass with one plain field that has a default and two
 * field arrays, one with a default and one without. The three constructors wrap tool, message
 * listener and transport configurations; the tests check how each adapter treats a missing id,
 * read as null, an empty value, and array entries, and what isReady reports.
 */
package com.ellelia.soavirt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellelia.api.Application;
import com.ellelia.api.ScriptingContext;
import com.ellelia.api.responder.ICustomMessageListenerConfiguration;
import com.ellelia.api.tool.ICustomToolConfiguration;
import com.ellelia.api.transport.ICustomTransportConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AbstractConfigTest {

    private static final class Config extends AbstractConfig {
        /**
         * Field "name" falls back to "fallback" when its value is empty.
         */
        static final FieldSpec NAME = defineField("name", "fallback");
        /**
         * Three entries, read as item0 to item2, with "none" as the default.
         */
        static final FieldArraySpec ITEMS = defineFieldArray("item", 3, "none");
        /**
         * No default, so an array with no values stays empty.
         */
        static final FieldArraySpec REQUIRED = defineFieldArray("required", 2);

        Config(ICustomToolConfiguration config) {
            super(config);
        }

        Config(ICustomMessageListenerConfiguration config) {
            super(config);
        }

        Config(ICustomTransportConfiguration config, ScriptingContext context) {
            super(config, context);
        }

        @Override
        public boolean isValidConfig() {
            return isReady(NAME, ITEMS);
        }
    }

    @Test
    void toolAdapterThrowsOnMissingIdAndDefaultsEmptyValue() {
        // The tool adapter treats null as a missing id and throws, but treats an empty value as
        // unset and returns the default.
        Config missing = new Config((ICustomToolConfiguration) id -> null);
        assertEquals("Field with id 'name' does not exist in the current custom tool configuration.",
                assertThrows(IllegalArgumentException.class, () -> missing.getValue(Config.NAME)).getMessage());
        assertEquals("fallback", new Config((ICustomToolConfiguration) id -> "").getValue(Config.NAME));
    }

    @Test
    void fieldArraysSkipEmptyEntriesAndDefaultWhenNone() {
        Map<String, String> values = Map.of("item0", "a", "item1", "", "item2", "c");
        // The empty item1 is skipped; the others keep their index order.
        assertEquals(List.of("a", "c"), new Config((ICustomToolConfiguration) values::get).getValues(Config.ITEMS));
        // When every entry is empty the default becomes the only value.
        assertEquals(List.of("none"), new Config((ICustomToolConfiguration) id -> "").getValues(Config.ITEMS));
        Config empty = new Config((ICustomToolConfiguration) id -> "");
        assertEquals(List.of(), empty.getValues(Config.REQUIRED));
        // An array without a default that has no values is not ready.
        assertFalse(empty.isReady(Config.REQUIRED));
    }

    @Test
    void listenerAndTransportAdapters() {
        // Unlike the tool adapter, the listener adapter gives the default for null.
        assertEquals("fallback", new Config((ICustomMessageListenerConfiguration) id -> null).getValue(Config.NAME));
        ScriptingContext context = Application.getContext();
        Map<String, String> values = new HashMap<>();
        ICustomTransportConfiguration transport = new ICustomTransportConfiguration() {
            public boolean isConnectionKeepAlive() {
                return false;
            }

            public String get(String key, ScriptingContext given) {
                // Any other context gives "wrong context", so the test notices if the adapter does
                // not pass on the context given to the constructor.
                return given == context ? values.get(key) : "wrong context";
            }
        };
        Config config = new Config(transport, context);
        // The key is not in the map yet, so the value is null and the transport adapter throws.
        assertEquals("Field with id 'name' does not exist in the current custom transport configuration.",
                assertThrows(IllegalArgumentException.class, () -> config.getValue(Config.NAME)).getMessage());
        values.put("name", "");
        assertEquals("fallback", config.getValue(Config.NAME));
        values.put("name", "set");
        assertEquals("set", config.getValue(Config.NAME));
    }
}
