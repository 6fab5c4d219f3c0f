// Stand-in for Minecraft's CommandBuildContext (registry context handed to command registration).
package net.minecraft.commands;

public final class CommandBuildContext {
}
