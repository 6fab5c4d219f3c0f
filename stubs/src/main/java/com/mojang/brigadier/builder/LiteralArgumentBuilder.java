// Stand-in for Brigadier's LiteralArgumentBuilder (builds a fixed-word node).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public CommandNode<S> build() {
        // Brigadier builds a LiteralCommandNode here; this stub gives a plain CommandNode, literal
        // only because its type is null.
        return withChildren(new CommandNode<>(literal, null, requirement, command, null));
    }
}
