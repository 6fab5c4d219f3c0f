package com.welnenia.ai;

import java.util.UUID;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

/**
 * The revision of the server's data, renewed on every data-pack reload so that cursors issued
 * before it are refused.
 */
@EventBusSubscriber(modid = "welnenia")
public final class AiEnvironment {
    private static volatile String revision = UUID.randomUUID().toString();

    private AiEnvironment() {
    }

    public static String revision() {
        return revision;
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A sync without a player is a reload for everyone; a joining player changes no data.
        if (event.getPlayer() == null) {
            revision = UUID.randomUUID().toString();
        }
    }
}
