// Stand-in for Minecraft's client singleton (one client thread, its connection, level and textures).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.thread.BlockableEventLoop;

import org.jetbrains.annotations.Nullable;

/**
 * Built once with {@code new Minecraft()}; that starts the "Render thread", the one client thread.
 */
public class Minecraft extends BlockableEventLoop {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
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
    private final Window window = new Window(854, 1);
    @Nullable
    private volatile ClientPacketListener connection;

    public Minecraft() {
        super("Render thread");
        if (instance != null) throw new IllegalStateException("The client is already running");
        instance = this;
        startLoop();
    }

    /** The running client, or null before one is built. */
    public static Minecraft getInstance() {
        return instance;
    }

    @Override
    protected void onTaskFailed(RuntimeException e) {
        e.printStackTrace();
    }

    /** Lets queued tasks finish, then ends the client thread; a new client may be built after. */
    public void stop() {
        stopLoop(true);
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
