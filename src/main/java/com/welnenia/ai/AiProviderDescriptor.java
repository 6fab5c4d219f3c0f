package com.welnenia.ai;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * What a knowledge provider offers: its operations and the JSON schema of its requests.
 */
public record AiProviderDescriptor(ResourceLocation id, int schemaVersion, String description,
                                   List<String> operations, JsonObject schema) {
    public AiProviderDescriptor {
        operations = List.copyOf(operations);
    }
}
