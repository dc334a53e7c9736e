package com.draberel.antiradar.logic.database.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A quadtree node: either four children or, as a leaf, its items. Both lists start empty, never
 * null, since the tree reads their sizes on every node.
 */
public class TreeNode<T> {
    private final Rect bounds;
    /**
     * Getters return the live lists, so changes made through them alter the node.
     */
    private List<TreeNode<T>> children = new ArrayList<>();
    private List<T> items = new ArrayList<>();

    public TreeNode(Rect bounds) {
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }

    public List<TreeNode<T>> getChildren() {
        return children;
    }

    /**
     * Replaces the list; passing null would break every reader of its size.
     */
    public void setChildren(List<TreeNode<T>> children) {
        this.children = children;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
