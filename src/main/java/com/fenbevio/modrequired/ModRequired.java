/*
 * Mod entry class: its constructor puts ModDependencyExportCommand::register on the static game
 * bus, so each RegisterCommandsEvent posted afterwards gets the mod's commands; LOGGER is a shared
 * named logger.
 */
package com.fenbevio.modrequired;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@Mod("modrequired")
public class ModRequired {
    public static final Logger LOGGER = LoggerFactory.getLogger("modrequired");

    public ModRequired() {
        // /moddeps lives on the game bus, which fires RegisterCommandsEvent.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, ModDependencyExportCommand::register);
    }
}
