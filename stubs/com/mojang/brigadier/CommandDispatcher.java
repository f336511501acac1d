// Stand-in for Mojang's Brigadier (not served by any reachable registry): the members this mod calls,
// and execute for the example host. Only literal nodes, as this mod uses no arguments.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the literal tree word by word; a node the source may not use counts as unknown.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<LiteralArgumentBuilder<S>> children = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = children.stream()
                .filter(child -> child.getLiteral().equals(word) && child.getRequirement().test(source))
                .findFirst()
                .orElseThrow(() -> new CommandSyntaxException("Unknown or not permitted command: " + input));
            children = node.getArguments();
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
