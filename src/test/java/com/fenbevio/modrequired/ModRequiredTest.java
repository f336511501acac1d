/*
 * Drives the mod the way the game would. The mod instance listens on the static game bus, and each
 * run posts RegisterCommandsEvent into a fresh dispatcher, then executes one command from a source
 * with a chosen permission level. Replies are recorded as success or failure plus their
 * translation key, so the tests check outcome and order without depending on translated text.
 * FMLPaths and ModList are reset before each test, with the game directory pointed at a temporary
 * folder. The last test builds the client class on its own container and mod bus, then checks its
 * config screen and its setup output.
 */
package com.fenbevio.modrequired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import example.ExampleHost.Dependency;
import example.ExampleHost.InstalledMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModRequiredTest {
    @TempDir
    Path gameDir;
    /**
     * Filled by the source's reply callback; JUnit creates a new test instance per test, so each
     * test starts with an empty list.
     */
    private final List<String> replies = new ArrayList<>();

    /**
     * Runs once for the whole class, because the listener it adds to NeoForge.EVENT_BUS stays
     * there for every later test, and each run posts to that same bus.
     */
    @BeforeAll
    static void load() {
        new ModRequired();
    }

    @BeforeEach
    void setUp() {
        // Exports land under the game directory, here the test's temporary folder, as
        // moddeps-export/language/file.
        FMLPaths.loadAbsolutePaths(gameDir);
        ModList.get().setMods(List.of(
            new InstalledMod("core", "Core", "1.0", List.of()),
            new InstalledMod("addon", "Addon", "2.0", List.of(new Dependency("core", "REQUIRED", "[1,)", "NONE", "BOTH")))));
    }

    /**
     * Returns the command's own result, and throws CommandSyntaxException when the dispatcher
     * finds no command the source is allowed to run.
     */
    private int run(int permissionLevel, String command) throws CommandSyntaxException {
        // Creates a fresh dispatcher per call and fills it by posting the event, so commands
        // registered in earlier runs never accumulate.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher.execute(command, new CommandSourceStack(permissionLevel,
            (success, message) -> replies.add((success ? "success " : "failure ") + message.key())));
    }

    @Test
    void exportWritesFourFilesPerLanguageAndRepliesThreeTimes() throws Exception {
        // A result of 1 means success; with no language argument, both zh_cn and en_us are
        // written.
        assertEquals(1, run(2, "moddeps export"));
        for (String language : List.of("zh_cn", "en_us")) {
            for (String file : List.of("moddeps.json", "moddeps.html", "moddeps.dot", "moddeps-summary.txt")) {
                assertTrue(Files.isRegularFile(gameDir.resolve("moddeps-export").resolve(language).resolve(file)), language + "/" + file);
            }
        }
        assertEquals(List.of(
            "success commands.modrequired.moddeps.export.success.directory",
            "success commands.modrequired.moddeps.export.success.languages",
            "success commands.modrequired.moddeps.export.success.files"), replies);
    }

    @Test
    void sourceBelowLevelTwoCannotRunIt() {
        // Level 2 runs the command in the other tests, but level 0 does not; the dispatcher
        // rejects the command before it runs, so nothing is replied.
        assertThrows(CommandSyntaxException.class, () -> run(0, "moddeps export"));
        assertTrue(replies.isEmpty());
    }

    @Test
    void writeFailureRepliesWithFailureAndReturnsZero() throws Exception {
        // A plain file where the export folder should be makes the write fail; the command is
        // expected to report one failure and return 0 rather than throw.
        Files.writeString(gameDir.resolve("moddeps-export"), "a plain file");
        assertEquals(0, run(2, "moddeps export en_us"));
        assertEquals(List.of("failure commands.modrequired.moddeps.export.failure"), replies);
    }

    @Test
    void clientRegistersConfigScreenAndLogsPlayerOnSetup() {
        // The client class registers an IConfigScreenFactory on the container, and that factory is
        // expected to build a ConfigurationScreen.
        ModContainer container = new ModContainer();
        new ModRequiredClient(container);
        assertInstanceOf(ConfigurationScreen.class,
            container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null));

        // Sets the static Minecraft instance whose user the setup listener reads.
        new Minecraft(new User("Alex"));
        IEventBus modBus = new EventBus();
        modBus.register(ModRequiredClient.class);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The setup output is expected on System.err; the stream is swapped in here and restored
        // in finally, so later tests keep the real one.
        System.setErr(new PrintStream(log, true));
        try {
            modBus.post(new FMLClientSetupEvent());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("HELLO FROM CLIENT SETUP"), log.toString());
        assertTrue(log.toString().contains("MINECRAFT NAME >> Alex"), log.toString());
    }
}
