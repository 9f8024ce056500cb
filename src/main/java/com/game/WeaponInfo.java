/*
 * Loads a fixed table of 51 weapon records from the /weapon.bin resource and looks them up by
 * 1-based id. Each record is its own WeaponInfo instance that holds that weapon's stats.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class WeaponInfo extends Item2 {
    public int requiredLevel;
    public int attackMin;
    public int attackMax;
    public int defenseBonus;
    public int critDamageBonus;
    public int blockRate;
    public int damageBonus;
    public int hpBonus;
    public int mpBonus;
    public byte critRate;
    private WeaponInfo[] weapons;

    /**
     * Calling this again keeps the array but replaces every entry with freshly read records. A
     * read error is printed and stops loading at that record, leaving it partly filled and later
     * entries as they were (null on a first load).
     */
    public final void loadWeapons() {
        if (this.weapons == null) {
            this.weapons = new WeaponInfo[51];
        }

        InputStream inputStream = this.getClass().getResourceAsStream("/weapon.bin");
        DataInputStream dataInputStream = new DataInputStream(inputStream);

        try {
            for(int i = 0; i < this.weapons.length; ++i) {
                this.weapons[i] = new WeaponInfo();
                // Fields are read in exactly this order and width (bytes, UTF strings, 4-byte
                // ints), so any change to the file layout must be mirrored here.
                this.weapons[i].id = dataInputStream.readByte();
                this.weapons[i].name = dataInputStream.readUTF();
                this.weapons[i].type = dataInputStream.readByte();
                this.weapons[i].requiredLevel = dataInputStream.readByte();
                this.weapons[i].description = dataInputStream.readUTF();
                this.weapons[i].price = dataInputStream.readInt();
                this.weapons[i].prestigePrice = dataInputStream.readInt();
                this.weapons[i].attackMin = dataInputStream.readInt();
                this.weapons[i].attackMax = dataInputStream.readInt();
                this.weapons[i].defenseBonus = dataInputStream.readByte();
                this.weapons[i].critDamageBonus = dataInputStream.readByte();
                this.weapons[i].blockRate = dataInputStream.readInt();
                this.weapons[i].damageBonus = dataInputStream.readInt();
                this.weapons[i].hpBonus = dataInputStream.readInt();
                this.weapons[i].mpBonus = dataInputStream.readByte();
                this.weapons[i].critRate = dataInputStream.readByte();
                // Trailing separator byte per record
                dataInputStream.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Id 1 maps to index 0. Id 0, or an id above 51, throws ArrayIndexOutOfBoundsException, and a
     * call before loadWeapons throws NullPointerException.
     */
    public final WeaponInfo getItem(int id) {
        return this.weapons[id - 1];
    }
}
