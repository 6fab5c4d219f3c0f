package com.welnenia.gui.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lowdragmc.lowdraglib2.uitest.UITestRunner;

import java.awt.GraphicsEnvironment;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Opening the AI chat, chatting and the registry tool through the UI test runner (needs a display for the clipboard, as .ci/run provides), with the two AI scenarios. */
class AiChatTest {
    private static UITestRunner.Result result;

    @BeforeAll
    static void run() {
        assertFalse(GraphicsEnvironment.isHeadless(), "the copy check needs DISPLAY (run under Xvfb, see .ci/run)");
        result = UITestRunner.run(List.of("welnenia_test_ai_chat", "vsl_ai_chat_protocol", "vsl_ai_registry_query"));
    }

    private static List<String> failures(String prefix) {
        return result.failures().stream().filter(f -> f.startsWith("welnenia_test_ai_chat › " + prefix)).toList();
    }

    /** AI ▸ Open shows the chat panel in its own window, focuses it when opened again, or uses an in-editor dialog. */
    @Test
    void menuOpensTheChat() {
        assertEquals(List.of(), failures("open:"));
    }

    /** A prompt typed and sent comes back streamed as markdown for both protocols; copy and New chat work; disabled AI shows its error. */
    @Test
    void promptIsAnsweredFromTheFixture() {
        assertEquals(List.of(), failures("chat:"));
    }

    /** The model's query_registry call is answered from the client registries. */
    @Test
    void registryToolIsAnswered() {
        assertEquals(List.of(), failures("tool:"));
    }

    /** Every scenario ran to its end: 12 chat checks, 12 protocol checks, 9 registry paging checks. */
    @Test
    void scenariosPassUnderTheRunner() {
        assertEquals(List.of(), result.failures());
        assertEquals(33, result.passed());
    }
}
