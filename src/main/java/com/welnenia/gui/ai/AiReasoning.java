/*
 * Writes a requested reasoning effort into a request body after checking it against the levels
 * each protocol and model accept.
 */
package com.welnenia.gui.ai;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

public final class AiReasoning {
    public static final List<String> VALUES = List.of("default", "none", "minimal", "low", "medium", "high", "xhigh", "max");

    private AiReasoning() {}

    public static void apply(JsonObject body, boolean anthropic, String model, String effort) {
        // "default" leaves the body untouched. An unknown value throws before the model is
        // considered.
        if ("default".equals(effort)) return;
        if (!VALUES.contains(effort)) throw new IllegalArgumentException("welnenia.ai.error.reasoning_effort");
        var resolved = model.toLowerCase(Locale.ROOT);
        // The model name is matched case-insensitively, either exactly or followed by a hyphen
        // suffix. Such models throw when the anthropic flag is set and accept only low, high and
        // max.
        if (resolved.equals("glm-5.3") || resolved.startsWith("glm-5.3-")) {
            if (anthropic) throw new IllegalArgumentException("welnenia.ai.error.reasoning_glm_protocol");
            if (!List.of("low", "high", "max").contains(effort)) {
                throw new IllegalArgumentException("welnenia.ai.error.reasoning_glm_level");
            }
        }
        if (anthropic) {
            if (!List.of("low", "medium", "high", "xhigh", "max").contains(effort)) {
                throw new IllegalArgumentException("welnenia.ai.error.reasoning_anthropic_level");
            }
            // Reuses an existing output_config object so its other keys survive.
            var output = body.has("output_config") ? body.getAsJsonObject("output_config") : new JsonObject();
            output.addProperty("effort", effort);
            body.add("output_config", output);
        } else body.addProperty("reasoning_effort", effort);
    }
}
