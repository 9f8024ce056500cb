package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import unnamed.TileMap;

public final class GameData {
    public static String recordStoreName = "rms";
    public static RecordStore recordStore = null;
    public static final Font defaultFont = Font.getFont(0, 0, 8);
    public static TileMap loader;
    public static TreeNode mapSet;
    static WeaponInfo mainMenu;
    static Item shopMenu;
    static Skill bagMenu;
    static EnemyTable recordPanel;
    public static int[] tierCounts;
    public static int[] tierLimits;
    public static int[] tierBonuses;
    public static ShopPanel wineShop;
    public static int maxStamina = 80;
    public static int startCount = 10;
    public static Role[] buyItems;
    public static Sprite cursorSprite;
    public static Sprite panelSprite;
    public static short frameDelay = 60;
    public static short frameLimit = 100;
    public static String mapPath = "/map/";
    public static String musicPath = "/ms/mss";
    public static int stage = 1;
    public static int difficulty = 1;
    public static int tileWidth = 32;
    public static int tileHeight = 56;
    public static Notice[] wineItems;
    public static int score = 0;
    public static int gold = 0;
    public static byte lastEvent = 0;
    public static Role[] sellItems;
    public static Player2[] npcs;
    public static byte energyMax = 30;
    public static byte hpMax = 100;
    public static byte turn = 1;
    public static Npc[] entries;
    public static Monster[] effects;
    public static boolean paused = false;
    public static boolean soundOn = true;
    public static String serverUrl = "http://server.example/gamecms/go/jpgd";
    public static short screenWidth = 240;
    public static short screenHeight = 320;

    public static void initGame() {
        tierCounts = new int[3];
        tierLimits = new int[3];
        tierBonuses = new int[3];
        mapSet = new TreeNode();
        TreeNode c = mapSet;
        if (c.children == null) {
            c.children = new TreeNode[23];
        }
        TreeNode[] p = c.children;
        InputStream is = c.getClass().getResourceAsStream("/mapset.bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            for (int i = 0; i < p.length; i++) {
                p[i] = new TreeNode();
                TreeNode pp = p[i];
                dis.readByte();
                pp.name = dis.readUTF();
                pp.typeId = dis.readByte();
                pp.level = dis.readByte();
                // the level read from the file is overridden
                pp.level = 1;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            is.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        mainMenu = new WeaponInfo();
        mainMenu.loadWeapons();
        shopMenu = new Item();
        shopMenu.loadItems();
        bagMenu = new Skill();
        bagMenu.loadSkills();
        recordPanel = new EnemyTable();
        recordPanel.load();
        loader = new TileMap();
        sellItems = new Role[0];
        npcs = new Player2[0];
        wineShop = new ShopPanel();
        buyItems = new Role[1];
        wineItems = new Notice[20];
        wineItems[0] = new Notice((byte) 1, "普通酒曲", "酿酒材料");
        wineItems[1] = new Notice((byte) 2, "精品酒曲", "酿酒材料");
        wineItems[2] = new Notice((byte) 3, "极品酒曲", "酿酒材料");
        wineItems[3] = new Notice((byte) 4, "传奇酒曲", "酿酒材料");
        wineItems[4] = new Notice((byte) 5, "过期伤药", "人生难免有意外，意外的时候用意外的药往往产生意外的效果");
        wineItems[5] = new Notice((byte) 6, "军用酒壶", "军人用的酒壶，材质应该比较特殊，对你来说完全废品，没什么效果，老黑如是说");
        wineItems[6] = new Notice((byte) 7, "九酝春酒", "祝千秋所赠，皇帝级别的享受");
        wineItems[7] = new Notice((byte) 8, "解雇赔偿单", "老黑的把戏，看上去没什么用了");
        wineItems[8] = new Notice((byte) 9, "十二月贴", "李白准备送给杜甫的帖子，不过貌似没送成");
        wineItems[9] = new Notice((byte) 10, "洋河大曲", "给可敬的门卫先生");
        wineItems[10] = new Notice((byte) 11, "龙门十二品", "杜芝仪的回忆，最好不要轻易卖了");
        wineItems[11] = new Notice((byte) 12, "秋露寒枝", "王昌龄等着你救命");
        wineItems[12] = new Notice((byte) 13, "武侯佩剑", "四神器之一");
        wineItems[13] = new Notice((byte) 14, "月影沉壁", "四神器之一");
        wineItems[14] = new Notice((byte) 15, "霓裳羽衣", "四神器之一");
        wineItems[15] = new Notice((byte) 16, "玄天铃", "四神器之一");
        wineItems[16] = new Notice((byte) 17, "洛河神志", "进入天山仙界必备法阵");
        wineItems[17] = new Notice((byte) 18, "御赐钥匙", "略");
        wineItems[18] = new Notice((byte) 19, "玄宗秘史", "很可疑的奖励");
        wineItems[19] = new Notice((byte) 20, "一块骨头", "看上没什么特别的");
        GameCommands.state = 1;
        GameCommands.mode = 0;
        GameCommands.phase = 3;
        GameCommands.refreshing = false;
    }

    public static void resumeGame() {
        GameCommands.refreshing = true;
        GameCommands.refresh();
    }

    public static Npc findByType(int type) {
        for (int i = 0; i < GameData.entries.length; i++) {
            if (GameData.entries[i].type == type) {
                return GameData.entries[i];
            }
        }
        return null;
    }
}
