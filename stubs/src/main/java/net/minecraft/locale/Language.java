// Stand-in for Minecraft's Language: the en_us.json files of every namespace on the class path.
package net.minecraft.locale;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonParser;

public final class Language {
    private static final Set<String> NAMESPACES = new LinkedHashSet<>(Set.of("minecraft"));
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    /** Adds a namespace whose lang file is read on the next lookup. */
    public static synchronized void addNamespace(String namespace) {
        if (NAMESPACES.add(namespace)) instance = null;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            for (String namespace : NAMESPACES) {
                try {
                    for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json"))) {
                        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                            // Values are stored as written, while Minecraft's loader rewrites %d
                            // and %f placeholders to %s when it reads a lang file.
                            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                    .forEach(entry -> instance.entries.put(entry.getKey(), entry.getValue().getAsString()));
                        }
                    }
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        }
        return instance;
    }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }
}
