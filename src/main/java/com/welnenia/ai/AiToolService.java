/*
 * Gathers AI tool providers from the AI_TOOL_PROVIDERS registry and looks one up by id.
 */
package com.welnenia.ai;

import com.lowdragmc.lowdraglib2.registry.AutoRegistry;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegister;
import com.welnenia.ViScriptLibRegistries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class AiToolService {
    private AiToolService() {
    }

    /**
     * Calls every registered supplier on each invocation, drops null results and returns an
     * unmodifiable snapshot in registry iteration order.
     */
    public static Collection<AiToolProvider> providers() {
        List<AiToolProvider> result = new ArrayList<>();
        for (AutoRegistry.Holder<LDLRegister, AiToolProvider, Supplier<AiToolProvider>> holder :
                ViScriptLibRegistries.AI_TOOL_PROVIDERS) {
            AiToolProvider provider = holder.value().get();
            if (provider != null) {
                result.add(provider);
            }
        }
        return List.copyOf(result);
    }

    public static Optional<AiToolProvider> find(ResourceLocation id) {
        if (id == null) {
            return Optional.empty();
        }
        // A null id yields empty rather than throwing; when several providers share an id, the
        // first in registry order wins.
        return providers().stream().filter(provider -> id.equals(provider.id())).findFirst();
    }
}
