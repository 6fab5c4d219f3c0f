package com.welnenia;

import com.lowdragmc.lowdraglib2.registry.AutoRegistry;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegister;
import com.welnenia.ai.AiToolProvider;
import com.welnenia.register.ICommand;
import com.welnenia.stage.PlayerStages;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The mod's registries: the player stage attachment, and the command and AI tool registries filled
 * from {@code @LDLRegister} classes.
 */
public final class ViScriptLibRegistries {
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, ViScriptLib.MOD_ID);

    /**
     * Saved with PlayerStages.CODEC, kept through death, and sent to the owning client with
     * PlayerStages.STREAM_CODEC whenever it changes.
     */
    public static final Supplier<AttachmentType<PlayerStages>> STAGES = ATTACHMENT_TYPES.register("stages",
            () -> AttachmentType.builder(PlayerStages::new)
                    .serialize(PlayerStages.CODEC)
                    .copyOnDeath()
                    .sync(PlayerStages.STREAM_CODEC)
                    .build());

    public static final AutoRegistry<LDLRegister, ICommand, Supplier<ICommand>> COMMANDS =
            AutoRegistry.ldlRegister("welnenia:command", ICommand.class);

    public static final AutoRegistry<LDLRegister, AiToolProvider, Supplier<AiToolProvider>> AI_TOOL_PROVIDERS =
            AutoRegistry.ldlRegister("welnenia:ai_knowledge_provider", AiToolProvider.class);

    private ViScriptLibRegistries() {
    }

    static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }
}
