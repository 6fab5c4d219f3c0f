package com.welnenia.gui.editor.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.uitest.UITestRunner;

import java.util.List;

import org.junit.jupiter.api.Test;

class AiAdapterScenarioTest {
    /** Preview, discard, apply, undo and redo of an AI turn in each Dev editor, through the UI runner. */
    @Test
    void adapterScenariosPass() {
        var result = UITestRunner.run(List.of("vsl_ai_adapter_function_file", "vsl_ai_adapter_project_file"));
        assertEquals(List.of(), result.failures());
        assertTrue(result.passed() >= 30, "passed " + result.passed());
    }
}
