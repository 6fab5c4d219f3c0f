/*
 * A dev-only UI scenario that uses the AI chat the way a player does. Its first step starts a
 * ChatFixture whose reply depends on the request path and the last message. An Anthropic path gets
 * streamed text, a tool result gets a closing answer, a prompt containing "oak" gets a
 * query_registry tool call, and anything else gets a markdown plan. The steps share state through
 * the context keys "fixture", "editor" and "window", and the small helpers read those keys back.
 * Steps run in order and lean on earlier ones: the chat-window checks reuse the window from the
 * first open, and the turn numbers 1 to 3 count the prompts sent so far. Teardown clears the
 * window property and closes the fixture.
 */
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

/** The AI chat as a player uses it: AI menu → chat window, prompts sent to a local fixture, a registry tool call. */
@LDLRegisterClient(name = "welnenia_test_ai_chat", group = "welnenia", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public final class AiChatScenario implements UIScenario {
    /**
     * The id the ViScriptEditorWindow is opened with.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("welnenia", "ai_chat_test");
    /**
     * Two streamed chunks. The first carries id q1, the tool name and the start of the arguments;
     * the second carries the rest and finish_reason tool_calls. Together the arguments read
     * {"registry":"item","query":"minecraft:oak"}.
     */
    private static final String TOOL_CALL = ChatFixture.sse("{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"q1\","
            + "\"function\":{\"name\":\"query_registry\",\"arguments\":\"{\\\"registry\\\":\\\"item\\\",\"}}]}}]}",
            "{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"\\\"query\\\":\\\"minecraft:oak\\\"}\"}}]},"
                    + "\"finish_reason\":\"tool_calls\"}]}");

    @Override
    public void configure(ScenarioOptions options) {
        // Each wait may take up to 10 seconds, and the whole scenario up to 60.
        options.defaultTimeoutMs(10_000).scenarioTimeoutMs(60_000);
    }

    @Override
    public void define(ScenarioBuilder s) {
        s.step("start the model fixture", ctx -> {
            var fixture = new ChatFixture();
            fixture.reply = (path, body) -> {
                var messages = body.getAsJsonArray("messages");
                var last = messages.get(messages.size() - 1).getAsJsonObject();
                // The path is checked before the role, so every request to the Anthropic path gets
                // plain text.
                if (path.startsWith("/anthropic")) return ChatFixture.anthropicText("Streamed by *Anthropic*");
                // When the last message is a tool result, the closing answer ends the tool loop.
                if (last.get("role").getAsString().equals("tool")) return ChatFixture.openaiText("Found the **oak** items.");
                // Otherwise the last message is the user's prompt: one mentioning "oak" gets the
                // tool call, and any other prompt gets the markdown plan.
                return last.get("content").getAsString().contains("oak") ? TOOL_CALL : ChatFixture.openaiText("# Plan\n- first step");
            };
            // Stored so later steps can switch endpoints and read requests, and so teardown can
            // close the fixture.
            ctx.put("fixture", fixture);
        }).openScreen("open a ViScriptEditor with ViScriptEditorWindow.open", ctx -> {
            var window = ViScriptEditorWindow.open(ID, ViScriptEditor::new);
            ctx.put("editor", window.getCurrentEditor());
            var settings = settings(ctx);
            settings.setEnabled(true);
            settings.setModel("fixture-model");
            // The endpoint holds the base path; the later check shows the request arriving at
            // /openai/v1/chat/completions.
            settings.setEndpoint(fixture(ctx).url("/openai/v1"));
            return new ModularUIScreen(ModularUI.of(UI.of(window)), Component.empty());
        }).awaitModularUI()
                .step("open: click AI ▸ Open", AiChatScenario::openFromMenu)
                .awaitElement("#vsl_ai_chat")
                .check("open: the chat panel opens in its own window", ctx -> ModularUIWindow.getOpenWindows().size() == 1
                        && chat(ctx).getModularUI().getUI().getRootElement().getId().equals("vsl_ai_chat"))
                .step("open: open again while another window has focus", ctx -> {
                    // Focusing another native window means the reopen below must bring the chat
                    // window forward itself.
                    new ModularUIWindow.NativeWindow().focus();
                    // Keeps the current chat window so the check can compare identity after
                    // reopening.
                    ctx.put("window", chat(ctx));
                    openFromMenu(ctx);
                })
                .check("open: opening again focuses the same window", ctx -> ModularUIWindow.getOpenWindows().size() == 1
                        && chat(ctx) == ctx.get("window") && chat(ctx).window().isFocused())
                .focus("#vsl_ai_input").type("Show the plan").click("#vsl_ai_send")
                .waitUntil("chat: the OpenAI answer arrives", ctx -> answered(ctx, 1))
                .check("chat: the OpenAI answer is shown as markdown", ctx -> fixture(ctx).requests.getLast().path().equals("/openai/v1/chat/completions")
                        && ctx.query("#vsl_ai_text_1 .vsl_ai_markdown_heading").withText("Plan").count() == 1
                        && ctx.query("#vsl_ai_text_1 ai-message-text").withText("• first step").count() == 1)
                .click("#vsl_ai_copy_user_1")
                .check("chat: copy puts the prompt on the clipboard", ctx -> ctx.mc().keyboardHandler.getClipboard().equals("Show the plan"))
                .step("chat: switch to an Anthropic endpoint", ctx -> settings(ctx).setEndpoint(fixture(ctx).url("/anthropic")))
                .focus("#vsl_ai_input").type("Again").click("#vsl_ai_send")
                .waitUntil("chat: the Anthropic answer arrives", ctx -> answered(ctx, 2))
                .check("chat: the Anthropic answer is shown", ctx -> fixture(ctx).requests.getLast().path().equals("/anthropic/v1/messages")
                        && ctx.query("#vsl_ai_text_2 ai-message-text").withText("Streamed by Anthropic").count() == 1)
                .step("tool: back to OpenAI", ctx -> settings(ctx).setEndpoint(fixture(ctx).url("/openai/v1")))
                .focus("#vsl_ai_input").type("Which oak items exist?").click("#vsl_ai_send")
                .waitUntil("tool: the answer after the tool call arrives", ctx -> answered(ctx, 3))
                .check("tool: query_registry is answered from the client registries", ctx -> {
                    // The last message of the final request is the tool result sent back to the
                    // model.
                    var messages = fixture(ctx).last().getAsJsonArray("messages");
                    var result = JsonParser.parseString(messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString());
                    var ids = new ArrayList<String>();
                    result.getAsJsonObject().getAsJsonArray("entries").forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsString()));
                    // The tool result's ids must be non-empty and equal, in sorted order, to every
                    // item id containing "minecraft:oak". The turn must also record exactly one
                    // activity for the tool call.
                    return !ids.isEmpty() && ids.equals(BuiltInRegistries.ITEM.keySet().stream().map(Object::toString)
                            .filter(id -> id.contains("minecraft:oak")).sorted().toList())
                            && turn(ctx, 3).getActivity().size() == 1;
                })
                .click("#vsl_ai_new_chat")
                .check("chat: New chat empties the conversation", ctx -> editor(ctx).getAiChat().getSession().getTurns().isEmpty()
                        && ctx.count("#vsl_ai_messages .vsl_ai_user_message") == 0 && ctx.el("#vsl_ai_empty_hint").element().isDisplayed())
                .step("chat: disable the AI", ctx -> settings(ctx).setEnabled(false))
                .focus("#vsl_ai_input").type("Anyone?").click("#vsl_ai_send")
                .check("chat: with AI disabled the status shows the translated error", ctx -> ctx.el("#vsl_ai_status").as(TextElement.class)
                        .getText().getString().equals("The AI assistant is disabled. Enable it in File ▸ Settings ▸ AI."))
                .step("open: open without a separate window", ctx -> {
                    // Closes the chat window first, so the next open creates the panel anew
                    // instead of refocusing it.
                    editor(ctx).getAiChat().close();
                    // With this property set, no separate window is opened and the panel goes into
                    // a dialog inside the editor.
                    System.setProperty("ldlib2.window.unavailable", "true");
                    openFromMenu(ctx);
                })
                .check("open: the panel opens in an in-editor dialog instead", ctx -> ModularUIWindow.getOpenWindows().isEmpty()
                        && ctx.count("dialog #vsl_ai_chat") == 1)
                .teardown("stop the fixture", ctx -> {
                    // Cleared in teardown so the unavailable-window setting does not carry over to
                    // other scenarios.
                    System.clearProperty("ldlib2.window.unavailable");
                    // The pattern match skips closing when the first step never stored a fixture.
                    if (ctx.get("fixture") instanceof ChatFixture fixture) fixture.close();
                });
    }

    private static void openFromMenu(TestContext ctx) {
        // Opens the AI menu, requires it to hold exactly one entry and clicks the entry whose text
        // is the translated "welnenia.ai.open".
        click(ctx, ctx.el("#" + ViScriptEditor.AI_MENU_ID));
        var entries = ctx.query(".__menu__ .__menu-entry__");
        ctx.check("open: the AI menu holds one entry", entries.count() == 1);
        click(ctx, entries.withText(Component.translatable("welnenia.ai.open").getString()).one());
    }

    private static void click(TestContext ctx, TestContext.Match match) {
        // Moves the pointer to the element and presses and releases button 0 there, as a player's
        // click would.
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
        // Turn numbers are 1-based, while the session's list is 0-based.
        return editor(ctx).getAiChat().getSession().getTurns().get(number - 1);
    }

    private static boolean answered(TestContext ctx, int number) {
        var turns = editor(ctx).getAiChat().getSession().getTurns();
        // True only once the turn exists and is ANSWERED; a failed turn leaves waitUntil waiting
        // until the step times out.
        return turns.size() >= number && turns.get(number - 1).getState() == AiChatSession.State.ANSWERED;
    }
}
