/*
 * Keeps three categories of 55 byte slots, pairing an item id with a count, and id 0 marks an
 * empty slot. The add methods stack onto the first slot already holding the id, or else fill the
 * first empty slot. The remove methods count a slot down and clear it once it would reach zero.
 * getItemName resolves categories 0 and 1 through two item tables and category 2 through a third
 * table by slot.
 */
package com.game;

public final class Inventory {
   byte[][] slotIds;
   byte[][] counts;

   public Inventory() {
      this.slotIds = new byte[3][55];
      this.counts = new byte[3][55];
   }

   /**
    * Only the first slot holding the id is counted up, because itemId is zeroed after a match. For
    * example, id 5 already in slot 3 raises counts[0][3], while an unseen id goes into the first
    * empty slot with count 1. With no empty slot the item is not stored, and id 0 does nothing.
    */
   public final void addPotion(int itemId) {
      int i;
      for(i = 0; i < this.slotIds[0].length; ++i) {
         if (this.slotIds[0][i] == itemId && itemId != 0) {
            ++this.counts[0][i];
            itemId = 0;
         }
      }

      if (itemId != 0) {
         for(i = 0; i < this.slotIds[0].length; ++i) {
            if (this.slotIds[0][i] == 0) {
               this.slotIds[0][i] = (byte)itemId;
               ++this.counts[0][i];
               return;
            }
         }

      }
   }

   /**
    * Works like addPotion, but on category 1.
    */
   public final void addToStash(int itemId) {
      int i;
      for(i = 0; i < this.slotIds[1].length; ++i) {
         if (this.slotIds[1][i] == itemId && itemId != 0) {
            ++this.counts[1][i];
            itemId = 0;
         }
      }

      if (itemId != 0) {
         for(i = 0; i < this.slotIds[1].length; ++i) {
            if (this.slotIds[1][i] == 0) {
               this.slotIds[1][i] = (byte)itemId;
               ++this.counts[1][i];
               return;
            }
         }

      }
   }

   /**
    * Each slot holding the id loses one. A slot at count 1 or below is cleared to id 0 and count
    * 0.
    */
   public final void removeFromBag(int itemId) {
      for(int i = 0; i < this.slotIds[0].length; ++i) {
         if (this.slotIds[0][i] == itemId) {
            if (this.counts[0][i] > 1) {
               --this.counts[0][i];
            } else {
               this.counts[0][i] = 0;
               this.slotIds[0][i] = 0;
            }
         }
      }

   }

   public final void removeFromStash(int itemId) {
      for(int i = 0; i < this.slotIds[0].length; ++i) {
         if (this.slotIds[1][i] == itemId) {
            if (this.counts[1][i] > 1) {
               --this.counts[1][i];
            } else {
               this.counts[1][i] = 0;
               this.slotIds[1][i] = 0;
            }
         }
      }

   }

   /**
    * Category 0 names come from GameData.items and category 1 names from GameData.equipTable.
    * Category 2 is tested by count rather than id and named from GameData.specialItems by slot.
    * Empty slots and other categories give null.
    */
   public final String getItemName(int category, int slot) {
      String name = null;
      switch(category) {
      case 0:
         if (this.slotIds[category][slot] != 0) {
            name = GameData.items.getItem(this.slotIds[category][slot]).name;
         }
         break;
      case 1:
         if (this.slotIds[category][slot] != 0) {
            name = GameData.equipTable.getItem(this.slotIds[category][slot]).name;
         }
         break;
      case 2:
         if (this.counts[category][slot] != 0) {
            name = GameData.specialItems[slot].name;
         }
      }

      return name;
   }
}
