/*
 * Holds global game state in static fields and builds it at start. initGame reads the stage list
 * from /mapset.bin into the children of a root TreeNode. It then loads the weapon, item, skill and
 * enemy tables, creates empty role and enemy arrays, a one-slot party and twenty special-item
 * notices, and sets GameScreen's starting state. resumeGame instead flags a save load and hands
 * control to GameScreen.startGame. findByType searches the npcs array, which is assigned outside
 * this class and must be set before the call.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import unnamed.TileMap;

public final class GameData {
    public static String recordName = "rms";
    public static RecordStore recordStore = null;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static TileMap map;
    public static TreeNode stageTable;
    static WeaponInfo equipTable;
    static Item items;
    static Skill skillTable;
    static EnemyTable enemyTable;
    public static int[] savedX;
    public static int[] savedY;
    public static int[] savedFrames;
    public static ShopPanel eventPanel;
    public static int attackOffset = 80;
    public static int flySpeed = 10;
    public static Role[] party;
    public static Sprite statusSprite;
    public static Sprite bossSprite;
    public static short frameMillis = 60;
    public static short fps = 100;
    public static String mapPath = "/map/";
    public static String scriptPathPrefix = "/ms/mss";
    public static int scriptFile = 1;
    public static int resumeScriptFile = 1;
    public static int panelX = 32;
    public static int panelY = 56;
    public static Notice[] specialItems;
    public static int prestige = 0;
    public static int achievement = 0;
    public static byte bonusMode = 0;
    public static Role[] roles;
    public static Player2[] enemies;
    public static byte bonusRate = 30;
    public static byte monsterAttackOffset = 100;
    public static byte drinkChances = 1;
    public static int specialChanceBase = 10;
    public static int specialChancePerLevel = 2;
    public static int textOffset = 20;
    public static Npc[] npcs;
    public static Monster[] monsters;
    public static boolean altVersion = false;
    public static boolean logoEnabled = true;
    public static String platformUrl = "http://server.example/gamecms/go/jpgd";
    public static short screenWidth = 240;
    public static short screenHeight = 320;

    public static void initGame() {
        savedX = new int[3];
        savedY = new int[3];
        savedFrames = new int[3];
        stageTable = new TreeNode();
        TreeNode root = stageTable;
        if (root.children == null) {
            // The 23 child slots fix how many stage records are read from /mapset.bin.
            root.children = new TreeNode[23];
        }
        TreeNode[] nodes = root.children;
        // The stream is opened through the root's class, and records are read in file order, so
        // child i holds the i-th record.
        InputStream is = root.getClass().getResourceAsStream("/mapset.bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = new TreeNode();
                TreeNode node = nodes[i];
                // Each record starts with a byte that is read and dropped. It is followed by the
                // name in modified UTF-8, a type byte and a level byte.
                dis.readByte();
                node.name = dis.readUTF();
                node.typeId = dis.readByte();
                node.level = dis.readByte();
                // the level read from the file is overridden
                node.level = 1;
            }
        }catch (Exception e) {
            // A read failure ends the loop. The failing child is left partly filled, later
            // children stay null, and the stream is still closed below.
            e.printStackTrace();
        }
        try {
            is.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Each table is constructed and then filled by its own load method before the next one is
        // built.
        equipTable = new WeaponInfo();
        equipTable.loadWeapons();
        items = new Item();
        items.loadItems();
        skillTable = new Skill();
        skillTable.loadSkills();
        enemyTable = new EnemyTable();
        enemyTable.load();
        map = new TileMap();
        // Roles and enemies start as empty arrays rather than null, so loops over them run zero
        // times until they are replaced.
        roles = new Role[0];
        enemies = new Player2[0];
        eventPanel = new ShopPanel();
        party = new Role[1];
        // Each of the twenty notices gets an id byte one greater than its index, for example
        // specialItems[4] has id 5, followed by a name and a description.
        specialItems = new Notice[20];
        specialItems[0] = new Notice((byte) 1, "普通酒曲", "酿酒材料");
        specialItems[1] = new Notice((byte) 2, "精品酒曲", "酿酒材料");
        specialItems[2] = new Notice((byte) 3, "极品酒曲", "酿酒材料");
        specialItems[3] = new Notice((byte) 4, "传奇酒曲", "酿酒材料");
        specialItems[4] = new Notice((byte) 5, "过期伤药", "人生难免有意外，意外的时候用意外的药往往产生意外的效果");
        specialItems[5] = new Notice((byte) 6, "军用酒壶", "军人用的酒壶，材质应该比较特殊，对你来说完全废品，没什么效果，老黑如是说");
        specialItems[6] = new Notice((byte) 7, "九酝春酒", "祝千秋所赠，皇帝级别的享受");
        specialItems[7] = new Notice((byte) 8, "解雇赔偿单", "老黑的把戏，看上去没什么用了");
        specialItems[8] = new Notice((byte) 9, "十二月贴", "李白准备送给杜甫的帖子，不过貌似没送成");
        specialItems[9] = new Notice((byte) 10, "洋河大曲", "给可敬的门卫先生");
        specialItems[10] = new Notice((byte) 11, "龙门十二品", "杜芝仪的回忆，最好不要轻易卖了");
        specialItems[11] = new Notice((byte) 12, "秋露寒枝", "王昌龄等着你救命");
        specialItems[12] = new Notice((byte) 13, "武侯佩剑", "四神器之一");
        specialItems[13] = new Notice((byte) 14, "月影沉壁", "四神器之一");
        specialItems[14] = new Notice((byte) 15, "霓裳羽衣", "四神器之一");
        specialItems[15] = new Notice((byte) 16, "玄天铃", "四神器之一");
        specialItems[16] = new Notice((byte) 17, "洛河神志", "进入天山仙界必备法阵");
        specialItems[17] = new Notice((byte) 18, "御赐钥匙", "略");
        specialItems[18] = new Notice((byte) 19, "玄宗秘史", "很可疑的奖励");
        specialItems[19] = new Notice((byte) 20, "一块骨头", "看上没什么特别的");
        // Sets the GameScreen starting state for a new game; loadingSave is cleared here, the
        // opposite of what resumeGame sets.
        GameScreen.subState = 1;
        GameScreen.controlMode = 0;
        GameScreen.scriptEntry = 3;
        GameScreen.loadingSave = false;
    }

    public static void resumeGame() {
        // The flag must be set before startGame runs so that the start is handled as a save load.
        GameScreen.loadingSave = true;
        GameScreen.startGame();
    }

    public static Npc findByType(int type) {
        // Returns the first npc whose spotId equals the argument, or null when none matches. This
        // requires npcs to be non-null with no null entries.
        for (int i = 0; i < GameData.npcs.length; i++) {
            if (GameData.npcs[i].spotId == type) {
                return GameData.npcs[i];
            }
        }
        return null;
    }
}
