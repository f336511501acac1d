// Stand-in for Minecraft (not served by any reachable registry): a screen draws nothing here.
package net.minecraft.client.gui.screens;

public class Screen {
}
