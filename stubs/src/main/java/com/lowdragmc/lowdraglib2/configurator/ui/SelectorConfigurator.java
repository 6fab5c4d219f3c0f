// Stand-in for LDLib2's SelectorConfigurator (a drop-down selector bound to a getter/setter), small working replacement for this project.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** The mapping gives each candidate's translation key, shown translated in the selector. */
public class SelectorConfigurator<T> extends ValueConfigurator<T> {
    public final Selector<T> selector = new Selector<>();

    public SelectorConfigurator(String name, Supplier<T> supplier, Consumer<T> onUpdate, T defaultValue,
                                boolean forceUpdate, List<T> candidates, Function<T, String> mapping) {
        super(name, supplier, onUpdate, defaultValue, forceUpdate);
        selector.setCandidates(candidates);
        selector.setCandidateUIProvider(UIElementProvider.<T>text(candidate -> Component.translatable(mapping.apply(candidate))));
        selector.setSelected(value, false);
        selector.setOnValueChanged(selected -> setValue(selected, true));
        addChild(selector);
    }

    @Override
    protected void onValueUpdate(T newValue) {
        selector.setSelected(newValue, false);
    }
}
