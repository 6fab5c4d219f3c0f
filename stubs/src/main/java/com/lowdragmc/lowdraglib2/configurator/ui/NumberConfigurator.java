// Stand-in for LDLib2's NumberConfigurator (a numeric text field with a range, bound to a getter/setter), small working replacement for this project.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Typed text that is not a number is ignored; numbers are clamped into the range. */
public class NumberConfigurator extends ValueConfigurator<Number> {
    public final TextField textField = new TextField();
    private double min = -Double.MAX_VALUE;
    private double max = Double.MAX_VALUE;

    public NumberConfigurator(String name, Supplier<Number> supplier, Consumer<Number> onUpdate,
                              Number defaultValue, boolean forceUpdate) {
        super(name, supplier, onUpdate, defaultValue, forceUpdate);
        textField.setText(format(value));
        textField.setTextResponder(this::onTyped);
        addChild(textField);
    }

    public NumberConfigurator setRange(Number min, Number max) {
        this.min = min.doubleValue();
        this.max = max.doubleValue();
        return this;
    }

    private void onTyped(String text) {
        double parsed;
        try {
            parsed = Double.parseDouble(text.trim());
        } catch (NumberFormatException exception) {
            return;
        }
        double clamped = Math.clamp(parsed, min, max);
        Number number = defaultValue instanceof Double || defaultValue instanceof Float || clamped != Math.rint(clamped)
                ? (Number) clamped : (Number) (long) clamped;
        if (number.doubleValue() != value.doubleValue()) setValue(number, true);
    }

    private static String format(Number number) {
        double d = number.doubleValue();
        return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
    }

    @Override
    protected void onValueUpdate(Number newValue) {
        if (!format(newValue).equals(textField.getText())) textField.setText(format(newValue));
    }
}
