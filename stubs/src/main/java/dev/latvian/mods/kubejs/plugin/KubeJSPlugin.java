// Stand-in for KubeJS's KubeJSPlugin (a mod's hook into KubeJS, listed in kubejs.plugins.txt).
package dev.latvian.mods.kubejs.plugin;

import dev.latvian.mods.kubejs.script.BindingRegistry;

public interface KubeJSPlugin {
    /** Called once per script type when its scope is built. */
    default void registerBindings(BindingRegistry bindings) {
    }
}
