/*
 * Builds the /welnenia stage command tree, with add, remove and list each acting on the calling
 * player or on a named player. register assembles the tree, using the change builder for both add
 * and remove. The executors call the static change and list methods, which apply or read flags
 * through StageUtil, report through translation keys and return a count as the command result.
 */
package com.welnenia.command;

import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegister;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.welnenia.register.ICommand;
import com.welnenia.stage.StageUtil;

import java.util.List;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the stage subcommand tree through the welnenia:command registry.
 */
@LDLRegister(name = "stage", registry = "welnenia:command")
public class StageCommand implements ICommand {
    @Override
    public void register(CommandDispatcher<CommandSourceStack> dispatcher,
                         CommandBuildContext ctx, Commands.CommandSelection env) {
        LiteralArgumentBuilder<CommandSourceStack> stage = Commands.literal("stage");
        // Add and remove share one builder shape. The boolean picks which StageUtil call runs and
        // whether flag suggestions are offered.
        stage.then(change("add", true))
                .then(change("remove", false));
        // Without the player argument, list targets the caller, and getPlayerOrException fails for
        // a non-player source such as the console.
        stage.then(Commands.literal("list")
                .executes(context -> list(context.getSource(), context.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> list(context.getSource(), EntityArgument.getPlayer(context, "player")))));
        // Every stage subcommand sits under /welnenia, so the permission level 2 check here
        // gates add, remove and list alike.
        dispatcher.register(Commands.literal("welnenia")
                .requires(source -> source.hasPermission(2))
                .then(stage));
    }

    /**
     * The flag uses StringArgumentType.string(), so a flag containing spaces must be quoted.
     * Suggestions appear only for remove, and they list the flags of the player running the
     * command rather than the target player. For add, or for a non-player source, the suggestion
     * list is empty.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> change(String name, boolean add) {
        return Commands.literal(name)
                .then(Commands.argument("flag", StringArgumentType.string())
                        .suggests((context, builder) -> !add && context.getSource().getPlayer() != null
                                ? SharedSuggestionProvider.suggest(StageUtil.getStageFlags(context.getSource().getPlayer()), builder)
                                : builder.buildFuture())
                        .executes(context -> change(context.getSource(), context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "flag"), add))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> change(context.getSource(), EntityArgument.getPlayer(context, "player"), StringArgumentType.getString(context, "flag"), add))));
    }

    /**
     * Returns 1 only when StageUtil reports a change, and 0 for a blank or unchanged flag. For
     * example, removing "boss" from a player who lacks it yields the remove.unchanged key and a
     * result of 0.
     */
    private static int change(CommandSourceStack source, ServerPlayer player, String flag, boolean add) {
        // isBlank rejects both the empty string and whitespace-only input before StageUtil is
        // called.
        if (flag.isBlank()) {
            source.sendFailure(Component.translatable("command.welnenia.stage.empty"));
            return 0;
        }
        boolean changed = add ? StageUtil.addStageFlag(player, flag) : StageUtil.removeStageFlag(player, flag);
        // Builds keys such as command.welnenia.stage.add or
        // command.welnenia.stage.remove.unchanged when nothing changed.
        String key = "command.welnenia.stage." + (add ? "add" : "remove") + (changed ? "" : ".unchanged");
        // The flag is trimmed only for the message; StageUtil receives it untrimmed. Passing true
        // also broadcasts this feedback to other operators, while list passes false.
        source.sendSuccess(() -> Component.translatable(key, player.getDisplayName(), flag.trim()), true);
        return changed ? 1 : 0;
    }

    private static int list(CommandSourceStack source, ServerPlayer player) {
        List<String> flags = StageUtil.getStageFlags(player);
        source.sendSuccess(() -> Component.translatable("command.welnenia.stage.list", player.getDisplayName(), String.join(", ", flags)), false);
        // The result is the flag count. Flags a, b and c print as "a, b, c" and return 3; a player
        // with no flags prints an empty list and returns 0.
        return flags.size();
    }

}
