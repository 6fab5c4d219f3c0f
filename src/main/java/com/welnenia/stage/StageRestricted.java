/*
 * Gives any object that stores an on/off switch, a group mode, flag groups and custom lock
 * messages an access check and lock tooltips, by delegating to the static helpers of
 * IStageFlagGroup.
 */
package com.welnenia.stage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Wrapper contract around IStageFlagGroup.
 */
public interface StageRestricted<G extends IStageFlagGroup> {
    boolean isStageRestrictionEnabled();

    void setStageRestrictionEnabled(boolean stageRestrictionEnabled);

    StageMatchMode getStageGroupMode();

    void setStageGroupMode(StageMatchMode stageGroupMode);

    List<G> getFlagGroups();

    void setFlagGroups(List<G> flagGroups);

    List<String> getLockMessages();

    void setLockMessages(List<String> lockMessages);


    default boolean canAccess(Collection<String> playerFlags) {
        // When the restriction is switched off every player passes, whatever groups are
        // configured.
        if (!isStageRestrictionEnabled()) {
            return true;
        }
        Collection<String> activeFlags = playerFlags == null ? List.of() : playerFlags;
        return IStageFlagGroup.canAccess(getStageGroupMode(), getFlagGroups(), activeFlags);
    }

    default List<Component> getLockTooltips(Collection<String> playerFlags) {
        if (!isStageRestrictionEnabled()) {
            return List.of();
        }
        Collection<String> activeFlags = playerFlags == null ? List.of() : playerFlags;
        if (canAccess(activeFlags)) {
            return List.of();
        }

        List<Component> messages = new ArrayList<>();
        List<String> customMessages = getLockMessages();
        // Non-blank custom messages are used as translation keys and, if any exist, replace the
        // generated per-group tooltips entirely; the generated breakdown appears only when none
        // remain.
        if (customMessages != null) {
            for (String message : customMessages) {
                if (message != null && !message.isBlank()) {
                    messages.add(Component.translatable(message));
                }
            }
        }
        if (!messages.isEmpty()) {
            return messages;
        }
        return IStageFlagGroup.getLockTooltips(getStageGroupMode(), getFlagGroups(), activeFlags);
    }
}
