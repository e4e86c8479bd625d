// Stand-in for the Bukkit API (stubs/, never shipped): YAML parsed by SnakeYAML; an unreadable file gives an empty configuration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {

    private YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    /**
     * Malformed YAML throws YAMLException from here, while Bukkit's reader version logs the error
     * and returns an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        return new YamlConfiguration(new Yaml().load(reader) instanceof Map<?, ?> map ? map : Map.of());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (IOException | YAMLException error) {
            System.err.println("Cannot load " + file + ": " + error);
            return new YamlConfiguration(Map.of());
        }
    }
}
