// Stand-in for Minecraft's ServerPlayer (a player on the server: name, permission level, feedback).
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    private final ServerLevel level;
    private final String name;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public String getScoreboardName() { return name; }
    public Component getName() { return Component.literal(name); }
    public ServerLevel serverLevel() { return level; }
    public int getPermissionLevel() { return permissionLevel; }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, name, getDisplayName(), permissionLevel, server, this);
    }

    /** Feedback for this player; printed on the server console with the player's name. */
    @Override
    public void sendSystemMessage(Component message) {
        server.log("[" + name + "] " + message.getString());
    }
}
