package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class EnemyTable {
    private Player2[] enemies;

    public final void load() {
        if (this.enemies == null) {
            this.enemies = new Player2[30];
        }

        InputStream in = this.getClass().getResourceAsStream("/enemy.bin");
        DataInputStream data = new DataInputStream(in);

        for (int i = 0; i < this.enemies.length; ++i) {
            try {
                this.enemies[i] = new Player2();
                this.enemies[i].id = data.readByte();
                this.enemies[i].name = data.readUTF();
                this.enemies[i].animId = data.readByte();
                this.enemies[i].maxHp = data.readInt();
                this.enemies[i].attack = data.readInt();
                this.enemies[i].defense = data.readInt();
                this.enemies[i].speed = data.readInt();
                this.enemies[i].level = data.readByte();
                this.enemies[i].rarity = data.readByte();
                this.enemies[i].expReward = data.readInt();
                this.enemies[i].score = data.readInt();
                this.enemies[i].coins = data.readInt();
                this.enemies[i].range = data.readByte();
                this.enemies[i].size = data.readByte();
                this.enemies[i].frameCount = data.readByte();
                this.enemies[i].attackPhase = data.readByte();
                this.enemies[i].attackStep = data.readByte();
                this.enemies[i].hitCooldown = data.readByte();
                this.enemies[i].jumpPhase = data.readByte();
                this.enemies[i].lookDir = data.readByte();
                this.enemies[i].ammo = data.readByte();
                this.enemies[i].weaponIndex = data.readByte();
                this.enemies[i].hpBar = data.readByte();
                this.enemies[i].hp = this.enemies[i].maxHp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final Player2 getEnemy(int id) {
        return this.enemies[id - 1];
    }
}
