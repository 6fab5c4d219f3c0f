/*
 * Builds an editor panel for a StageRestricted target. It has a selector for the group mode, an
 * add button and a lock-messages field. Each flag group gets a row with its own match-mode
 * selector, flags field and remove button. Add and remove set an edited copy of the target's group
 * list, then rebuild the rows and call notifyChanged. The fields write through the setters of the
 * target and of each group.
 */
package com.welnenia.gui.configurator;

import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.configurator.ui.SelectorConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.StringConfigurator;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.welnenia.stage.IStageFlagGroup;
import com.welnenia.stage.StageMatchMode;
import com.welnenia.stage.StageRestricted;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Edits the group mode, the flag groups and the lock messages of a restriction. Flags and lock
 * messages are typed as comma-separated lists. Every change is written straight to the target.
 */
public class StageRestrictionConfigurator<G extends IStageFlagGroup> extends ConfiguratorGroup {
    private final StageRestricted<G> target;
    private final Supplier<G> groupFactory;
    private final ConfiguratorGroup groups = new ConfiguratorGroup("welnenia.data.stage_restriction.groups");

    public StageRestrictionConfigurator(StageRestricted<G> target, Supplier<G> groupFactory) {
        super("welnenia.data.stage_restriction");
        this.target = target;
        this.groupFactory = groupFactory;

        // Defaults to OR across groups and labels values with getGroupName, unlike the per-group
        // selectors, which use AND and getName.
        addConfigurator(new SelectorConfigurator<>("welnenia.data.stage_restriction.group_mode",
                target::getStageGroupMode, target::setStageGroupMode, StageMatchMode.OR, true,
                List.of(StageMatchMode.values()), StageMatchMode::getGroupName));
        addConfigurator(groups);
        addChild(new Button().setText("welnenia.data.stage_restriction.add_group").setOnClick(event -> {
            // The list is copied, extended and set back, so the target's own list is never changed
            // in place.
            var list = new ArrayList<>(target.getFlagGroups());
            list.add(groupFactory.get());
            target.setFlagGroups(list);
            rebuildGroups();
            notifyChanged();
        }));
        addConfigurator(new StringConfigurator("welnenia.data.stage_restriction.lock_messages",
                () -> String.join(", ", target.getLockMessages()),
                text -> target.setLockMessages(split(text)), "", true));
        // Rows are built here once and again after every add or remove; edits inside a row don't
        // rebuild them.
        rebuildGroups();
    }

    private void rebuildGroups() {
        // Iterates a snapshot, since removeConfigurator changes the very list being emptied.
        for (var configurator : List.copyOf(groups.getConfigurators())) groups.removeConfigurator(configurator);
        for (G group : target.getFlagGroups()) {
            var row = new ConfiguratorGroup("");
            row.addConfigurator(new SelectorConfigurator<>("welnenia.data.flag_group.mode",
                    group::getStageMatchMode, group::setStageMatchMode, StageMatchMode.AND, true,
                    List.of(StageMatchMode.values()), StageMatchMode::getName));
            row.addConfigurator(new StringConfigurator("welnenia.data.flag_group.flags",
                    () -> String.join(", ", group.getFlags()), text -> group.setFlags(split(text)), "", true));
            // The button captures this row's group object. After a removal the rows are rebuilt,
            // so no row keeps pointing at a removed group.
            row.addChild(new Button().setText("welnenia.data.stage_restriction.remove_group").setOnClick(event -> {
                var list = new ArrayList<>(target.getFlagGroups());
                list.removeIf(g -> g == group); // equal-content groups are distinct rows
                target.setFlagGroups(list);
                rebuildGroups();
                notifyChanged();
            }));
            groups.addConfigurator(row);
        }
    }

    /** "a, b,,c " gives [a, b, c]. */
    private static List<String> split(String text) {
        // Empty or comma-only text gives an empty list. The result is a modifiable ArrayList,
        // unlike the list toList returns.
        return new ArrayList<>(Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
    }
}
