/*
 * Tree node; getChild takes a 1-based index into children.
 */
package com.game;

public final class TreeNode {
    public String name;
    int typeId;
    int level;
    TreeNode[] children;

    public final TreeNode getChild(int index) {
        return this.children[index - 1];
    }
}
