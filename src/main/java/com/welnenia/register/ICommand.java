/*
 * Contract for one command tree: register adds its nodes to the dispatcher, given the build
 * context and the command selection being set up.
 */
package com.welnenia.register;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * A command tree registered through the welnenia:command registry.
 */
public interface ICommand {
    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext ctx,
                  Commands.CommandSelection env);
}
