/*
 * Runs an in-game shop screen drawn on a MIDP Graphics canvas, covering item, equipment and
 * reputation purchases, selling from the inventory, and brewing. open chooses a page and fills
 * entries from the GameData tables. After that, render draws whichever of the six states is
 * current, update animates the equipment arrows, and handleKey moves the cursor and carries out
 * trades. Trades edit shared game state directly: the first role's gold, its inventory slot and
 * count arrays, and GameData.prestige. render and handleKey share the cursor, quantity and popup
 * fields, and render also sets insufficient, which handleKey reads before raising a quantity. open
 * or loadSellItems must fill entries before any list state is drawn or handled.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel
{
    /**
     * Horizontal shift of the two arrows in the equipment view. update counts it from 0 up to 6
     * and then drops it back to 0, and render draws the arrows at x 50 - imageOffset and 180 +
     * imageOffset. Each arrow therefore drifts up to 6 px outward and then snaps back.
     */
    private int imageOffset = 0;
    /**
     * Loaded once by the constructor and drawn only in the equipment view.
     */
    private Image arrowImage;
    
    /**
     * Inventory row that settleTrade stacks purchases into. It is reassigned at the start of every
     * slot search, so its value between calls carries no meaning.
     */
    private int category;
    
    /**
     * Screen that render, update and handleKey dispatch on, holding one of the STATE_ constants.
     * Its default of 0 is the buy/sell/exit menu.
     */
    private byte state;
    /**
     * Step inside the brewing screen. It is 0 while browsing recipes and 1 while the confirm
     * prompt shows, then holds a result code until the next fire press. No other state reads it.
     */
    private byte subState;
    
    /**
     * Cursor in the three-row buy/sell/exit menu, range 0..2. After a pageType 5 purchase it is
     * reused as a 0/1 toggle.
     */
    private int selectedRow;
    /**
     * Page number given to open. handleKey checks it for 4, to leave through BattleScreen.goBack,
     * and for 5, to add an extra step after a purchase. The brewing back key resets it to 0.
     */
    private int pageType;
    /**
     * True while the sell-quantity popup is open. It switches the sell list's keys from browsing
     * to quantity editing.
     */
    private boolean sellConfirm = false;
    
    /**
     * Units to buy. settleTrade charges amount times the unit price and zeroes it afterwards on
     * every branch that finds a slot. A value of 0 blocks every purchase path.
     */
    private int amount;
    /**
     * Units to sell in the sell popup. handleKey keeps it between 0 and the selected entry's
     * count.
     */
    private int quantity;
    
    /**
     * Index into entries of the highlighted entry. The list renderers also derive the scroll
     * window from it, so it must stay below entries.length, or below itemCount on the sell list.
     */
    private int selectedIndex;
    /**
     * Rows drawn per page: the list length capped at 5. Several key handlers treat 0 as an empty
     * list and refuse to open a popup.
     */
    private int visibleCount;

    /**
     * Brewing material texts, read at the same index as entries. Only open's brewing page fills
     * it, and the friend-choice back key clears it.
     */
    private String[] descriptions;
    
    /**
     * List currently shown; open, loadPotions and loadSellItems replace it. The elements are the
     * objects handed out by GameData, and for the GameData.specialItems slots they are that
     * array's own objects, so field writes such as prestigePrice land on them.
     */
    private Item2[] entries;
    
    /**
     * True while the quantity popup (item list) or the confirm prompt (equipment view) is showing.
     */
    private boolean confirming = false;
    /**
     * Set by settleTrade once goods are credited. The item-list popup then shows its success box,
     * and keys wait for fire to clear it.
     */
    private boolean done = false;
    /**
     * Equipment view only: the confirm prompt was accepted and the price was affordable. The next
     * fire press completes the purchase.
     */
    private boolean bought = false;
    /**
     * Written by render on every frame the item-list popup shows, and read by handleKey to stop
     * the right key raising amount. Example: gold 50, price 20, amount 3 gives 60 > 50, so it is
     * true and right does nothing. Left lowers amount to 2, and the next frame clears it.
     */
    private boolean insufficient;
    /**
     * When true, prices come from prestigePrice and payment is taken from GameData.prestige
     * instead of the first role's gold. open turns it on only for pageType 3, and the back-key
     * paths clear it.
     */
    private boolean usesReputation = false;
    /**
     * Used after a pageType 5 purchase: the first fire press sets it, and the second resets the
     * whole popup.
     */
    private boolean flagged = false;
    
    private DefaultSkillInit brewer;
    
    private String title;
    private String goldLabel;
    
    /**
     * Panel origin copied from GameData at construction and again on every open. A change to the
     * GameData values shows up only from the next open.
     */
    private int panelX;
    private int panelY;
    /**
     * Number of occupied inventory slots found by loadSellItems. It is also the count of filled
     * cells in the 45-cell sell array and bounds sell-list navigation.
     */
    private int itemCount;
    
    /**
     * Values are used only as switch labels. open sets states 0, 1 and 5 directly, and handleKey
     * moves between 0, 1 and 2.
     */
    private static final byte STATE_TYPE_MENU = 0;
    private static final byte STATE_ITEM_LIST = 1;
    private static final byte STATE_SELL_LIST = 2;
    private static final byte STATE_EQUIPMENT_CHOICE = 3;
    private static final byte STATE_FRIEND_CHOICE = 4;
    private static final byte STATE_BREW_CHOICE = 5;

    /**
     * Only loads the arrow and the panel origin. entries stays null until open or loadSellItems
     * runs, so only the default menu state can be drawn before then.
     */
    public ShopPanel()
    {
        this.arrowImage = BaseCanvas.loadImage("/arrow.png");
        this.panelX = GameData.panelX;
        this.panelY = GameData.panelY;
    }
    
    /**
     * Prepares one shop page. pageType 0..6 picks the stock, title and starting state, and stockId
     * matters only for pages 0 and 1. It does not clear selectedIndex, amount or the popup flags;
     * the back-key paths in handleKey reset those before control leaves the shop.
     */
    public final void open(int pageType, int stockId)
    {
        // Re-read every time so the panel follows the current GameData origin.
        this.panelX = GameData.panelX;
        this.panelY = GameData.panelY;
        this.pageType = pageType;
        // Cleared first so that only the reputation page below turns prestige pricing back on.
        this.usesReputation = false;
        
        switch (pageType)
        {
            // Eight consumables from GameData.items, and stockId 0, 1 or 2 chooses which ids. Any
            // other stockId leaves all eight cells null.
            case 0: // ITEM PAGE
                int index;
                entries = new Item2[8];
                
                switch (stockId)
                {
                    case 0:
                        this.entries[0] = GameData.items.getItem(1);
                        this.entries[1] = GameData.items.getItem(2);
                        this.entries[2] = GameData.items.getItem(3);
                        this.entries[3] = GameData.items.getItem(4);
                        this.entries[4] = GameData.items.getItem(5);
                        this.entries[5] = GameData.items.getItem(6);
                        this.entries[6] = GameData.items.getItem(11);
                        this.entries[7] = GameData.items.getItem(12);
                        break;
                    
                    case 1:
                        this.entries[0] = GameData.items.getItem(2);
                        this.entries[1] = GameData.items.getItem(3);
                        this.entries[2] = GameData.items.getItem(5);
                        this.entries[3] = GameData.items.getItem(7);
                        this.entries[4] = GameData.items.getItem(8);
                        this.entries[5] = GameData.items.getItem(10);
                        this.entries[6] = GameData.items.getItem(11);
                        this.entries[7] = GameData.items.getItem(12);
                        break;
                    
                    case 2:
                        this.entries[0] = GameData.items.getItem(3);
                        this.entries[1] = GameData.items.getItem(4);
                        this.entries[2] = GameData.items.getItem(5);
                        this.entries[3] = GameData.items.getItem(8);
                        this.entries[4] = GameData.items.getItem(9);
                        this.entries[5] = GameData.items.getItem(10);
                        this.entries[6] = GameData.items.getItem(11);
                        this.entries[7] = GameData.items.getItem(12);
                        break;
                }
                
                // Starts on the buy/sell/exit menu so the player chooses a direction first.
                this.title = "物品";
                state = STATE_TYPE_MENU;
                break;
                
            // stockId 0 loads equipment ids 1..8, 1 loads ids 9..28 (index + 9 for index 0..19),
            // and 2 loads nine listed ids. Any other stockId leaves entries as the previous list
            // left it.
            case 1: // EQUIPMENT PAGE
                switch (stockId)
                {
                    case 0:
                        this.entries = new Item2[8];
                        
                        for (index = 0; index < 8; ++index)
                        {
                            this.entries[index] = GameData.equipTable.getItem(index + 1);
                        }
                        break;
                    
                    case 1:
                        this.entries = new Item2[20];
                        
                        for (index = 0; index < 20; ++index)
                        {
                            this.entries[index] = GameData.equipTable.getItem(index + 9);
                        }
                        break;
                    
                    case 2:
                        this.entries = new Item2[9];
                        this.entries[0] = GameData.equipTable.getItem(3);
                        this.entries[1] = GameData.equipTable.getItem(4);
                        this.entries[2] = GameData.equipTable.getItem(5);
                        this.entries[3] = GameData.equipTable.getItem(10);
                        this.entries[4] = GameData.equipTable.getItem(11);
                        this.entries[5] = GameData.equipTable.getItem(16);
                        this.entries[6] = GameData.equipTable.getItem(17);
                        this.entries[7] = GameData.equipTable.getItem(18);
                        this.entries[8] = GameData.equipTable.getItem(19);
                        break;
                }
                
                this.title = "装备";
                state = STATE_TYPE_MENU;
                break;
                
            // Same stock as page 5: loadPotions fills six entries.
            case 2: // CHIVALRY HALL
                this.loadPotions();
                this.title = "侠义堂";
                state = STATE_TYPE_MENU;
                break;
                
            // Twelve equipment ids 29..40 priced in prestige, plus two special items in cells 12
            // and 13, giving a length of 14.
            case 3: // REPUTATION
                usesReputation = true;
                this.entries = new Item2[14];
                
                for (index = 0; index < 12; index++)
                {
                    this.entries[index] = GameData.equipTable.getItem(index + 29);
                }
                
                // Writes prestigePrice 10 into the GameData.specialItems objects themselves, so
                // the value stays on them after the shop closes.
                this.entries[12] = GameData.specialItems[3];
                this.entries[12].prestigePrice = 10;
                this.entries[13] = GameData.specialItems[17];
                this.entries[13].prestigePrice = 10;
                this.title = "威望";
                state = STATE_TYPE_MENU;
                break;
                
            // Items 1..12, opened straight into the item list without the buy/sell menu. The back
            // key on this page returns through BattleScreen.goBack.
            case 4: // BATTLE
                entries = new Item2[12];
                
                for (index = 0; index < 12; index++)
                {
                    this.entries[index] = GameData.items.getItem(index + 1);
                }
                
                this.title = "战争";
                state = STATE_ITEM_LIST;
                break;
                
            case 5: // CHIVALRY HALL
                this.loadPotions();
                this.title = "侠义堂";
                state = STATE_TYPE_MENU;
                break;
                
            // Brewing page: one entry per recipe, with a matching material text shown under the
            // entry's own description.
            case 6: // BREWING
                this.title = "酿酒";
                brewer = new DefaultSkillInit();
                entries = new Item2[16];
                // The text at index i lists what recipe i + 1 consumes in handleKey. The four
                // material kinds it names map, in order, to inventory row 2 columns 0 to 3.
                // Example: text 1 asks for two of each of the first two kinds, matching recipe 2's
                // checks on columns 0 and 1.
                descriptions = new String[]
                {
                    "需要材料：普通酒曲*4",
                    "需要材料：普通酒曲*2  精品酒曲*2",
                    "需要材料：精品酒曲*2  极品酒曲*1",
                    "需要材料：普通酒曲*5  精品酒曲*1",
                    "需要材料：普通酒曲*10 精品酒曲*1  极品酒曲*2",
                    "需要材料：精品酒曲*5  极品酒曲*4",
                    "需要材料：普通酒曲*2",
                    "需要材料：普通酒曲*2  精品酒曲*1  极品酒曲*2",
                    "需要材料：精品酒曲*2  极品酒曲*2",
                    "需要材料：精品酒曲*2",
                    "需要材料：精品酒曲*3  极品酒曲*1",
                    "需要材料：精品酒曲*4  极品酒曲*3",
                    "需要材料：传奇酒曲*1",
                    "需要材料：普通酒曲*1  精品酒曲*2  极品酒曲*3  传奇酒曲*1",
                    "需要材料：传奇酒曲*1",
                    "需要材料：普通酒曲*1  精品酒曲*2  极品酒曲*3  传奇酒曲*1",
                    " 需要材料：传奇酒曲*1"
                };
                
                // Items 1..16; handleKey brews recipe selectedIndex + 1 for the highlighted entry.
                for (index = 0; index < 16; ++index)
                {
                    this.entries[index] = GameData.items.getItem(index + 1);
                }
                
                // Begins in recipe browsing with no prompt showing.
                subState = 0;
                state = STATE_BREW_CHOICE;
                break;
        }

        // Caps rows per page at 5. Example: eight item entries give 5, and the remaining three are
        // reached by scrolling. A three-entry list would show all 3.
        if (this.entries.length < 5)
        {
            this.visibleCount = this.entries.length;
            return;
        }

        this.visibleCount = 5;
    }
    
    
    /**
     * Draws the current state. Every box position is centred on GameData.screenWidth/screenHeight
     * or offset from panelX/panelY, and most popups are painted after the list so they overlay it.
     */
    public final void render(Graphics g)
    {
        switch (state)
        {
            // A 62x60 box centred on screen holding the buy, sell and exit rows, 17 px apart.
            case STATE_TYPE_MENU:
                g.setFont(GameData.font);
                g.setColor(20844);
                g.fillRect(GameData.screenWidth - 62 >> 1, GameData.screenHeight - 60 >> 1, 62, 60);

                g.setColor(1809396);
                // Highlight bar for selectedRow. Example: screenHeight 208 gives 74 + 4 + 17 *
                // row, that is 78, 95 and 112, which are exactly the label y values (144 / 2 + 6,
                // + 23, + 40) below.
                g.fillRect(GameData.screenWidth - 62 >> 1, (GameData.screenHeight - 60) / 2 + 4 + (selectedRow * 17), 62, 16);

                // Painted after the two fills so its frame lies over them.
                GameScreen.uiTheme.drawPanel(g, GameData.screenWidth - 66 >> 1, GameData.screenHeight - 64 >> 1, 66, 64, 51, 1809396, 2752511);
                g.setColor(0);

                // Shift binds after the addition, so x = ((70 - w) / 2 + screenWidth - 46) >> 1,
                // where w is the width of the fixed measuring string. Example: screenWidth 176, w
                // 24 gives (23 + 130) >> 1 = 76. All three labels use the same w, so they share
                // one x.
                GraphicsUtil.drawBitmapText(g, "买入", (70 - BitmapFont.getInstance().stringWidth("药品")) / 2 + (GameData.screenWidth - 46) >> 1, (GameData.screenHeight - 64) / 2 + 6, 20);
                GraphicsUtil.drawBitmapText(g, "卖出", (70 - BitmapFont.getInstance().stringWidth("药品")) / 2 + (GameData.screenWidth - 46) >> 1, (GameData.screenHeight - 64) / 2 + 23, 20);
                GraphicsUtil.drawBitmapText(g, "退出", (70 - BitmapFont.getInstance().stringWidth("药品")) / 2 + (GameData.screenWidth - 46) >> 1, (GameData.screenHeight - 64) / 2 + 40, 20);
                break;
                
            // Buy list: up to five name/price rows, the selected entry's description below, a
            // balance line, and the quantity or success popup on top.
            case STATE_ITEM_LIST:
                GameScreen.uiTheme.drawFrame(g);
                g.setFont(GameData.font);
                g.setColor(16049801);
                // Two fixed theme images at the panel's bottom corners.
                g.drawImage(GameScreen.uiTheme.images[38], panelX + 13, panelY + 187, 0);
                g.drawImage(GameScreen.uiTheme.images[39], panelX + 135, panelY + 187, 0);
         
                g.setColor(255);
                // Centres the title: half the screen width minus half the title width.
                GraphicsUtil.drawBitmapText(g, title, (GameData.screenWidth >> 1) - (BitmapFont.getInstance().stringWidth(title) >> 1), panelY - 6, 20);
                g.setColor(974828);
                g.fillRect(panelX + 10, panelY + 17, 156, 111);
                g.setColor(974828);
                g.fillRect(panelX + 10, panelY + 135, 156, 41);
                
                GameScreen.uiTheme.drawPanel(g, panelX + 8, panelY + 133, 160, 45, 51, 1809396, 2752511);
                // Below index 5 the window starts at entry 0 and the bar follows the cursor.
                // Otherwise the window ends at the cursor and the bar stays on the last row.
                if (selectedIndex < 5)
                {
                    g.setColor(1809396);
                    // 19 px row pitch; the bar starts 2 px above its row's text.
                    g.fillRect(panelX + 8, 16 + (panelY + (selectedIndex * 19)), 156, 18);
                    for (int row = 0; row < visibleCount; row++)
                    {
                        if (row != selectedIndex)
                        {
                            g.setColor(0);
                        } 
                        else
                        {
                            g.setColor(16777215);
                        }
                        
                        // Only the selected row is drawn in the contrasting colour.
                        GraphicsUtil.drawBitmapText(g, entries[row].name, panelX + 13, 18 + (panelY + (row * 19)), 20);
                       
                        // The price column shows gold price or prestige price with a different
                        // unit suffix, chosen by usesReputation.
                        if (!usesReputation)
                        {
                            GraphicsUtil.drawBitmapText(g, (new StringBuffer(String.valueOf(entries[row].price))).append("两").toString(), 113 + panelX, 18 + (panelY + (row * 19)), 20);
                        } 
                        else
                        {
                            GraphicsUtil.drawBitmapText(g, new StringBuffer(String.valueOf(entries[row].prestigePrice)).append("点").toString(), 113 + panelX, 18 + (panelY + (row * 19)), 20);
                        }
                    }
                } 
                else
                {
                    // Reached only when selectedIndex >= 5, which needs more than five entries, so
                    // visibleCount is 5 here and the bar sits on row slot 4.
                    g.setColor(1809396);
                    g.fillRect(panelX + 8, 16 + (panelY + ((visibleCount - 1) * 19)), 156, 18);
                    g.setColor(0);
                    // First row = selectedIndex - visibleCount + 1. Example: selectedIndex 7 shows
                    // entries 3..7, and entry 7 lands in slot 4 at panelY + 18 + 76 = panelY + 94.
                    for (int row = (selectedIndex - visibleCount) + 1; row < selectedIndex + 1; row++)
                    {
                        if (row != selectedIndex)
                        {
                            g.setColor(0);
                        }
                        else 
                        {
                            g.setColor(16777215);
                        }
                        
                        // Row slot is row minus the first shown row, so the window always fills
                        // slots 0..4.
                        GraphicsUtil.drawBitmapText(g, entries[row].name, panelX + 13, 18 + (panelY + ((row - ((selectedIndex - visibleCount) + 1)) * 19)), 20);
                        
                        if (!usesReputation)
                        {
                            GraphicsUtil.drawBitmapText(g, (new StringBuffer(String.valueOf(entries[row].price))).append("两").toString(), 113 + panelX, 18 + (panelY + ((row - ((selectedIndex - visibleCount) + 1)) * 19)), 20);
                        }
                        else
                        {
                            GraphicsUtil.drawBitmapText(g, new StringBuffer(String.valueOf(entries[row].prestigePrice)).append("点").toString(), 113 + panelX, 18 + (panelY + ((row - ((selectedIndex - visibleCount) + 1)) * 19)), 20);
                        }
                    }
                }
                
                // Rebuilt each frame so the balance reflects trades made since the last draw.
                if (!usesReputation)
                {
                    goldLabel = (new StringBuffer("拥有金钱：")).append(GameData.roles[0].gold).toString();
                }
                else
                {
                    goldLabel = (new StringBuffer("拥有威望：")).append(GameData.prestige).toString();
                }
                
                g.setColor(8402486);
                GraphicsUtil.drawBitmapText(g, goldLabel, GameData.screenWidth - BitmapFont.getInstance().stringWidth(goldLabel) >> 1, 112 + panelY, 20);
                // The list frame is drawn after the rows and bar so its border covers their edges.
                GameScreen.uiTheme.drawPanel(g, panelX + 8, panelY + 15, 160, 115, 51, 1809396, 2752511);
                // Wraps the selected entry's description into a 150x40 area at the bottom panel.
                GraphicsUtil.drawWrappedText(g, entries[selectedIndex].description, panelX + 13, 137 + panelY, 150, 40, 0);
                
                // Quantity popup: a 76x56 fill inside an 80x60 frame, both centred.
                if (confirming)
                {
                    g.setColor(20844);
                    g.fillRect(GameData.screenWidth - 76 >> 1, GameData.screenHeight - 56 >> 1, 76, 56);
                    GameScreen.uiTheme.drawPanel(g, GameData.screenWidth - 80 >> 1, GameData.screenHeight - 60 >> 1, 80, 60, 51, 1809396, 2752511);
                    // Before a purchase completes, the popup shows either a shortage notice or
                    // name, cost and quantity, and it records which in insufficient.
                    if (!done)
                    {
                        if (!usesReputation)
                        {
                            // Total = amount * price. Example: amount 3 at price 20 costs 60, and
                            // with 50 gold the shortage branch runs.
                            if (amount * entries[selectedIndex].price > GameData.roles[0].gold)
                            {
                                insufficient = true;
                                g.setColor(0);
                                // The offset is added before the shift, so it is halved. With
                                // screenHeight 208, (10 + 148) >> 1 = 79, which is 5 px under the
                                // box top at 74.
                                GraphicsUtil.drawBitmapText(g, "您的金钱", GameData.screenWidth - BitmapFont.getInstance().stringWidth("您的金钱") >> 1, 10 + (GameData.screenHeight - 60) >> 1, 20);
                                GraphicsUtil.drawBitmapText(g, "不足！", GameData.screenWidth - BitmapFont.getInstance().stringWidth("不足！") >> 1, 40 + (GameData.screenHeight - 60) >> 1, 20);
                            }
                            else
                            {
                                insufficient = false;
                                g.setColor(0);
                                // Name, cost and quantity lines land 5, 19 and 34 px below the box
                                // top after halving.
                                GraphicsUtil.drawBitmapText(g, entries[selectedIndex].name, GameData.screenWidth - BitmapFont.getInstance().stringWidth(entries[selectedIndex].name) >> 1, 11 + (GameData.screenHeight - 60) >> 1, 20);
                                GraphicsUtil.drawBitmapText(g, new StringBuffer("花费：").append(amount * entries[selectedIndex].price).toString(), GameData.screenWidth - BitmapFont.getInstance().stringWidth((new StringBuffer("花费：")).append(amount * entries[selectedIndex].price).toString()) >> 1, 39 + (GameData.screenHeight - 60) >> 1, 20);
                                GraphicsUtil.drawBitmapText(g, new StringBuffer("数量：").append(amount).toString(), GameData.screenWidth - BitmapFont.getInstance().stringWidth((new StringBuffer("数量：")).append(amount).toString()) >> 1, 69 + (GameData.screenHeight - 60) >> 1, 20);
                            }
                        } 
                        else if (amount * entries[selectedIndex].prestigePrice > GameData.prestige)
                        {
                            insufficient = true;
                            g.setColor(0);
                            GraphicsUtil.drawBitmapText(g, "您的威望", GameData.screenWidth - BitmapFont.getInstance().stringWidth("您的金钱") + 4 >> 1, 10 + (GameData.screenHeight - 60) >> 1, 20);
                            GraphicsUtil.drawBitmapText(g, "不足！", GameData.screenWidth - BitmapFont.getInstance().stringWidth("不足！") + 4 >> 1, 40 + (GameData.screenHeight - 60) >> 1, 20);
                        }
                        else
                        {
                            insufficient = false;
                            g.setColor(0);
                            GraphicsUtil.drawBitmapText(g, entries[selectedIndex].name, GameData.screenWidth - BitmapFont.getInstance().stringWidth(entries[selectedIndex].name) >> 1, 11 + (GameData.screenHeight - 60) >> 1, 20);
                            GraphicsUtil.drawBitmapText(g, new StringBuffer("花费：").append(amount * entries[selectedIndex].prestigePrice).toString(), GameData.screenWidth - BitmapFont.getInstance().stringWidth((new StringBuffer("花费：")).append(amount * entries[selectedIndex].prestigePrice).toString()) + 4 >> 1, 39 + (GameData.screenHeight - 60) >> 1, 20);
                            GraphicsUtil.drawBitmapText(g, new StringBuffer("数量：").append(amount).toString(), GameData.screenWidth - BitmapFont.getInstance().stringWidth((new StringBuffer("数量：")).append(amount).toString()) + 4 >> 1, 69 + (GameData.screenHeight - 60) >> 1, 20);
                        }
                    }
                    // Success box shown once settleTrade has set done. Because the block above
                    // needs !done, only one of the two appears.
                    if (done)
                    {
                        g.setColor(974828);
                        g.fillRect(GameData.screenWidth - 86 >> 1, panelY + 76, 86, 21);
                        g.setColor(0);
                        GameScreen.uiTheme.drawPanel(g, GameData.screenWidth - 90 >> 1, panelY + 74, 90, 25, 51, 1809396, 2752511);
                        g.setColor(0);
                        GraphicsUtil.drawBitmapText(g, "购买成功！", GameData.screenWidth - BitmapFont.getInstance().stringWidth("购买成功！") >> 1, panelY + 77, 20);
                    }
                }
                break;
                
            // Sell list drawing lives in renderSell.
            case STATE_SELL_LIST:
                renderSell(g);
                break;
                
            // Single-entry view: name, price, description and balance for entries[selectedIndex],
            // with left/right keys stepping through entries.
            case STATE_EQUIPMENT_CHOICE:
                GameScreen.uiTheme.drawFrame(g);
                g.drawImage(GameScreen.uiTheme.images[9], panelX + 6, panelY + 185, 20);
                // Transform 2 is the MIDP mirror transform, so the same theme image is drawn
                // flipped 16 px to the right to form a symmetric pair.
                g.drawRegion(GameScreen.uiTheme.images[9], 0, 0, GameScreen.uiTheme.images[9].getWidth(), GameScreen.uiTheme.images[9].getHeight(), 2, panelX + 6 + 16, panelY + 185, 20);
                g.drawImage(GameScreen.uiTheme.images[37], panelX + 6 + 4, panelY + 188, 0);
                g.setColor(0);
                GraphicsUtil.drawBitmapText(g, title, GameData.screenWidth / 2 - BitmapFont.getInstance().stringWidth(title) / 2, panelY - 6, 20);
                GraphicsUtil.drawBitmapText(g, entries[selectedIndex].name, GameData.screenWidth / 2 - BitmapFont.getInstance().stringWidth(entries[selectedIndex].name) / 2, panelY + 20, 20);
                // Shows the unit price. This view sells one unit per purchase, and handleKey sets
                // amount to 1.
                GraphicsUtil.drawBitmapText(g, new StringBuffer("需：").append(entries[selectedIndex].price).toString(), GameData.screenWidth / 2 - BitmapFont.getInstance().stringWidth((new StringBuffer("需：")).append(entries[selectedIndex].price).toString()) / 2, panelY + 40, 20);
                GraphicsUtil.drawWrappedText(g, entries[selectedIndex].description, panelX + 13, 118 + panelY, 182, 40, 0);
                g.setColor(8402486);
                GraphicsUtil.drawBitmapText(g, new StringBuffer("拥有金钱：").append(GameData.roles[0].gold).toString(), GameData.screenWidth / 2 - BitmapFont.getInstance().stringWidth((new StringBuffer("拥有金钱：")).append(GameData.roles[0].gold).toString()) / 2, panelY + 167, 20);
                // The affordability check runs at draw time against the first role's gold, the
                // same comparison handleKey makes on fire.
                if (confirming)
                {
                    g.setColor(0);
                    if (entries[selectedIndex].price > GameData.roles[0].gold)
                    {
                        // Both prompt texts take their x from the width of a third fixed string,
                        // so they start at the same x.
                        GraphicsUtil.drawBitmapText(g, "金钱不足！", (GameData.screenWidth - BitmapFont.getInstance().stringWidth("购买成功！")) / 2, panelY + 64, 20);
                    }
                    else
                    {
                        GraphicsUtil.drawBitmapText(g, "确定购买？", (GameData.screenWidth - BitmapFont.getInstance().stringWidth("购买成功！")) / 2, panelY + 64, 20);
                    }
                    
                }
                else if (bought)
                {
                    g.setColor(0);
                    GraphicsUtil.drawBitmapText(g, "购买成功", (GameData.screenWidth - BitmapFont.getInstance().stringWidth("购买成功！")) / 2, panelY + 64, 20);
                }
                
                // Arrows pushed outward by imageOffset, which update animates.
                g.drawImage(arrowImage, 50 - imageOffset, 125, 0);
                GraphicsUtil.drawTiledImageH(g, arrowImage, 180 + imageOffset, 125);
                break;
                
            // Shows the affinity of the second and third roles when they exist, otherwise a
            // no-teammates notice.
            case STATE_FRIEND_CHOICE:
                GameScreen.uiTheme.drawFrame(g);
                g.setColor(5847464);
                g.fillRect(42 + panelX, 35 + panelY, 90, 75);
                
                g.setColor(16049801);
                // The whole block needs at least one teammate; each row below has its own length
                // guard.
                if (GameData.roles.length > 1)
                {
                    g.drawString("好感", GameData.screenWidth - BitmapFont.getInstance().stringWidth("好感") >> 1, 40 + panelY, 20);
                    g.drawImage(GameScreen.uiTheme.images[9], panelX + 6, panelY + 185, 20);
                    g.drawRegion(GameScreen.uiTheme.images[9], 0, 0, GameScreen.uiTheme.images[9].getWidth(), GameScreen.uiTheme.images[9].getHeight(), 2, panelX + 6 + 16, panelY + 185, 20);
                    g.drawImage(GameScreen.uiTheme.images[37], panelX + 6 + 4, panelY + 188, 0);
                    if (GameData.roles.length > 1)
                    {
                        g.drawString("原：", 65 + panelX, 60 + panelY, 20);
                        g.drawString(Integer.toString(GameData.roles[1].affinity), 88 + panelX, 60 + panelY, 20);
                        g.drawImage(GameScreen.uiTheme.images[14], 103 + panelX, 63 + panelY, 20);
                    }
                    // Third role's row, 20 px below the second, drawn only when a third role
                    // exists.
                    if (GameData.roles.length > 2)
                    {
                        g.drawString("\u9b48\uff1a", 65 + panelX, 80 + panelY, 20);
                        g.drawString(Integer.toString(GameData.roles[2].affinity), 88 + panelX, 80 + panelY, 20);
                        g.drawImage(GameScreen.uiTheme.images[14], 103 + panelX, 83 + panelY, 20);
                    }
                    
                }
                else
                {
                    // Notice drawn when the first role is alone.
                    g.drawString("没有队友！", GameData.screenWidth - BitmapFont.getInstance().stringWidth("没有队友！") >> 1, 100 + panelY, 20);
                }
                break;
                
            case STATE_BREW_CHOICE:
                renderBrew(g);
                break;
        }
    }
    
    /**
     * Per-tick animation; only the equipment view has anything to advance.
     */
    public final void update()
    {
        switch (state)
        {
            case STATE_TYPE_MENU:
            case STATE_ITEM_LIST:
            case STATE_SELL_LIST:
                break;
                
            case STATE_EQUIPMENT_CHOICE:
                // Trace: offsets 0,1,…,6 on successive ticks, then the next tick resets to 0.
                // While confirming it is held at 0.
                if (imageOffset < 6 && !confirming)
                {
                    imageOffset++;
                    return;
                }
                
                imageOffset = 0;
                break;

            case STATE_FRIEND_CHOICE:
                break;
        }
    }
    
    /**
     * Sell list: entries holds itemCount inventory stacks. Each row shows half the unit price and
     * the stack size, with the sale popup on top.
     */
    private void renderSell(Graphics g)
    {
        GameScreen.uiTheme.drawFrame(g);
        g.setColor(0);
        // Built before the list but drawn after it, near the bottom.
        goldLabel = (new StringBuffer("拥有金钱：")).append(GameData.roles[0].gold).toString();
        g.setColor(255);
        GraphicsUtil.drawBitmapText(g, title, (GameData.screenWidth >> 1) - (BitmapFont.getInstance().stringWidth(title) >> 1), panelY - 6, 20);
        g.setColor(974828);
        g.fillRect(panelX + 10, panelY + 17, 156, 111);
        g.setColor(974828);
        g.fillRect(panelX + 10, panelY + 135, 156, 41);
        GameScreen.uiTheme.drawPanel(g, panelX + 8, panelY + 133, 160, 45, 51, 1809396, 2752511);
        g.drawImage(GameScreen.uiTheme.images[38], panelX + 13, panelY + 187, 0);
        g.drawImage(GameScreen.uiTheme.images[39], panelX + 135, panelY + 187, 0);
        // With no stacks only an empty marker is drawn, and entries is not touched.
        if (itemCount != 0)
        {
            if (selectedIndex < 5)
            {
                g.setColor(1809396);
                g.fillRect(panelX + 8, 16 + (panelY + (selectedIndex * 19)), 156, 18);
                g.setColor(0);
                for (int row = 0; row < visibleCount; row++)
                {
                    if (row != selectedIndex)
                    {
                        g.setColor(0);
                    } 
                    else 
                    {
                        g.setColor(16777215);
                    }
                    
                    GraphicsUtil.drawBitmapText(g, entries[row].name, panelX + 13, 18 + (panelY + (row * 19)), 20);
                    // Unit sale price is price / 2 in integer division. Example: price 25 shows
                    // 12.
                    GraphicsUtil.drawBitmapText(g, new StringBuffer(String.valueOf(entries[row].price / 2)).append("两").toString(), 101 + panelX, 18 + (panelY + (row * 19)), 20);
                    // Stack size, as copied into count by loadSellItems.
                    GraphicsUtil.drawBitmapText(g, new StringBuffer("（").append(entries[row].count).append("）").toString(), 135 + panelX, 18 + (panelY + (row * 19)), 20);
                }
            } 
            else 
            {
                int row;
                g.setColor(1809396);
                g.fillRect(panelX + 8, 16 + (panelY + ((visibleCount - 1) * 19)), 156, 18);
                g.setColor(0);
                for (row = (selectedIndex - visibleCount) + 1; row < selectedIndex + 1; row++)
                {
                    if (row != selectedIndex)
                    {
                        g.setColor(0);
                    } 
                    else {
                        g.setColor(16777215);
                    }
                    GraphicsUtil.drawBitmapText(g, entries[row].name, panelX + 13, 18 + (panelY + ((row - ((selectedIndex - visibleCount) + 1)) * 19)), 20);
                    GraphicsUtil.drawBitmapText(g, (new StringBuffer(String.valueOf(entries[row].price / 2))).append("两").toString(), 101 + panelX, 18 + (panelY + ((row - ((selectedIndex - visibleCount) + 1)) * 19)), 20);
                    GraphicsUtil.drawBitmapText(g, (new StringBuffer("（")).append(entries[row].count).append("）").toString(), 135 + panelX, 18 + (panelY + ((row - ((selectedIndex - visibleCount) + 1)) * 19)), 20);
                }
            }
            GameScreen.uiTheme.drawPanel(g, panelX + 8, panelY + 15, 160, 115, 51, 1809396, 2752511);
            g.setColor(0);
            // Description of the selected stack, wrapped into a 182x40 area.
            GraphicsUtil.drawWrappedText(g, entries[selectedIndex].description, panelX + 11, 135 + panelY, 182, 40, 0);
        }
        else
        {
            g.setColor(0);
            GraphicsUtil.drawBitmapText(g, "（空）", GameData.screenWidth - BitmapFont.getInstance().stringWidth("（空）") >> 1, 120, 20);
        }
        g.setColor(8402486);
        GraphicsUtil.drawBitmapText(g, goldLabel, GameData.screenWidth - BitmapFont.getInstance().stringWidth(goldLabel) >> 1, 110 + panelY, 20);
        // Proceeds = quantity * price / 2, multiplied first so only the total is rounded down.
        // Example: 3 units at price 25 give 75 / 2 = 37, not 3 * 12 = 36.
        if (sellConfirm)
        {
            g.setColor(20844);
            g.fillRect(GameData.screenWidth - 76 >> 1, GameData.screenHeight - 56 >> 1, 76, 56);
            GameScreen.uiTheme.drawPanel(g, GameData.screenWidth - 80 >> 1, GameData.screenHeight - 60 >> 1, 80, 60, 51, 1809396, 2752511);
            g.setColor(0);
            GraphicsUtil.drawBitmapText(g, entries[selectedIndex].name, GameData.screenWidth - BitmapFont.getInstance().stringWidth(entries[selectedIndex].name) >> 1, 11 + (GameData.screenHeight - 60) >> 1, 20);
            GraphicsUtil.drawBitmapText(g, (new StringBuffer("卖得：")).append((quantity * entries[selectedIndex].price) / 2).toString(), GameData.screenWidth - BitmapFont.getInstance().stringWidth(new StringBuffer("卖得：").append((quantity * entries[selectedIndex].price) / 2).toString()) + 4 >> 1, 39 + (GameData.screenHeight - 60) >> 1, 20);
            GraphicsUtil.drawBitmapText(g, new StringBuffer("数量：").append(quantity).toString(), GameData.screenWidth - BitmapFont.getInstance().stringWidth((new StringBuffer("数量：")).append(quantity).toString()) + 4 >> 1, 69 + (GameData.screenHeight - 60) >> 1, 20);
        }
    }
    
    /**
     * Brewing list: entry names only (no prices), the recipe's description plus its material text,
     * and a one-line popup chosen by subState.
     */
    private void renderBrew(Graphics g)
    {
        GameScreen.uiTheme.drawFrame(g);
        g.drawImage(GameScreen.uiTheme.images[38], panelX + 13, panelY + 187, 0);
        g.drawImage(GameScreen.uiTheme.images[39], panelX + 135, panelY + 187, 0);
        g.setColor(255);
        GraphicsUtil.drawBitmapText(g, title, (GameData.screenWidth >> 1) - (BitmapFont.getInstance().stringWidth(title) >> 1), panelY - 6, 20);
        g.setColor(974828);
        g.fillRect(panelX + 10, panelY + 17, 156, 111);
        g.setColor(974828);
        g.fillRect(panelX + 10, panelY + 135, 156, 41);
        GameScreen.uiTheme.drawPanel(g, panelX + 8, panelY + 133, 160, 45, 51, 1809396, 2752511);
        // Same five-row window rule as the buy list.
        if (selectedIndex < 5)
        {
            g.setColor(5847464);
            g.fillRect(panelX + 8, 18 + (panelY + (selectedIndex * 19)), 156, 18);
            
            for (int row = 0; row < visibleCount; row++)
            {
                if (row != selectedIndex)
                {
                    g.setColor(0);
                } 
                else {
                    g.setColor(16777215);
                }
                GraphicsUtil.drawBitmapText(g, entries[row].name, panelX + 13, 18 + (panelY + (row * 19)), 20);
            }
        } 
        else 
        {
            int row;
            g.setColor(5847464);
            // Bar for the last visible slot when scrolled.
            g.fillRect(panelX + 8, 16 + (panelY + ((visibleCount - 1) * 19)), 160, 18);
            for (row = (selectedIndex - visibleCount) + 1; row < selectedIndex + 1; row++)
            {
                if (row != selectedIndex)
                {
                    g.setColor(0);
                }
                else 
                {
                    g.setColor(16777215);
                }
                
                GraphicsUtil.drawBitmapText(g, entries[row].name, panelX + 13, 18 + (panelY + ((row - ((selectedIndex - visibleCount) + 1)) * 19)), 20);
            }
        }
        GameScreen.uiTheme.drawPanel(g, panelX + 8, panelY + 15, 160, 115, 51, 1809396, 2752511);
        // Appends descriptions[selectedIndex], the materials for this recipe, to the entry's own
        // description.
        GraphicsUtil.drawWrappedText(g, new StringBuffer(String.valueOf(entries[selectedIndex].description)).append(descriptions[selectedIndex]).toString(), panelX + 13, 137 + panelY, 150, 40, 0);
        // 0 draws nothing extra; 1, 2 and 3 draw a prompt, success or shortage line in the same
        // box.
        switch (subState)
        {
            case 0:
                break;
                
            case 1:
                g.setColor(20844);
                // Box width is the prompt's text width rounded down to a multiple of 10, plus 16.
                // Example: 73 px of text gives 70 + 16 = 86. All three messages reuse this
                // measured width.
                g.fillRect(GameData.screenWidth - ((BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 16) >> 1, panelY + 66, (BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 16, 16);
                GameScreen.uiTheme.drawPanel(g, GameData.screenWidth - ((BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 20) >> 1, panelY + 64, (BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 20, 20, 51, 1809396, 2752511);
                GraphicsUtil.drawBitmapText(g, "确定酿酒吗？", (GameData.screenWidth - BitmapFont.getInstance().stringWidth("确定酿酒吗？")) / 2, panelY + 64, 20);
                break;

            case 2:
                g.setColor(20844);
                g.fillRect(GameData.screenWidth - ((BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 16) >> 1, panelY + 66, (BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 16, 16);
                GameScreen.uiTheme.drawPanel(g, GameData.screenWidth - ((BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 20) >> 1, panelY + 64, (BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 20, 20, 51, 1809396, 2752511);
                g.setColor(0);
                // Centres on the message's own width; dividing by 1 leaves the width unchanged.
                GraphicsUtil.drawBitmapText(g, "酿酒成功", (GameData.screenWidth - BitmapFont.getInstance().stringWidth("酿酒成功") / 1) / 2, panelY + 64, 20);
                break;

            case 3:
                g.setColor(20844);
                g.fillRect(GameData.screenWidth - ((BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 16) >> 1, panelY + 66, (BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 16, 16);
                GameScreen.uiTheme.drawPanel(g, GameData.screenWidth - ((BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 20) >> 1, panelY + 64, (BitmapFont.getInstance().stringWidth("确定酿酒吗？") / 10 * 10) + 20, 20, 51, 1809396, 2752511);
                g.setColor(0);
                GraphicsUtil.drawBitmapText(g, "材料不足", (GameData.screenWidth - BitmapFont.getInstance().stringWidth("材料不足") / 1) / 2, panelY + 64, 20);
                break;
        }
    }
    
    // Key codes: -7 / -6 soft keys, -5 fire, -1 up, -2 down, -3 left, -4 right, 50..56 number keys
    public final void handleKey(int key)
    {
        switch (state)
        {
            // Menu keys: fire chooses a row, up/down move with wrap-around, and the left soft key
            // leaves.
            case STATE_TYPE_MENU:
                switch (key)
                {
                    case -6:
                    case -5:
                    case 53:
                        // Row 0 buys and row 1 sells; any other row exits the shop.
                        if (selectedRow == 0)
                        {
                            state = STATE_ITEM_LIST;
                        }
                        else if (selectedRow == 1)
                        {
                            state = STATE_SELL_LIST;
                            // Needed because entries still holds the buy stock; this replaces it
                            // with the player's inventory and sets itemCount and visibleCount.
                            loadSellItems();
                        }
                        else
                        {
                            // Exit resets the cursor and hands control back through the same
                            // GameScreen assignments every leave path in this class uses.
                            selectedRow = 0;
                            GameScreen.controlMode = 0;
                            GameScreen.subState = 1;
                        }
                        break;
                        
                    // Wraps: from row 2, down goes to 0.
                    case -2:
                    case 56:
                        if (selectedRow < 2)
                        {
                            selectedRow++;
                        }
                        else
                        {
                            selectedRow = 0;
                        }
                        break;
                        
                    // Wraps: from row 0, up goes to 2.
                    case -1:
                    case 50:
                        if (selectedRow > 0)
                        {
                            selectedRow--;
                        }
                        else
                        {
                            selectedRow = 2;
                        }
                        break;
                        
                    // Same exit as choosing the third row.
                    case -7:
                        selectedRow = 0;
                        state = STATE_TYPE_MENU;
                        GameScreen.controlMode = 0;
                        GameScreen.subState = 1;
                        break;
                }
                break;
                
            // Buy list. The break at the end of the browsing block leaves the state switch, so the
            // popup code below runs only when confirming was already true on entry.
            case STATE_ITEM_LIST:
                if (!confirming)
                {
                    switch (key)
                    {
                        // Back resets the cursor, quantity and pricing mode before leaving. The
                        // battle page (pageType 4) leaves through BattleScreen.goBack.
                        case -7:
                            amount = 0;
                            selectedIndex = 0;
                            visibleCount = 0;
                            confirming = false;
                            usesReputation = false;

                            if (pageType == 4)
                            {
                                BattleScreen.goBack();
                            }
                            else
                            {
                                GameScreen.controlMode = 0;
                                GameScreen.subState = 1;
                            }
                            break;
                            
                        case -6:
                        case -5:
                        case 53:
                            // An empty list (visibleCount 0) never opens the popup.
                            if (visibleCount != 0)
                            {
                                confirming = true;
                            }
                            break;
                            
                        case -2:
                        case 56:
                            // Moves over the whole entries array, not just the visible five;
                            // render scrolls the window to follow.
                            if (selectedIndex < entries.length - 1)
                            {
                                selectedIndex++;
                            } 
                            else 
                            {
                                selectedIndex = 0;
                            }
                            break;
                            
                        case -1:
                        case 50:
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            } 
                            else if (visibleCount != 0)
                            {
                                selectedIndex = entries.length - 1;
                            }
                            break;
                    }
                    break;
                }

                // Quantity editing before the purchase is settled.
                if (!done)
                {
                    switch (key)
                    {
                        case -7:
                            // Cancel closes the popup and discards the chosen amount.
                            if (visibleCount != 0)
                            {
                                confirming = false;
                                amount = 0;
                            }
                            break;
                            
                        // Blocked once the last drawn frame found the total unaffordable, so the
                        // amount stops one step past affordable, and the fire check below then
                        // refuses it.
                        case -4:
                        case 54:
                            if (!insufficient)
                            {
                                amount++;
                            }
                            break;
                            
                        // Never goes below 0.
                        case -3:
                        case 52:
                            if (amount > 0)
                            {
                                amount--;
                            }
                            else 
                            {
                                amount = 0;
                            }
                            break;
                            
                        case -6:
                        case -5:
                        case 53:
                            // Re-checks affordability with the current balance and requires at
                            // least one unit. settleTrade then credits the goods and sets done; if
                            // the check fails the key does nothing.
                            if (!usesReputation)
                            {
                                if (amount * entries[selectedIndex].price <= GameData.roles[0].gold && amount > 0)
                                {
                                    settleTrade();
                                    break;
                                }
                            }
                            else if (amount * entries[selectedIndex].prestigePrice <= GameData.prestige && amount > 0)
                            {
                                settleTrade();
                            }
                            break;
                    }
                    break;
                }

                // After a purchase on page 5, the first fire press sets flagged and up/down toggle
                // selectedRow between 0 and 1. The next fire press resets the popup and returns
                // the cursor to the first entry.
                if (pageType == 5)
                {
                    if (!flagged)
                    {
                        switch (key)
                        {
                            case -6:
                            case -5:
                            case 53:
                                this.flagged = true;
                                break;
                            case -2:
                            case 56:
                                if (selectedRow < 1)
                                {
                                    selectedRow++;
                                }
                                else
                                {
                                    selectedRow = 0;
                                }
                                break;
                            case -1:
                            case 50:
                                if (selectedRow > 0)
                                {
                                    selectedRow--;
                                }
                                else
                                {
                                    selectedRow = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        switch (key)
                        {
                            case -6:
                            case -5:
                            case 53:
                                this.confirming = false;
                                this.selectedRow = 0;
                                this.amount = 0;
                                this.selectedIndex = 0;
                                this.done = false;
                                this.flagged = false;
                                break;

                            default:
                                break;
                        }
                    }

                    break;
                }

                // Other pages: fire closes the success box and keeps the cursor on the bought
                // entry.
                switch (key)
                {
                    case -6:
                    case -5:
                    case 53:
                        this.confirming = false;
                        this.amount = 0;
                        this.done = false;
                        break;

                    default:
                        break;
                }
                break;
                
            // Sell list: browsing while sellConfirm is false, quantity editing while it is true.
            case STATE_SELL_LIST:
                if (!sellConfirm)
                {
                    switch (key)
                    {
                        // Back clears the sell state before leaving, in the same way as the buy
                        // list.
                        case -7:
                            amount = 0;
                            selectedIndex = selectedRow = 0;
                            itemCount = 0;
                            sellConfirm = false;
                            usesReputation = false;
                            
                            if (pageType == 4)
                            {
                                BattleScreen.goBack();
                            }
                            else
                            {
                                GameScreen.controlMode = 0;
                                GameScreen.subState = 1;
                            }
                            break;
                            
                        case -6:
                        case -5:
                        case 53:
                            // No popup for an empty inventory.
                            if (itemCount != 0)
                            {
                                sellConfirm = true;
                            }
                            break;
                            
                        case -2:
                        case 56:
                            // Wraps within the itemCount filled cells. Example: with 3 stacks,
                            // down from index 2 goes to 0.
                            if (selectedIndex < itemCount - 1)
                            {
                                selectedIndex++;
                            } 
                            else
                            {
                                selectedIndex = 0;
                            }
                            break;
                            
                        case -1:
                        case 50:
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            } 
                            else if (itemCount != 0)
                            {
                                // Guarded like the buy list, so an empty inventory keeps index 0.
                                selectedIndex = itemCount - 1;
                            }
                            break;
                    }
                }
                else
                {
                    // Quantity popup for the selected stack.
                    switch (key)
                    {
                        case -7:
                            // Cancel closes the popup when visibleCount is non-zero; loadSellItems
                            // sets it to min(itemCount, 5).
                            if (visibleCount != 0)
                            {
                                sellConfirm = false;
                                quantity = 0;
                            }
                            break;
                            
                        case -4:
                        case 54:
                            // Capped at the stack size recorded when the list was loaded.
                            if (quantity < entries[selectedIndex].count)
                            {
                                quantity++;
                            }
                            break;
                            
                        case -3:
                        case 52:
                            if (quantity > 0)
                            {
                                quantity--;
                            } 
                            else 
                            {
                                quantity = 0;
                            }
                            break;
                            
                        // Commits the sale against the live inventory, not the copied count, then
                        // rebuilds the list.
                        case -6:
                        case -5:
                        case 53:
                            // Prints the entry's type to standard output.
                            System.out.println((new StringBuffer("type:")).append(entries[selectedIndex].type).toString());
                            // Types below 1 are looked up in the inventory row numbered by the
                            // type (row 0 for type 0); all other types in row 1.
                            if (entries[selectedIndex].type < 1)
                            {
                                // Finds the first slot holding this id.
                                for (int slot = 0; slot < GameData.roles[0].inventory.slotIds[entries[selectedIndex].type].length; slot++)
                                {
                                    if (GameData.roles[0].inventory.slotIds[entries[selectedIndex].type][slot] != entries[selectedIndex].id)
                                    {
                                        continue;
                                    }
                                    
                                    GameData.roles[0].inventory.counts[entries[selectedIndex].type][slot] -= quantity;
                                    
                                    // A stack at or below zero is zeroed and its slot id cleared
                                    // to 0, which loadSellItems treats as empty.
                                    if (GameData.roles[0].inventory.counts[entries[selectedIndex].type][slot] <= 0)
                                    {
                                        GameData.roles[0].inventory.counts[entries[selectedIndex].type][slot] = 0;
                                        GameData.roles[0].inventory.slotIds[entries[selectedIndex].type][slot] = 0;
                                    }
                                    
                                    // Credits half the total, rounded down. Example: selling 3 of
                                    // a 25-price item adds 37 gold.
                                    GameData.roles[0].gold += (entries[selectedIndex].price * quantity) / 2;
                                    // Stops at the first matching slot, so a second stack with the
                                    // same id is left alone.
                                    break;
                                }
                            } 
                            else
                            {
                                // Same removal and credit on row 1.
                                for (int slot = 0; slot < GameData.roles[0].inventory.slotIds[1].length; slot++)
                                {
                                    if (GameData.roles[0].inventory.slotIds[1][slot] != entries[selectedIndex].id)
                                    {
                                        continue;
                                    }
                                    
                                    GameData.roles[0].inventory.counts[1][slot] -= quantity;
                                    if (GameData.roles[0].inventory.counts[1][slot] <= 0)
                                    {
                                        GameData.roles[0].inventory.counts[1][slot] = 0;
                                        GameData.roles[0].inventory.slotIds[1][slot] = 0;
                                    }
                                    GameData.roles[0].gold += (entries[selectedIndex].price * quantity) / 2;
                                    break;
                                }
                            }
                            // Resets the cursor and reloads, so sold-out stacks disappear and
                            // counts are current.
                            sellConfirm = false;
                            quantity = 0;
                            selectedIndex = 0;
                            loadSellItems();
                            break;
                    }
                }
                break;
                
            // Equipment view, in three phases: browsing, the confirm prompt (confirming), then the
            // committed purchase (bought).
            case STATE_EQUIPMENT_CHOICE:
                if (!confirming && !bought)
                {
                    switch (key)
                    {
                        // Back leaves the shop after clearing the cursor and quantity.
                        case -7:
                            amount = 0;
                            selectedIndex = 0;
                            visibleCount = 0;
                            confirming = false;
                            
                            if (pageType == 4)
                            {
                                BattleScreen.goBack();
                            }
                            else
                            {
                                GameScreen.controlMode = 0;
                                GameScreen.subState = 1;
                            }
                            break;
                            
                        case -6:
                        case -5:
                        case 53:
                            if (visibleCount != 0)
                            {
                                // One unit per purchase; settleTrade will charge amount * price =
                                // price.
                                amount = 1;
                                confirming = true;
                            }
                            break;
                            
                        // Left/right step through entries, because this view shows one entry at a
                        // time.
                        case -4:
                        case 54:
                            if (selectedIndex < entries.length - 1)
                            {
                                selectedIndex++;
                            } 
                            else 
                            {
                                selectedIndex = 0;
                            }
                            break;
                            
                        case -3:
                        case 52:
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            } 
                            else if (visibleCount != 0)
                            {
                                // Guarded wrap to the last entry, as in the lists.
                                selectedIndex = entries.length - 1;
                            }
                            break;
                    }
                }
                else if (confirming)
                {
                    switch (key)
                    {
                        // Cancel returns to browsing without buying.
                        case -7:
                            confirming = false;
                            amount = 0;
                            bought = false;
                            break;
                            
                        case -6:
                        case -5:
                        case 53:
                            // Closes the prompt either way. Only an affordable price moves to the
                            // bought phase, otherwise the view returns to browsing.
                            confirming = false;
                            if (entries[selectedIndex].price <= GameData.roles[0].gold)
                            {
                                amount = 1;
                                bought = true;
                            }
                            break;
                    }
                }
                else if (bought)
                {
                    // Next fire press settles the one-unit purchase and returns to browsing.
                    switch (key)
                    {
                        case -6:
                        case -5:
                        case 53:
                            if (amount > 0)
                            {
                                confirming = false;
                                settleTrade();
                                bought = false;
                            }
                            break;
                    }
                }
                break;
                
            // Back returns to the menu state and clears descriptions before leaving. Fire opens
            // the item list only when a teammate exists.
            case STATE_FRIEND_CHOICE:
                switch (key)
                {
                    case -7:
                        selectedRow = 0;
                        state = STATE_TYPE_MENU;
                        descriptions = null;
                        GameScreen.controlMode = 0;
                        GameScreen.subState = 1;
                        break;
                        
                    case -6:
                    case -5:
                    case 53:
                        if (GameData.roles.length > 1)
                        {
                            state = STATE_ITEM_LIST;
                        }
                        else 
                        {
                            selectedRow = 0;
                            state = STATE_TYPE_MENU;
                            GameScreen.controlMode = 0;
                            GameScreen.subState = 1;
                        }
                        break;
                }
                
                break;
                
            // Brewing keys. Up/down move only while subState is 0, and back leaves from any step.
            case STATE_BREW_CHOICE:
                switch (key)
                {
                    case -6:
                    case -5:
                    case 53:
                        // Fire advances subState: 0 → 1 shows the prompt, 1 attempts the brew, and
                        // the result messages go back to 0.
                        switch (subState)
                        {
                            case 0:
                                subState++;
                                break;
                                
                            case 1:
                                // Recipe is one more than the list index. Example: selectedIndex 4
                                // is recipe 5, which needs 10, 1 and 2 of columns 0, 1 and 2.
                                byte recipe = (byte)(selectedIndex + 1);
                                // Stays false when the materials fall short, so nothing is taken
                                // and no potion is added.
                                boolean brewed = false;
                                switch (recipe)
                                {
                                    // Each case checks every required column first, then subtracts
                                    // all of them and passes the recipe number to addPotion. A
                                    // partial shortage therefore consumes nothing.
                                    case 1:
                                        if (GameData.roles[0].inventory.counts[2][0] >= 4)
                                        {
                                           GameData.roles[0].inventory.counts[2][0] -= 4;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 2:
                                        if (GameData.roles[0].inventory.counts[2][0] >= 2 && GameData.roles[0].inventory.counts[2][1] >= 2)
                                        {
                                           GameData.roles[0].inventory.counts[2][0] -= 2;
                                           GameData.roles[0].inventory.counts[2][1] -= 2;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 3:
                                        if (GameData.roles[0].inventory.counts[2][1] >= 2 && GameData.roles[0].inventory.counts[2][2] >= 1)
                                        {
                                           GameData.roles[0].inventory.counts[2][1] -= 2;
                                           GameData.roles[0].inventory.counts[2][2]--;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 4:
                                        if (GameData.roles[0].inventory.counts[2][0] >= 5 && GameData.roles[0].inventory.counts[2][1] >= 1)
                                        {
                                           GameData.roles[0].inventory.counts[2][0] -= 5;
                                           GameData.roles[0].inventory.counts[2][1]--;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 5:
                                        if (GameData.roles[0].inventory.counts[2][0] >= 10 && GameData.roles[0].inventory.counts[2][1] >= 1 && GameData.roles[0].inventory.counts[2][2] >= 2)
                                        {
                                           GameData.roles[0].inventory.counts[2][0] -= 10;
                                           GameData.roles[0].inventory.counts[2][1]--;
                                           GameData.roles[0].inventory.counts[2][2] -= 2;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 6:
                                        if (GameData.roles[0].inventory.counts[2][1] >= 5 && GameData.roles[0].inventory.counts[2][2] >= 4)
                                        {
                                           GameData.roles[0].inventory.counts[2][1] -= 5;
                                           GameData.roles[0].inventory.counts[2][2] -= 4;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 7:
                                        if (GameData.roles[0].inventory.counts[2][0] >= 2)
                                           {
                                           GameData.roles[0].inventory.counts[2][0] -= 2;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 8:
                                        if (GameData.roles[0].inventory.counts[2][0] >= 2 && GameData.roles[0].inventory.counts[2][1] >= 1 && GameData.roles[0].inventory.counts[2][2] >= 2)
                                        {
                                           GameData.roles[0].inventory.counts[2][0] -= 2;
                                           GameData.roles[0].inventory.counts[2][1]--;
                                           GameData.roles[0].inventory.counts[2][2] -= 2;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 9:
                                        if (GameData.roles[0].inventory.counts[2][1] >= 2 && GameData.roles[0].inventory.counts[2][2] >= 2)
                                        {
                                           GameData.roles[0].inventory.counts[2][1] -= 2;
                                           GameData.roles[0].inventory.counts[2][2] -= 2;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 10:
                                        if (GameData.roles[0].inventory.counts[2][1] >= 2)
                                        {
                                           GameData.roles[0].inventory.counts[2][1] -= 2;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 11:
                                        if (GameData.roles[0].inventory.counts[2][1] >= 3 && GameData.roles[0].inventory.counts[2][2] >= 1)
                                        {
                                           GameData.roles[0].inventory.counts[2][1] -= 3;
                                           GameData.roles[0].inventory.counts[2][2]--;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 12:
                                        if (GameData.roles[0].inventory.counts[2][1] >= 4 && GameData.roles[0].inventory.counts[2][2] >= 3)
                                        {
                                           GameData.roles[0].inventory.counts[2][1] -= 4;
                                           GameData.roles[0].inventory.counts[2][2] -= 3;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 13:
                                        // Recipes 13 and 15 check the same requirement (one from
                                        // column 3), and 14 and 16 likewise check the same four
                                        // columns.
                                        if (GameData.roles[0].inventory.counts[2][3] >= 1)
                                        {
                                           GameData.roles[0].inventory.counts[2][3]--;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 14:
                                        if (GameData.roles[0].inventory.counts[2][0] >= 1 && GameData.roles[0].inventory.counts[2][1] >= 2 && GameData.roles[0].inventory.counts[2][2] >= 3 && GameData.roles[0].inventory.counts[2][3] >= 1)
                                        {
                                           GameData.roles[0].inventory.counts[2][0]--;
                                           GameData.roles[0].inventory.counts[2][1] -= 2;
                                           GameData.roles[0].inventory.counts[2][2] -= 3;
                                           GameData.roles[0].inventory.counts[2][3]--;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 15:
                                        if (GameData.roles[0].inventory.counts[2][3] >= 1)
                                        {
                                           GameData.roles[0].inventory.counts[2][3]--;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                    case 16:
                                        if (GameData.roles[0].inventory.counts[2][0] >= 1 && GameData.roles[0].inventory.counts[2][1] >= 2 && GameData.roles[0].inventory.counts[2][2] >= 3 && GameData.roles[0].inventory.counts[2][3] >= 1)
                                        {
                                           GameData.roles[0].inventory.counts[2][0]--;
                                           GameData.roles[0].inventory.counts[2][1] -= 2;
                                           GameData.roles[0].inventory.counts[2][2] -= 3;
                                           GameData.roles[0].inventory.counts[2][3]--;
                                           GameData.roles[0].inventory.addPotion(recipe);
                                           brewed = true;
                                        }
                                        break;
                                }
                                // 2 shows the success message, 3 the missing-materials message
                                if (brewed)
                                {
                                    // Success moves from 1 to 2.
                                    subState++;
                                    break;
                                } 

                                // Shortage moves from 1 to 3.
                                subState += 2;
                                break;
                                
                            // Either result message closes on the next fire press and returns to
                            // browsing.
                            case 2:
                                subState = 0;
                                break;
                                
                            case 3:
                                subState = 0;
                                break;
                        }
                        break;
                        
                    case -2:
                    case 56:
                        // The cursor is frozen while a prompt or result is showing.
                        if (subState == 0)
                        {
                            if (selectedIndex < entries.length - 1)
                            {
                                selectedIndex++;
                            } 
                            else 
                            {
                                selectedIndex = 0;
                            }
                        }
                        break;
                        
                    case -1:
                    case 50:
                        if (subState == 0)
                        {
                            if (selectedIndex > 0) 
                            {
                                selectedIndex--;
                            } 
                            else if (visibleCount != 0)
                            {
                                selectedIndex = entries.length - 1;
                            }
                        }
                        break;
                        
                    // Back leaves the shop, resets the cursor and brewing step, and sets pageType
                    // to 0.
                    case -7:
                        state = STATE_TYPE_MENU;
                        selectedIndex = 0;
                        subState = 0;
                        pageType = 0;
                        GameScreen.controlMode = 0;
                        GameScreen.subState = 1;
                        break;
                }
                break;
        }
    }
    
    /**
     * Rebuilds entries from the first role's inventory rows 0 and 1. itemCount and visibleCount
     * are set so the sell list can draw and navigate.
     */
    private void loadSellItems()
    {
        itemCount = 0;
        // Fixed capacity of 45. The occupied slots across rows 0 and 1 must not exceed it,
        // otherwise the store below runs past the array.
        entries = new Item2[45];
        // Only rows 0 (looked up in GameData.items) and 1 (looked up in GameData.equipTable) are
        // offered for sale.
        for (int row = 0; row < 2; row++)
        {
            for (int slot = 0; slot < GameData.roles[0].inventory.slotIds[row].length; slot++)
            {
                // Slot id 0 marks an empty slot and is skipped, so entries stays packed from index
                // 0.
                if (GameData.roles[0].inventory.slotIds[row][slot] != 0)
                {
                    if (row == 0)
                    {
                        entries[itemCount] = GameData.items.getItem(GameData.roles[0].inventory.slotIds[row][slot]);
                        // Copies the stack size onto the returned item object; the sell popup uses
                        // it as the quantity cap.
                        entries[itemCount].count = GameData.roles[0].inventory.counts[row][slot];
                    }
                    
                    if (row == 1)
                    {
                        entries[itemCount] = GameData.equipTable.getItem(GameData.roles[0].inventory.slotIds[row][slot]);
                        entries[itemCount].count = GameData.roles[0].inventory.counts[row][slot];
                    }
                    itemCount++;
                }
            }
        }
        // Same five-row cap as open. Example: 2 stacks give 2 visible rows, and 9 stacks give 5.
        if (itemCount < 5)
        {
            visibleCount = itemCount;
            return;
        }

        visibleCount = 5;
    }
    
    /**
     * Fills six entries with equipTable ids 41..46. open computes visibleCount afterwards, giving
     * 5.
     */
    private void loadPotions()
    {
        entries = new Item2[6];
        
        for (int loadIndex = 0; loadIndex < entries.length; loadIndex++)
        {
            entries[loadIndex] = GameData.equipTable.getItem(loadIndex + 41);
        }
    }
    
    /**
     * Credits amount units of the selected entry to the first role and charges gold or prestige.
     * It sets done only when the goods were placed.
     */
    private void settleTrade()
    {
        // A zero amount changes nothing, including done.
        if (amount > 0)
        {
            // Types 5 and 6 skip the slot search; type 5 is handled after this block.
            if (entries[selectedIndex].type != 5 && entries[selectedIndex].type != 6)
            {
                // types 2..4 are kept in inventory row 1
                if (entries[selectedIndex].type > 1 && entries[selectedIndex].type < 5)
                {
                    category = 1;
                } 
                else 
                {
                    category = entries[selectedIndex].type;
                }
                
                // First pass: adds to an existing stack with the same id.
                for (int slot = 0; slot < GameData.roles[0].inventory.slotIds[category].length; slot++)
                {
                    if (GameData.roles[0].inventory.slotIds[category][slot] != entries[selectedIndex].id)
                    {
                        // Cleared on each mismatch, so after the loop done is true only if a
                        // matching stack was found.
                        done = false;
                    } 
                    else 
                    {
                        GameData.roles[0].inventory.counts[category][slot] += amount;
                        
                        if (!usesReputation)
                        {
                            // Example: 3 units at price 20 take 60 gold.
                            GameData.roles[0].gold -= amount * entries[selectedIndex].price;
                        } 
                        else 
                        {
                            GameData.prestige -= amount * entries[selectedIndex].prestigePrice;
                        }
                        done = true;
                        break;
                    }
                }
                // no stack of this item yet: take the first empty slot
                if (!done)
                {
                    // Second pass: claims the first empty slot (id 0) for this id.
                    for (int slot = 0; slot < GameData.roles[0].inventory.slotIds[category].length; slot++)
                    {
                        if (GameData.roles[0].inventory.slotIds[category][slot] == 0)
                        {
                            GameData.roles[0].inventory.slotIds[category][slot] = entries[selectedIndex].id;
                            GameData.roles[0].inventory.counts[category][slot] += amount;
                            if (!usesReputation)
                            {
                                GameData.roles[0].gold -= amount * entries[selectedIndex].price;
                            } 
                            else
                            {
                                GameData.prestige -= amount * entries[selectedIndex].prestigePrice;
                            }
                            done = true;
                            break;
                        }
                        // Set false after each occupied slot. With no empty slot the loop ends
                        // with done false and nothing charged.
                        done = false;
                    }
                }
                // The amount is cleared even when no slot was found, so the buyer must choose a
                // quantity again.
                amount = 0;
                return;
            }
            // type 5 goods are counted in inventory row 2 by id
            if (entries[selectedIndex].type == 5)
            {
                // Column is id - 1. Example: id 1 adds to counts[2][0], the first brewing material
                // column checked in handleKey.
                GameData.roles[0].inventory.counts[2][entries[selectedIndex].id - 1] += amount;
                if (!usesReputation)
                {
                    GameData.roles[0].gold -= amount * entries[selectedIndex].price;
                } 
                else 
                {
                    GameData.prestige -= amount * entries[selectedIndex].prestigePrice;
                }
                // Marks success and clears the amount, as the slot path does.
                done = true;
                amount = 0;
            }
        }
    }
}
