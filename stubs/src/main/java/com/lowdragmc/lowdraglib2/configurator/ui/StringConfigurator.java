// Stand-in for LDLib2's StringConfigurator (a text field bound to a string getter/setter), small working replacement for this project.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class StringConfigurator extends ValueConfigurator<String> {
    public final TextField textField = new TextField();

    public StringConfigurator(String name, Supplier<String> supplier, Consumer<String> onUpdate,
                              String defaultValue, boolean forceUpdate) {
        super(name, supplier, onUpdate, defaultValue, forceUpdate);
        textField.setText(value);
        textField.setTextResponder(text -> {
            if (!Objects.equals(text, value)) setValue(text, true);
        });
        addChild(textField);
    }

    @Override
    protected void onValueUpdate(String newValue) {
        if (!Objects.equals(textField.getText(), newValue)) textField.setText(newValue);
    }
}
