// Stand-in for Minecraft's ByteBufCodecs (stream codecs over netty ByteBuf), small working replacement for this project.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class ByteBufCodecs {
    /** Any NBT tag, written as its type id and payload. */
    public static final StreamCodec<ByteBuf, Tag> TAG = new StreamCodec<>() {
        @Override
        public Tag decode(ByteBuf buffer) {
            try {
                return NbtIo.readAnyTag(new ByteBufInputStream(buffer));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void encode(ByteBuf buffer, Tag value) {
            try {
                NbtIo.writeAnyTag(value, new ByteBufOutputStream(buffer));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    /** Sends the value as the NBT its codec encodes it to. */
    public static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return new StreamCodec<>() {
            @Override
            public T decode(ByteBuf buffer) {
                return codec.parse(NbtOps.INSTANCE, TAG.decode(buffer)).getOrThrow(IllegalStateException::new);
            }

            @Override
            public void encode(ByteBuf buffer, T value) {
                TAG.encode(buffer, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(IllegalStateException::new));
            }
        };
    }
}
