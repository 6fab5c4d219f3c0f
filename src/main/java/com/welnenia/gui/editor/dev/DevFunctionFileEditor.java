package com.welnenia.gui.editor.dev;

import com.welnenia.gui.editor.ViScriptEditor;

/** Dev-only editor for function files (DevFunctionFileProjectType). */
public class DevFunctionFileEditor extends ViScriptEditor {
}
