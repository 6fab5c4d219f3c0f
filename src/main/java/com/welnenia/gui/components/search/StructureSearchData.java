/*
 * Client-side cache of structure ids, their type ids and structure tag keys received from the
 * server, tied to the connection they arrived on. update parses the NBT into a Snapshot and
 * replaces the static value. get returns that value only while the current connection is the same
 * object that was live at update time, so after reconnecting, old data reads as null until the
 * next update.
 */
package com.welnenia.gui.components.search;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public final class StructureSearchData {
    /**
     * Replaced as a whole and never mutated; volatile ensures readers see a fully built snapshot.
     */
    @Nullable
    private static volatile Snapshot current;

    private StructureSearchData() {
    }

    @Nullable
    static Snapshot get() {
        var snapshot = current;
        var connection = Minecraft.getInstance().getConnection();

        // Identity comparison: a cleared weak reference or a newer connection both yield null.
        return connection != null && snapshot != null && snapshot.connection().get() == connection ? snapshot : null;
    }

    /**
     * Replaces the client-side structure registry snapshot used by structure search fields.
     */
    public static void update(CompoundTag structureTypes, ListTag tags) {
        var connection = Minecraft.getInstance().getConnection();
        // With no connection there is nothing to tie the data to, so the previous snapshot stays
        // and the call has no effect.
        if (connection == null) {
            return;
        }

        var types = new HashMap<ResourceKey<Structure>, ResourceLocation>();
        for (var key : structureTypes.getAllKeys()) {
            // Keys that are not valid ids are skipped rather than failing the whole update.
            var id = ResourceLocation.tryParse(key);
            if (id == null) {
                continue;
            }
            // An empty or missing type string maps the structure to a null type. For example,
            // {"a:b": "c:d", "x:y": ""} gives a:b→c:d and x:y→null.
            var typeId = structureTypes.getString(key);
            types.put(ResourceKey.create(Registries.STRUCTURE, id),
                    typeId.isEmpty() ? null : ResourceLocation.tryParse(typeId));
        }

        var tagKeys = new ArrayList<TagKey<Structure>>();
        for (int i = 0; i < tags.size(); i++) {
            // Tag strings that do not parse are dropped.
            var id = ResourceLocation.tryParse(tags.getString(i));
            if (id != null) {
                tagKeys.add(TagKey.create(Registries.STRUCTURE, id));
            }
        }

        // unmodifiableMap is used because the map may hold null type values.
        current = new Snapshot(new WeakReference<>(connection), Collections.unmodifiableMap(types),
                List.copyOf(tagKeys));
    }

    /**
     * The connection is weak so a cached snapshot does not keep a closed connection's listener
     * reachable.
     */
    record Snapshot(WeakReference<ClientPacketListener> connection,
                    Map<ResourceKey<Structure>, ResourceLocation> types,
                    List<TagKey<Structure>> tags) {
    }
}
