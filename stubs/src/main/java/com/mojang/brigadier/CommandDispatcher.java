// Stand-in for Brigadier's CommandDispatcher (command tree: register, parse, execute, suggest).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses as far as the tree allows; nodes the source may not use are invisible. */
    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, new HashMap<>());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        ParseResults<S> best = new ParseResults<>(new CommandContext<>(source, args), node, reader, null);
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        children.sort(Comparator.comparing(child -> !child.isLiteral()));
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader.getString());
            r.setCursor(reader.getCursor());
            Map<String, Object> nextArgs = new HashMap<>(args);
            ParseResults<S> result;
            try {
                if (child.isLiteral()) {
                    if (!r.readUnquotedString().equals(child.getName())) continue;
                } else {
                    nextArgs.put(child.getName(), child.getType().parse(r));
                }
                if (r.canRead() && r.peek() != ' ') {
                    throw new CommandSyntaxException(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
                }
                if (r.getRemaining().length() >= 2) {
                    // a separator and at least one more character: go on into the children
                    r.skip();
                    result = parseNodes(child, r, source, nextArgs);
                } else {
                    result = new ParseResults<>(new CommandContext<>(source, nextArgs), child, r, null);
                }
            } catch (CommandSyntaxException e) {
                result = new ParseResults<>(best.context(), node, reader, e);
            }
            if (!result.reader().canRead() && result.error() == null) return result;
            if (result.reader().getCursor() > best.reader().getCursor() || best.error() == null && result.error() != null) {
                best = result;
            }
        }
        return best;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Unlike Brigadier, there are no redirects or forks here, so only the deepest node's command
     * runs, once, and its return value is returned; the error texts also differ from Brigadier's
     * built-in messages.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.reader();
        if (reader.canRead() || parse.node().getCommand() == null) {
            if (parse.error() != null) throw parse.error();
            throw new CommandSyntaxException(new LiteralMessage(reader.canRead()
                    ? "Unknown or incomplete command" : "Incomplete command"));
        }
        return parse.node().getCommand().run(parse.context());
    }
}
