// Stand-in for Minecraft's NbtIo (binary NBT read/write), small working replacement for this project.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NbtIo {
    /** Writes the tag's type id followed by its payload. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        switch (tag) {
            case EndTag ignored -> { }
            case ByteTag t -> out.writeByte(t.getAsByte());
            case ShortTag t -> out.writeShort(t.getAsShort());
            case IntTag t -> out.writeInt(t.getAsInt());
            case LongTag t -> out.writeLong(t.getAsLong());
            case FloatTag t -> out.writeFloat(t.getAsFloat());
            case DoubleTag t -> out.writeDouble(t.getAsDouble());
            case StringTag t -> out.writeUTF(t.getAsString());
            // Every element is written with its own type id, while Minecraft's list layout writes
            // one element type byte before the length, so these files do not match the game's
            // binary format.
            case ListTag t -> {
                out.writeInt(t.size());
                for (Tag element : t) writeAnyTag(element, out);
            }
            // Entries are counted up front here, while Minecraft's compound layout ends with an
            // END byte instead of a count.
            case CompoundTag t -> {
                out.writeInt(t.size());
                for (String key : t.getAllKeys()) {
                    out.writeUTF(key);
                    writeAnyTag(t.get(key), out);
                }
            }
            default -> throw new IOException("Unknown tag type " + tag.getId());
        }
    }

    public static Tag readAnyTag(DataInput in) throws IOException {
        byte id = in.readByte();
        return switch (id) {
            case Tag.TAG_END -> EndTag.INSTANCE;
            case Tag.TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add(readAnyTag(in));
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int i = in.readInt(); i > 0; i--) compound.put(in.readUTF(), readAnyTag(in));
                yield compound;
            }
            default -> throw new IOException("Unknown tag type " + id);
        };
    }

    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            writeAnyTag(tag, out);
        }
    }

    /** Returns null when the file does not exist. */
    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return readAnyTag(in) instanceof CompoundTag tag ? tag : null;
        }
    }
}
