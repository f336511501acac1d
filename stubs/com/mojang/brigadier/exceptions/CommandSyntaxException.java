// Stand-in for Mojang's Brigadier (not served by any reachable registry): thrown for an unknown,
// incomplete or not permitted command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
