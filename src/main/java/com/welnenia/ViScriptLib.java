package com.welnenia;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: registers its registries on the mod bus and its commands when the server
 * asks for them.
 */
@Mod(ViScriptLib.MOD_ID)
public final class ViScriptLib {
    public static final String MOD_ID = "welnenia";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public ViScriptLib(IEventBus modEventBus) {
        ViScriptLibRegistries.register(modEventBus);
        NeoForge.EVENT_BUS.addListener(ViScriptLib::registerCommands);
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        ViScriptLibRegistries.COMMANDS.forEach(holder -> holder.value().get()
                .register(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection()));
    }
}
