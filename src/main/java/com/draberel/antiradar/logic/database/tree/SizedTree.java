/*
 * Wraps a Tree and keeps an item count beside it. rebuildTree updates both the tree and the count,
 * while item listing, root access and radius queries pass straight to the wrapped tree.
 */
package com.draberel.antiradar.logic.database.tree;

import com.draberel.antiradar.logic.location.core.Coord;

import java.util.List;

public class SizedTree<T> {
    private final Tree<T> underlyingTree;

    public SizedTree() {
        underlyingTree = new Tree<>();
        count = 0;
    }

    public List<T> getAllItems() {
        return underlyingTree.getAllItems();
    }

    public void setRoot(TreeNode<T> root) {
        underlyingTree.setRoot(root);
    }

    public TreeNode<T> getRoot() {
        return underlyingTree.getRoot();
    }

    /**
     * Count and root are set independently, so after setRoot the count matches only if the caller
     * also sets it.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    void setExtractCoordFromItemHandler(Tree.ExtractCoordFromItemHandler<T> handler) {
        underlyingTree.setExtractCoordFromItemHandler(handler);
    }

    public List<T> itemsNearCoordinate(Coord coord, double radius) {
        return underlyingTree.itemsNearCoord(coord, radius);
    }

    public void rebuildTree(List<T> items) {
        underlyingTree.rebuildTree(items);
        // The count is the input list's size, regardless of how many items the build actually
        // placed in the tree.
        count = items.size();
    }

    private int count;
}
