/*
 * Loads a fixed table of 16 item records from the /goods.bin classpath resource and looks them up
 * by 1-based id. loadItems must run before getItem, because getItem reads the array that loadItems
 * creates.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Item extends Item2 {
    byte effectType;
    int percent;
    int amount;
    private Item[] items;

    public Item() {
    }

    public final void loadItems() {
        if (items == null) {
            this.items = new Item[16];
        }

        InputStream resourceAsStream = getClass().getResourceAsStream("/goods.bin");
        DataInputStream dis = new DataInputStream(resourceAsStream);
        try {
            // Each record is read in a fixed order: byte id, two UTF strings, byte effect type,
            // three big-endian ints (percent, amount, price), then byte type.
            for (int k = 0; k < this.items.length; k++) {
                this.items[k] = new Item();
                this.items[k].id = dis.readByte();
                this.items[k].name = dis.readUTF();
                this.items[k].description = dis.readUTF();
                this.items[k].effectType = dis.readByte();
                this.items[k].percent = dis.readInt();
                this.items[k].amount = dis.readInt();
                this.items[k].price = dis.readInt();
                this.items[k].type = dis.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            resourceAsStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Item getItem(int id) {
        // Ids 1 to 16 map to indexes 0 to 15; id 16, for example, returns items[15], and id 0 or
        // below returns null.
        if (id > this.items.length) {
            return null;
        }
        if (id - 1 >= 0) {
            return this.items[(id - 1)];
        }
        return null;
    }
}
