/*
 * Client-only entry point for the same mod id. The constructor registers NeoForge's generic
 * configuration screen as the mod's config screen factory, and a static event subscriber logs a
 * greeting and the current user's name during client setup.
 */
package com.fenbevio.modrequired;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "modrequired", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "modrequired", value = Dist.CLIENT)
public class ModRequiredClient {
    /**
     * The loader injects the ModContainer, so this registration happens once when the mod is
     * constructed on the client.
     */
    public ModRequiredClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        ModRequired.LOGGER.info("HELLO FROM CLIENT SETUP");
        ModRequired.LOGGER.info("MINECRAFT NAME >> {}",
                Minecraft.getInstance().getUser().getName());
    }
}
