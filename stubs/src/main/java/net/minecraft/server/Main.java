// Stand-in for Minecraft's server start: loads the mods, starts a world with players Dev and Guest, and runs console lines.
package net.minecraft.server;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.networking.rpc.RPCPacketDistributor;

import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.GameDataFile;
import net.neoforged.fml.ModLoader;

import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

public final class Main {
    /** Boots with run dir {@code args[0]} (default {@code run}) and runs stdin lines until {@code stop} or end of input. */
    public static void main(String[] args) throws IOException {
        Host host = boot(Path.of(args.length > 0 ? args[0] : "run"));
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; host.isRunning() && (line = in.readLine()) != null; ) host.run(line);
        host.stop();
    }

    public static Host boot(Path runDir) {
        return boot(runDir, System.out);
    }

    /**
     * Loads the mods and KubeJS plugins, starts the server on the game data file, then joins Dev (permission 4,
     * with the integrated client: the running Minecraft, or a new one) and Guest (permission 0), their saved
     * attachments loaded from {@code runDir/playerdata}. Console feedback goes to {@code console}.
     */
    public static Host boot(Path runDir, PrintStream console) {
        ModLoader.loadMods();
        ScriptManager.plugins();
        GameDataFile.Loaded data = GameDataFile.load();
        Platform.setFrozenRegistry(data.registryAccess());
        MinecraftServer server = new MinecraftServer(data.registryAccess(), data.resourceManager(), console);
        Minecraft running = Minecraft.getInstance();
        Host host = new Host(runDir, server, running != null ? running : new Minecraft(), running == null);
        RPCPacketDistributor.serverExecutor = server::execute;
        RPCPacketDistributor.clientExecutor = host.client::execute;
        host.call(() -> {
            server.getAdvancements().load(data.advancements());
            server.setOverworld(new ServerLevel(server));
            host.connect(host.dev = host.load("Dev", 4));
            server.getPlayerList().placeNewPlayer(host.guest = host.load("Guest", 0));
            return null;
        });
        return host;
    }

    /** A booted server with its integrated client. */
    public static final class Host {
        private final Path runDir;
        private final MinecraftServer server;
        private final Minecraft client;
        private final boolean ownsClient;
        private ServerPlayer dev, guest;
        @Nullable
        private volatile ServerPlayer connected;
        private volatile boolean running = true;

        private Host(Path runDir, MinecraftServer server, Minecraft client, boolean ownsClient) {
            this.runDir = runDir;
            this.server = server;
            this.client = client;
            this.ownsClient = ownsClient;
        }

        public MinecraftServer server() { return server; }
        public ServerPlayer dev() { return dev; }
        public ServerPlayer guest() { return guest; }
        public Minecraft client() { return client; }
        public boolean isRunning() { return running; }

        /** Runs the task on the server thread and waits for its value. */
        public <T> T call(Supplier<T> task) {
            return server.submit(task).join();
        }

        private ServerPlayer load(String name, int permission) {
            ServerPlayer player = new ServerPlayer(server, server.overworld(), name, permission);
            try {
                CompoundTag saved = NbtIo.read(dataFile(name));
                if (saved != null) player.deserializeAttachments(saved);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return player;
        }

        /**
         * The integrated client (re)joins as {@code player}: a new connection, client level and client player,
         * synced attachments sent, data packs synced; the player it was before is unlinked.
         */
        public void connect(ServerPlayer player) {
            call(() -> {
                ServerPlayer previous = connected;
                if (previous != null) previous.connectClient(null, client::execute);
                server.getPlayerList().remove(player);
                client.setConnection(new ClientPacketListener());
                client.level = new ClientLevel(server.registryAccess());
                client.player = new LocalPlayer(player.getScoreboardName());
                connected = player;
                RPCPacketDistributor.localClientPlayer = () -> player;
                player.connectClient(client.player, client::execute);
                server.getPlayerList().placeNewPlayer(player);
                return null;
            });
        }

        /**
         * One console line: {@code /cmd} as the console, {@code Name: /cmd} as that player, {@code Name: js code}
         * as a server script with {@code player} bound, {@code reload}, {@code stop}. Returns the command's
         * result, the script's value, or null.
         */
        @Nullable
        public Object run(String line) {
            String text = line.strip();
            if (text.isEmpty()) return null;
            if (text.equals("stop")) {
                stop();
                return null;
            }
            if (text.equals("reload")) {
                reload();
                return null;
            }
            int colon = text.indexOf(": ");
            ServerPlayer player = null;
            if (!text.startsWith("/") && colon > 0) {
                player = server.getPlayerList().getPlayerByName(text.substring(0, colon));
                if (player == null) {
                    server.log("Unknown player: " + text.substring(0, colon));
                    return null;
                }
                text = text.substring(colon + 2).strip();
            }
            if (text.startsWith("/")) {
                CommandSourceStack source = player == null ? server.createCommandSourceStack() : player.createCommandSourceStack();
                String command = text;
                return call(() -> server.getCommands().performPrefixedCommand(source, command));
            }
            if (player != null && text.startsWith("js ")) {
                Map<String, Object> globals = new HashMap<>();
                globals.put("player", player);
                String code = text.substring(3);
                return call(() -> {
                    try {
                        Object result = ScriptManager.evaluate(ScriptType.SERVER, code, globals);
                        server.log(Context.toString(result));
                        return result;
                    } catch (RhinoException e) {
                        server.log("Script error: " + e.getMessage());
                        return null;
                    }
                });
            }
            server.log("Unknown line: " + line);
            return null;
        }

        /** Reloads the data packs' advancements and syncs the data packs to every player. */
        public void reload() {
            call(() -> {
                server.getAdvancements().load(GameDataFile.load().advancements());
                server.getPlayerList().reloadResources();
                return null;
            });
        }

        /** Saves every player's attachments to {@code runDir/playerdata}, stops the server and leaves (or stops) the client. */
        public synchronized void stop() {
            if (!running) return;
            running = false;
            call(() -> {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    try {
                        NbtIo.write(player.serializeAttachments(), dataFile(player.getScoreboardName()));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    player.connectClient(null, client::execute);
                }
                return null;
            });
            server.halt(true);
            RPCPacketDistributor.localClientPlayer = () -> null;
            RPCPacketDistributor.serverExecutor = Runnable::run;
            RPCPacketDistributor.clientExecutor = Runnable::run;
            if (ownsClient) client.stop();
            else client.execute(() -> client.setConnection(null));
        }

        private Path dataFile(String name) {
            return runDir.resolve("playerdata").resolve(name + ".dat");
        }
    }
}
