/*
 * Holds one player's stage flags as a persisted list, with a codec for saving and a stream codec
 * built from it for network transfer. Reads always go through normalize, so the returned flags are
 * trimmed, free of blanks and duplicates, and unmodifiable, whatever was stored.
 */
package com.welnenia.stage;

import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Per-player stage flag storage.
 */
public final class PlayerStages implements IPersistedSerializable {
    public static final Codec<PlayerStages> CODEC = PersistedParser.createCodec(PlayerStages::new);
    public static final StreamCodec<ByteBuf, PlayerStages> STREAM_CODEC =
            ByteBufCodecs.fromCodec(PlayerStages.CODEC);

    @Persisted
    private List<String> flags = new ArrayList<>();

    public PlayerStages() {
    }

    public List<String> getFlags() {
        return List.copyOf(normalize(flags));
    }

    /**
     * Package-level factory that builds a replacement instance from an edited list; callers swap
     * in the whole object instead of changing the list returned by getFlags.
     */
    static PlayerStages of(Collection<String> flags) {
        PlayerStages stages = new PlayerStages();
        stages.flags = normalize(flags);
        return stages;
    }

    private static ArrayList<String> normalize(Collection<String> flags) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (flags == null) {
            return new ArrayList<>();
        }
        for (String flag : flags) {
            if (flag != null && !flag.isBlank()) {
                result.add(flag.trim());
            }
        }
        return new ArrayList<>(result);
    }
}
