package com.game;

public final class DefaultSkillInit {
   public DefaultSkillInit() {
      Game.heroes[0].inventory.slotIds[2][0] = 1;
      Game.heroes[0].inventory.slotIds[2][1] = 2;
      Game.heroes[0].inventory.slotIds[2][2] = 3;
      Game.heroes[0].inventory.slotIds[2][3] = 4;
   }
}
