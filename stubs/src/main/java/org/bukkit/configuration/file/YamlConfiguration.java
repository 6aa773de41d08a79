/* Stand-in for the Bukkit API's YamlConfiguration: values by dotted path, read with SnakeYAML, with optional defaults. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration {
    private final Object root;
    private YamlConfiguration defaults;

    private YamlConfiguration(Object root) {
        this.root = root;
    }

    /** An empty configuration when the file is missing or unreadable, as Bukkit gives. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new YamlConfiguration(new Yaml().load(reader));
        } catch (IOException | RuntimeException unreadable) {
            return new YamlConfiguration(null);
        }
    }

    public static YamlConfiguration loadConfiguration(InputStream in) {
        return new YamlConfiguration(new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }

    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    public Object get(String path, Object def) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        // When the path has no value, the defaults are checked before def. Bukkit's get with an
        // explicit default returns def in that case and ignores the defaults.
        if (value == null && defaults != null) return defaults.get(path, def);
        return value == null ? def : value;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }
}
