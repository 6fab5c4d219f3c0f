// Stand-in for Minecraft's client singleton (one client thread, its connection, level and textures).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

import org.jetbrains.annotations.Nullable;

/**
 * Built once with {@code new Minecraft()}; that starts the "Render thread", which runs queued
 * tasks in order. {@link #execute}/{@link #submit} queue work for it (run at once when already on it).
 */
public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static final Runnable STOP = () -> {};
    private static volatile Minecraft instance;

    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    @Nullable
    public volatile Screen screen;
    @Nullable
    public volatile ClientLevel level;
    /** The client's own player while connected. */
    @Nullable
    public volatile LocalPlayer player;
    private final TextureManager textureManager = new TextureManager();
    /** The default game window size (854×480) at GUI scale 1. */
    private final Window window = new Window(854, 480, 1);
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread clientThread;
    @Nullable
    private volatile ClientPacketListener connection;

    public Minecraft() {
        if (instance != null) throw new IllegalStateException("The client is already running");
        instance = this;
        clientThread = new Thread(this::run, "Render thread");
        clientThread.start();
    }

    /** The running client, or null before one is built. */
    public static Minecraft getInstance() {
        return instance;
    }

    private void run() {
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
                e.printStackTrace();
            }
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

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

    /** Lets queued tasks finish, then ends the client thread; a new client may be built after. */
    public void stop() {
        tasks.add(STOP);
        if (!isSameThread()) {
            try {
                clientThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        instance = null;
    }

    @Nullable
    public ClientPacketListener getConnection() { return connection; }

    /** Joins a server (a new listener) or leaves it (null); leaving also drops the level. */
    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
        if (connection == null) {
            level = null;
            player = null;
        }
    }

    public TextureManager getTextureManager() { return textureManager; }
    public Window getWindow() { return window; }

    /** Shows a screen (null closes the current one); the old one gets removed(), the new one init(). */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null) next.init(this, 0, 0);
    }
}
