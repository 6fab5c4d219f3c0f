// Stand-in for NeoForge's FML ModLoader: builds the @Mod classes with a mod event bus and joins the @EventBusSubscriber classes to the game bus.
package net.neoforged.fml;

import com.lowdragmc.lowdraglib2.utils.AnnotationScanner;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

public final class ModLoader {
    private static final Map<String, Object> MODS = new LinkedHashMap<>();
    private static boolean loaded;

    /** Loads every mod once (later calls do nothing); returns the mod instances by mod id. */
    public static synchronized Map<String, Object> loadMods() {
        if (loaded) return MODS;
        loaded = true;
        for (Class<?> type : AnnotationScanner.classesWith(Mod.class)) {
            IEventBus modBus = BusBuilder.builder().build();
            try {
                var constructor = type.getDeclaredConstructor(IEventBus.class);
                constructor.setAccessible(true);
                MODS.put(type.getAnnotation(Mod.class).value(), constructor.newInstance(modBus));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot build mod " + type.getName(), e);
            }
        }
        AnnotationScanner.classesWith(EventBusSubscriber.class).forEach(NeoForge.EVENT_BUS::register);
        return MODS;
    }
}
