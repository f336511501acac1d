// Stand-in for Minecraft (not served by any reachable registry): the signed-in player.
package net.minecraft.client;

public record User(String name) {
    public String getName() {
        return name;
    }
}
