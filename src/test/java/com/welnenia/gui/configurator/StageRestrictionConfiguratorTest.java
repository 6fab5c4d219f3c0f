/*
 * Builds a StageRestriction's configurator into a bare inspector group, lays it out in a
 * ModularUI, and drives it with the TestUi click, retype and pick helpers. After each edit it
 * checks the restriction's fields and canAccess. A counter on the inspector's change listener
 * checks that removing a group reports exactly one change.
 */
package com.welnenia.gui.configurator;

import static com.welnenia.gui.TestUi.all;
import static com.welnenia.gui.TestUi.click;
import static com.welnenia.gui.TestUi.pick;
import static com.welnenia.gui.TestUi.retype;
import static com.welnenia.gui.TestUi.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.configurator.ui.BooleanConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.Configurator;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.configurator.ui.SelectorConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.StringConfigurator;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.welnenia.stage.StageMatchMode;
import com.welnenia.stage.StageRestriction;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class StageRestrictionConfiguratorTest {
    /**
     * Keeps the configurators of that class whose name key matches; the cast is needed because the
     * list is typed by the requested class.
     */
    private static <T> List<T> named(ConfiguratorGroup root, Class<T> type, String name) {
        return all(root, type).stream().filter(c -> ((Configurator) c).getName().equals(name)).toList();
    }

    /** The inspector edits a restriction through buildConfigurator, and canAccess follows every edit. */
    @Test
    void editedRestrictionChangesAccess() {
        var restriction = new StageRestriction();
        var inspector = new ConfiguratorGroup("");
        int[] changes = {0};
        inspector.setChangeListener(() -> changes[0]++);
        restriction.buildConfigurator(inspector);
        // init gives the elements a size and layout so clicks can hit them.
        ModularUI.of(UI.of(inspector)).init(427, 240);

        click(all(inspector, BooleanConfigurator.class).getFirst().toggle);
        click(text(inspector, "welnenia.data.stage_restriction.add_group"));
        // The trailing comma adds no empty flag: "boss_1, boss_2," becomes two trimmed flags.
        retype(named(inspector, StringConfigurator.class, "welnenia.data.flag_group.flags").getFirst().textField, "boss_1, boss_2,");
        assertEquals(List.of("boss_1", "boss_2"), restriction.getFlagGroups().getFirst().getFlags());
        // Holding only boss_1 fails the two-flag group under its starting mode and passes once the
        // group mode is OR.
        assertFalse(restriction.canAccess(List.of("boss_1")));
        pick(named(inspector, SelectorConfigurator.class, "welnenia.data.flag_group.mode").getFirst().selector, StageMatchMode.OR.getName());
        assertTrue(restriction.canAccess(List.of("boss_1")));

        click(text(inspector, "welnenia.data.stage_restriction.add_group"));
        retype(named(inspector, StringConfigurator.class, "welnenia.data.flag_group.flags").get(1).textField, "x");
        // A second group needing x, with groups joined by AND, denies boss_1 although the first
        // group passes.
        pick(named(inspector, SelectorConfigurator.class, "welnenia.data.stage_restriction.group_mode").getFirst().selector,
                StageMatchMode.AND.getGroupName());
        assertEquals(StageMatchMode.AND, restriction.getStageGroupMode());
        assertFalse(restriction.canAccess(List.of("boss_1")));
        // Lock messages are split on commas into keys; with no translations the keys come back as
        // the tooltip text.
        retype(named(inspector, StringConfigurator.class, "welnenia.data.stage_restriction.lock_messages").getFirst().textField, "msg.a, msg.b");
        assertEquals(List.of("msg.a", "msg.b"), restriction.getLockTooltips(List.of()).stream().map(Component::getString).toList());

        int before = changes[0];
        String remove = Component.translatable("welnenia.data.stage_restriction.remove_group").getString();
        // The second remove button drops the second group, leaving the single OR group so boss_1
        // passes again.
        click(all(inspector, Button.class).stream().filter(b -> b.getText().getString().equals(remove)).toList().get(1));
        assertEquals(1, restriction.getFlagGroups().size());
        assertTrue(restriction.canAccess(List.of("boss_1")));
        assertEquals(before + 1, changes[0], "the inspector is told of every edit");
    }
}
