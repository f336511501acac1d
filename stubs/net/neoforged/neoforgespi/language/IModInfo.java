// Stand-in for NeoForge (not served by any reachable registry): a mod's declared information. Version,
// type, range, ordering and side are plain text here, as the mod reads each with String.valueOf.
package net.neoforged.neoforgespi.language;

import java.util.List;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getVersion();

    List<? extends ModVersion> getDependencies();

    interface ModVersion {
        String getModId();

        String getType();

        String getVersionRange();

        String getOrdering();

        String getSide();
    }
}
