// Stand-in for KubeJS's ScriptManager: loads the plugins named in kubejs.plugins.txt and runs script code on Rhino.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public final class ScriptManager {
    private static List<KubeJSPlugin> plugins;

    /** The plugins listed (one class name a line, '#' comments) in every kubejs.plugins.txt on the classpath; loaded once. */
    public static synchronized List<KubeJSPlugin> plugins() {
        if (plugins != null) return plugins;
        List<KubeJSPlugin> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(ScriptManager.class.getClassLoader().getResources("kubejs.plugins.txt"))) {
                try (var in = url.openStream()) {
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                        String name = line.replaceAll("#.*", "").trim();
                        if (!name.isEmpty()) found.add((KubeJSPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load KubeJS plugin", e);
        }
        return plugins = List.copyOf(found);
    }

    /** Runs {@code code} as a script of {@code type} (a fresh scope with the plugins' bindings and {@code globals}); returns its value, Java objects unwrapped. */
    public static Object evaluate(ScriptType type, String code, Map<String, Object> globals) {
        try (Context cx = Context.enter()) {
            Scriptable scope = cx.initStandardObjects();
            BindingRegistry bindings = new BindingRegistry(type, scope);
            plugins().forEach(plugin -> plugin.registerBindings(bindings));
            globals.forEach((name, value) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope)));
            Object result = cx.evaluateString(scope, code, type.name().toLowerCase() + "_script", 1, null);
            return result instanceof Wrapper wrapper ? wrapper.unwrap() : result;
        }
    }
}
