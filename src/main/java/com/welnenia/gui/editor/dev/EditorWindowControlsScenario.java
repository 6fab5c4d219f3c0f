/*
 * Dev-only UI regression scenario that opens a ViScriptEditorWindow with an empty function project
 * and walks its title-bar buttons and menus. The scenario's steps share state through TestContext
 * keys: "root", "editor", "project" and a "before" snapshot of the project's NBT. They run in a
 * fixed order: open, count buttons, toggle the scale button, read the AI and File menus, shrink,
 * minimize by pressing and releasing the mouse, then reopen. Reopening with the same id must
 * return the cached window with unchanged project data. It then maximizes and adds a project
 * editor whose menus are checked too, and teardown drops the cache entry.
 */
package com.welnenia.gui.editor.dev;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ElementBounds;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.welnenia.gui.editor.ViScriptEditorWindow;
import com.welnenia.mixin.EditorWindowAccessor;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** 编辑器窗口常用按钮的原生入口、工程编辑器继承和缩放行为回归。 */
@LDLRegisterClient(
        name = "vsl_editor_window_controls",
        group = "welnenia",
        registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public final class EditorWindowControlsScenario implements UIScenario {
    /**
     * Both open calls use this id, which is what lets the second call find the minimized window in
     * the cache.
     */
    private static final ResourceLocation WINDOW_ID = ResourceLocation.fromNamespaceAndPath("welnenia", "window_controls_test");
    /**
     * Class selector for the scale button; the count checks require exactly one match after each
     * strategy change.
     */
    private static final String SCALE_BUTTON = ".__viscript_editor-window_scale-button__";

    @Override
    public void configure(ScenarioOptions options) {
        // A fixed GUI scale of 2 makes the bounds, width comparison and screenshots independent of
        // the user's scale setting.
        options.requiresWorld(false).guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The minimized bounds are set twice in a row so that the later check, which expects
        // exactly one scale button, covers repeated configuration.
        s.openScreen("打开生产窗口并重复设置缩放区域", ctx -> {
            var root = ViScriptEditorWindow.open(WINDOW_ID, FunctionEditor::new)
                    .setMinimizedBoundsPercent(0f, 0f, 70f, 100f)
                    .setMinimizedBoundsPercent(0f, 0f, 70f, 100f);
            var editor = root.getCurrentEditor();
            editor.loadProject(DevFunctionFileProjectType.TYPE.newEmptyProject(), null);
            ctx.put("root", root);
            ctx.put("editor", editor);
            ctx.put("project", editor.getCurrentProject());
            // A copy is stored so the snapshot cannot follow later changes to the live project,
            // making the post-restore equality test meaningful.
            ctx.put("before", editor.getCurrentProject().serializeNBT(Platform.getFrozenRegistry()).copy());
            // The first menu child is taken to be the File menu and given an id so the click steps
            // can target it.
            editor.menuContainer.getChildren().getFirst().setId("vsl_test_file_menu");
            return screen(root);
        })
        .awaitModularUI().ticks(3)
        .check("保留游戏外窗口、最小化、关闭和缩放四个按钮", ctx -> editor(ctx).buttonContainer.getChildren().size() == 4)
        .check("保留原生最小化按钮", ctx -> minimizeButton(editor(ctx)) != null)
        .check("缩放按钮只有一个", ctx -> ctx.count(SCALE_BUTTON) == 1)
        .step("反复隐藏和恢复缩放按钮", ctx -> root(ctx)
                .removeDefaultScaleButton()
                .setDefaultScaleButtonVisible(true)
                .clearMinimizedBounds()
                .setMinimizedBoundsPercent(0f, 0f, 70f, 100f))
        .check("切换策略不会删除原生按钮或重复添加按钮", ctx -> editor(ctx).buttonContainer.getChildren().size() == 4
                && minimizeButton(editor(ctx)) != null
                && ctx.count(SCALE_BUTTON) == 1)
        .click("#welnenia_ai_menu")
        .check("AI 菜单只保留打开对话窗口", ctx -> menuLabels(ctx).equals(List.of(Component.translatable("welnenia.ai.open").getString())))
        .click("#welnenia_ai_menu")
        .click("#vsl_test_file_menu")
        .check("文件菜单仍有原生设置入口", ctx -> menuLabels(ctx).stream().anyMatch(label -> label.startsWith(
                Component.translatable("editor.settings").getString())))
        .check("文件菜单保留 JSON 剪贴板导入导出", ctx -> menuLabels(ctx).containsAll(List.of(
                Component.translatable("welnenia.editor.export").getString(),
                Component.translatable("welnenia.editor.import").getString())))
        .click("#vsl_test_file_menu")
        .click(SCALE_BUTTON)
        .ticks(3)
        .check("缩放按钮可缩到指定区域", ctx -> !root(ctx).isMaximized()
                && root(ctx).window.getSizeWidth() < ctx.mc().getWindow().getGuiScaledWidth())
        .screenshot("window-controls-restored")
        .step("定位最小化按钮", ctx -> {
            // The button has no id of its own, so it is found by its icon and tagged for the hover
            // and press steps.
            var button = minimizeButton(editor(ctx));
            if (button == null) throw new IllegalStateException("Missing minimize control");
            button.setId("vsl_test_minimize");
        })
        .hover("#vsl_test_minimize")
        .step("按下最小化按钮", ctx -> {
            // The bounds are stored because release must hit the same point as press, and the two
            // happen in separate steps.
            var bounds = ctx.el("#vsl_test_minimize").bounds();
            ctx.put("minimize-bounds", bounds);
            ctx.input().mouseDown(bounds.centerX(), bounds.centerY(), 0);
        })
        .step("释放最小化按钮", ctx -> {
            ElementBounds bounds = ctx.get("minimize-bounds");
            ctx.input().mouseUp(bounds.centerX(), bounds.centerY(), 0);
        })
        .check("最小化关闭界面并缓存原窗口", ctx -> !(ctx.mc().screen instanceof ModularUIScreen)
                && EditorWindowAccessor.welnenia$getMinimizedWindows().get(WINDOW_ID) == root(ctx))
        .openScreen("从最小化缓存恢复", ctx -> {
            // With the cached id this should yield the exact instance closed by minimize, which is
            // checked by reference.
            var restored = ViScriptEditorWindow.open(WINDOW_ID, FunctionEditor::new);
            ctx.check("恢复同一窗口实例", restored == root(ctx));
            return screen(restored);
        })
        .awaitModularUI().ticks(3)
        .check("恢复后项目与数据保持原样", ctx -> editor(ctx).getCurrentProject() == ctx.get("project")
                && editor(ctx).getCurrentProject().serializeNBT(Platform.getFrozenRegistry()).equals(ctx.get("before")))
        .check("恢复后最小化按钮仍在", ctx -> minimizeButton(editor(ctx)) != null)
        .click(SCALE_BUTTON)
        .ticks(3)
        .check("缩放按钮仍能最大化", ctx -> root(ctx).isMaximized())
        .screenshot("window-controls-maximized")
        .step("创建第二类编辑器", ctx -> {
            // Overwriting the "editor" key makes every later editor(ctx) check inspect the new
            // project editor instead of the function editor.
            var editor = root(ctx).createNewEditor(ProjectEditor::new);
            editor.loadProject(DevProjectFileProjectType.TYPE.newEmptyProject(), null);
            ctx.put("editor", editor);
            editor.menuContainer.getChildren().getFirst().setId("vsl_test_project_file_menu");
        })
        .ticks(3)
        .check("新编辑器保留最小化按钮", ctx -> minimizeButton(editor(ctx)) != null
                && editor(ctx).buttonContainer.getChildren().size() == 4)
        .click("#vsl_test_project_file_menu")
        .check("工程编辑器保留运行时导出", ctx -> menuLabels(ctx).contains(Component.translatable("welnenia.editor.menu.export_runtime_file").getString()))
        .check("工程编辑器保留 JSON 剪贴板导入导出", ctx -> menuLabels(ctx).containsAll(List.of(
                Component.translatable("welnenia.editor.export").getString(),
                Component.translatable("welnenia.editor.import").getString())))
        .teardown("移除测试窗口缓存", ctx -> {
            // Removing the cache entry lets the next run build a fresh window instead of restoring
            // this one.
            EditorWindowAccessor.welnenia$getMinimizedWindows().remove(WINDOW_ID);
            ctx.mc().setScreen(null);
        });
    }

    private static ModularUIScreen screen(EditorWindow root) {
        // Esc and inventory-key closing are disabled, so during the run the screen closes only
        // through minimize or teardown.
        return new ModularUIScreen(ModularUI.of(UI.of(root)).shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false), Component.empty());
    }

    private static List<String> menuLabels(TestContext ctx) {
        // Returns the text of every element matching "menu label" in query order; the AI-menu
        // check compares with equals, so exactly one label must be open.
        return ctx.query("menu label").list().stream()
                .map(element -> element.as(TextElement.class).getText().getString())
                .toList();
    }

    /**
     * A button counts as minimize when a child has the pre-icon class and its background is the
     * WINDOW_MINIMIZE texture, compared by reference. The result is null when none matches, and
     * the checks treat that as missing.
     */
    private static UIElement minimizeButton(Editor editor) {
        return editor.buttonContainer.getChildren().stream()
                .filter(button -> button.getChildren().stream().anyMatch(icon -> icon.hasClass("__button_pre-icon__")
                        && icon.getStyle().backgroundTexture() == Icons.WINDOW_MINIMIZE))
                .findFirst().orElse(null);
    }

    /**
     * Unchecked typed read of the window stored under "root" in the first step.
     */
    private static ViScriptEditorWindow root(TestContext ctx) { return ctx.get("root"); }

    /**
     * Reads whichever editor was stored last: the function editor first, then the project editor.
     */
    private static Editor editor(TestContext ctx) { return ctx.get("editor"); }

    /**
     * Routes settings through isolatedSettings so the scenario does not write the normal editor
     * settings file.
     */
    private static final class FunctionEditor extends DevFunctionFileEditor {
        @Override
        protected EditorSettings createSettings() {
            return isolatedSettings(super.createSettings());
        }
    }

    /**
     * Same settings isolation for the project editor created in the later step.
     */
    private static final class ProjectEditor extends DevProjectFileEditor {
        @Override
        protected EditorSettings createSettings() {
            return isolatedSettings(super.createSettings());
        }
    }

    /**
     * Redirects the settings file into the directory given by the ldlib2.uitest.out system
     * property, which must be set. Path.of throws NullPointerException if that property is
     * missing.
     */
    private static EditorSettings isolatedSettings(EditorSettings settings) {
        return settings.setSettingsFile(Path.of(System.getProperty("ldlib2.uitest.out"),
                "window-controls-unused-settings.json").toFile());
    }
}
