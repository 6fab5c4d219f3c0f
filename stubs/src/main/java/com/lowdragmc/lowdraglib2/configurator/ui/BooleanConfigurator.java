// Stand-in for LDLib2's BooleanConfigurator (a toggle bound to a boolean getter/setter), small working replacement for this project.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class BooleanConfigurator extends ValueConfigurator<Boolean> {
    public final Toggle toggle = new Toggle();

    public BooleanConfigurator(String name, Supplier<Boolean> supplier, Consumer<Boolean> onUpdate,
                               boolean defaultValue, boolean forceUpdate) {
        super(name, supplier, onUpdate, defaultValue, forceUpdate);
        toggle.setOn(value, false);
        toggle.setOnToggleChanged(on -> setValue(on, true));
        addChild(toggle);
    }

    @Override
    protected void onValueUpdate(Boolean newValue) {
        toggle.setOn(newValue, false);
    }
}
