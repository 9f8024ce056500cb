package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class WeaponInfo extends Item2 {
    public int category;
    public int damage;
    public int range;
    public int burstCount;
    public int shotsPerBurst;
    public int cost;
    public int ammoCapacity;
    public int reloadTime;
    public int armorPiercing;
    public byte accuracy;
    private WeaponInfo[] weapons;

    public final void loadWeapons() {
        if (this.weapons == null) {
            this.weapons = new WeaponInfo[51];
        }

        InputStream inputStream = this.getClass().getResourceAsStream("/weapon.bin");
        DataInputStream dataInputStream = new DataInputStream(inputStream);

        try {
            for(int i = 0; i < this.weapons.length; ++i) {
                this.weapons[i] = new WeaponInfo();
                this.weapons[i].kind = dataInputStream.readByte();
                this.weapons[i].name = dataInputStream.readUTF();
                this.weapons[i].hpBonus = dataInputStream.readByte();
                this.weapons[i].category = dataInputStream.readByte();
                this.weapons[i].description = dataInputStream.readUTF();
                this.weapons[i].attackBonus = dataInputStream.readInt();
                this.weapons[i].defenseBonus = dataInputStream.readInt();
                this.weapons[i].damage = dataInputStream.readInt();
                this.weapons[i].range = dataInputStream.readInt();
                this.weapons[i].burstCount = dataInputStream.readByte();
                this.weapons[i].shotsPerBurst = dataInputStream.readByte();
                this.weapons[i].cost = dataInputStream.readInt();
                this.weapons[i].ammoCapacity = dataInputStream.readInt();
                this.weapons[i].reloadTime = dataInputStream.readInt();
                this.weapons[i].armorPiercing = dataInputStream.readByte();
                this.weapons[i].accuracy = dataInputStream.readByte();
                // Trailing separator byte per record
                dataInputStream.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final WeaponInfo getWeapon(int i) {
        return this.weapons[i - 1];
    }
}
