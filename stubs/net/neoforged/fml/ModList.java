// Stand-in for NeoForge (not served by any reachable registry): the installed mods, filled by the host.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private List<IModInfo> mods = List.of();

    public static ModList get() {
        return INSTANCE;
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public void setMods(List<? extends IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }
}
