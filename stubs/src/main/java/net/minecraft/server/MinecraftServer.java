// Stand-in for Minecraft's MinecraftServer (server thread, players, game data, commands, console).
package net.minecraft.server;

import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;

/**
 * Owns one "Server thread" that runs queued tasks in order ({@link #execute}, {@link #submit});
 * game state is touched there. Console feedback is printed translated to {@code console}.
 */
public class MinecraftServer implements CommandSource {
    private static final Runnable STOP = () -> {};
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread serverThread;
    private final PrintStream console;
    private final RegistryAccess registryAccess;
    private final ResourceManager resourceManager;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands;
    private ServerLevel overworld;

    public MinecraftServer(RegistryAccess registryAccess, ResourceManager resourceManager, PrintStream console) {
        this.registryAccess = registryAccess;
        this.resourceManager = resourceManager;
        this.console = console;
        this.commands = new Commands(Commands.CommandSelection.ALL, new CommandBuildContext());
        this.serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
    }

    private void runServer() {
        while (true) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            if (task == STOP) return;
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace(console);
            }
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs at once on the server thread, else queues the task for it. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        if (isSameThread()) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /** Lets the queued tasks finish, then ends the server thread. */
    public void halt(boolean waitForShutdown) {
        tasks.add(STOP);
        if (waitForShutdown && !isSameThread()) {
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public Commands getCommands() { return commands; }
    public ServerLevel overworld() { return overworld; }
    public void setOverworld(ServerLevel level) { this.overworld = level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, "Server", Component.literal("Server"), 4, this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        console.println(message.getString());
    }

    /** One console line, e.g. feedback a player received. */
    public void log(String line) {
        console.println(line);
    }
}
