// Stand-in for LDLib2's Horizontal (horizontal text alignment), plain value for this project.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum Horizontal { LEFT, CENTER }
