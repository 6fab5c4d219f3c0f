// Stand-in for LDLib2's SearchComponent (a value box with a search popup listing candidates); search runs synchronously.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.lowdragmc.lowdraglib2.utils.search.IResultHandler;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Tree: this → [valueLabel, popup → [searchField, candidates → one element per result]]. A click on
 * the value label shows the popup; typing in searchField calls onSearchWordChanged, which asks the
 * search UI and lists each result (class __search_candidate__); clicking one selects it and hides.
 */
public class SearchComponent<T> extends UIElement {
    public final TextElement valueLabel = new TextElement();
    public final UIElement popup = new UIElement();
    public final TextField searchField = new TextField();
    public final UIElement candidates = new UIElement();
    private ISearchUI<T> searchUI;
    private UIElementProvider<T> candidateUIProvider;
    private T value;
    private boolean open;

    public interface ISearchUI<T> {
        String resultText(T value);

        void onResultSelected(@Nullable T value);

        void search(String word, IResultHandler<T> handler);
    }

    public SearchComponent() {
        setElementName("search");
        valueLabel.addEventListener("click", event -> show());
        popup.addClass("__search_popup__").setDisplay(false);
        searchField.setTextResponder(this::onSearchWordChanged);
        popup.addChildren(searchField, candidates);
        addChildren(valueLabel, popup);
    }

    public SearchComponent<T> setSearchUI(ISearchUI<T> searchUI) {
        this.searchUI = searchUI;
        return this;
    }

    public SearchComponent<T> setCandidateUIProvider(UIElementProvider<T> provider) {
        candidateUIProvider = provider;
        return this;
    }

    /** With notify, the search UI's onResultSelected is told. */
    public void setValue(@Nullable T value, boolean notify) {
        this.value = value;
        valueLabel.setText(value == null || searchUI == null ? Component.empty() : Component.literal(searchUI.resultText(value)));
        if (notify && searchUI != null) searchUI.onResultSelected(value);
    }

    public boolean isOpen() {
        return open;
    }

    /** Opens the popup with an empty search word; stays closed without a search UI or when inactive. */
    public void show() {
        if (open || searchUI == null || !isActive()) return;
        open = true;
        popup.setDisplay(true);
        searchField.setText("");
        searchField.focus();
        onSearchWordChanged("");
    }

    public void hide() {
        if (!open) return;
        open = false;
        popup.setDisplay(false);
        clearCandidates();
    }

    /** Lists the search UI's results for the word (only while open). */
    protected void onSearchWordChanged(String word) {
        if (!open) return;
        clearCandidates();
        searchUI.search(word, this::addCandidate);
    }

    private void addCandidate(T result) {
        var shown = candidateUIProvider != null ? candidateUIProvider.createUI(result)
                : new TextElement().setText(Component.literal(searchUI.resultText(result)));
        var candidate = new UIElement().addClass("__search_candidate__").addChild(shown);
        candidate.addEventListener("click", event -> {
            setValue(result, true);
            hide();
        });
        candidates.addChild(candidate);
    }

    private void clearCandidates() {
        for (var child : List.copyOf(candidates.getChildren()).reversed()) candidates.removeChild(child);
    }
}
