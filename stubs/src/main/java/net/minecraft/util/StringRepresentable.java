// Stand-in for Minecraft's StringRepresentable (serialized name of a value), small working replacement for this project.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
