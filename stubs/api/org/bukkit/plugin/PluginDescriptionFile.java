// Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /**
     * Reads plugin.yml (name, version, main and commands).
     */
    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml().load(stream);
        // A missing key becomes the text "null" here, while Bukkit throws
        // InvalidDescriptionException when name, version or main is missing.
        name = String.valueOf(map.get("name"));
        version = String.valueOf(map.get("version"));
        main = String.valueOf(map.get("main"));
        if (map.get("commands") instanceof Map<?, ?> entries)
            entries.forEach((command, properties) -> {
                Map<String, Object> values = new LinkedHashMap<>();
                if (properties instanceof Map<?, ?> props)
                    props.forEach((key, value) -> values.put(String.valueOf(key), value));
                commands.put(String.valueOf(command), values);
            });
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
