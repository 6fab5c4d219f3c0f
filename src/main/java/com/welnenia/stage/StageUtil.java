/*
 * Reads and changes a player's stage flags held in the player data stored under STAGES. Lookups
 * take the normalized list from PlayerStages, and changes never edit it in place: they build a new
 * list, normalize it with PlayerStages.of and store the result with setData, and only when
 * something actually changed.
 */
package com.welnenia.stage;

import com.welnenia.ViScriptLibRegistries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Utility entrypoints for per-player stage flags.
 */
public final class StageUtil {
    public static List<String> getStageFlags(Player player) {
        return player.getData(ViScriptLibRegistries.STAGES).getFlags();
    }

    public static boolean hasStageFlag(Player player, String flag) {
        return flag != null && !flag.isBlank() && getStageFlags(player).contains(flag.trim());
    }

    public static boolean hasStageFlags(Player player, Collection<String> requiredFlags) {
        return getMissingStageFlags(player, requiredFlags).isEmpty();
    }

    /**
     * Returns each required flag, trimmed, that the player lacks, in request order and without
     * duplicates; null or blank entries are ignored, so for owned [a] and required [a, " b ", b,
     * null] the result is [b].
     */
    public static List<String> getMissingStageFlags(Player player, Collection<String> requiredFlags) {
        if (requiredFlags == null || requiredFlags.isEmpty()) {
            return List.of();
        }
        List<String> ownedFlags = getStageFlags(player);
        LinkedHashSet<String> missing = new LinkedHashSet<>();
        for (String flag : requiredFlags) {
            if (flag != null && !flag.isBlank() && !ownedFlags.contains(flag.trim())) {
                missing.add(flag.trim());
            }
        }
        return List.copyOf(missing);
    }

    public static boolean addStageFlag(ServerPlayer player, String flag) {
        // The null check is needed because List.of rejects null elements.
        return flag != null && addStageFlags(player, List.of(flag));
    }

    public static boolean addStageFlags(ServerPlayer player, Collection<String> flags) {
        if (flags == null || flags.isEmpty()) {
            return false;
        }
        List<String> currentFlags = getStageFlags(player);
        ArrayList<String> next = new ArrayList<>(currentFlags);
        next.addAll(flags);
        PlayerStages updatedStages = PlayerStages.of(next);
        // Normalization drops blanks and duplicates, so adding only owned or blank flags leaves
        // the list equal and returns false without storing anything.
        if (updatedStages.getFlags().equals(currentFlags)) {
            return false;
        }
        player.setData(ViScriptLibRegistries.STAGES, updatedStages);
        return true;
    }

    public static boolean removeStageFlag(ServerPlayer player, String flag) {
        if (flag == null || flag.isBlank()) {
            return false;
        }
        ArrayList<String> next = new ArrayList<>(getStageFlags(player));
        // Stored flags are already trimmed and unique, so removing the trimmed name removes its
        // only occurrence.
        if (!next.remove(flag.trim())) {
            return false;
        }
        player.setData(ViScriptLibRegistries.STAGES, PlayerStages.of(next));
        return true;
    }

    private StageUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
