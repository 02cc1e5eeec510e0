/*
 * Small YAML helpers shared by the config, profile and mythic stores. toMap turns a loaded section
 * into the plain nested maps that the parsers in core read, so they never touch the Bukkit types.
 * writeAtomic writes a file through a temporary sibling and a move, so a crash mid-write never
 * leaves a half-written file behind.
 */
package com.gartatro.shardlore.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** Section-to-map conversion and atomic file writes. */
public final class Yamls {

    private Yamls() {
    }

    /** The section as nested maps in key order; a null section gives an empty map. */
    public static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (section == null) return map;
        for (String key : section.getKeys(false)) {
            // Subsections become maps too, so the parsers see one plain tree.
            map.put(key, section.isConfigurationSection(key)
                    ? toMap(section.getConfigurationSection(key)) : section.get(key));
        }
        return map;
    }

    /** Writes the text beside the target first, then moves it into place in one step. */
    public static void writeAtomic(Path target, String text) throws IOException {
        Path dir = target.toAbsolutePath().getParent();
        // The first save of a player creates the players/ folder.
        Files.createDirectories(dir);
        Path tmp = Files.createTempFile(dir, target.getFileName().toString(), ".tmp");
        try {
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}
