/*
 * Evaluates stage flag requirements at two levels: one group tests a player's owned flags against
 * its own list under its match mode, and the static helpers combine several groups under a second
 * mode. Both matches and getLockHint work from normalizedFlags, so stored flags are trimmed,
 * deduplicated and stripped of blanks before any comparison. canAccess and getLockTooltips first
 * drop null and empty groups through activeGroups, then apply the group-level mode;
 * getLockTooltips reuses canAccess, matches and getLockHint to explain a failed check. A null mode
 * means AND inside a group but OR across groups.
 */
package com.welnenia.stage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Shared behavior for serializable stage flag groups.
 */
public interface IStageFlagGroup {
    StageMatchMode getStageMatchMode();

    void setStageMatchMode(StageMatchMode stageMatchMode);

    List<String> getFlags();

    void setFlags(List<String> flags);

    /**
     * Builds a fresh list on each call: trims every entry, drops nulls and blanks, and removes
     * duplicates while keeping first-seen order, e.g. [" a", "b", "a", ""] gives [a, b].
     */
    default List<String> normalizedFlags() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (getFlags() == null) {
            return new ArrayList<>();
        }
        for (String rawFlag : getFlags()) {
            String flag = rawFlag == null ? "" : rawFlag.trim();
            if (!flag.isEmpty()) {
                result.add(flag);
            }
        }
        return new ArrayList<>(result);
    }

    default boolean isEmpty() {
        return normalizedFlags().isEmpty();
    }

    default boolean matches(Collection<String> stageFlags) {
        Collection<String> ownedFlags = stageFlags == null ? List.of() : stageFlags;
        List<String> requiredFlags = normalizedFlags();
        // A group with no usable flags places no requirement, so it matches under every mode, NOT
        // and NOR included.
        if (requiredFlags.isEmpty()) {
            return true;
        }
        StageMatchMode mode = getStageMatchMode() == null ? StageMatchMode.AND : getStageMatchMode();
        // With required [a, b] and owned [a]: AND fails because b is missing, OR passes, NOT
        // passes because not all are owned, and NOR fails because a is owned.
        return switch (mode) {
            case AND -> ownedFlags.containsAll(requiredFlags);
            case OR -> requiredFlags.stream().anyMatch(ownedFlags::contains);
            case NOT -> !ownedFlags.containsAll(requiredFlags);
            case NOR -> requiredFlags.stream().noneMatch(ownedFlags::contains);
        };
    }

    /**
     * Builds one line explaining a failed group, with groupIndex shown as given; AND names only
     * the still-missing flags and NOR only the owned flags that conflict, while OR and NOT list
     * every required flag. It does not check that the group actually failed.
     */
    default Component getLockHint(int groupIndex, Collection<String> stageFlags) {
        Collection<String> ownedFlags = stageFlags == null ? List.of() : stageFlags;
        List<String> requiredFlags = normalizedFlags();
        StageMatchMode mode = getStageMatchMode() == null ? StageMatchMode.AND : getStageMatchMode();
        return switch (mode) {
            case AND -> Component.translatable(
                    "welnenia.ui.flag_groups.lock.and",
                    groupIndex,
                    join(missingFlags(requiredFlags, ownedFlags))
            );
            case OR -> Component.translatable(
                    "welnenia.ui.flag_groups.lock.or",
                    groupIndex,
                    join(requiredFlags)
            );
            case NOT -> Component.translatable(
                    "welnenia.ui.flag_groups.lock.not",
                    groupIndex,
                    join(requiredFlags)
            );
            case NOR -> Component.translatable(
                    "welnenia.ui.flag_groups.lock.nor",
                    groupIndex,
                    join(conflictingFlags(requiredFlags, ownedFlags))
            );
        };
    }

    static boolean canAccess(StageMatchMode groupMode, List<? extends IStageFlagGroup> flagGroups,
                             Collection<String> stageFlags) {
        Collection<String> ownedFlags = stageFlags == null ? List.of() : stageFlags;
        // Null and empty groups are dropped first, so they neither grant nor block access;
        // otherwise an empty group, which always matches, would deny access under NOR.
        List<? extends IStageFlagGroup> activeGroups = activeGroups(flagGroups);
        if (activeGroups.isEmpty()) {
            return true;
        }

        StageMatchMode mode = groupMode == null ? StageMatchMode.OR : groupMode;
        return switch (mode) {
            case AND -> activeGroups.stream().allMatch(group -> group.matches(ownedFlags));
            case OR -> activeGroups.stream().anyMatch(group -> group.matches(ownedFlags));
            // NOT denies access only when every active group matches; one failing group is enough
            // to pass.
            case NOT -> !activeGroups.stream().allMatch(group -> group.matches(ownedFlags));
            case NOR -> activeGroups.stream().noneMatch(group -> group.matches(ownedFlags));
        };
    }

    static List<Component> getLockTooltips(StageMatchMode groupMode, List<? extends IStageFlagGroup> flagGroups,
                                           Collection<String> stageFlags) {
        Collection<String> ownedFlags = stageFlags == null ? List.of() : stageFlags;
        List<? extends IStageFlagGroup> activeGroups = activeGroups(flagGroups);
        if (activeGroups.isEmpty() || canAccess(groupMode, activeGroups, stageFlags)) {
            return List.of();
        }

        List<Component> tooltips = new ArrayList<>();
        StageMatchMode mode = groupMode == null ? StageMatchMode.OR : groupMode;
        // The first line is the header for the group-level mode, followed by per-group messages.
        tooltips.add(Component.translatable(mode.getGroupLockKey()));

        List<Component> messages = new ArrayList<>();
        for (int i = 0; i < activeGroups.size(); i++) {
            IStageFlagGroup group = activeGroups.get(i);
            boolean matches = group.matches(ownedFlags);
            // Under NOT and NOR the lock comes from groups that match, so those are reported as
            // satisfied; under AND and OR the failing groups are explained by their own hint.
            // Indices are 1-based positions among active groups, so they skip null or empty
            // entries of the original list.
            if (mode == StageMatchMode.NOT || mode == StageMatchMode.NOR) {
                if (matches) {
                    messages.add(Component.translatable("welnenia.ui.flag_groups.lock.satisfied", i + 1));
                }
            } else if (!matches) {
                messages.add(group.getLockHint(i + 1, ownedFlags));
            }
        }

        // At most four group messages are shown and the rest collapse into one count line, e.g.
        // six messages give four lines plus a line reporting 2 more.
        int maxMessages = Math.min(4, messages.size());
        for (int i = 0; i < maxMessages; i++) {
            tooltips.add(messages.get(i));
        }
        if (messages.size() > maxMessages) {
            tooltips.add(Component.translatable(
                    "welnenia.ui.flag_groups.lock.more",
                    messages.size() - maxMessages
            ));
        }
        return tooltips;
    }

    private static List<? extends IStageFlagGroup> activeGroups(List<? extends IStageFlagGroup> flagGroups) {
        if (flagGroups == null || flagGroups.isEmpty()) {
            return List.of();
        }
        return flagGroups.stream()
                .filter(group -> group != null && !group.isEmpty())
                .toList();
    }

    private static List<String> missingFlags(List<String> requiredFlags, Collection<String> ownedFlags) {
        return requiredFlags.stream()
                .filter(flag -> !ownedFlags.contains(flag))
                .toList();
    }

    private static List<String> conflictingFlags(List<String> requiredFlags, Collection<String> ownedFlags) {
        return requiredFlags.stream()
                .filter(ownedFlags::contains)
                .toList();
    }

    private static String join(List<String> flags) {
        return String.join(", ", flags);
    }
}
