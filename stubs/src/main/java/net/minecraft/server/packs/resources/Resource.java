// Stand-in for Minecraft's Resource (one file of a pack), small working replacement for this project.
package net.minecraft.server.packs.resources;

public final class Resource {
}
