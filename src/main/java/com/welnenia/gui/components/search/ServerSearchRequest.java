/*
 * Tracks at most one outstanding server query per requester and routes the numbered reply back to
 * it. send drops the requester's earlier entry, takes a number from a static counter, records it
 * in PENDING and lets the caller transmit it. complete looks that number up, removes the entry and
 * passes the parsed, sorted ids to the requester's callback.
 */
package com.welnenia.gui.components.search;

import com.lowdragmc.lowdraglib2.Platform;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class ServerSearchRequest {
    /**
     * Requesters are held weakly, so one that is discarded without cancelling does not stay in the
     * map.
     */
    private static final Map<ServerSearchRequest, Integer> PENDING = new WeakHashMap<>();
    private static int nextRequestId;

    private final Consumer<List<ResourceLocation>> onReply;

    ServerSearchRequest(Consumer<List<ResourceLocation>> onReply) {
        this.onReply = onReply;
    }

    boolean send(IntConsumer sendPacket) {
        // Any earlier request from this requester becomes stale, and its reply will match nothing.
        cancel();

        Minecraft client = Platform.getMinecraftClient();
        // Without a live connection nothing is recorded and false tells the caller no request went
        // out.
        if (client == null || client.getConnection() == null) {
            return false;
        }

        int requestId = nextRequestId++;
        PENDING.put(this, requestId);
        sendPacket.accept(requestId);
        return true;
    }

    void cancel() {
        PENDING.remove(this);
    }

    public static void complete(int requestId, ListTag ids) {
        // Linear scan by value; a number that was cancelled, replaced or never issued finds
        // nothing and the reply is ignored.
        var request = PENDING.entrySet().stream()
                .filter(entry -> entry.getValue() == requestId)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
        if (request == null) {
            return;
        }

        PENDING.remove(request);
        // Example: "minecraft:story/root", "Bad Id", "a:b" become [a:b, minecraft:story/root],
        // since tryParse rejects the space and capitals.
        request.onReply.accept(ids.stream()
                .map(Tag::getAsString)
                .map(ResourceLocation::tryParse)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList());
    }
}
