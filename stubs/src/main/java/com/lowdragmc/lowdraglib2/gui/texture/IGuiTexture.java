// Stand-in for LDLib2's IGuiTexture (something drawable in a GUI); textures are plain values here, nothing is drawn.
package com.lowdragmc.lowdraglib2.gui.texture;

public interface IGuiTexture {
}
