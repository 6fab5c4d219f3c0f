// Stand-in for LDLib2's TreeBuilder (builds a TreeNode tree with a branch stack; Menu builds menus of icon+label → action).
package com.lowdragmc.lowdraglib2.gui.util;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Tuple;

public class TreeBuilder<K, V> {
    private final TreeNode<K, V> root;
    private final Deque<TreeNode<K, V>> stack = new ArrayDeque<>();

    public TreeBuilder(K rootKey) {
        root = new TreeNode<>(rootKey, null);
        stack.push(root);
    }

    /** The branch entries are currently added to. */
    public ITreeNode<K, V> peek() {
        return stack.peek();
    }

    public TreeBuilder<K, V> leaf(K key, V content) {
        stack.element().addContent(key, content);
        return this;
    }

    public TreeNode<K, V> build() {
        return root;
    }

    /** Keys are (icon or null, label); content is the action run when the entry is picked. */
    public static class Menu extends TreeBuilder<Tuple<IGuiTexture, Component>, Runnable> {
        public Menu() {
            super(new Tuple<>(null, Component.empty()));
        }

        public static Menu start() {
            return new Menu();
        }

        /** The label is a translation key. */
        public Menu leaf(String key, Runnable action) {
            return leaf(null, key, action);
        }

        public Menu leaf(IGuiTexture icon, String key, Runnable action) {
            leaf(new Tuple<>(icon, Component.translatable(key)), action);
            return this;
        }
    }
}
