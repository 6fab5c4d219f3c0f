// Stand-in for Minecraft's EntityArgument (a player by name, or @s for the running player).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The parsed value is the typed selector text; it is resolved against the online players when read. */
public final class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer player = target.equals("@s") ? source.getPlayer()
                : source.getServer().getPlayerList().getPlayerByName(target);
        if (player == null) throw new CommandSyntaxException(Component.translatable("argument.entity.notfound.player"));
        return player;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String target = reader.readUnquotedString();
        if (target.isEmpty()) throw new CommandSyntaxException(Component.translatable("argument.entity.invalid"));
        return target;
    }
}
