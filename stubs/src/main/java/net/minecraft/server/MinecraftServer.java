// Stand-in for Minecraft's MinecraftServer (server thread, players, game data, commands, console).
package net.minecraft.server;

import java.io.PrintStream;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;

/**
 * Owns the "Server thread"; game state is touched there. Console feedback is printed translated to {@code console}.
 */
public class MinecraftServer extends BlockableEventLoop implements CommandSource {
    private final PrintStream console;
    private final RegistryAccess registryAccess;
    private final ResourceManager resourceManager;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands;
    private ServerLevel overworld;

    public MinecraftServer(RegistryAccess registryAccess, ResourceManager resourceManager, PrintStream console) {
        super("Server thread");
        this.registryAccess = registryAccess;
        this.resourceManager = resourceManager;
        this.console = console;
        this.commands = new Commands(Commands.CommandSelection.ALL, new CommandBuildContext());
        // The server thread starts inside the constructor, so tasks can be queued at once;
        // Minecraft's server starts its thread after construction.
        startLoop();
    }

    @Override
    protected void onTaskFailed(RuntimeException e) {
        e.printStackTrace(console);
    }

    /** Lets the queued tasks finish, then ends the server thread. */
    public void halt(boolean waitForShutdown) {
        stopLoop(waitForShutdown);
    }

    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public Commands getCommands() { return commands; }
    public ServerLevel overworld() { return overworld; }
    public void setOverworld(ServerLevel level) { this.overworld = level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Component.literal("Server"), 4, this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Prints the plain text to the given console stream, where Minecraft's server writes it to
        // its logger.
        console.println(message.getString());
    }

    /** One console line, e.g. feedback a player received. */
    public void log(String line) {
        console.println(line);
    }
}
