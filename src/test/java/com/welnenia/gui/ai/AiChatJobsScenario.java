package com.welnenia.gui.ai;

import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.window.ModularUIWindow;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.welnenia.gui.editor.ViScriptEditor;
import com.welnenia.gui.editor.ViScriptEditorWindow;
import com.welnenia.gui.settings.AiEditorSettings;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** E1–E3 as a player does them: AI menu → chat window, prompts sent to a local fixture, a registry tool call. */
@LDLRegisterClient(name = "welnenia_test_ai_chat", group = "welnenia", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public final class AiChatJobsScenario implements UIScenario {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("welnenia", "ai_chat_test");
    private static final String TOOL_CALL = ChatFixture.sse("{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"q1\","
            + "\"function\":{\"name\":\"query_registry\",\"arguments\":\"{\\\"registry\\\":\\\"item\\\",\"}}]}}]}",
            "{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"\\\"query\\\":\\\"minecraft:oak\\\"}\"}}]},"
                    + "\"finish_reason\":\"tool_calls\"}]}");

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultTimeoutMs(10_000).scenarioTimeoutMs(60_000);
    }

    @Override
    public void define(ScenarioBuilder s) {
        s.step("start the model fixture", ctx -> {
            var fixture = new ChatFixture();
            fixture.reply = (path, body) -> {
                var messages = body.getAsJsonArray("messages");
                var last = messages.get(messages.size() - 1).getAsJsonObject();
                if (path.startsWith("/anthropic")) return ChatFixture.anthropicText("Streamed by *Anthropic*");
                if (last.get("role").getAsString().equals("tool")) return ChatFixture.openaiText("Found the **oak** items.");
                return last.get("content").getAsString().contains("oak") ? TOOL_CALL : ChatFixture.openaiText("# Plan\n- first step");
            };
            ctx.put("fixture", fixture);
        }).openScreen("open a ViScriptEditor with ViScriptEditorWindow.open", ctx -> {
            var window = ViScriptEditorWindow.open(ID, ViScriptEditor::new);
            ctx.put("editor", window.getCurrentEditor());
            var settings = settings(ctx);
            settings.setEnabled(true);
            settings.setModel("fixture-model");
            settings.setEndpoint(fixture(ctx).url("/openai/v1"));
            return new ModularUIScreen(ModularUI.of(UI.of(window)), Component.empty());
        }).awaitModularUI()
                .step("E1 click AI ▸ Open", AiChatJobsScenario::openFromMenu)
                .awaitElement("#vsl_ai_chat")
                .check("E1 the chat panel opens in its own window", ctx -> ModularUIWindow.getOpenWindows().size() == 1
                        && chat(ctx).getModularUI().getUI().getRootElement().getId().equals("vsl_ai_chat"))
                .step("E1 open again while another window has focus", ctx -> {
                    new ModularUIWindow.NativeWindow().focus();
                    ctx.put("window", chat(ctx));
                    openFromMenu(ctx);
                })
                .check("E1 opening again focuses the same window", ctx -> ModularUIWindow.getOpenWindows().size() == 1
                        && chat(ctx) == ctx.get("window") && chat(ctx).window().isFocused())
                .focus("#vsl_ai_input").type("Show the plan").click("#vsl_ai_send")
                .waitUntil("E2 the OpenAI answer arrives", ctx -> answered(ctx, 1))
                .check("E2 the OpenAI answer is shown as markdown", ctx -> fixture(ctx).requests.getLast().path().equals("/openai/v1/chat/completions")
                        && ctx.query("#vsl_ai_text_1 .vsl_ai_markdown_heading").withText("Plan").count() == 1
                        && ctx.query("#vsl_ai_text_1 ai-message-text").withText("• first step").count() == 1)
                .click("#vsl_ai_copy_user_1")
                .check("E2 copy puts the prompt on the clipboard", ctx -> ctx.mc().keyboardHandler.getClipboard().equals("Show the plan"))
                .step("E2 switch to an Anthropic endpoint", ctx -> settings(ctx).setEndpoint(fixture(ctx).url("/anthropic")))
                .focus("#vsl_ai_input").type("Again").click("#vsl_ai_send")
                .waitUntil("E2 the Anthropic answer arrives", ctx -> answered(ctx, 2))
                .check("E2 the Anthropic answer is shown", ctx -> fixture(ctx).requests.getLast().path().equals("/anthropic/v1/messages")
                        && ctx.query("#vsl_ai_text_2 ai-message-text").withText("Streamed by Anthropic").count() == 1)
                .step("E3 back to OpenAI", ctx -> settings(ctx).setEndpoint(fixture(ctx).url("/openai/v1")))
                .focus("#vsl_ai_input").type("Which oak items exist?").click("#vsl_ai_send")
                .waitUntil("E3 the answer after the tool call arrives", ctx -> answered(ctx, 3))
                .check("E3 query_registry is answered from the client registries", ctx -> {
                    var messages = fixture(ctx).last().getAsJsonArray("messages");
                    var result = JsonParser.parseString(messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString());
                    var ids = new ArrayList<String>();
                    result.getAsJsonObject().getAsJsonArray("entries").forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsString()));
                    return !ids.isEmpty() && ids.equals(BuiltInRegistries.ITEM.keySet().stream().map(Object::toString)
                            .filter(id -> id.contains("minecraft:oak")).sorted().toList())
                            && turn(ctx, 3).getActivity().size() == 1;
                })
                .click("#vsl_ai_new_chat")
                .check("E2 New chat empties the conversation", ctx -> editor(ctx).getAiChat().getSession().getTurns().isEmpty()
                        && ctx.count("#vsl_ai_messages .vsl_ai_user_message") == 0 && ctx.el("#vsl_ai_empty_hint").element().isDisplayed())
                .step("E2 disable the AI", ctx -> settings(ctx).setEnabled(false))
                .focus("#vsl_ai_input").type("Anyone?").click("#vsl_ai_send")
                .check("E2 with AI disabled the status shows the translated error", ctx -> ctx.el("#vsl_ai_status").as(TextElement.class)
                        .getText().getString().equals("The AI assistant is disabled. Enable it in File ▸ Settings ▸ AI."))
                .step("E1 open without a separate window", ctx -> {
                    editor(ctx).getAiChat().close();
                    System.setProperty("ldlib2.window.unavailable", "true");
                    openFromMenu(ctx);
                })
                .check("E1 the panel opens in an in-editor dialog instead", ctx -> ModularUIWindow.getOpenWindows().isEmpty()
                        && ctx.count("dialog #vsl_ai_chat") == 1)
                .teardown("stop the fixture", ctx -> {
                    System.clearProperty("ldlib2.window.unavailable");
                    if (ctx.get("fixture") instanceof ChatFixture fixture) fixture.close();
                });
    }

    private static void openFromMenu(TestContext ctx) {
        click(ctx, ctx.el("#" + ViScriptEditor.AI_MENU_ID));
        var entries = ctx.query(".__menu__ .__menu-entry__");
        ctx.check("E1 the AI menu holds one entry", entries.count() == 1);
        click(ctx, entries.withText(Component.translatable("welnenia.ai.open").getString()).one());
    }

    private static void click(TestContext ctx, TestContext.Match match) {
        ctx.input().moveTo(match.element()).mouseDown(0).mouseUp(0);
    }

    private static ChatFixture fixture(TestContext ctx) {
        return ctx.get("fixture");
    }

    private static ViScriptEditor editor(TestContext ctx) {
        return ctx.get("editor");
    }

    private static AiEditorSettings settings(TestContext ctx) {
        return AiEditorSettings.of(editor(ctx));
    }

    private static ModularUIWindow chat(TestContext ctx) {
        return editor(ctx).getAiChat().getWindow();
    }

    private static AiChatSession.Turn turn(TestContext ctx, int number) {
        return editor(ctx).getAiChat().getSession().getTurns().get(number - 1);
    }

    private static boolean answered(TestContext ctx, int number) {
        var turns = editor(ctx).getAiChat().getSession().getTurns();
        return turns.size() >= number && turns.get(number - 1).getState() == AiChatSession.State.ANSWERED;
    }
}
