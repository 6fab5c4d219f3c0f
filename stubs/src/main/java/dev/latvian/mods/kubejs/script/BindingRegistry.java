// Stand-in for KubeJS's BindingRegistry (plugins put global names into a script type's Rhino scope).
package dev.latvian.mods.kubejs.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** {@code scope} is the top-level scope the scripts of {@code type} run in. */
public record BindingRegistry(ScriptType type, Scriptable scope) {
    /** A class is bound as its static members (like a JS namespace); anything else as a wrapped value. */
    public void add(String name, Object value) {
        Object wrapped = value instanceof Class<?> javaClass ? new NativeJavaClass(scope, javaClass) : Context.javaToJS(value, scope);
        ScriptableObject.putProperty(scope, name, wrapped);
    }
}
