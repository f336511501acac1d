// Stand-in for Minecraft (not served by any reachable registry): a translatable text, kept as its
// translation key and arguments, since the game's client does the translating.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.List;

public record Component(String key, List<Object> args) {
    public static Component translatable(String key, Object... args) {
        return new Component(key, Arrays.asList(args));
    }
}
