// Stand-in for Minecraft's LocalPlayer (the client's own player; holds the synced copies of its attachments).
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final String name;

    public LocalPlayer(String name) {
        this.name = name;
    }

    @Override
    public Component getName() { return Component.literal(name); }
}
