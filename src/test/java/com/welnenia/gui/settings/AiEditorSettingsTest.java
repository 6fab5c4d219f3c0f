/*
 * Tests the AI page of the editor settings in two ways: through the registered UI scenario, and
 * directly on a ViScriptEditor whose settings file sits in a JUnit temp folder. One test opens
 * File ▸ Settings ▸ AI, edits fields, applies them, and checks the saved JSON, what a second
 * editor reads and what Cancel discards. Another writes out-of-range values into the file and
 * checks what AiEditorSettings.of reads back. Every editor() call in a test binds to the same
 * editor.json, which is how two editors share settings.
 */
package com.welnenia.gui.settings;

import static com.welnenia.gui.TestUi.click;
import static com.welnenia.gui.TestUi.pick;
import static com.welnenia.gui.TestUi.retype;
import static com.welnenia.gui.TestUi.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.uitest.UITestRunner;
import com.welnenia.gui.TestUi;
import com.welnenia.gui.editor.ViScriptEditor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AiEditorSettingsTest {
    @TempDir
    Path dir;

    private ViScriptEditor editor() {
        // Each call to editor() builds a new editor, but within one test they all point at the
        // same file in the per-test temp dir.
        var file = dir.resolve("editor.json").toFile();
        var editor = new ViScriptEditor() {
            @Override
            protected EditorSettings createSettings() {
                return super.createSettings().setSettingsFile(file);
            }
        };
        // Initialising a ModularUI builds the editor's element tree, so that TestUi can find and
        // click its menu, tree and fields.
        ModularUI.of(UI.of(editor)).init(427, 240);
        return editor;
    }

    private static UIElement byId(UIElement root, String id) {
        // Returns the first element with the id in TestUi.all order and throws
        // NoSuchElementException when no element has it.
        return TestUi.all(root, UIElement.class).stream().filter(e -> e.getId().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void scenarioPassesUnderRunner() {
        var result = UITestRunner.run(List.of("vsl_ai_editor_settings"));
        assertEquals(List.of(), result.failures());
        // The scenario must report exactly 13 passed checks, so adding or removing a check there
        // means changing this number.
        assertEquals(13, result.passed());
    }

    /** File ▸ Settings ▸ AI, edit, Apply: the file holds the page under welnenia:ai and a second editor reads it. */
    @Test
    void aiPageAppliedIsSavedAndShared() throws Exception {
        var editor = editor();
        click(editor.getMenuTab("file").orElseThrow());
        click(text(editor, "editor.settings"));
        var tree = TestUi.all(editor, UIElement.class).stream().filter(e -> e.hasClass("__settings_tree__")).findFirst().orElseThrow();
        var root = text(tree, "editor.settings");
        click(root);
        click(root);
        click(text(tree, "AI"));
        click(byId(editor, "vsl_ai_enabled"));
        retype(byId(editor, "vsl_ai_model"), "my-model");
        retype(byId(editor, "vsl_ai_timeout"), "500");
        pick(byId(editor, "vsl_ai_protocol"), "settings.welnenia.ai.protocol.anthropic");
        var key = (TextField) byId(editor, "vsl_ai_api_key");
        retype(key, "sk-1");
        // The key is stored as typed, "sk-1" as saved below, but the field's formatter shows it as
        // "****".
        assertEquals("****", key.getFormatter().apply(key.getText()).getString());
        // Edits only mark the settings dirty; nothing reaches the file until Apply.
        assertTrue(editor.getEditorSettings().isDirty());

        click(text(editor, "ldlib.gui.tips.apply"));
        assertFalse(editor.getEditorSettings().isDirty());
        var saved = JsonParser.parseString(Files.readString(dir.resolve("editor.json"))).getAsJsonObject().getAsJsonObject("welnenia:ai");
        assertEquals("my-model", saved.get("model").getAsString());
        assertEquals("sk-1", saved.get("apiKey").getAsString());
        // 500 was typed, but 300 is expected in the file, so the value is bounded somewhere
        // between the field and the save.
        assertEquals(300, saved.get("requestTimeoutSeconds").getAsInt());
        // A new editor reading the same file sees enabled, the protocol stored as "anthropic"
        // (picked by its translation key) and the model.
        var other = AiEditorSettings.of(editor());
        assertTrue(other.isEnabled());
        assertEquals("anthropic", other.getApiProtocol());
        assertEquals("my-model", other.getModel());

        // This change is never applied. Cancel must keep "my-model" and close the page, after
        // which no element with the id vsl_ai_model remains.
        retype(byId(editor, "vsl_ai_model"), "dropped");
        click(text(editor, "ldlib.gui.tips.cancel"));
        assertEquals("my-model", AiEditorSettings.of(editor).getModel());
        assertFalse(TestUi.all(editor, UIElement.class).stream().anyMatch(e -> e.getId().equals("vsl_ai_model")));
    }

    @Test
    void onLoadedClampsStoredValues() throws Exception {
        // The file is written before any editor exists, so these values are read on load. Timeout
        // 0 becomes 1 and maxContextEntries 500 becomes 128. The unknown protocol "gemini" falls
        // back to "auto", the unknown effort "ultra" falls back to "default", and the model is
        // kept.
        Files.writeString(dir.resolve("editor.json"), """
                {"welnenia:ai": {"model": "kept", "requestTimeoutSeconds": 0, "maxContextEntries": 500,
                 "apiProtocol": "gemini", "reasoningEffort": "ultra"}}""");
        var settings = AiEditorSettings.of(editor());
        assertEquals("kept", settings.getModel());
        assertEquals(1, settings.getRequestTimeoutSeconds());
        assertEquals(128, settings.getMaxContextEntries());
        assertEquals("auto", settings.getApiProtocol());
        assertEquals("default", settings.getReasoningEffort());
    }
}
