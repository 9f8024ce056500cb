/*
 * Shared fields for item records: id, texts, two prices, type, count.
 */
package com.game;

public abstract class Item2 {
   public byte id;
   public String name;
   public String description;
   public int price;
   public int prestigePrice;
   public int type;
   public int count;
}
