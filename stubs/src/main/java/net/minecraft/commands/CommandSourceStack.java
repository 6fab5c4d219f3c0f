// Stand-in for Minecraft's CommandSourceStack (who runs a command: permission, player, feedback).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Made by {@link MinecraftServer#createCommandSourceStack()} for the console and
 * {@link ServerPlayer#createCommandSourceStack()} for a player.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Component displayName;
    private final int permissionLevel;
    private final MinecraftServer server;
    @Nullable
    private final ServerPlayer player;

    public CommandSourceStack(CommandSource source, Component displayName, int permissionLevel,
                              MinecraftServer server, @Nullable ServerPlayer player) {
        this.source = source;
        this.displayName = displayName;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.player = player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException(Component.translatable("permissions.requires.player"));
        return player;
    }

    public MinecraftServer getServer() { return server; }

    /** The message is built only when sent; {@code allowLogging} also tells the server console. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        source.sendSystemMessage(text);
        // Minecraft also shows this admin line to other operators and checks game rules first;
        // this stub only sends it to the server console.
        if (allowLogging && source != server) {
            server.sendSystemMessage(Component.translatable("chat.type.admin", displayName, text));
        }
    }

    public void sendFailure(Component message) {
        // Minecraft colours failure feedback red; this stub sends the message unchanged.
        source.sendSystemMessage(message);
    }
}
