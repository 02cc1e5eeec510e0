/* Stand-in for the Paper server API: a configuration read from and written as YAML (SnakeYAML), with an optional comment header. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
    private final Options options = new Options();

    public YamlConfiguration() {}

    public Options options() { return options; }

    /** Reads the file as UTF-8, replacing the current contents. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }

    /** Replaces the current contents; empty text gives an empty configuration. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException("Invalid YAML: " + ex.getMessage(), ex);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a map");
        clear();
        if (root != null) {
            ((Map<?, ?>) root).forEach((k, v) -> {
                if (v != null) set(String.valueOf(k), v);
            });
        }
    }

    /** The header lines as "# " comments, then the values in block style. */
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options.header) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        Map<String, Object> body = toPlainMap();
        if (body.isEmpty()) return out.toString();
        if (out.length() > 0) out.append('\n');
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        return out.append(new Yaml(dump).dump(body)).toString();
    }

    /** Settings for saveToString. */
    public static final class Options {
        private List<String> header = List.of();

        public List<String> getHeader() { return header; }

        /** Lines written as comments at the top; null or empty for none. */
        public Options setHeader(List<String> lines) {
            header = lines == null ? List.of() : List.copyOf(lines);
            return this;
        }
    }
}
