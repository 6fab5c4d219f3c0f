// Stand-in for Minecraft's CommandSource (where command feedback goes: the console or a player).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
