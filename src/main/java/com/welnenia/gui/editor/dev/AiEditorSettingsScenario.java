/*
 * A dev-only UI scenario that drives the VSL editor's settings panel end to end through simulated
 * keyboard and mouse input. It checks the AI defaults, edits the connection fields and reasoning
 * effort, and then checks what apply, cancel and confirm each do. Both editor subclasses point
 * their settings at one isolated JSON file under the ldlib2.uitest.out directory. That file is
 * cleared first and deleted in teardown, so values written through one editor are read back by the
 * next. The "editor" context key holds the current editor, and every check reads it through editor
 * and settings. Locate steps find elements by their visible text and give them fixed ids, so later
 * selector-based clicks can target them.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ElementBounds;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.mojang.blaze3d.platform.InputConstants;
import com.welnenia.gui.settings.AiEditorSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

@LDLRegisterClient(
    name = "vsl_ai_editor_settings",
    group = "welnenia",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY
)
public final class AiEditorSettingsScenario implements UIScenario {

    /**
     * Needs the ldlib2.uitest.out system property set; each call builds the same path, so the
     * editors, the file checks and teardown all agree on one location.
     */
    private static Path settingsPath() {
        return Path.of(System.getProperty("ldlib2.uitest.out")).resolve("ai-settings/editor.json");
    }

    @Override
    public void configure(ScenarioOptions options) {
        options.requiresWorld(false).guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // Removing any leftover file makes the default checks below see fresh defaults rather than
        // values left by an earlier run.
        s.step("准备隔离的编辑器设置文件", ctx -> {
            try {
                Files.createDirectories(settingsPath().getParent());
                Files.deleteIfExists(settingsPath());
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        })
            .openScreen("打开功能文件编辑器", ctx -> {
                // The editor is stored before the screen is returned, so the checks that follow
                // awaitModularUI can resolve it through editor(ctx).
                var editor = new FunctionEditor();
                ctx.put("editor", editor);
                return new ModularUIScreen(ModularUI.of(UI.of(editor)), Component.empty());
            })
            .awaitModularUI()
                .check("AI 设置注册于 VSL 编辑器", ctx -> editor(ctx).editorSettings.getSettings(AiEditorSettings.ID).isPresent())
                .check("默认关闭且要求确认，推理强度跟随服务端", ctx -> !settings(ctx).isEnabled()
                    && settings(ctx).isRequireConfirmation()
                    && settings(ctx).getReasoningEffort().equals("default"))
                .step("打开编辑器原生设置面板", ctx -> editor(ctx).openSettingsPanel())
                .step("定位设置树根节点", AiEditorSettingsScenario::locateRoot)
                .doubleClick("#vsl_test_settings_root")
                .step("定位 AI 分类", AiEditorSettingsScenario::locateCategory)
                .click("#vsl_test_ai_category")
                .awaitElement("#vsl_ai_enabled")
                .click("#vsl_ai_enabled .__toggle_button__")
                .check("开关绑定编辑器设置", ctx -> settings(ctx).isEnabled());

        // The enable toggle has already been switched on; each replace call appends focus,
        // select-all, delete and typing steps to s in order.
        replace(s, "#vsl_ai_endpoint", "http://127.0.0.1:11434/v1");
        replace(s, "#vsl_ai_model", "vsl-test-model");
        selectReasoning(s, "low");
        replace(s, "#vsl_ai_api_key", "vsl-test-key");
        // These values are only in the in-memory settings at this point; nothing has been written
        // to disk until the apply click below.
        s.check("连接字段写入当前设置", ctx -> settings(ctx).getModel().equals("vsl-test-model")
                && settings(ctx).getApiKey().equals("vsl-test-key")
                && settings(ctx).getReasoningEffort().equals("low"))
            .check("密钥显示为掩码", ctx -> ctx.el("#vsl_ai_api_key").as(TextField.class).getFormatter().apply("vsl-test-key").getString().equals("************"))
            .step("定位应用按钮", ctx -> locateButton(ctx, "ldlib.gui.tips.apply", "vsl_test_apply"))
            .ticks(2)
            .click("#vsl_test_apply")
            .check("应用后文件含 AI 设置且不再脏", ctx -> {
                try {
                    // After apply, the file must hold a "welnenia:ai" object with model
                    // "vsl-test-model" and reasoningEffort "low", and the editor settings must
                    // report no pending changes.
                    var saved = JsonParser.parseString(Files.readString(settingsPath())).getAsJsonObject();
                    return saved.has("welnenia:ai")
                        && saved.getAsJsonObject("welnenia:ai").get("model").getAsString().equals("vsl-test-model")
                        && saved.getAsJsonObject("welnenia:ai").get("reasoningEffort").getAsString().equals("low")
                        && !editor(ctx).editorSettings.isDirty();
                } catch (IOException exception) {
                    throw new IllegalStateException(exception);
                }
            })
            .screenshot("ai-editor-settings");

        // These edits are not applied, so cancel is expected to roll them back to "vsl-test-model"
        // and "low".
        replace(s, "#vsl_ai_model", "discard-this-model");
        selectReasoning(s, "high");
        s.step("定位取消按钮", ctx -> locateButton(ctx, "ldlib.gui.tips.cancel", "vsl_test_cancel"));
        clickClosingButton(s, "#vsl_test_cancel");
        s.check("取消恢复上次应用值与推理强度", ctx -> settings(ctx).getModel().equals("vsl-test-model")
                && settings(ctx).getReasoningEffort().equals("low"))
            .closeScreen()
            .openScreen("打开工程文件编辑器验证共用设置", ctx -> {
                // A different editor type writes to the same settings file, so it should load what
                // the first editor applied; it replaces the first editor under the "editor" key.
                var editor = new ProjectEditor();
                ctx.put("editor", editor);
                return new ModularUIScreen(ModularUI.of(UI.of(editor)), Component.empty());
            })
            .awaitModularUI()
                .check("另一类编辑器读取相同连接参数", ctx -> settings(ctx).isEnabled()
                    && settings(ctx).getModel().equals("vsl-test-model")
                    && settings(ctx).getApiKey().equals("vsl-test-key")
                    && settings(ctx).getReasoningEffort().equals("low"))
                .step("再次打开设置", ctx -> editor(ctx).openSettingsPanel())
                .step("定位设置树根节点", AiEditorSettingsScenario::locateRoot)
                .doubleClick("#vsl_test_settings_root")
                .step("定位 AI 分类", AiEditorSettingsScenario::locateCategory)
                .click("#vsl_test_ai_category")
                .awaitElement("#vsl_ai_model");

        // Confirm must both persist and close the panel; the check that follows uses the absence
        // of #vsl_ai_model as proof that the panel closed.
        replace(s, "#vsl_ai_model", "confirmed-model");
        selectReasoning(s, "max");
        s.step("定位确定按钮", ctx -> locateButton(ctx, "ldlib.gui.tips.confirm", "vsl_test_confirm"));
        clickClosingButton(s, "#vsl_test_confirm");
        s.check("确定保存并关闭设置", ctx -> !ctx.exists("#vsl_ai_model") && !editor(ctx).editorSettings.isDirty())
            .closeScreen()
            .step("重新创建编辑器验证确定结果", ctx -> {
                // A new editor that is never shown reads its values through the redirected
                // settings file, so this check passes only if confirm wrote "confirmed-model" and
                // "max" to disk.
                var editor = new FunctionEditor();
                ctx.check("确定值与推理强度持久化", AiEditorSettings.of(editor).getModel()
                    .equals("confirmed-model")
                    && AiEditorSettings.of(editor).getReasoningEffort().equals("max"));
            })
            .teardown("清理测试设置", ctx -> {
                // The screen is cleared before the settings file is deleted.
                ctx.mc().setScreen(null);
                try {
                    Files.deleteIfExists(settingsPath());
                } catch (IOException exception) {
                    throw new IllegalStateException(exception);
                }
            });
    }

    private static Editor editor(TestContext ctx) {
        // Returns whichever editor the most recent openScreen stored.
        return ctx.get("editor");
    }

    private static AiEditorSettings settings(TestContext ctx) {
        // Settings are looked up from the current editor on each call, so a check made after the
        // editor is swapped reads the new editor's instance.
        return AiEditorSettings.of(editor(ctx));
    }

    private static void locateRoot(TestContext ctx) {
        // The "editor.settings" key is translated first, so the label match works in the active
        // language; the id is then used by the double click that follows.
        ctx.query("tree-list label").withText(Component.translatable("editor.settings").getString()).one()
            .element().setId("vsl_test_settings_root");
    }

    private static void locateCategory(TestContext ctx) {
        // Matches the literal label text "AI" rather than a translation key.
        ctx.query("label").withText("AI").one()
            .element().setId("vsl_test_ai_category");
    }

    private static void locateButton(TestContext ctx, String key, String id) {
        // Buttons are matched by their translated caption, then given the caller's id, for example
        // "vsl_test_apply" for the apply key.
        ctx.query("button").withText(Component.translatable(key).getString()).one()
            .element().setId(id);
    }

    private static void selectReasoning(ScenarioBuilder scenario, String value) {
        // For value "low" this gives the id vsl_test_reasoning_option_low, which is later clicked
        // as "#vsl_test_reasoning_option_low".
        String optionId = "vsl_test_reasoning_option_" + value;
        // Opens the selector dialog and waits for it, then finds the label translated from
        // settings.welnenia.ai.reasoning.<value> and tags that label's first child as the
        // clickable option.
        scenario.click("#vsl_ai_reasoning_effort")
            .awaitElement(".__selector_dialog__")
            .step("定位推理档位 " + value, ctx -> ctx.query(".__selector_dialog__ label")
                .withText(Component.translatable("settings.welnenia.ai.reasoning." + value).getString()).one()
                .element().getChildren().getFirst().setId(optionId));
        // Picking an option closes the dialog, so the split press and release click is used.
        clickClosingButton(scenario, "#" + optionId);
        // The value string passed in is compared directly with the stored reasoning effort.
        scenario.check("已选推理档位 " + value, ctx -> settings(ctx).getReasoningEffort().equals(value));
    }

    // Press and release in separate steps so the button can close its dialog between them.
    private static void clickClosingButton(ScenarioBuilder scenario, String selector) {
        // Bounds are stored at press time, so the release step never looks the element up again;
        // it may be gone once its dialog has closed.
        scenario.hover(selector)
            .step("按下 " + selector, ctx -> {
                var bounds = ctx.el(selector).bounds();
                ctx.put("closing-button-bounds", bounds);
                // Button 0 is the primary mouse button, pressed at the element's centre.
                ctx.input().mouseDown(bounds.centerX(), bounds.centerY(), 0);
            })
            .step("释放 " + selector, ctx -> {
                ElementBounds bounds = ctx.get("closing-button-bounds");
                ctx.input().mouseUp(bounds.centerX(), bounds.centerY(), 0);
            });
    }

    // Select all, delete, then type the new value.
    private static void replace(ScenarioBuilder scenario, String selector, String value) {
        // Uses left Command on macOS and left Control elsewhere as the select-all modifier.
        scenario.focus(selector)
            .keyDown(Minecraft.ON_OSX ? InputConstants.KEY_LWIN : InputConstants.KEY_LCONTROL)
            .key(InputConstants.KEY_A)
            .keyUp(Minecraft.ON_OSX ? InputConstants.KEY_LWIN : InputConstants.KEY_LCONTROL)
            .key(InputConstants.KEY_BACKSPACE)
            .type(value);
    }

    /**
     * Only the settings file location changes; the rest of the settings comes from the superclass,
     * and ProjectEditor below does the same.
     */
    private static final class FunctionEditor extends DevFunctionFileEditor {
        @Override
        protected EditorSettings createSettings() {
            return super.createSettings().setSettingsFile(settingsPath().toFile());
        }
    }

    private static final class ProjectEditor extends DevProjectFileEditor {
        @Override
        protected EditorSettings createSettings() {
            return super.createSettings().setSettingsFile(settingsPath().toFile());
        }
    }
}
