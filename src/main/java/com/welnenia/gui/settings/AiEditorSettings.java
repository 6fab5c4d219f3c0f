/*
 * Holds the editor's AI assistant settings as @Persisted fields, stored in the editor's settings
 * under ID. `of` fetches the stored instance for an editor. `onLoaded` repairs loaded values: it
 * clamps the two numbers and resets unknown protocol or reasoning strings to their defaults.
 * `buildConfigurator` adds one UI control per field to a group. Each control reads through the
 * field's getter and writes through its setter, so edits change this object directly.
 */
package com.welnenia.gui.settings;

import com.lowdragmc.lowdraglib2.configurator.ui.BooleanConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.configurator.ui.NumberConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.SelectorConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.StringConfigurator;
import com.lowdragmc.lowdraglib2.editor.settings.Settings;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.mojang.serialization.Codec;
import com.welnenia.gui.ai.AiReasoning;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class AiEditorSettings implements Settings {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("welnenia", "ai");
    public static final Codec<AiEditorSettings> CODEC = PersistedParser.createCodec(
            AiEditorSettings::new);

    /**
     * Prefix for translation keys. A label is KEY plus the field name, such as
     * "settings.welnenia.ai.model". Option labels add a further part, such as
     * "settings.welnenia.ai.protocol.openai".
     */
    private static final String KEY = "settings.welnenia.ai.";

    @Persisted
    private boolean enabled;
    @Persisted
    private String endpoint = "http://127.0.0.1:11434/v1";
    @Persisted
    private String apiProtocol = "auto";
    @Persisted
    private String model = "";
    @Persisted
    private String reasoningEffort = "default";
    @Persisted
    private String apiKey = "";
    @Persisted
    private int requestTimeoutSeconds = 30;
    @Persisted
    private int maxContextEntries = 64;
    @Persisted
    private boolean allowProjectEdit;
    @Persisted
    private boolean allowRuntimeApply;
    @Persisted
    private boolean requireConfirmation = true;

    /**
     * Returns the editor's stored settings when they exist and are of this type. Otherwise it
     * returns a new instance with default values, which this method does not register with the
     * editor.
     */
    public static AiEditorSettings of(Editor editor) {
        return editor.getEditorSettings().getSettings(ID)
                .filter(AiEditorSettings.class::isInstance)
                .map(AiEditorSettings.class::cast)
                .orElseGet(AiEditorSettings::new);
    }

    @Override
    public ResourceLocation getId() {
        return ID;
    }

    @Override
    public String getPath() {
        return "AI";
    }

    @Override
    public void onLoaded(Editor editor) {
        // Both ranges match the setRange bounds in buildConfigurator. A stored timeout of 0
        // becomes 1, and 500 becomes 300. A context size of 200 becomes 128.
        requestTimeoutSeconds = Math.clamp(requestTimeoutSeconds, 1, 300);
        maxContextEntries = Math.clamp(maxContextEntries, 1, 128);
        // The list must stay the same as the selector options in buildConfigurator. List.contains
        // uses exact equals, so a stored "OpenAI" or "" falls back to "auto".
        if (!List.of("auto", "openai", "anthropic").contains(apiProtocol)) {
            apiProtocol = "auto";
        }
        // Any string outside AiReasoning.VALUES, including a different-case spelling, is reset to
        // "default".
        if (!AiReasoning.VALUES.contains(reasoningEffort)) reasoningEffort = "default";
    }

    @Override
    public void onApply(Editor editor) {
    }

    public void buildConfigurator(ConfiguratorGroup father) {
        // Each control gets a fixed widget id with the "vsl_ai_" prefix, so it can be found by id.
        var enabled = new BooleanConfigurator(KEY + "enabled",
                this::isEnabled, this::setEnabled, false, true);
        enabled.toggle.setId("vsl_ai_enabled");
        father.addConfigurator(enabled);

        // The option labels come from the lambda, so "anthropic" is shown using the key KEY +
        // "protocol.anthropic".
        var protocol = new SelectorConfigurator<>(KEY + "apiProtocol",
                this::getApiProtocol, this::setApiProtocol, "auto", true,
                List.of("auto", "openai", "anthropic"),
                value -> KEY + "protocol." + value);
        protocol.selector.setId("vsl_ai_protocol");
        father.addConfigurator(protocol);

        var endpoint = new StringConfigurator(KEY + "endpoint",
                this::getEndpoint, this::setEndpoint, "http://127.0.0.1:11434/v1", true);
        endpoint.textField.setId("vsl_ai_endpoint");
        father.addConfigurator(endpoint);

        var model = new StringConfigurator(KEY + "model",
                this::getModel, this::setModel, "", true);
        model.textField.setId("vsl_ai_model");
        father.addConfigurator(model);

        var reasoning = new SelectorConfigurator<>(KEY + "reasoningEffort",
                this::getReasoningEffort, this::setReasoningEffort, "default", true,
                AiReasoning.VALUES, value -> KEY + "reasoning." + value);
        reasoning.setTips(KEY + "reasoningEffort.tip");
        reasoning.selector.setId("vsl_ai_reasoning_effort");
        // The dropdown's item limit is set to the number of reasoning values.
        reasoning.selector.selectorStyle(style -> style.maxItemCount(AiReasoning.VALUES.size()));
        father.addConfigurator(reasoning);

        var key = new StringConfigurator(KEY + "apiKey",
                this::getApiKey, this::setApiKey, "", true);
        key.setTips(KEY + "apiKey.tip");
        key.textField.setId("vsl_ai_api_key");
        // The field shows one asterisk per character, so a 6-character key appears as "******".
        key.textField.setFormatter(value -> Component.literal("*".repeat(value.length())));
        father.addConfigurator(key);

        // The control passes a Number, and intValue narrows it before the setter is called. For a
        // Double such as 12.7, intValue truncates to 12.
        var timeout = new NumberConfigurator(KEY + "requestTimeoutSeconds",
                this::getRequestTimeoutSeconds, value -> setRequestTimeoutSeconds(value.intValue()),
                30, true).setRange(1, 300);
        timeout.setTips(KEY + "requestTimeoutSeconds.tip");
        timeout.textField.setId("vsl_ai_timeout");
        father.addConfigurator(timeout);

        // This control edits maxContextEntries. Its 1..128 range matches the clamp in onLoaded.
        var pageSize = new NumberConfigurator(KEY + "maxContextEntries",
                this::getMaxContextEntries, value -> setMaxContextEntries(value.intValue()),
                64, true).setRange(1, 128);
        pageSize.textField.setId("vsl_ai_context_entries");
        father.addConfigurator(pageSize);

        var project = new BooleanConfigurator(KEY + "allowProjectEdit",
                this::isAllowProjectEdit, this::setAllowProjectEdit, false, true);
        // The project-edit and runtime-apply toggles share the same "edit.tip" tooltip key.
        project.setTips(KEY + "edit.tip");
        project.toggle.setId("vsl_ai_project_edit");
        father.addConfigurator(project);

        var runtime = new BooleanConfigurator(KEY + "allowRuntimeApply",
                this::isAllowRuntimeApply, this::setAllowRuntimeApply, false, true);
        runtime.setTips(KEY + "edit.tip");
        runtime.toggle.setId("vsl_ai_runtime_apply");
        father.addConfigurator(runtime);

        // Its default of true matches the field initializer. The other toggles default to false,
        // and their fields start false.
        var confirmation = new BooleanConfigurator(KEY + "requireConfirmation",
                this::isRequireConfirmation, this::setRequireConfirmation, true, true);
        confirmation.toggle.setId("vsl_ai_confirmation");
        father.addConfigurator(confirmation);
    }

    public boolean isEnabled() { return enabled; }
    public String getEndpoint() { return endpoint; }
    public String getApiProtocol() { return apiProtocol; }
    public String getModel() { return model; }
    public String getReasoningEffort() { return reasoningEffort; }
    public String getApiKey() { return apiKey; }
    public int getRequestTimeoutSeconds() { return requestTimeoutSeconds; }
    public int getMaxContextEntries() { return maxContextEntries; }
    public boolean isAllowProjectEdit() { return allowProjectEdit; }
    public boolean isAllowRuntimeApply() { return allowRuntimeApply; }
    public boolean isRequireConfirmation() { return requireConfirmation; }

    public void setEnabled(boolean value) { enabled = value; }
    public void setEndpoint(String value) { endpoint = value; }
    public void setApiProtocol(String value) { apiProtocol = value; }
    public void setModel(String value) { model = value; }
    public void setReasoningEffort(String value) { reasoningEffort = value; }
    public void setApiKey(String value) { apiKey = value; }
    public void setRequestTimeoutSeconds(int value) { requestTimeoutSeconds = value; }
    public void setMaxContextEntries(int value) { maxContextEntries = value; }
    public void setAllowProjectEdit(boolean value) { allowProjectEdit = value; }
    public void setAllowRuntimeApply(boolean value) { allowRuntimeApply = value; }
    public void setRequireConfirmation(boolean value) { requireConfirmation = value; }
}
