// Stand-in for LDLib2's ITreeNode (a keyed tree node that may carry content, e.g. a menu entry).
package com.lowdragmc.lowdraglib2.gui.util;

import java.util.List;

public interface ITreeNode<K, V> {
    K getKey();

    /** Null for a branch. */
    V getContent();

    List<ITreeNode<K, V>> getChildren();
}
