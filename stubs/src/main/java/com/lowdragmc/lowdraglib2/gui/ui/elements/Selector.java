// Stand-in for LDLib2's Selector (a drop-down picking one of several candidates); the list opens as a dialog, nothing is drawn.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * Tree: this → [selectedLabel]. A left click opens a Dialog (class __selector_dialog__) on the
 * ModularUI with one row per candidate: a label with the candidate's text whose first child
 * (class __selector_option__) covers the row. Clicking a row selects it, tells the listener and
 * closes the dialog; a press outside closes it.
 */
public class Selector<T> extends UIElement {
    public final TextElement selectedLabel = new TextElement();
    private List<T> candidates = List.of();
    private UIElementProvider<T> candidateUIProvider = value -> new TextElement().setText(Component.literal(String.valueOf(value)));
    private Consumer<T> onValueChanged = value -> {};
    private T selected;
    private Dialog dialog;
    private final SelectorStyle selectorStyle = new SelectorStyle();

    /** How many options the open list shows before it scrolls (kept only; nothing is drawn). */
    public static final class SelectorStyle {
        private int maxItemCount = 5;

        public SelectorStyle maxItemCount(int maxItemCount) {
            this.maxItemCount = maxItemCount;
            return this;
        }
    }

    public Selector<T> selectorStyle(Consumer<SelectorStyle> style) {
        style.accept(selectorStyle);
        return this;
    }

    public Selector() {
        setElementName("selector");
        addChild(selectedLabel);
        addEventListener("click", event -> {
            if (event.button == 0 && isInteractable() && (dialog == null || dialog.getParent() == null)) open();
        });
    }

    public Selector<T> setCandidates(List<T> candidates) {
        this.candidates = List.copyOf(candidates);
        return this;
    }

    public Selector<T> setCandidateUIProvider(UIElementProvider<T> provider) {
        candidateUIProvider = provider;
        setSelected(selected, false);
        return this;
    }

    public Selector<T> setOnValueChanged(Consumer<T> listener) {
        onValueChanged = listener;
        return this;
    }

    /** With notify (and a changed value), the listener gets the new value. */
    public Selector<T> setSelected(T value, boolean notify) {
        boolean changed = !Objects.equals(selected, value);
        selected = value;
        selectedLabel.setText(value == null ? Component.empty() : text(value));
        if (notify && changed) onValueChanged.accept(value);
        return this;
    }

    private Component text(T value) {
        return candidateUIProvider.createUI(value) instanceof TextElement label ? label.getText()
                : Component.literal(String.valueOf(value));
    }

    private void open() {
        var ui = getModularUI();
        if (ui == null) return;
        dialog = new Dialog();
        dialog.addClass("__selector_dialog__");
        for (var candidate : candidates) {
            var row = new TextElement().setText(text(candidate));
            row.addChild(new UIElement().addClass("__selector_option__").layout(layout -> layout.widthPercent(100).height(10)));
            row.addEventListener("click", event -> {
                dialog.close();
                setSelected(candidate, true);
            });
            dialog.addContent(row);
        }
        dialog.show(ui);
    }
}
