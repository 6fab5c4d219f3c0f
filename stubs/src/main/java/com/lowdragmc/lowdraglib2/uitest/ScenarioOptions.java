// Stand-in for LDLib2's ScenarioOptions: what a UI scenario needs from the runner (world, GUI scale, timeouts, tags).
package com.lowdragmc.lowdraglib2.uitest;

import java.util.List;

public final class ScenarioOptions {
    private boolean requiresWorld;
    private int guiScale;
    private long defaultTimeoutMs = 10_000;
    private long scenarioTimeoutMs = 60_000;
    private List<String> tags = List.of();

    public ScenarioOptions requiresWorld(boolean value) {
        requiresWorld = value;
        return this;
    }

    /** 0 keeps the client's own GUI scale. */
    public ScenarioOptions guiScale(int value) {
        guiScale = value;
        return this;
    }

    /** Time limit of each waiting step (waitUntil, awaitElement, awaitModularUI). */
    public ScenarioOptions defaultTimeoutMs(long value) {
        defaultTimeoutMs = value;
        return this;
    }

    public ScenarioOptions scenarioTimeoutMs(long value) {
        scenarioTimeoutMs = value;
        return this;
    }

    public ScenarioOptions tags(String... values) {
        tags = List.of(values);
        return this;
    }

    public boolean requiresWorld() {
        return requiresWorld;
    }

    public long defaultTimeoutMs() {
        return defaultTimeoutMs;
    }

    public long scenarioTimeoutMs() {
        return scenarioTimeoutMs;
    }
}
