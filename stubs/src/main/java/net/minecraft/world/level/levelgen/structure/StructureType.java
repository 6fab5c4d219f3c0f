// Stand-in for Minecraft's StructureType (a registered kind of structure), small working replacement for this project.
package net.minecraft.world.level.levelgen.structure;

public final class StructureType<S extends Structure> {
}
