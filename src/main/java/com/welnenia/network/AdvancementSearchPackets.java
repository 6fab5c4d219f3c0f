/*
 * Answers a client's request for the server's advancement ids over RPC packets. The client sends
 * REQUEST with a request id. The server builds a list of id strings and sends REPLY to that same
 * player with the same id. The reply handler passes the list to ServerSearchRequest.complete,
 * which matches it to the pending request by that id.
 */
package com.welnenia.network;

import com.lowdragmc.lowdraglib2.networking.rpc.RPCPacket;
import com.lowdragmc.lowdraglib2.networking.rpc.RPCPacketDistributor;
import com.lowdragmc.lowdraglib2.syncdata.rpc.RPCSender;
import com.welnenia.gui.components.search.ServerSearchRequest;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class AdvancementSearchPackets {
    public static final String REQUEST = "welnenia:request_advancement_ids";
    private static final String REPLY = "welnenia:reply_advancement_ids";

    private AdvancementSearchPackets() {
    }

    @RPCPacket(REQUEST)
    private static void requestAdvancementIds(RPCSender sender, int requestId) {
        var player = sender.asPlayer();
        // A sender that is not a player gets no reply at all.
        if (player == null) return;
        var ids = new ListTag();
        // Only players with permission level 2 get the advancement ids; others receive an empty list
        if (player.hasPermissions(2)) {
            for (var advancement : player.server.getAdvancements().getAllAdvancements()) {
                ids.add(StringTag.valueOf(advancement.id().toString()));
            }
        }
        RPCPacketDistributor.rpcToPlayer(player, REPLY, requestId, ids);
    }

    @RPCPacket(REPLY)
    private static void replyAdvancementIds(RPCSender sender, int requestId, Tag ids) {
        // The reply is only accepted when it comes from the server and its payload is a ListTag.
        // Anything else is dropped without completing the request.
        if (sender.isServer() && ids instanceof ListTag idList) {
            ServerSearchRequest.complete(requestId, idList);
        }
    }
}
