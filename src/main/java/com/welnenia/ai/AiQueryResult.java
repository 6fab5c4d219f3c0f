/*
 * Holds one knowledge-query answer. success gives a page of entries with an empty error; failure
 * gives no entries and an empty nextCursor, so a failed result also reads as the last page.
 */
package com.welnenia.ai;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * A page of entries, or an error. An empty nextCursor marks the last page.
 */
public record AiQueryResult(ResourceLocation provider, int schemaVersion, boolean success,
                            List<CompoundTag> entries, String nextCursor, String error) {
    public AiQueryResult {
        // List.copyOf makes the entries unmodifiable and rejects a null list or a null entry.
        entries = List.copyOf(entries);
    }

    public static AiQueryResult success(ResourceLocation provider, int schemaVersion,
                                        List<CompoundTag> entries, String nextCursor) {
        return new AiQueryResult(provider, schemaVersion, true, entries, nextCursor, "");
    }

    public static AiQueryResult failure(ResourceLocation provider, int schemaVersion, String error) {
        return new AiQueryResult(provider, schemaVersion, false, List.of(), "", error);
    }
}
