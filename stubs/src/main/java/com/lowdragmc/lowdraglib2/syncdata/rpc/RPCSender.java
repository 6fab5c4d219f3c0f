// Stand-in for LDLib2's RPCSender: who sent an RPC, the server or a player.
package com.lowdragmc.lowdraglib2.syncdata.rpc;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class RPCSender {
    private final @Nullable ServerPlayer player;

    private RPCSender(@Nullable ServerPlayer player) {
        this.player = player;
    }

    public static RPCSender ofServer() {
        return new RPCSender(null);
    }

    public static RPCSender ofPlayer(ServerPlayer player) {
        return new RPCSender(player);
    }

    /** The sending player (on the server side), or null when the server sent it. */
    public @Nullable ServerPlayer asPlayer() {
        return player;
    }

    public boolean isServer() {
        return player == null;
    }
}
