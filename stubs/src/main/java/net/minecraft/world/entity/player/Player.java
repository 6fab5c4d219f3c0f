// Stand-in for Minecraft's Player (base of server and client players), small working replacement for this project.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
}
