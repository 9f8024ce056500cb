/*
 * Loads 30 enemy stat records from the /enemy.bin resource into Player2 objects and returns them
 * by 1-based id. load must run before getEnemy. Records are read one after another with no index,
 * so the order and width of every read must match the file byte for byte.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class EnemyTable {
    private Player2[] enemies;

    public final void load() {
        if (this.enemies == null) {
            // The array is created only once; later loads overwrite the same slots.
            this.enemies = new Player2[30];
        }

        InputStream in = this.getClass().getResourceAsStream("/enemy.bin");
        DataInputStream data = new DataInputStream(in);

        // readByte takes one byte, readInt four big-endian bytes, and readUTF a two-byte length
        // followed by modified UTF-8.
        for (int i = 0; i < this.enemies.length; ++i) {
            try {
                // The object exists before any read, so a failing record leaves a partly filled
                // Player2, not null; the exception is printed and the loop goes on to the next
                // slot.
                this.enemies[i] = new Player2();
                this.enemies[i].roleId = data.readByte();
                this.enemies[i].name = data.readUTF();
                this.enemies[i].spriteId = data.readByte();
                this.enemies[i].maxHp = data.readInt();
                this.enemies[i].attackMin = data.readInt();
                this.enemies[i].defense = data.readInt();
                this.enemies[i].attackMax = data.readInt();
                this.enemies[i].level = data.readByte();
                this.enemies[i].critRate = data.readByte();
                this.enemies[i].exp = data.readInt();
                this.enemies[i].gold = data.readInt();
                this.enemies[i].prestige = data.readInt();
                this.enemies[i].critDamage = data.readByte();
                this.enemies[i].damageBonus = data.readByte();
                this.enemies[i].prestigeChance = data.readByte();
                this.enemies[i].skillId = data.readByte();
                this.enemies[i].skillRate = data.readByte();
                this.enemies[i].dropItem = data.readByte();
                this.enemies[i].dropItemRate = data.readByte();
                this.enemies[i].dropEquip1 = data.readByte();
                this.enemies[i].dropEquip1Rate = data.readByte();
                this.enemies[i].dropEquip2 = data.readByte();
                this.enemies[i].dropEquip2Rate = data.readByte();
                // Each enemy starts at full health.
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

    /**
     * Ids are 1-based: id 1 maps to slot 0, so valid ids run from 1 to 30.
     */
    public final Player2 getEnemy(int id) {
        return this.enemies[id - 1];
    }
}
