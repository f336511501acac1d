/*
 * Registers an operator-only moddeps export command whose optional literal argument picks the
 * language codes to pass to ModDependencyExporter. Every branch funnels into runExport, which
 * writes into a moddeps-export folder under the game directory and reports the outcome to the
 * command source as translatable chat messages.
 */
package com.fenbevio.modrequired;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ModDependencyExportCommand {
    /**
     * The bare export command and the both branch share this list, so they produce identical
     * output.
     */
    private static final List<String> ALL_LANGUAGES = List.of("zh_cn", "en_us");

    private ModDependencyExportCommand() {
    }

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("moddeps")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("export")
                        .executes(context -> runExport(context.getSource(), ALL_LANGUAGES))
                        .then(Commands.literal("zh_cn")
                                .executes(context -> runExport(context.getSource(), List.of("zh_cn"))))
                        .then(Commands.literal("en_us")
                                .executes(context -> runExport(context.getSource(), List.of("en_us"))))
                        .then(Commands.literal("both")
                                .executes(context -> runExport(context.getSource(), ALL_LANGUAGES)))));
    }

    /**
     * Returns 1 on success and 0 when the exporter throws IOException; Brigadier uses this as the
     * command result.
     */
    private static int runExport(CommandSourceStack source, List<String> languages) {
        Path outputDir = FMLPaths.GAMEDIR.get().resolve("moddeps-export");
        try {
            ModDependencyExporter.ExportResult result = ModDependencyExporter.export(outputDir, languages);
            // Passing false keeps these success lines from being broadcast to other operators.
            source.sendSuccess(() -> Component.translatable("commands.modrequired.moddeps.export.success.directory", result.outputDirectory().toAbsolutePath().toString()), false);
            source.sendSuccess(() -> Component.translatable("commands.modrequired.moddeps.export.success.languages", String.join(", ", result.languageCodes())), false);
            source.sendSuccess(() -> Component.translatable("commands.modrequired.moddeps.export.success.files", String.join(", ", result.fileNames())), false);
            return 1;
        } catch (IOException exception) {
            ModRequired.LOGGER.error("Failed to export mod dependency files", exception);
            // The exception message is inserted into the failure text so the player sees the
            // cause; the full stack trace goes only to the log.
            source.sendFailure(Component.translatable("commands.modrequired.moddeps.export.failure", exception.getMessage()));
            return 0;
        }
    }
}
