// Stand-in for LDLib2's IProject (an editor project that saves to NBT), small working replacement for this project.
package com.lowdragmc.lowdraglib2.editor.project;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface IProject {
    IProjectType getProjectType();

    CompoundTag serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag);
}
