// Stand-in for LDLib2's UIScenario: a UI test registered under ldlib2:ui_scenario; the runner configures, defines, then runs it.
package com.lowdragmc.lowdraglib2.uitest;

public interface UIScenario {
    void configure(ScenarioOptions options);

    void define(ScenarioBuilder builder);
}
