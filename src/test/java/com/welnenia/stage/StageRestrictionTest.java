/*
 * Unit tests for how a StageFlagGroup matches owned flags, how a StageRestriction combines its
 * groups under a group-level mode, and which lock tooltips it builds. The helpers build groups and
 * restrictions from varargs into mutable ArrayLists with the restriction switched on. text() turns
 * tooltip Components into plain strings for comparison.
 */
package com.welnenia.stage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class StageRestrictionTest {
    private static StageFlagGroup group(StageMatchMode mode, String... flags) {
        // Copied into an ArrayList so the flag list is mutable and can hold the null entries used
        // below.
        return new StageFlagGroup(mode, new ArrayList<>(Arrays.asList(flags)));
    }

    private static StageRestriction restriction(StageMatchMode groupMode, StageFlagGroup... groups) {
        StageRestriction restriction = new StageRestriction();
        restriction.setStageRestrictionEnabled(true);
        restriction.setStageGroupMode(groupMode);
        // Kept mutable because tooltipsCapAtFourGroupsAndCustomMessagesWin appends groups through
        // getFlagGroups().
        restriction.setFlagGroups(new ArrayList<>(Arrays.asList(groups)));
        return restriction;
    }

    private static List<String> text(List<Component> lines) {
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void groupModesMatchOwnedFlags() {
        // With only "a" owned, AND over {a,b} fails on the missing b and OR over {a,b} passes on
        // a. NOT over {a,b} passes while NOT over {a} fails, so NOT is false once every listed
        // flag is owned. NOR over {a,b} fails because a is owned.
        List<String> owned = List.of("a");
        assertFalse(group(StageMatchMode.AND, "a", "b").matches(owned));
        assertTrue(group(StageMatchMode.OR, "a", "b").matches(owned));
        assertTrue(group(StageMatchMode.NOT, "a", "b").matches(owned));
        assertFalse(group(StageMatchMode.NOT, "a").matches(owned));
        assertFalse(group(StageMatchMode.NOR, "a", "b").matches(owned));
        // a null mode inside a group means AND; blank and duplicate flags are dropped
        assertFalse(group(null, " a", "b ").matches(owned));
        assertEquals(List.of("a", "b"), group(null, " a", "a", null, "", "b ").normalizedFlags());
        // no required flags always matches, even under NOR
        assertTrue(group(StageMatchMode.NOR, " ", null).matches(owned));
    }

    @Test
    void restrictionCombinesGroups() {
        // The groups need "x" and "a" respectively, so with "a" owned only the second group is
        // met.
        StageRestriction restriction = restriction(null, group(StageMatchMode.AND, "x"), group(StageMatchMode.AND, "a"));
        assertTrue(restriction.canAccess(List.of("a")), "null group mode is OR");
        restriction.setStageGroupMode(StageMatchMode.AND);
        // AND fails because the "x" group is unmet. NOT passes with {a} since not every group is
        // met, and fails with {a,x}, where both are met.
        assertFalse(restriction.canAccess(List.of("a")));
        restriction.setStageGroupMode(StageMatchMode.NOT);
        assertTrue(restriction.canAccess(List.of("a")));
        assertFalse(restriction.canAccess(List.of("a", "x")));
        restriction.setStageGroupMode(StageMatchMode.NOR);
        // NOR fails with {x} because the first group is met. A null flag list passes, acting as no
        // flags owned.
        assertFalse(restriction.canAccess(List.of("x")));
        assertTrue(restriction.canAccess(null));
        // A disabled restriction admits any flags and produces no tooltips.
        restriction.setStageRestrictionEnabled(false);
        assertTrue(restriction.canAccess(List.of("x")));
        assertEquals(List.of(), restriction.getLockTooltips(List.of("x")));
        // empty and null groups are skipped, so nothing is left to lock
        assertTrue(IStageFlagGroup.canAccess(StageMatchMode.AND, Arrays.asList(null, group(StageMatchMode.AND, " ")), List.of()));
    }

    @Test
    void tooltipsExplainTheLock() {
        StageRestriction restriction = restriction(StageMatchMode.AND,
                group(StageMatchMode.AND, "a", "b"), group(StageMatchMode.OR, "c", "d"), group(StageMatchMode.NOR, "a"));
        // With "a" owned, the AND group lists only its missing "b", the OR group lists every
        // option, and the NOR group names the owned flag it conflicts with.
        assertEquals(List.of("Locked: every group below must be met", "Group 1 needs: b",
                        "Group 2 needs one of: c, d", "Group 3 conflicts with: a"),
                text(restriction.getLockTooltips(List.of("a"))));
        restriction.setStageGroupMode(StageMatchMode.NOR);
        // Under NOR with {a,b}, only group 1 is met. The OR group owns neither c nor d, and the
        // NOR group fails because a is owned, so only group 1 is reported.
        assertEquals(List.of("Locked: no group may be met", "Group 1 is met"),
                text(restriction.getLockTooltips(List.of("a", "b"))));
        // When access is granted, no tooltip lines are produced.
        assertEquals(List.of(), restriction(StageMatchMode.OR, group(StageMatchMode.AND, "a")).getLockTooltips(List.of("a")));
    }

    @Test
    void tooltipsCapAtFourGroupsAndCustomMessagesWin() {
        StageRestriction restriction = restriction(StageMatchMode.AND);
        // Six unmet groups give six lines: the header, groups 1 to 4, and then "... and 2 more"
        // for the two that are cut.
        for (int i = 0; i < 6; i++) {
            restriction.getFlagGroups().add(group(StageMatchMode.AND, "f" + i));
        }
        List<String> lines = text(restriction.getLockTooltips(List.of()));
        assertEquals(6, lines.size());
        assertEquals("Group 4 needs: f3", lines.get(4));
        assertEquals("... and 2 more", lines.get(5));
        // The blank entry is ignored, and the remaining message is shown translated in place of
        // every generated line.
        restriction.setLockMessages(new ArrayList<>(List.of(" ", "command.welnenia.stage.empty")));
        assertEquals(List.of("The stage flag must not be empty"), text(restriction.getLockTooltips(List.of())));
        // When the only custom messages are blank, the six generated lines come back.
        restriction.setLockMessages(new ArrayList<>(List.of(" ")));
        assertEquals(6, restriction.getLockTooltips(List.of()).size());
    }
}
