// Stand-in for LDLib2's TextUtilities (text helpers); the stand-in client has one font, so withFont gives a plain copy.
package com.lowdragmc.lowdraglib2.utils;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TextUtilities {
    /** The text as drawn in the given font. There is a single font here, so styles stay as they are. */
    public static Component withFont(Component text, ResourceLocation font) {
        return text.copy();
    }
}
