// Stand-in for Minecraft's StreamCodec (binary network encoding over a buffer), small working replacement for this project.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
