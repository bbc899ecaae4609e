// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfiguration: a YAML file
// (snakeyaml) with dotted paths into its sections and a second tree of default values.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /**
     * The file's values; empty when the file is missing or unreadable (the latter is logged).
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map)
                merge(config.values, map);
        } catch (NoSuchFileException ignored) {
        } catch (IOException | YAMLException e) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        Map<String, Object> section = defaults;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map))
                section.put(keys[i], new LinkedHashMap<String, Object>());
            section = cast(section.get(keys[i]));
        }
        section.put(keys[keys.length - 1], value);
    }

    /**
     * Whether the path has a value (or, when defaults are copied, a default).
     */
    public boolean isSet(String path) {
        return find(values, path) != null || options.copyDefaults() && find(defaults, path) != null;
    }

    public boolean getBoolean(String path, boolean def) {
        return find(values, path) instanceof Boolean value ? value : def;
    }

    /**
     * The value (or else the default) as text, or null.
     */
    public String getString(String path) {
        Object value = find(values, path);
        if (value == null)
            value = find(defaults, path);
        return value == null ? null : value.toString();
    }

    /**
     * Writes the header as comments, then the values (over the defaults, when these are copied).
     */
    public void save(File file) throws IOException {
        Map<String, Object> tree = options.copyDefaults() ? merge(new LinkedHashMap<>(), defaults) : new LinkedHashMap<>();
        merge(tree, values);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1))
                text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            text.append('\n');
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (!tree.isEmpty())
            text.append(new Yaml(dumper).dump(tree));
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private static Object find(Map<String, Object> tree, String path) {
        Object value = tree;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section))
                return null;
            value = section.get(key);
        }
        return value;
    }

    /**
     * Copies the tree from into the tree into (keys as text, sections merged), and returns into.
     */
    private static Map<String, Object> merge(Map<String, Object> into, Map<?, ?> from) {
        from.forEach((key, value) -> {
            Object old = into.get(String.valueOf(key));
            into.put(String.valueOf(key), value instanceof Map<?, ?> section
                    ? merge(old instanceof Map ? cast(old) : new LinkedHashMap<>(), section) : value);
        });
        return into;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object section) {
        return (Map<String, Object>) section;
    }
}
