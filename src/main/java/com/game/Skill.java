package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Skill {
   byte id, level, tier, flags;
   String name, description;
   int price, power, cooldown;
   byte targetType, element;
   private Skill[] skills;

   public final void loadSkills() {
      if (this.skills == null) {
         this.skills = new Skill[62];
      }

      InputStream in;
      DataInputStream stream = new DataInputStream(in = this.getClass().getResourceAsStream("/skill.bin"));

      for(int i = 0; i < this.skills.length; ++i) {
         try {
            this.skills[i] = new Skill();
            this.skills[i].id = stream.readByte();
            this.skills[i].name = stream.readUTF();
            stream.readByte();
            this.skills[i].description = stream.readUTF();
            this.skills[i].price = stream.readInt();
            this.skills[i].level = stream.readByte();
            this.skills[i].cooldown = stream.readInt();
            this.skills[i].targetType = stream.readByte();
            this.skills[i].element = stream.readByte();
            this.skills[i].power = stream.readInt();
            stream.readByte();
            this.skills[i].tier = stream.readByte();
            this.skills[i].flags = stream.readByte();
         } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
         }
      }
   }

   public final Skill getSkill(int id) {
      return this.skills[id-1];
   }
}
