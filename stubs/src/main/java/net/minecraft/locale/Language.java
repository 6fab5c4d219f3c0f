// Stand-in for Minecraft's Language (the loaded en_us translations), small working replacement for this project.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Merges every {@code assets/<namespace>/lang/en_us.json} found on the classpath (all namespaces),
 * loaded once on first use.
 */
public final class Language {
    private static volatile Language instance;
    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        Language result = instance;
        if (result == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                result = instance;
            }
        }
        return result;
    }

    private static Map<String, String> load() {
        Map<String, String> translations = new HashMap<>();
        // Merges the en_us file of every namespace on the classpath, while Minecraft's default
        // Language loads only the game's own en_us file.
        try (ScanResult scan = new ClassGraph().acceptPaths("assets").scan()) {
            for (var resource : scan.getResourcesMatchingWildcard("assets/*/lang/en_us.json")) {
                String json = new String(resource.load(), StandardCharsets.UTF_8);
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                    translations.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return translations;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }
}
