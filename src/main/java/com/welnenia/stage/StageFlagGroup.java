/*
 * Concrete persisted group whose Lombok-generated accessors implement the IStageFlagGroup
 * contract, so matching and hints come from its default methods. New groups start in AND mode with
 * an empty flag list, which matches everything.
 */
package com.welnenia.stage;

import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One serializable group of stage flags used by UI access checks.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StageFlagGroup implements IPersistedSerializable, IStageFlagGroup {
    public static final Codec<StageFlagGroup> CODEC = PersistedParser.createCodec(StageFlagGroup::new);

    @Persisted
    private StageMatchMode stageMatchMode = StageMatchMode.AND;

    @Persisted
    private List<String> flags = new ArrayList<>();
}
