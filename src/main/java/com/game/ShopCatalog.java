/*
 * Holds eight shop offers as parallel arrays with the same index: names, descriptions, a tier byte
 * (all 2 at first) and a count per offer. selected is static, so all instances share one
 * selection.
 */
package com.game;

public final class ShopCatalog {
   public String[] itemNames = new String[]{"金钱购买", "购买等级", "会伤套装", "防御套装", "会心套装", "攻击套装", "正版验证", "全体复活"};
   public String[] itemDescriptions = new String[]{"您囊中羞涩了吗？不用急！我们立即送您8888元宝，这还不算完，我们还额外赠送你10个极品仙药，让您战斗无忧，轻松游戏！", "我们立即提升您队伍中所有人物5级，还额外赠送你10个极品仙药！让您从此变强大！不再杯具！让您轻松虐怪，暴打BOSS！", " 会伤神级套装！让您获得百分之N百的暴击伤害!还额外赠送你10个极品仙药！让您从此变强大！不再杯具！", "防御神级套装！作为一个神级MT必备!还额外赠送你10个极品仙药！", "会心神级套装！最高限度的提高会心几率！暴击无处不在!还额外赠送你10个极品仙药！", "攻击神级套装！神马都是浮云，攻击高才是王道!还额外赠送你10个极品仙药！", " 任孤桐会经历什么精彩的故事呢？一切好戏尽在之后！我们马上为您揭晓答案。", "一失手成千古恨！英雄岂能在此末路？不光让您原地满血满状态复活，还额外赠送你10个极品仙药，包您永生不死！"};
   public static byte selected;
   public byte gold = 0;
   public byte[] tiers = new byte[]{2, 2, 2, 2, 2, 2, 2, 2};
   public byte[] counts = new byte[8];
   public String title;
   public String subtitle;
}
