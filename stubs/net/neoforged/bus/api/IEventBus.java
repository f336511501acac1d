// Stand-in for NeoForge (not served by any reachable registry): the members this mod and the example host call.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /**
     * Adds the class's static methods marked with SubscribeEvent, each for its parameter's type.
     */
    void register(Class<?> subscriber);

    void post(Event event);
}
