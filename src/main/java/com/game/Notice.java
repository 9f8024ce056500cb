package com.game;

public final class Notice extends Item2 {
    public Notice() {
    }

    public Notice(byte id, String name, String description) {
        this.kind = id;
        this.name = name;
        this.description = description;
        this.hpBonus = 5;
    }
}
