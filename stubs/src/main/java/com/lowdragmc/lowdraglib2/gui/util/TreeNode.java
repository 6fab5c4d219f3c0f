// Stand-in for LDLib2's TreeNode (children kept by key in insertion order; adding an existing key replaces that entry in place).
package com.lowdragmc.lowdraglib2.gui.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNode<K, V> implements ITreeNode<K, V> {
    private final K key;
    private final V content;
    private final Map<K, TreeNode<K, V>> children = new LinkedHashMap<>();

    public TreeNode(K key, V content) {
        this.key = key;
        this.content = content;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getContent() {
        return content;
    }

    @Override
    public List<ITreeNode<K, V>> getChildren() {
        return new ArrayList<>(children.values());
    }

    /** Adds (or replaces, keeping its place) the leaf under key. */
    public TreeNode<K, V> addContent(K key, V content) {
        var node = new TreeNode<K, V>(key, content);
        children.put(key, node);
        return node;
    }
}
