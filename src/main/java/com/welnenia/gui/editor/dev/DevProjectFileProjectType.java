/*
 * Defines a development project type whose project is a set of persisted, configurable fields:
 * name, description, a priority with a 0 to 100 range and a stage restriction. Serialization is
 * wholly the default persisted-field mechanism, which the two overrides only delegate to.
 */
package com.welnenia.gui.editor.dev;

import com.lowdragmc.lowdraglib2.configurator.annotation.ConfigNumber;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.editor.project.IProjectType;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.welnenia.stage.StageRestriction;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Dev-only project type of a project file: plain persisted fields and a stage restriction. */
public final class DevProjectFileProjectType implements IProjectType {
    /**
     * Sole instance; Project.getProjectType returns it, and the private constructor keeps others
     * from being made.
     */
    public static final DevProjectFileProjectType TYPE = new DevProjectFileProjectType();

    private DevProjectFileProjectType() {
    }

    @Override
    public Project newEmptyProject() {
        return new Project();
    }

    public static final class Project implements IProject, IPersistedSerializable {
        @Persisted
        @Configurable(name = "welnenia.dev.project_file.name")
        private String name = "";

        @Persisted
        @Configurable(name = "welnenia.dev.project_file.description")
        private String description = "";

        /** Larger values load first; the range is enforced on AI edits. */
        @Persisted
        @Configurable(name = "welnenia.dev.project_file.priority")
        @ConfigNumber(range = {0, 100})
        private int priority;

        @Persisted
        @Configurable(name = "welnenia.dev.project_file.restriction")
        private StageRestriction restriction = new StageRestriction();

        public String getName() { return name; }
        public String getDescription() { return description; }
        public int getPriority() { return priority; }
        public StageRestriction getRestriction() { return restriction; }
        public void setName(String value) { name = value; }
        public void setDescription(String value) { description = value; }
        /**
         * Stores any int; the 0 to 100 range is not checked here.
         */
        public void setPriority(int value) { priority = value; }

        @Override
        public IProjectType getProjectType() {
            return TYPE;
        }

        @Override
        public CompoundTag serializeNBT(HolderLookup.Provider provider) {
            // Writes only the four @Persisted fields.
            return IPersistedSerializable.super.serializeNBT(provider);
        }

        @Override
        public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
            // Reads those same four fields back into this instance.
            IPersistedSerializable.super.deserializeNBT(provider, tag);
        }
    }
}
