// Stand-in for Blaze3D's InputConstants (key codes, the same numbers as GLFW's).
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_A = GLFW.GLFW_KEY_A;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE;
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    public static final int KEY_LWIN = GLFW.GLFW_KEY_LEFT_SUPER;
}
