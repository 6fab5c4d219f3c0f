/*
 * Concrete persisted restriction whose Lombok-generated getters and setters fulfil
 * StageRestricted, so access checks and tooltips come from that interface's default methods. It
 * starts disabled, combining groups by OR, with no groups and no custom messages.
 */
package com.welnenia.stage;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.ui.BooleanConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.mojang.serialization.Codec;
import com.welnenia.gui.configurator.StageRestrictionConfigurator;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Self-configurable stage restriction data that can be embedded in persisted UI payloads.
 */
@Data
public class StageRestriction implements IPersistedSerializable, IConfigurable, StageRestricted<StageFlagGroup> {
    public static final Codec<StageRestriction> CODEC = PersistedParser.createCodec(StageRestriction::new);

    @Persisted
    private boolean stageRestrictionEnabled;

    @Persisted
    private StageMatchMode stageGroupMode = StageMatchMode.OR;

    @Persisted
    private List<StageFlagGroup> flagGroups = new ArrayList<>();

    @Persisted
    private List<String> lockMessages = new ArrayList<>();

    @Override
    public void buildConfigurator(ConfiguratorGroup father) {
        // The toggle reads and writes stageRestrictionEnabled through the Lombok accessors,
        // labelled by a translation key.
        father.addConfigurator(new BooleanConfigurator("welnenia.data.stage_restriction.enabled",
                this::isStageRestrictionEnabled,
                this::setStageRestrictionEnabled,
                false,
                true));

        // Passes this instance along with StageFlagGroup::new as the factory for group instances.
        father.addConfigurator(new StageRestrictionConfigurator<>(this, StageFlagGroup::new));
    }

}
