/*
 * Loads a YAML file into a map when constructed and on each reload, and resolves dotted paths such
 * as "a.b.0" one key at a time through nested maps. A missing or unreadable file, or one whose top
 * level is not a map, leaves an empty root. A path that runs into a scalar or a missing key yields
 * an adapter holding null instead of failing.
 */
package de.evmevex.blackhole.spigot.common.config;

import de.evmevex.blackhole.backend.common.config.ConfigAdapter;
import de.evmevex.blackhole.backend.common.config.ConfigAdapterInterface;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A YAML file read with snakeyaml; dotted paths walk its nested maps, numeric keys included.
 */
public class ConfigManager implements ConfigAdapterInterface {

    private final File file;
    private Map<?, ?> root;

    public ConfigManager(File file) {
        this.file = file;
        reload();
    }

    @Override
    public ConfigAdapter getPath(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map))
                return new ConfigAdapter(null);
            Map<?, ?> map = (Map<?, ?>) value;
            // A key is first tried as a string; otherwise an entry whose key prints the same is
            // used, so "limits.3" finds the Integer key 3 that YAML makes of an unquoted number.
            value = map.containsKey(key) ? map.get(key) : map.entrySet().stream()
                    .filter(entry -> String.valueOf(entry.getKey()).equals(key)).map(Map.Entry::getValue).findFirst().orElse(null);
        }
        return new ConfigAdapter(value);
    }

    @Override
    public void reload() {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            root = loaded instanceof Map ? (Map<?, ?>) loaded : Map.of();
        } catch (IOException e) {
            root = Map.of();
        }
    }
}
