package com.welnenia.ai;

import net.minecraft.resources.ResourceLocation;

/**
 * A tool the AI assistant can reach through AiToolService, registered in
 * ViScriptLibRegistries.AI_TOOL_PROVIDERS.
 */
public interface AiToolProvider {
    ResourceLocation id();
}
