/*
 * Skill is both one skill record and the holder of the whole table. loadSkills reads 62 records
 * from /skill.bin in a fixed field order, and get looks them up by a 1-based id.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Skill {
   byte id, level, bonusValue, flags;
   String name, description;
   int cost, power, hate;
   byte targetType, bonusType, effectId, screenEffect;
   /**
    * Filled only on the instance that calls loadSkills; the records stored in it leave their own
    * table null.
    */
   private Skill[] skills;

   public final void loadSkills() {
      // An existing array is reused, so a second load overwrites its entries in place.
      if (this.skills == null) {
         this.skills = new Skill[62];
      }

      InputStream in;
      DataInputStream stream = new DataInputStream(in = this.getClass().getResourceAsStream("/skill.bin"));

      for(int i = 0; i < this.skills.length; ++i) {
         // Fields must be read in the file's exact order. An exception is printed and the loop
         // moves to the next index, reading from wherever the stream stopped.
         try {
            this.skills[i] = new Skill();
            this.skills[i].id = stream.readByte();
            this.skills[i].name = stream.readUTF();
            this.skills[i].effectId = stream.readByte();
            this.skills[i].description = stream.readUTF();
            this.skills[i].cost = stream.readInt();
            this.skills[i].level = stream.readByte();
            this.skills[i].hate = stream.readInt();
            this.skills[i].targetType = stream.readByte();
            this.skills[i].bonusType = stream.readByte();
            this.skills[i].power = stream.readInt();
            this.skills[i].screenEffect = stream.readByte();
            this.skills[i].bonusValue = stream.readByte();
            this.skills[i].flags = stream.readByte();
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

   public final Skill get(int id) {
      // Ids are 1-based: get(1) returns skills[0], so valid ids run from 1 to 62.
      return this.skills[id-1];
   }
}
