package com.game;

public final class TreeNode {
    public String name;
    int typeId;
    int level;
    TreeNode[] children;

    public final TreeNode getChild(int index) {
        TreeNode child = this.children[index - 1];
        return child;
    }
}
