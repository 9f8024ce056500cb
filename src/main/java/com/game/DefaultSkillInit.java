/*
 * Constructing it writes ids 1 to 4 into the first four category-2 slots of the first role's
 * inventory; the counts there stay 0.
 */
package com.game;

public final class DefaultSkillInit {
   public DefaultSkillInit() {
      GameData.roles[0].inventory.slotIds[2][0] = 1;
      GameData.roles[0].inventory.slotIds[2][1] = 2;
      GameData.roles[0].inventory.slotIds[2][2] = 3;
      GameData.roles[0].inventory.slotIds[2][3] = 4;
   }
}
