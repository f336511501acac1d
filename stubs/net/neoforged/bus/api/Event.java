// Stand-in for NeoForge (not served by any reachable registry): the base of every event.
package net.neoforged.bus.api;

public abstract class Event {
}
