// Stand-in for Minecraft's Structure (data-driven structure entry), small working replacement for this project.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
    private final StructureType<?> type;

    public Structure(StructureType<?> type) {
        this.type = type;
    }

    public StructureType<?> type() {
        return type;
    }
}
