/*
 * Subclasses supply the section names and the rows of each section. describe checks the arguments,
 * pages the chosen section through AiStructuredData and tags the page with the section name.
 * createAction takes NBT snapshots of the live project and the draft when the action is built.
 * Applying or undoing therefore reloads a fixed state into the same live project, then refresh
 * redraws the view from the first section.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.welnenia.gui.ai.AiEditorAdapter;
import com.welnenia.gui.ai.AiJson;
import com.welnenia.gui.ai.AiStructuredData;
import com.welnenia.gui.editor.ViScriptEditor;

import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * The Dev editors' shared AI adapter part: read_editor pages the rows of a named section, an edit
 * action loads the draft's saved state into the live project (and back), and the editor's project
 * view (#vsl_dev_project_view, one label per row of the first section) follows refresh and preview.
 */
public abstract class DevAiAdapter implements AiEditorAdapter {
    public static final String VIEW_ID = "vsl_dev_project_view";

    /** Section names, the first being the default. */
    protected abstract List<String> sections();

    protected abstract JsonArray rows(IProject project, String section);

    @Override
    public JsonObject readSchema() {
        // For sections [fields, schema] the hint reads: One of [fields, schema]; defaults to
        // fields.
        return AiStructuredData.readSchema("One of " + sections() + "; defaults to " + sections().getFirst() + ".");
    }

    @Override
    public JsonObject describe(IProject project, int offset, int limit) {
        return describe(project, new JsonObject(), offset, limit);
    }

    @Override
    public JsonObject describe(IProject project, JsonObject arguments, int offset, int limit) {
        AiJson.keys(arguments, "offset", "limit", "section", "query");
        var section = arguments.has("section") ? AiJson.string(arguments, "section") : sections().getFirst();
        // An unknown section is refused before any rows are built.
        if (!sections().contains(section)) throw new IllegalArgumentException("Unknown section: " + section);
        var page = AiStructuredData.page(rows(project, section), arguments, offset, limit);
        page.addProperty("section", section);
        return page;
    }

    @Override
    public EditAction createAction(ViScriptEditor editor, IProject draft) {
        var live = Objects.requireNonNull(editor.getCurrentProject(), "No open project");
        var provider = Platform.getFrozenRegistry();
        // Both states are copied now, so later edits to the live project or the draft don't change
        // what apply and undo restore.
        CompoundTag before = live.serializeNBT(provider).copy(), after = draft.serializeNBT(provider).copy();
        return EditAction.of(() -> load(editor, live, after), () -> load(editor, live, before));
    }

    private void load(ViScriptEditor editor, IProject live, CompoundTag state) {
        // Each load deserializes a fresh copy, so the snapshot stays intact across repeated apply
        // and undo.
        live.deserializeNBT(Platform.getFrozenRegistry(), state.copy());
        refresh(editor);
    }

    /** While previewing, the project view is inactive (no edits besides Apply/Discard). */
    @Override
    public void setPreviewMode(ViScriptEditor editor, boolean enabled) {
        view(editor).setActive(!enabled);
        refresh(editor);
    }

    @Override
    public void refresh(ViScriptEditor editor) {
        var view = view(editor);
        // Rebuilt from scratch each time: a snapshot of the children is removed, then one label is
        // added per first-section row, holding the row's JSON text.
        for (var child : List.copyOf(view.getChildren())) view.removeChild(child);
        var project = editor.getCurrentProject();
        if (project != null) for (var row : rows(project, sections().getFirst())) view.addChild(new TextElement().setText(Component.literal(row.toString())));
    }

    private static UIElement view(ViScriptEditor editor) {
        // The view is looked up by id in the editor's content and added on first use, so every
        // call works on the same view of that editor.
        for (var child : editor.content.getChildren()) if (VIEW_ID.equals(child.getId())) return child;
        var view = new UIElement().setId(VIEW_ID);
        editor.content.addChild(view);
        return view;
    }
}
