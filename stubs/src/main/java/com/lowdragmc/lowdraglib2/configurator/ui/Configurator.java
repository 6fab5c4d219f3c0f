// Stand-in for LDLib2's Configurator (one labelled row of the inspector/settings panel), small working replacement for this project.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import net.minecraft.network.chat.Component;

public class Configurator extends UIElement {
    protected final String name;
    public final TextElement label = new TextElement();
    protected String tips;

    public Configurator(String name) {
        this.name = name;
        addClass("__configurator__");
        if (!name.isEmpty()) {
            label.setText(name);
            addChild(label);
        }
    }

    public String getName() {
        return name;
    }

    public Configurator setTips(String tips) {
        this.tips = tips;
        label.style(style -> style.tooltips(Component.translatable(tips)));
        return this;
    }

    /** Tells the enclosing groups that a value was edited by the user. */
    protected void notifyChanged() {
        for (var parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ConfiguratorGroup group && group.getChangeListener() != null) {
                group.getChangeListener().run();
                return;
            }
        }
    }
}
