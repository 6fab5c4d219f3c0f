package com.welnenia.gui.editor.dev;

import com.welnenia.gui.editor.ViScriptEditor;

/** Dev-only editor for project files (DevProjectFileProjectType). */
public class DevProjectFileEditor extends ViScriptEditor {
}
