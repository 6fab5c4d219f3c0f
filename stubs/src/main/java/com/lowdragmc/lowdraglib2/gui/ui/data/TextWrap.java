// Stand-in for LDLib2's TextWrap (how text wraps in a text element), plain value for this project.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum TextWrap { NONE, WRAP }
