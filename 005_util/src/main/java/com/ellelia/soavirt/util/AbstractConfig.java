/*
 * Reads named settings from one of several configuration sources through a single IConfigAdapter
 * and exposes them as defaulted, typed fields. A subclass declares FieldSpec or FieldArraySpec
 * values with the static defineField and defineFieldArray helpers. It then uses isReady to check
 * that each required field has a value, and getValue, getValues, getField or getFieldArray to read
 * it. Each constructor wraps its source in an adapter once, and every lookup goes back to that
 * source, so values are read fresh on each call rather than cached.
 */
package com.ellelia.soavirt.util;

import com.ellelia.api.ScriptingContext;
import com.ellelia.api.responder.ICustomMessageListenerConfiguration;
import com.ellelia.api.tool.ICustomToolConfiguration;
import com.ellelia.api.transport.ICustomTransportConfiguration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractConfig {

    private final IConfigAdapter config;

    protected AbstractConfig(final IConfigAdapter config) {
        this.config = config;
    }

    /**
     * Adapts a custom tool configuration; an id it lacks throws IllegalArgumentException instead
     * of yielding null, so getValue and isReady on such a field throw rather than report it
     * missing.
     */
    protected AbstractConfig(final ICustomToolConfiguration toolConfig) {
        config = new IConfigAdapter() {

            @Override
            public String getValue(String id) {
                String value = toolConfig.getString(id);
                if (value == null) {
                    throw new IllegalArgumentException(
                            "Field with id '" + id + "' does not exist in the current custom tool configuration.");
                }
                return value;
            }

        };
    }

    /**
     * Whatever the listener configuration returns, null included, is passed to the specs
     * unchecked, where a null or empty value falls back to the default.
     */
    protected AbstractConfig(final ICustomMessageListenerConfiguration listenerConfig) {
        config = new IConfigAdapter() {

            @Override
            public String getValue(String id) {
                return listenerConfig.getValue(id);
            }

        };
    }

    /**
     * Each value is resolved with the given scripting context; as with the tool adapter, a null
     * result throws IllegalArgumentException.
     */
    protected AbstractConfig(final ICustomTransportConfiguration transportConfig, final ScriptingContext context) {
        config = new IConfigAdapter() {

            @Override
            public String getValue(String id) {
                String value = transportConfig.get(id, context);
                if (value == null) {
                    throw new IllegalArgumentException(
                            "Field with id '" + id + "' does not exist in the current custom transport configuration.");
                }
                return value;
            }

        };
    }

    protected IConfigAdapter getConfig() {
        return config;
    }

    /**
     * Stops at the first required field without a value; with no fields at all it returns true.
     */
    protected boolean isReady(FieldSpec... fields) {
        for (FieldSpec field : fields) {
            if (!field.isReady(config)) {
                return false;
            }
        }

        return true;
    }

    protected static FieldSpec defineField(String id, String defaultValue, boolean optional) {
        return new FieldSpec(id, defaultValue, optional);
    }

    protected static FieldSpec defineField(String id, String defaultValue) {
        return defineField(id, defaultValue, false);
    }

    protected static FieldSpec defineField(String id, boolean optional) {
        return defineField(id, null, optional);
    }

    protected static FieldSpec defineField(String id) {
        return defineField(id, null, false);
    }

    /**
     * Rejects sizes below 2, so defineFieldArray("host", 1) throws IllegalArgumentException.
     */
    protected static FieldArraySpec defineFieldArray(String id, int size, String defaultValue, boolean optional) {
        if (size < 2) {
            throw new IllegalArgumentException("Field arrays must be of size 2 or larger.");
        }

        return new FieldArraySpec(id, size, defaultValue, optional);
    }

    protected static FieldArraySpec defineFieldArray(String id, int size, String defaultValue) {
        return defineFieldArray(id, size, defaultValue, false);
    }

    protected static FieldArraySpec defineFieldArray(String id, int size, boolean optional) {
        return defineFieldArray(id, size, null, optional);
    }

    protected static FieldArraySpec defineFieldArray(String id, int size) {
        return defineFieldArray(id, size, null, false);
    }

    protected String getValue(FieldSpec spec) {
        return spec.getValue(config);
    }

    protected List<String> getValues(FieldArraySpec spec) {
        return spec.getValues(config);
    }

    /**
     * Reads the value once and stores it with the spec's optional flag, so the returned Field
     * keeps that value even if the source changes later.
     */
    protected Field getField(FieldSpec spec) {
        String value = spec.getValue(config);
        return new Field(value, spec.isOptional());
    }

    protected FieldArray getFieldArray(FieldArraySpec spec) {
        List<String> values = spec.getValues(config);
        return new FieldArray(values, spec.isOptional());
    }

    public abstract boolean isValidConfig();

    protected static class FieldSpec {

        private final String id;
        private final String defaultValue;
        private final boolean optional;

        protected FieldSpec(String id, String defaultValue, boolean optional) {
            this.id = id;
            this.defaultValue = defaultValue;
            this.optional = optional;
        }

        public String getId() {
            return id;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public boolean isOptional() {
            return optional;
        }

        /**
         * The check runs on the value after the default is applied, so a required field with a
         * non-null default is always ready unless the adapter throws.
         */
        public boolean isReady(IConfigAdapter config) {
            if (!optional && getValue(config) == null) {
                return false;
            }

            return true;
        }

        // Missing or empty values fall back to the default value
        public String getValue(IConfigAdapter config) {
            // Example: with default "8080", a stored "" or null gives "8080" while "9090" is
            // returned as is; with no default, an empty value becomes null.
            String value = config.getValue(id);
            return value == null || value.isEmpty() ? defaultValue : value;
        }

    }

    protected static class FieldArraySpec extends FieldSpec {

        private final int size;

        protected FieldArraySpec(String id, int size, String defaultValue, boolean optional) {
            super(id, defaultValue, optional);
            this.size = size;
        }

        // Array entries are stored under the field id followed by their index
        public List<String> getValues(IConfigAdapter config) {
            List<String> values = new ArrayList<String>(size);
            // Example: id "host" and size 3 read host0, host1 and host2; if only host0 and host2
            // are set the list holds those two, so list positions stop matching key indices once
            // an entry is blank.
            for (int i = 0; i < size; ++i) {
                String value = config.getValue(getId() + i);
                if (value != null && !value.isEmpty()) {
                    values.add(value);
                }
            }

            // When no entry has a value, the list holds only the default, or nothing when there is
            // no default.
            if (values.isEmpty() && getDefaultValue() != null) {
                values.add(getDefaultValue());
            }

            return values;
        }

        /**
         * Uses the first non-blank entry, or the default when all are blank, so the single-value
         * methods of the parent work on arrays.
         */
        @Override
        public String getValue(IConfigAdapter config) {
            List<String> values = getValues(config);
            return values.isEmpty() ? null : values.get(0);
        }

        @Override
        public boolean isReady(IConfigAdapter config) {
            // Ready means at least one non-blank entry or a default.
            if (!isOptional() && getValues(config).isEmpty()) {
                return false;
            }

            return true;
        }

    }

    /**
     * Holds an already-read value with converters; most return null for a null value, but
     * getBoolean gives false, since Boolean.parseBoolean treats null that way.
     */
    protected static class Field {

        private final String value;
        private final boolean optional;

        protected Field(String value, boolean optional) {
            this.value = value;
            this.optional = optional;
        }

        public boolean isReady() {
            if (!optional && value == null) {
                return false;
            }

            return true;
        }

        public boolean isOptional() {
            return optional;
        }

        public String getValue() {
            return value;
        }

        /**
         * The numeric converters throw NumberFormatException on text that does not parse or fit,
         * so "70000" fails here but works for getInteger; no default is applied at this point.
         */
        public Short getShort() {
            return value == null ? null : Short.valueOf(value);
        }

        public Integer getInteger() {
            return value == null ? null : Integer.valueOf(value);
        }

        public Long getLong() {
            return value == null ? null : Long.valueOf(value);
        }

        public Float getFloat() {
            return value == null ? null : Float.valueOf(value);
        }

        public Double getDouble() {
            return value == null ? null : Double.valueOf(value);
        }

        public Boolean getBoolean() {
            return Boolean.parseBoolean(value);
        }

        /**
         * Only the first character is kept, so "yes" gives 'y'; an empty value gives null.
         */
        public Character getCharacter() {
            return value == null || value.isEmpty() ? null : Character.valueOf(value.charAt(0));
        }

        public char[] getCharArray() {
            return value == null ? null : value.toCharArray();
        }

        public File getFile() {
            return value == null ? null : new File(value);
        }

        public URL getURL() throws MalformedURLException {
            return value == null ? null : new URL(value);
        }

        /**
         * Class.forName needs the fully qualified name, visible to this class's loader.
         */
        public Class<?> getClassObject() throws ClassNotFoundException {
            return value == null ? null : Class.forName(value);
        }

        /**
         * Needs an accessible no-argument constructor on the named class.
         */
        public Object getObject() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
            Class<?> clazz = getClassObject();
            return clazz == null ? null : clazz.newInstance();
        }

    }

    /**
     * The parent value is left null; getValue here returns the first list entry instead.
     */
    protected static class FieldArray extends Field {

        private final List<String> values;

        protected FieldArray(List<String> values, boolean optional) {
            super(null, optional);
            this.values = values;
        }

        @Override
        public boolean isReady() {
            if (!isOptional() && getValues().isEmpty()) {
                return false;
            }

            return true;
        }

        @Override
        public String getValue() {
            List<String> values = getValues();
            return values.isEmpty() ? null : values.get(0);
        }

        public List<String> getValues() {
            return values;
        }

    }

}
