// Stand-in for Minecraft (not served by any reachable registry): a command source with a
// permission level that hands each reply, and whether it is a success, to the host's output.
package net.minecraft.commands;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final int permissionLevel;
    private final BiConsumer<Boolean, Component> output;

    public CommandSourceStack(int permissionLevel, BiConsumer<Boolean, Component> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(true, message.get());
    }

    public void sendFailure(Component message) {
        output.accept(false, message);
    }
}
