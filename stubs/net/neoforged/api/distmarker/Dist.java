// Stand-in for NeoForge (not served by any reachable registry): the physical sides.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
