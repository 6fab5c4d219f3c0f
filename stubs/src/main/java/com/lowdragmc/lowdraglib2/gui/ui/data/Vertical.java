// Stand-in for LDLib2's Vertical (vertical text alignment), plain value for this project.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum Vertical { TOP, CENTER }
