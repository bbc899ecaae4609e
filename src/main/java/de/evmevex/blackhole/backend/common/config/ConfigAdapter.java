package de.evmevex.blackhole.backend.common.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The value found at one dotted path of a configuration file; null when the path is missing.
 */
public class ConfigAdapter {

    public enum StorageType {
        FILE, SQL
    }

    private final Object value;

    public ConfigAdapter(Object value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }

    public String getString() {
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getString());
    }

    public int getInt() {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(getString().trim());
    }

    public List<String> getList() {
        List<String> list = new ArrayList<>();
        if (value instanceof List)
            ((List<?>) value).forEach(entry -> list.add(String.valueOf(entry)));
        else if (value != null)
            list.add(getString());
        return list;
    }

    /**
     * The lines of a list joined by line breaks.
     */
    public String getStringList() {
        return String.join("\n", getList());
    }

    public boolean contains() {
        return value != null;
    }
}
