// Stand-in for Minecraft's StringTag, small working replacement for this project.
package net.minecraft.nbt;

import java.util.Objects;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return new StringTag(Objects.requireNonNull(data, "Null string not allowed"));
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag other && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        // The text is always wrapped in double quotes, with backslashes and double quotes escaped.
        // Minecraft's StringTag instead switches to single quotes when the first quote character
        // in the text is a double quote, so the printed form can differ from the game's.
        return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
