// Stand-in for Minecraft's ServerPlayer (a player on the server: name, permission level, feedback).
package net.minecraft.server.level;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    private final ServerLevel level;
    private final String name;
    private final int permissionLevel;
    @Nullable
    private volatile Player clientCopy;
    private volatile Executor clientThread;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public String getScoreboardName() { return name; }
    public Component getName() { return Component.literal(name); }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, getDisplayName(), permissionLevel, server, this);
    }

    /** Feedback for this player; printed on the server console with the player's name. */
    @Override
    public void sendSystemMessage(Component message) {
        server.log("[" + name + "] " + message.getString());
    }

    /** Links this player to its client's player (null unlinks); every synced attachment is sent at once. */
    public void connectClient(@Nullable Player copy, Executor clientThread) {
        this.clientThread = clientThread;
        this.clientCopy = copy;
        if (copy != null) attachmentTypes().forEach(this::onAttachmentChanged);
    }

    /** A synced attachment goes to the owning client: encoded here, decoded into the client's copy on its thread. */
    @Override
    protected void onAttachmentChanged(AttachmentType<?> type) {
        Player copy = clientCopy;
        if (copy != null && type.syncCodec() != null) send(type, copy);
    }

    private <T> void send(AttachmentType<T> type, Player copy) {
        @SuppressWarnings("unchecked")
        StreamCodec<ByteBuf, T> codec = (StreamCodec<ByteBuf, T>) type.syncCodec();
        ByteBuf buffer = Unpooled.buffer();
        codec.encode(buffer, getData(type));
        clientThread.execute(() -> copy.setData(type, codec.decode(buffer)));
    }
}
