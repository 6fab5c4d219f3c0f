// Stand-in for Brigadier's ParseResults (how far a command line parsed, and into which node).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/**
 * @param node    deepest node reached
 * @param reader  the line, its cursor after the parsed part
 * @param error   why parsing stopped early, or null
 */
public record ParseResults<S>(CommandContext<S> context, CommandNode<S> node, StringReader reader,
                              CommandSyntaxException error) {
}
