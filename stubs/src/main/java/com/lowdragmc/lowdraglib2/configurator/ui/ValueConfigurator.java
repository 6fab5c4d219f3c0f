// Stand-in for LDLib2's ValueConfigurator (a configurator bound to a getter and a setter), small working replacement for this project.
package com.lowdragmc.lowdraglib2.configurator.ui;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Keeps the shown value; user edits go through setValue(value, true), which calls the setter.
 * With forceUpdate the getter is polled every tick so outside changes show up.
 */
public abstract class ValueConfigurator<T> extends Configurator {
    protected final Supplier<T> supplier;
    protected final Consumer<T> onUpdate;
    protected final T defaultValue;
    protected final boolean forceUpdate;
    protected T value;

    protected ValueConfigurator(String name, Supplier<T> supplier, Consumer<T> onUpdate, T defaultValue,
                                boolean forceUpdate) {
        super(name);
        this.supplier = supplier;
        this.onUpdate = onUpdate;
        this.defaultValue = defaultValue;
        this.forceUpdate = forceUpdate;
        T current = supplier.get();
        this.value = current == null ? defaultValue : current;
    }

    /** Sets the value; with notify the setter is called and the enclosing group is told. */
    public void setValue(T newValue, boolean notify) {
        T target = newValue == null ? defaultValue : newValue;
        boolean changed = !Objects.equals(value, target);
        value = target;
        if (changed) onValueUpdate(target);
        if (notify) {
            onUpdate.accept(target);
            notifyChanged();
        }
    }

    /** Updates the shown value without calling the setter. */
    protected abstract void onValueUpdate(T newValue);

    @Override
    public void screenTick() {
        super.screenTick();
        if (forceUpdate) {
            T current = supplier.get();
            if (current != null && !Objects.equals(current, value)) {
                value = current;
                onValueUpdate(current);
            }
        }
    }
}
