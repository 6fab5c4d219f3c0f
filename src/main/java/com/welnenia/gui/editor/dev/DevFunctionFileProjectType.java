package com.welnenia.gui.editor.dev;

import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.editor.project.IProjectType;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Dev-only project type of a function file. */
public final class DevFunctionFileProjectType implements IProjectType {
    public static final DevFunctionFileProjectType TYPE = new DevFunctionFileProjectType();

    private DevFunctionFileProjectType() {
    }

    @Override
    public Project newEmptyProject() {
        return new Project();
    }

    /** A function file; its persisted fields are its whole saved state. */
    public static final class Project implements IProject, IPersistedSerializable {
        @Persisted
        private String name = "";

        public String getName() { return name; }
        public void setName(String value) { name = value; }

        @Override
        public IProjectType getProjectType() {
            return TYPE;
        }

        @Override
        public CompoundTag serializeNBT(HolderLookup.Provider provider) {
            return IPersistedSerializable.super.serializeNBT(provider);
        }

        @Override
        public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
            IPersistedSerializable.super.deserializeNBT(provider, tag);
        }
    }
}
