// Stand-in for LDLib2's editor MenuTab (a top-bar menu button whose entries are built as a tree), small working replacement for this project.
package com.lowdragmc.lowdraglib2.editor.ui.menu;

import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.util.ITreeNode;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Tuple;

/**
 * Clicking the tab builds the menu (default entries, then every registered creator) and shows it
 * in the editor; clicking again, or clicking an entry, closes it.
 */
public abstract class MenuTab extends Button {
    protected final Editor editor;
    private final List<BiConsumer<MenuTab, TreeBuilder.Menu>> menuCreators = new ArrayList<>();
    private UIElement openMenu;

    protected MenuTab(Editor editor) {
        this.editor = editor;
        addClass("__menu-tab__");
        setText(getComponent());
        setOnClick(event -> {
            if (isMenuOpen()) closeMenu();
            else openMenu();
        });
    }

    protected abstract TreeBuilder.Menu createDefaultMenu();

    protected abstract Component getComponent();

    public void registerMenuCreator(BiConsumer<MenuTab, TreeBuilder.Menu> creator) {
        menuCreators.add(creator);
    }

    public TreeBuilder.Menu createMenu() {
        var menu = createDefaultMenu();
        for (var creator : menuCreators) creator.accept(this, menu);
        return menu;
    }

    public boolean isMenuOpen() {
        return openMenu != null;
    }

    public void openMenu() {
        editor.closeMenus();
        openMenu = new UIElement().setElementName("menu").addClass("__menu__");
        fill(openMenu, createMenu().build());
        editor.addChild(openMenu);
    }

    public void closeMenu() {
        if (openMenu != null) editor.removeChild(openMenu);
        openMenu = null;
    }

    /** Each entry is a label; leaves run their action on click, branches hold a nested menu. */
    private void fill(UIElement container, ITreeNode<Tuple<IGuiTexture, Component>, Runnable> node) {
        for (var child : node.getChildren()) {
            var entry = new TextElement().setText(child.getKey().getB());
            entry.addClass("__menu-entry__");
            container.addChild(entry);
            if (child.getChildren().isEmpty()) {
                entry.addEventListener("click", event -> {
                    if (event.button != 0) return;
                    closeMenu();
                    if (child.getContent() != null) child.getContent().run();
                });
            } else {
                var sub = new UIElement().setElementName("menu").addClass("__menu__");
                fill(sub, child);
                container.addChild(sub);
            }
        }
    }
}
