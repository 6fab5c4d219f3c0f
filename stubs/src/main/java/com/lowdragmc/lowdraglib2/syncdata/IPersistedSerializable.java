// Stand-in for LDLib2's IPersistedSerializable: objects whose @Persisted fields are saved to NBT by reflection.
package com.lowdragmc.lowdraglib2.syncdata;

import com.lowdragmc.lowdraglib2.utils.PersistedParser;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

public interface IPersistedSerializable {
    default CompoundTag serializeNBT(HolderLookup.Provider provider) {
        return (CompoundTag) PersistedParser.serialize(provider.createSerializationContext(NbtOps.INSTANCE), this);
    }

    /** Fields missing from the tag keep their current values. */
    default void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        PersistedParser.deserialize(provider.createSerializationContext(NbtOps.INSTANCE), tag, this, provider);
    }
}
