/*
 * Exposes StageUtil to KubeJS server and client scripts under the global name ViScriptStageUtil,
 * while other script types get no binding.
 */
package com.welnenia.compat;

import com.welnenia.stage.StageUtil;

import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptType;

/**
 *  这里注册了一些静态类
 * <p>
 *  类的功能见对应类的注释
 */
public class ViScriptLibJSPlugin implements KubeJSPlugin {
    @Override
    public void registerBindings(BindingRegistry bindings) {
        if (bindings.type() == ScriptType.SERVER || bindings.type() == ScriptType.CLIENT) {
            bindings.add("ViScriptStageUtil", StageUtil.class);
        }
    }
}
