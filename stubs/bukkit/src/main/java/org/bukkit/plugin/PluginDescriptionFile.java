// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plug-in's plugin.yml. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final List<String> depend;
    private final List<String> softDepend;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing key throws an unchecked IllegalArgumentException here. Bukkit throws its
        // checked InvalidDescriptionException instead, and also checks which characters the name
        // uses.
        if (map == null || map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
        name = map.get("name").toString();
        version = map.get("version").toString();
        main = map.get("main").toString();
        Map<String, Map<String, Object>> declared = new LinkedHashMap<>();
        Object section = map.get("commands");
        if (section instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) section).entrySet()) {
                declared.put(entry.getKey().toString(), entry.getValue() instanceof Map
                        ? (Map<String, Object>) entry.getValue() : Collections.emptyMap());
            }
        }
        commands = Collections.unmodifiableMap(declared);
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
    }

    private static List<String> list(Object value) {
        if (value instanceof List) {
            return Collections.unmodifiableList((List<String>) value);
        }
        // A single scalar becomes a one-element list here. Bukkit rejects a depend or softdepend
        // value that is not a list as being of the wrong type.
        return value == null ? Collections.emptyList() : Collections.singletonList(value.toString());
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

    /** Command name to its settings (aliases, usage, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }
}
