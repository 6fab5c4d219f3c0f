// Stand-in for LDLib2's ScrollerMode (which axes a scroller view scrolls), plain value for this project.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum ScrollerMode { VERTICAL, HORIZONTAL }
