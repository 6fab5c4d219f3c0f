/*
 * Lists the four logic modes used both inside a flag group and across groups, and derives
 * translation keys from the lowercase constant name, e.g. NOR yields
 * welnenia.ui.flag_groups.lock.group_nor.
 */
package com.welnenia.stage;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;

/**
 * Shared logical modes for UI stage flag checks.
 */
public enum StageMatchMode implements StringRepresentable {
    AND,
    OR,
    NOT,
    NOR;

    public String getName() {
        return "welnenia.data.flag_group.mode." + name().toLowerCase(Locale.ROOT);
    }

    public String getGroupLockKey() {
        return "welnenia.ui.flag_groups.lock.group_" + name().toLowerCase(Locale.ROOT);
    }

    public String getGroupName() {
        return "welnenia.data.flag_group.group_mode." + name().toLowerCase(Locale.ROOT);
    }

    @Override
    public @NotNull String getSerializedName() {
        // Serialized as the constant name itself, such as AND.
        return name();
    }
}
