/*
 * Gives client search boxes server-side data over two RPC channels. The first is a request and
 * reply for datapack JSON file ids under a path prefix. It uses the same request-id pairing as the
 * advancement search, finished by ServerSearchRequest.complete. The second runs whenever datapacks
 * sync. It sends each relevant player a map from every structure id to its structure type id, plus
 * the structure tag names. StructureSearchData.update then stores these on the client.
 */
package com.welnenia.network;

import com.lowdragmc.lowdraglib2.networking.rpc.RPCPacket;
import com.lowdragmc.lowdraglib2.networking.rpc.RPCPacketDistributor;
import com.lowdragmc.lowdraglib2.syncdata.rpc.RPCSender;
import com.welnenia.gui.components.search.JsonFileSearchBox;
import com.welnenia.gui.components.search.ServerSearchRequest;
import com.welnenia.gui.components.search.StructureSearchData;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

@EventBusSubscriber(modid = "welnenia")
public final class SearchBoxPackets {
    public static final String REQUEST_DATA_PACK_FILES = "welnenia:request_data_pack_files";

    private static final String REPLY_DATA_PACK_FILES = "welnenia:reply_data_pack_files";
    private static final String SYNC_STRUCTURES = "welnenia:sync_search_structures";

    private SearchBoxPackets() {
    }

    @RPCPacket(REQUEST_DATA_PACK_FILES)
    private static void requestDataPackFiles(RPCSender sender, int requestId, String pathPrefix) {
        var player = sender.asPlayer();
        if (player == null) return;
        var ids = new ListTag();
        try {
            // Advancement files keep the advancement request's gate: below permission level 2 the
            // reply is empty.
            if (player.hasPermissions(2) || !(pathPrefix + "/").startsWith("advancement/")) {
                // Each JSON file id found under the prefix is added to the reply list as a string.
                JsonFileSearchBox.searchJsonFiles(player.server.getResourceManager(), pathPrefix, "",
                        id -> ids.add(StringTag.valueOf(id.toString())));
            }
        } catch (IllegalArgumentException ignored) {
            // an invalid path prefix just yields an empty reply
        }
        // The reply is always sent, even when empty, so the client's request for this requestId
        // still completes.
        RPCPacketDistributor.rpcToPlayer(player, REPLY_DATA_PACK_FILES, requestId, ids);
    }

    @RPCPacket(REPLY_DATA_PACK_FILES)
    private static void replyDataPackFiles(RPCSender sender, int requestId, Tag paths) {
        if (sender.isServer() && paths instanceof ListTag list) {
            ServerSearchRequest.complete(requestId, list);
        }
    }

    @SubscribeEvent
    public static void syncStructures(OnDatapackSyncEvent event) {
        // The stream is turned into a list so it can be checked for emptiness and then walked
        // again at the end. A Java stream can only be consumed once.
        var players = event.getRelevantPlayers().toList();
        if (players.isEmpty()) return;
        var types = new CompoundTag();
        var tags = new ListTag();
        var registries = event.getPlayerList().getServer().registryAccess();
        registries.registry(Registries.STRUCTURE).ifPresent(registry -> {
            registry.holders().forEach(holder -> {
                // A structure whose type has no registry key gets an empty string as its type
                // instead of null.
                ResourceLocation id = BuiltInRegistries.STRUCTURE_TYPE.getKey(holder.value().type());
                types.putString(holder.key().location().toString(), id == null ? "" : id.toString());
            });
            registry.getTagNames().forEach(tag -> tags.add(StringTag.valueOf(tag.location().toString())));
        });
        // The same types and tags are sent to every relevant player.
        players.forEach(player -> RPCPacketDistributor.rpcToPlayer(player, SYNC_STRUCTURES, types, tags));
    }

    @RPCPacket(SYNC_STRUCTURES)
    private static void receiveStructures(RPCSender sender, CompoundTag types, Tag tags) {
        // Only accepted when the sender is the server and the tags payload is a ListTag.
        if (sender.isServer() && tags instanceof ListTag tagList) {
            StructureSearchData.update(types, tagList);
        }
    }
}
