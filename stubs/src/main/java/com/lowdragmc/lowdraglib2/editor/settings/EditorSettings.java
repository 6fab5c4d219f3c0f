// Stand-in for LDLib2's EditorSettings (an editor's registered settings pages and their JSON file), small working replacement for this project.
package com.lowdragmc.lowdraglib2.editor.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Settings pages are registered with their codec; the file is one JSON object keyed by page id.
 * Loading replaces each page with the decoded instance (or a fresh default) and calls onLoaded.
 */
public class EditorSettings {
    private final Editor editor;
    private final Map<ResourceLocation, Entry<?>> entries = new LinkedHashMap<>();
    private File settingsFile = new File("ldlib2", "editor_settings.json");
    private boolean dirty;

    private static final class Entry<T extends Settings> {
        private final Codec<T> codec;
        private final Supplier<T> factory;
        private T value;

        private Entry(Codec<T> codec, Supplier<T> factory) {
            this.codec = codec;
            this.factory = factory;
            this.value = factory.get();
        }

        private void decode(JsonElement json) {
            value = json == null ? factory.get()
                    : codec.parse(JsonOps.INSTANCE, json).getOrThrow(IllegalArgumentException::new);
        }

        private JsonElement encode() {
            return codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow(IllegalStateException::new);
        }
    }

    public EditorSettings(Editor editor) {
        this.editor = editor;
    }

    public <T extends Settings> EditorSettings registerSettings(Codec<T> codec, Supplier<T> factory) {
        var entry = new Entry<>(codec, factory);
        entries.put(entry.value.getId(), entry);
        return this;
    }

    public Optional<Settings> getSettings(ResourceLocation id) {
        return Optional.ofNullable(entries.get(id)).map(entry -> entry.value);
    }

    public Collection<Settings> getAllSettings() {
        return entries.values().stream().map(entry -> (Settings) entry.value).toList();
    }

    public EditorSettings setSettingsFile(File settingsFile) {
        this.settingsFile = settingsFile;
        return this;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    /** Reads every registered page from the file; pages missing there (or no file) get defaults. */
    public void load() {
        JsonObject root = new JsonObject();
        if (settingsFile.isFile()) {
            try {
                var parsed = JsonParser.parseString(Files.readString(settingsFile.toPath(), StandardCharsets.UTF_8));
                if (parsed.isJsonObject()) root = parsed.getAsJsonObject();
            } catch (IOException | RuntimeException exception) {
                // An unreadable file leaves every page at its defaults.
                root = new JsonObject();
            }
        }
        for (var entry : entries.entrySet()) {
            try {
                entry.getValue().decode(root.get(entry.getKey().toString()));
            } catch (RuntimeException exception) {
                entry.getValue().decode(null);
            }
            entry.getValue().value.onLoaded(editor);
        }
        dirty = false;
    }

    /** Writes every registered page, keeping entries of pages this editor does not know. */
    public void save() {
        JsonObject root = new JsonObject();
        if (settingsFile.isFile()) {
            try {
                var parsed = JsonParser.parseString(Files.readString(settingsFile.toPath(), StandardCharsets.UTF_8));
                if (parsed.isJsonObject()) root = parsed.getAsJsonObject();
            } catch (IOException | RuntimeException ignored) {
                root = new JsonObject();
            }
        }
        for (var entry : entries.entrySet()) {
            root.add(entry.getKey().toString(), entry.getValue().encode());
        }
        try {
            var parent = settingsFile.getAbsoluteFile().getParentFile();
            if (parent != null) Files.createDirectories(parent.toPath());
            Files.writeString(settingsFile.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(root),
                    StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        dirty = false;
    }

    /** Applies every page (onApply) and saves the file. */
    public void apply() {
        for (var entry : entries.values()) entry.value.onApply(editor);
        save();
    }

    /** Drops unsaved changes by reading the file again. */
    public void discard() {
        load();
    }
}
