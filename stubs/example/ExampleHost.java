// Example host, standing in for the game and its loader: it loads the mod as NeoForge's client
// loader does, then runs commands read from standard input, one a line, and prints every reply.
// Arguments: [--permission N] <mods.json> <game directory> <player name>; N defaults to 4.
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import com.fenbevio.modrequired.ModRequired;
import com.fenbevio.modrequired.ModRequiredClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforgespi.language.IModInfo;

public class ExampleHost {
    public record InstalledMod(String modId, String displayName, String version, List<Dependency> dependencies)
        implements IModInfo {
        public String getModId() { return modId; }
        public String getDisplayName() { return displayName; }
        public String getVersion() { return version; }
        public List<Dependency> getDependencies() { return dependencies; }
    }

    public record Dependency(String modId, String type, String versionRange, String ordering, String side)
        implements IModInfo.ModVersion {
        public String getModId() { return modId; }
        public String getType() { return type; }
        public String getVersionRange() { return versionRange; }
        public String getOrdering() { return ordering; }
        public String getSide() { return side; }
    }

    public static void main(String[] args) throws IOException {
        int permission = 4;
        List<String> rest = Arrays.asList(args);
        if (!rest.isEmpty() && rest.get(0).equals("--permission")) {
            permission = Integer.parseInt(rest.get(1));
            rest = rest.subList(2, rest.size());
        }
        if (rest.size() != 3) {
            System.err.println("usage: [--permission N] <mods.json> <game directory> <player name>");
            System.exit(2);
        }

        try (Reader reader = Files.newBufferedReader(Path.of(rest.get(0)))) {
            // The installed mods are read from a JSON list of records here, where the real loader
            // builds its mod list from each mod's own metadata.
            ModList.get().setMods(new Gson().fromJson(reader, new TypeToken<List<InstalledMod>>() { }.getType()));
        }
        FMLPaths.loadAbsolutePaths(Path.of(rest.get(1)));
        new Minecraft(new User(rest.get(2)));

        new ModRequired();
        ModContainer container = new ModContainer();
        new ModRequiredClient(container);
        IEventBus modBus = new EventBus();
        // Only this one class is checked and registered, by hand and on the mod bus, in place of
        // the loader's scan for annotated subscriber classes.
        if (Arrays.asList(ModRequiredClient.class.getAnnotation(EventBusSubscriber.class).value()).contains(Dist.CLIENT)) {
            modBus.register(ModRequiredClient.class);
        }
        modBus.post(new FMLClientSetupEvent());

        // The parent screen is null here, where the game passes its mod list screen.
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null);
        System.out.println("config screen: " + screen.getClass().getName());

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Commands are registered once, before input is read, rather than each time the game loads
        // its commands.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack source = new CommandSourceStack(permission,
            (success, message) -> System.out.println((success ? "success: " : "failure: ") + message));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println("> " + line + " returned " + dispatcher.execute(line, source));
            } catch (CommandSyntaxException exception) {
                System.out.println("command error: " + exception.getMessage());
            }
        }
    }
}
