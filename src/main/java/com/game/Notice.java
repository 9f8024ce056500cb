/*
 * An Item2 whose full constructor sets type 5.
 */
package com.game;

public final class Notice extends Item2 {
    public Notice() {
    }

    public Notice(byte id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = 5;
    }
}
