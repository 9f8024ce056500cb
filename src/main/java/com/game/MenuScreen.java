/*
 * Runs the in-game pause menu. While closed it shows five stacked tabs; once opened, the byte
 * field state picks a panel for party stats, inventory, skills, equipment, system commands or
 * scrolling help. render draws the panel that state names, and onKey moves cursors and changes
 * state. Both work through shared fields such as index, maxIndex, subState, phase, count and
 * itemIndex. render also computes values that onKey reads later, notably maxIndex and itemPos in
 * the inventory panel, so a frame must be drawn before keys act on them. The static saveGame,
 * hasRecord and loadGame keep map bytes and role bytes in a RecordStore as records 1 and 2.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.TileMap;

public final class MenuScreen {
	public Image[] images;
	private String[] menuItems;
	/**
	 * Cursor row in the current list. maxIndex holds the last valid value and is set either in
	 * onKey when a tab opens or by render while it draws a list.
	 */
	private byte index;
	private byte itemIndex;
	private int imageWidth;
	private byte category;
	private byte maxIndex;
	private String message;
	private Item2[] items;
	private boolean opened = false;
	private boolean showMessage = false;
	private boolean showConfirm = false;
	private int originX;
	private int originY;
	private byte memberIndex;
	private String[] helpLines;
	private byte state;
	private int scroll;
	private int selected;
	private boolean flag = false;
	private boolean pending = false;
	private int phase;
	private int subIndex;
	private int count;
	/**
	 * Raw inventory slot of the highlighted inventory row. It is written only by render, and onKey
	 * uses it to find the item to use.
	 */
	private int itemPos;
	private int[] roleActions;
	private byte subState;
	private Image jianIcon;

	public MenuScreen() {
		// Takes a snapshot of each role's current sprite action at construction. The array has
		// four slots, so GameData.roles must hold at most four entries or this loop throws.
		this.roleActions = new int[4];
		for (int n = 0; n < GameData.roles.length; ++n) {
			this.roleActions[n] = GameData.roles[n].roleSprite.getAction();
		}
		// The ninety-six UI images are addressed by fixed indices all through render, so the file
		// numbering /ui/u0.png to /ui/u95.png is what ties each picture to its place on screen.
		this.images = new Image[96];
		this.initAssets();
	}

	private void initAssets() {
		// The origin is copied once. Every panel coordinate except the help text is an offset from
		// originX/originY, so later changes to GameData.panelX/panelY do not move these panels.
		this.originX = GameData.panelX;
		this.originY = GameData.panelY;
		for (int n = 0; n < this.images.length; ++n) {
			this.images[n] = GraphicsUtil.loadImage(new StringBuffer("/ui/u").append(n).append(".png").toString());
		}
		BaseCanvas.loadImage("/num04.png");
		this.jianIcon = GraphicsUtil.loadImage("/ui/jian.png");
		// Six system-list entries, matching maxIndex 5 set when that tab opens. The fourth entry
		// is padded with spaces to leave room for the on/off marker that render draws 42 px to the
		// right of the label start.
		this.menuItems = new String[]{"\u4efb\u52a1", "\u5b58\u6863", "\u8bfb\u6863", "\u58f0\u97f3     ", "\u5e2e\u52a9",
				"\u8fd4\u56de\u4e3b\u83dc\u5355"};
		String[] ss = new String[]{"\u72b6\u6001", "\u7269\u54c1", "\u6280\u80fd", "\u88c5\u5907", "\u7cfb\u7edf"};
	}

	public final void render(Graphics g) {
		g.setColor(16728128);
		// While closed, five tab buttons are drawn 30 px apart starting at y 92. Each button is
		// image 41 plus its horizontal mirror (transform 2) placed 39 px to its right, with label
		// image 45+n centred at their join. The selected tab is the same picture shifted 30 px
		// right; for example, selected 2 draws at x 30 and 69, y 152.
		if (!this.opened) {
			for (int n = 0; n < 5; ++n) {
				if (n != this.selected) {
					g.drawImage(this.images[41], 0, 92 + n * 30, 0);
					g.drawRegion(this.images[41], 0, 0, this.images[41].getWidth(), this.images[41].getHeight(), 2,
							39, 92 + n * 30, 20);
					g.drawImage(this.images[n + 45], 39, 100 + n * 30, 17);
					continue;
				}
				g.drawImage(this.images[41], 30, 92 + n * 30, 0);
				g.drawRegion(this.images[41], 0, 0, this.images[41].getWidth(), this.images[41].getHeight(), 2, 69,
						92 + n * 30, 20);
				g.drawImage(this.images[n + 45], 69, 100 + n * 30, 17);
			}
			return;
		}
		this.drawFrame(g);
		// state selects the panel. Values 1, 2, 4, 22 and 50 come from the tab chosen in onKey,
		// and 100 comes from the help entry of the system list. Any other value leaves only the
		// frame drawn above.
		switch (this.state) {
		case 1: {
			// Stat panel for party[memberIndex]: a right-hand box of eight stat icons (images 52
			// to 59) on 20 px rows with their values at x+140, and a lower-left box where hp, mp
			// and exp are each drawn as current above maximum.
			this.drawCharacterPanel(g);
			g.setColor(3854018);
			g.fillRect(this.originX + 82, this.originY + 17, 86, 161);
			this.drawPanel(g, this.originX + 80, this.originY + 15, 90, 165, 51, 1809396, 2752511);
			g.setColor(3854018);
			g.fillRect(this.originX + 8, this.originY + 104, 68, 74);
			this.drawPanel(g, this.originX + 6, this.originY + 102, 72, 78, 51, 1809396, 2752511);
			// (screenWidth - width) >> 1 centres the panel title because the shift binds after the
			// subtraction; for example, a 240 px screen and a 60 px title give x 90.
			g.drawImage(this.images[45],
					(GameData.screenWidth - this.images[45].getWidth() >>
							1), this.originY - 7, 0);
			for (int i = 0; i < 8; ++i) {
				g.drawImage(this.images[i + 52], this.originX + 82, this.originY + 20 + i * 20, 0);
			}
			g.drawImage(this.images[62 + GameData.party[this.memberIndex].drinkLevel], this.originX + 111, this.originY + 20, 0);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].level, this.originX + 140, this.originY + 43, this.images[72],
					6, 7, 33);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].damageBonus, this.originX + 140, this.originY + 63, this.images[72],
					6, 7, 33);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].defense, this.originX + 140, this.originY + 83, this.images[72],
					6, 7, 33);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].critDamage, this.originX + 140, this.originY + 103, this.images[72],
					6, 7, 33);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].critRate, this.originX + 140, this.originY + 123, this.images[72],
					6, 7, 33);
			// The attack range is drawn as minimum just left of the separator icon at x+140 and
			// maximum just right of it at x+147, so it reads as min, separator, max.
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].attackMin, this.originX + 137, this.originY + 143, this.images[72],
					6, 7, 40);
			g.drawImage(this.jianIcon, this.originX + 140, this.originY + 148, 33);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].attackMax, this.originX + 147, this.originY + 143, this.images[72],
					6, 7, 36);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].blockRate, this.originX + 140, this.originY + 163, this.images[72],
					6, 7, 33);
			g.drawImage(this.images[73], this.originX + 8, this.originY + 105, 0);
			g.drawImage(this.images[74], this.originX + 8, this.originY + 130, 0);
			g.drawImage(this.images[75], this.originX + 8, this.originY + 155, 0);
			g.drawImage(this.images[42], this.originX + 36, this.originY + 107, 0);
			g.drawImage(this.images[43], this.originX + 36, this.originY + 132, 0);
			g.drawImage(this.images[44], this.originX + 36, this.originY + 157, 0);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].hp, this.originX + 36, this.originY + 104, this.images[72],
					6, 7, 36);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].maxHp, this.originX + 45, this.originY + 112, this.images[72],
					6, 7, 36);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].mp, this.originX + 36, this.originY + 129, this.images[72],
					6, 7, 36);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].maxMp, this.originX + 45, this.originY + 137, this.images[72],
					6, 7, 36);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].exp, this.originX + 36, this.originY + 154, this.images[72],
					6, 7, 36);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].nextLevelExp, this.originX + 45, this.originY + 162, this.images[72],
					6, 7, 36);
			g.drawImage(this.images[38], this.originX + 13, this.originY + 187, 0);
			g.drawImage(this.images[39], this.originX + 135, this.originY + 187, 0);
			break;
		}
		case 2: {
			g.drawImage(this.images[46],
					(GameData.screenWidth - this.images[46].getWidth() >>
							1), this.originY - 7, 0);
			g.setColor(3854018);
			// Category tab bar. The highlight rectangle at 38 + category*35 lines up with the
			// three category icons drawn at x offsets 40, 75 and 110.
			g.fillRect(this.originX + 27, this.originY + 14, 121, 21);
			this.drawPanel(g, this.originX + 25, this.originY + 12, 125, 25, 51, 1809396, 2752511);
			for (int i = 0; i < 4; ++i) {
				g.setColor(3854018);
				g.fillRect(this.originX + 10, this.originY + 42 + i * 23, 156, 16);
				this.drawPanel(g, this.originX + 8, this.originY + 40 + i * 23, 160, 20, 51, 1809396, 2752511);
			}
			g.setColor(16314368);
			g.fillRect(this.originX + 10, this.originY + 134, 156, 46);
			this.drawPanel(g, this.originX + 8, this.originY + 132, 160, 50, 92, 15135410, 16314368);
			g.setColor(16314368);
			g.fillRect(this.originX + 38 + this.category * 35, this.originY + 15, 30, 20);
			g.drawImage(this.images[93], this.originX + 40, this.originY + 18, 0);
			g.drawImage(this.images[94], this.originX + 75, this.originY + 18, 0);
			g.drawImage(this.images[95], this.originX + 110, this.originY + 18, 0);
			g.drawImage(this.images[38], this.originX + 13, this.originY + 187, 0);
			g.drawImage(this.images[39], this.originX + 135, this.originY + 187, 0);
			g.drawImage(this.images[85], this.originX + 58, this.originY + 187, 0);
			GraphicsUtil.drawNumber(g, GameData.party[0].gold, this.originX + 76, this.originY + 189, this.images[72], 6, 7, 36);
			// itemIndex is reused here as a running count of listed (non-null) entries, so row
			// positions close up around empty slots. After the loop it equals the number of rows
			// shown.
			this.itemIndex = 0;
			// Slot positions are walked by the length of category 0's row for every category. A
			// null name skips the slot without advancing the row counter.
			for (int i = 0; i < GameData.roles[0].inventory.slotIds[0].length; ++i) {
				g.setColor(0);
				// The clip is reset to the list area on every pass because the selected-row branch
				// widens it to the whole screen before drawing the description.
				g.setClip(this.originX + 8, this.originY + 40, 198, 95);
				if (GameData.roles[0].inventory.getItemName(this.category, i) == null)
					continue;
				// Rows are 23 px tall with four per page, so the list scrolls by whole pages of 92
				// px: index 5 gives page 1, and row 5 lands at 42 + 115 - 92 = 65, the second
				// visible row.
				if (this.itemIndex != this.index) {
					GraphicsUtil.drawBitmapText(g, GameData.roles[0].inventory.getItemName(this.category, i),
							this.originX + 18, this.originY + 42 + this.itemIndex * 23 - 92 * (this.index / 4),
							20);
					GraphicsUtil.drawBitmapText(g,
							new StringBuffer(String.valueOf(GameData.roles[0].inventory.counts[this.category][i])).append("\u4e2a")
									.toString(),
							this.originX + 113, this.originY + 42 + this.itemIndex * 23 - 92 * (this.index / 4), 20);
				} else {
					g.setColor(16314368);
					g.fillRect(this.originX + 10, this.originY + 42 + this.itemIndex * 23 - 92 * (this.index / 4), 156,
							16);
					this.drawPanel(g, this.originX + 8, this.originY + 40 + this.itemIndex * 23 - 92 * (this.index / 4),
							160, 20, 92, 15135410, 16314368);
					g.setColor(255);
					GraphicsUtil.drawBitmapText(g, GameData.roles[0].inventory.getItemName(this.category, i),
							this.originX + 18, this.originY + 42 + this.itemIndex * 23 - 92 * (this.index / 4),
							20);
					// Remembers the raw slot behind the highlighted row, since row number and slot
					// differ whenever earlier slots are empty.
					this.itemPos = i;
					GraphicsUtil.drawBitmapText(g,
							new StringBuffer(String.valueOf(GameData.roles[0].inventory.counts[this.category][i])).append("\u4e2a")
									.toString(),
							this.originX + 113, this.originY + 42 + this.itemIndex * 23 - 92 * (this.index / 4), 20);
					g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
					g.setColor(16049801);
					// The description comes from GameData.items for category 0 and
					// GameData.equipTable for category 1, and a zero slot id yields null. Category
					// 2 instead reads GameData.specialItems at the raw slot position.
					if (this.category != 2) {
						String desc;
						Inventory inv = GameData.roles[0].inventory;
						int idx = i;
						byte type = this.category;
						switch (type) {
						case 0: {
							if (inv.slotIds[type][idx] != 0) {
								desc = GameData.items.getItem(inv.slotIds[type][idx]).description;
								break;
							}
							desc = null;
							break;
						}
						case 1: {
							if (inv.slotIds[type][idx] != 0) {
								desc = GameData.equipTable.getItem(inv.slotIds[type][idx]).description;
								break;
							}
							desc = null;
							break;
						}
						case 2: {
							desc = null;
							break;
						}
						default: {
							desc = null;
							break;
						}
						}
						GraphicsUtil.drawWrappedText(g, desc, this.originX + 18,
								this.originY + 139, 185, 38, 0);
					} else {
						GraphicsUtil.drawWrappedText(g, GameData.specialItems[i].description, this.originX + 18,
								this.originY + 139, 185, 38, 0);
					}
				}
				++this.itemIndex;
			}
			// Last valid cursor row, derived from the rows just drawn. With no items this is -1,
			// which onKey's down handler checks before using maxIndex + 1 as a modulus.
			this.maxIndex = (byte) (this.itemIndex - 1);
			// subState 0 is plain browsing, 1 shows a two-option popup for consumables, and 2
			// shows the party target chooser or performs the popup's second option.
			switch (this.subState) {
				case 0: {
					break;
				}
				// The two-option popup is drawn only for category 0. subIndex 0 or 1 decides which
				// of the two labels gets the white highlight colour.
				case 1: {
					g.setColor(5847464);
					g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
					if (this.category != 0)
						break;
					g.setColor(20844);
					g.fillRect(this.originX + 60, this.originY + 92, 46, 56);
					g.setColor(0);
					g.fillRect(this.originX + 60, this.subIndex * 30 + this.originY + 92, 46, 26);
					this.drawPanel(g, this.originX + 58, this.originY + 90, 50, 60, 51, 1809396, 2752511);
					if (this.subIndex == 0) {
						g.setColor(16777215);
						GraphicsUtil.drawBitmapText(g, "\u4f7f\u7528",
								this.originX + 58
										+ (50 - BitmapFont.getInstance().stringWidth("\u4f7f\u7528"))
												/ 2,
								145 + (30 - BitmapFont.getInstance().getLineHeight()) / 2, 20);
						g.setColor(16049801);
						GraphicsUtil.drawBitmapText(g, "\u8fd4\u56de",
								this.originX + 58
										+ (50 - BitmapFont.getInstance().stringWidth("\u4f7f\u7528"))
												/ 2,
								175 + (30 - BitmapFont.getInstance().getLineHeight()) / 2, 20);
						break;
					}
					if (this.subIndex != 1) break;
					g.setColor(16049801);
					GraphicsUtil.drawBitmapText(g, "\u4f7f\u7528",
							this.originX + 58
									+ (50 - BitmapFont.getInstance().stringWidth("\u4f7f\u7528"))
											/ 2,
							145 + (30 - BitmapFont.getInstance().getLineHeight()) / 2, 20);
					g.setColor(16777215);
					GraphicsUtil.drawBitmapText(g, "\u8fd4\u56de",
							this.originX + 58
									+ (50 - BitmapFont.getInstance().stringWidth("\u4f7f\u7528"))
											/ 2,
							175 + (30 - BitmapFont.getInstance().getLineHeight()) / 2, 20);
					break;
				}
				// In subState 2, subIndex 0 draws a box of 50 px per party member with count
				// highlighted and each member's name plus hp and mp. subIndex 1 makes render
				// itself reset subState, subIndex and count, which is how the popup's second
				// option returns to the list.
				case 2: {
					switch (this.subIndex) {
					case 0: {
						g.setColor(20844);
						g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
						g.fillRect(this.originX + 60, this.originY + 46, 66, 50 * GameData.party.length - 4);
						g.setColor(974828);
						g.fillRect(this.originX + 60, this.count * 50 + 102, 66, 46);
						this.drawPanel(g, this.originX + 58, this.originY + 44, 70, 50 * GameData.party.length, 51, 1809396,
								2752511);
						int i = 0;
						while (i < GameData.party.length) {
							g.setColor(0);
							GraphicsUtil.drawBitmapText(g, GameData.party[i].name,
									this.originX + 63 + (60 - BitmapFont.getInstance().stringWidth(GameData.party[i].name))
											/ 2,
									102 + i * 50, 0);
							GraphicsUtil.drawNumber(g, GameData.party[i].hp, this.originX + 90, this.originY + 65 + i * 50,
									this.images[72], 6, 7, 40);
							GraphicsUtil.drawNumber(g, GameData.party[i].maxHp, this.originX + 93, this.originY + 65 + i * 50,
									this.images[72], 6, 7, 36);
							GraphicsUtil.drawNumber(g, GameData.party[i].mp, this.originX + 90, this.originY + 78 + i * 50,
									this.images[72], 6, 7, 40);
							GraphicsUtil.drawNumber(g, GameData.party[i].maxMp, this.originX + 93, this.originY + 78 + i * 50,
									this.images[72], 6, 7, 36);
							++i;
						}
						break;
					}
					case 1: {
						this.subIndex = 0;
						this.subState = 0;
						this.count = 0;
						break;
					}
					}
					break;
				}
			}
			break;
		}
		case 4: {
			this.drawFrame(g);
			this.drawCharacterPanel(g);
			g.setColor(3854018);
			g.fillRect(this.originX + 82, this.originY + 17, 86, 81);
			this.drawPanel(g, this.originX + 80, this.originY + 15, 90, 85, 51, 1809396, 2752511);
			g.setColor(3854018);
			g.fillRect(this.originX + 82, this.originY + 104, 86, 74);
			this.drawPanel(g, this.originX + 80, this.originY + 102, 90, 78, 51, 1809396, 2752511);
			g.setColor(3854018);
			g.fillRect(this.originX + 8, this.originY + 104, 68, 74);
			this.drawPanel(g, this.originX + 6, this.originY + 102, 72, 78, 51, 1809396, 2752511);
			g.drawImage(this.images[47],
					(GameData.screenWidth - this.images[47].getWidth() >>
							1), this.originY - 7, 0);
			g.drawImage(this.images[53], this.originX + 10, this.originY + 111, 0);
			g.drawImage(this.images[75], this.originX + 10, this.originY + 141, 0);
			g.drawImage(this.images[38], this.originX + 13, this.originY + 187, 0);
			g.drawImage(this.images[39], this.originX + 135, this.originY + 187, 0);
			// maxIndex first counts non-zero skill ids. For example, ids {3, 0, 7} give 2, and
			// after the decrement below maxIndex is 1. The description is drawn only when at least
			// one skill exists.
			this.maxIndex = 0;
			for (int i = 0; i < GameData.party[this.memberIndex].skillIds.length; ++i) {
				if (GameData.party[this.memberIndex].skillIds[i] == 0)
					continue;
				++this.maxIndex;
			}
			if (this.maxIndex != 0) {
				GraphicsUtil.drawWrappedText(g, GameData.skillTable.get(GameData.party[this.memberIndex].skillIds[this.index]).description,
						this.originX + 83, this.originY + 104, 180, 70, 0);
			}
			// The stored skill level is shown plus one. Both this value and the experience read
			// skillLevels and skillExp at the raw index.
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].skillLevels[this.index] + 1, this.originX + 50,
					this.originY + 114, this.images[72], 6, 7, 36);
			GraphicsUtil.drawNumber(g, GameData.party[this.memberIndex].skillExp[this.index], this.originX + 50, this.originY + 144,
					this.images[72], 6, 7, 36);
			if (this.maxIndex > 0) {
				this.maxIndex = (byte) (this.maxIndex - 1);
			}
			// Skill names sit at 20 px rows by raw slot, three per page, so the list shifts 60 px
			// per page. Index 4 gives page 1, putting slot 4 at 18 + 80 - 60 = 38. A zero id
			// leaves a blank row.
			for (int i = 0; i < GameData.party[this.memberIndex].skillIds.length; ++i) {
				g.setClip(this.originX + 82, this.originY + 17, 86, 85);
				if (GameData.party[this.memberIndex].skillIds[i] == 0)
					continue;
				g.setColor(0);
				if (this.index != i) {
					GraphicsUtil.drawBitmapText(g, GameData.skillTable.get(GameData.party[this.memberIndex].skillIds[i]).name,
							this.originX + 85, this.originY + 18 + i * 20 - 60 * (this.index / 3), 20);
					continue;
				}
				g.setColor(16777215);
				GraphicsUtil.drawBitmapText(g, GameData.skillTable.get(GameData.party[this.memberIndex].skillIds[i]).name,
						this.originX + 85, this.originY + 18 + i * 20 - 60 * (this.index / 3), 20);
			}
			break;
		}
		case 8: {
			this.drawFrame(g);
			this.drawCharacterPanel(g);
			break;
		}
		case 22: {
			this.drawFrame(g);
			this.drawCharacterPanel(g);
			g.setColor(3854018);
			g.fillRect(this.originX + 82, this.originY + 17, 86, 91);
			this.drawPanel(g, this.originX + 80, this.originY + 15, 90, 95, 51, 1809396, 2752511);
			g.setColor(3854018);
			g.fillRect(this.originX + 82, this.originY + 114, 86, 64);
			this.drawPanel(g, this.originX + 80, this.originY + 112, 90, 68, 51, 1809396, 2752511);
			g.setColor(3854018);
			g.fillRect(this.originX + 8, this.originY + 104, 68, 74);
			this.drawPanel(g, this.originX + 6, this.originY + 102, 72, 78, 51, 1809396, 2752511);
			g.drawImage(this.images[48],
					(GameData.screenWidth - this.images[48].getWidth() >>
							1), this.originY - 7, 0);
			// Slot labels use images 76 to 78 on 18 px rows, and rows 3 and 4 both use image 79.
			// Images 80 to 84 follow in a second column at x+107.
			int i = 0;
			while (i < 4) {
				g.drawImage(this.images[i + 76], this.originX + 82, this.originY + 20 + i * 18, 0);
				++i;
			}
			g.drawImage(this.images[79], this.originX + 82, this.originY + 20 + 72, 0);
			i = 0;
			while (i < 5) {
				g.drawImage(this.images[i + 80], this.originX + 107, this.originY + 20 + i * 18, 0);
				++i;
			}
			g.drawImage(this.images[38], this.originX + 13, this.originY + 187, 0);
			g.drawImage(this.images[39], this.originX + 135, this.originY + 187, 0);
			// The equipped item's description is hidden in phase 2 because the candidate's
			// description is drawn in the same box at the same coordinates.
			if (GameData.party[this.memberIndex].equipment[this.index] != null
					&& this.phase != 2) {
				GraphicsUtil.drawWrappedText(g, GameData.party[this.memberIndex].equipment[this.index].description,
						this.originX + 83, this.originY + 116, 190, 60, 0);
			}
			// Five equipment slots. The anchor 17 centres each name at x+145, and an empty slot
			// shows a placeholder string at x+150.
			for (i = 0; i < 5; ++i) {
				g.setColor(0);
				if (this.index != i) {
					if (GameData.party[this.memberIndex].equipment[i] != null) {
						GraphicsUtil.drawBitmapText(g,
								GameData.party[this.memberIndex].equipment[i].name, 145 + this.originX,
								18 + this.originY + i * 18, 17);
						continue;
					}
					GraphicsUtil.drawBitmapText(g, "\u65e0", 150 + this.originX,
							18 + this.originY + i * 18, 17);
					continue;
				}
				g.setColor(16777215);
				if (GameData.party[this.memberIndex].equipment[i] != null) {
					GraphicsUtil.drawBitmapText(g,
							GameData.party[this.memberIndex].equipment[i].name, 145 + this.originX,
							18 + this.originY + i * 18, 17);
					continue;
				}
				GraphicsUtil.drawBitmapText(g, "\u65e0", 150 + this.originX, 18 + this.originY + i * 18, 17);
			}
			// phase 0 is browsing slots, 1 is a three-option popup whose cursor is subIndex, 2
			// acts on that choice, and 3 shows a level warning after a failed equip.
			switch (this.phase) {
				case 0: {
					break;
				}
				case 1: {
					g.setColor(3854018);
					g.fillRect(this.originX + 70, this.originY + 46, 36, 60);
					g.setColor(20844);
					g.fillRect(this.originX + 70, this.originY + 46 + this.subIndex * 20, 36, 18);
					this.drawPanel(g, this.originX + 68, this.originY + 44, 40, 60, 51, 1809396, 2752511);
					g.setColor(0);
					GraphicsUtil.drawBitmapText(g, "\u66f4\u6362",
							this.originX + 68 + (40 - BitmapFont.getInstance().stringWidth("\u66f4\u6362"))
									/ 2,
							this.originY + 48, 20);
					GraphicsUtil.drawBitmapText(g, "\u5378\u4e0b",
							this.originX + 68 + (40 - BitmapFont.getInstance().stringWidth("\u66f4\u6362"))
									/ 2,
							this.originY + 66, 20);
					GraphicsUtil.drawBitmapText(g, "\u8fd4\u56de",
							this.originX + 68 + (40 - BitmapFont.getInstance().stringWidth("\u66f4\u6362"))
									/ 2,
							this.originY + 84, 20);
					break;
				}
				case 2: {
					switch (this.subIndex) {
					case 0: {
						g.setColor(4007289);
						// With more than four candidates, only four rows are shown. Once itemIndex
						// reaches 4, the window ends at itemIndex.
						if (this.count > 0) {
							if (this.count > 4) {
								if (this.itemIndex < 4) {
									i = 0;
									while (i < 4) {
										if (i != this.itemIndex) {
											g.setColor(0);
											GraphicsUtil.drawBitmapText(g,
													this.items[i].name,
													this.originX + 10,
													this.originY + 105
															+ i * 18,
													0);
										} else {
											g.setColor(16777215);
											GraphicsUtil.drawBitmapText(g, this.items[i].name,
													this.originX + 10,
													this.originY + 105
															+ i * 18,
													0);
										}
										++i;
									}
								} else {
									// The window starts at itemIndex - 3. For example, itemIndex 6
									// draws candidates 3 to 6 at row offsets 0 to 3, with
									// candidate 6 highlighted at the bottom.
									i = this.itemIndex - 4 + 1;
									while (i < this.itemIndex + 1) {
										if (i != this.itemIndex) {
											g.setColor(0);
											GraphicsUtil.drawBitmapText(g,
													this.items[i].name,
													this.originX + 10,
													this.originY + 105
															+ (i
																	- (this.itemIndex
																			- 4
																			+ 1))
															* 18,
													0);
										} else {
											g.setColor(16777215);
											GraphicsUtil.drawBitmapText(g,
													this.items[i].name, this.originX + 10,
													this.originY + 105
															+ (i
																	- (this.itemIndex
																			- 4
																			+ 1))
															* 18,
													0);
										}
										++i;
									}
								}
							} else {
								i = 0;
								while (i < this.count) {
									if (i != this.itemIndex) {
										g.setColor(0);
										GraphicsUtil.drawBitmapText(g, this.items[i].name,
												this.originX + 10,
												this.originY + 105 + i * 18,
												0);
									} else {
										g.setColor(16777215);
										GraphicsUtil.drawBitmapText(g,
												this.items[i].name,
												this.originX + 10,
												this.originY + 105 + i * 18,
												0);
									}
									++i;
								}
							}
							GraphicsUtil.drawWrappedText(g, this.items[this.itemIndex].description,
									this.originX + 83, this.originY + 116, 190, 60, 0);
							break;
						}
						// With count 0 there is nothing of this slot's type in the stash, so a
						// message box replaces the list.
						g.setColor(3854018);
						g.fillRect(this.originX + 60, this.originY + 36, 56, 56);
						this.drawPanel(g, this.originX + 58, this.originY + 34, 60, 60, 51, 1809396, 2752511);
						g.setColor(0);
						GraphicsUtil.drawBitmapText(g, "\u6ca1\u6709\u53ef", this.originX + 68,
								this.originY + 36, 0);
						GraphicsUtil.drawBitmapText(g, "\u66f4\u6362\u7684", this.originX + 68,
								this.originY + 53, 0);
						GraphicsUtil.drawBitmapText(g, "\u88c5\u5907\uff01", this.originX + 68,
								this.originY + 70, 0);
						break;
					}
					case 1: {
						// The popup's second option is carried out here during drawing.
						// applyChoice(false) returns the slot's item to the stash and zeroes its
						// id, and every member's equipment stats are recomputed. Resetting phase
						// ensures this runs only once.
						this.applyChoice(false);
						i = 0;
						while (i < GameData.party.length) {
							GameData.party[i].recalcEquipStats();
							++i;
						}
						this.phase = 0;
						this.subIndex = 0;
						break;
					}
					case 2: {
						this.phase = 0;
					}
					}
					break;
				}
				case 3: {
					// The warning is shown only while the member's level is below the candidate's
					// requiredLevel. It uses items[itemIndex], which onKey refreshed without
					// moving itemIndex.
					if (GameData.party[this.memberIndex].level >= GameData.equipTable.getItem(this.items[this.itemIndex].id).requiredLevel)
						break;
					g.setColor(20844);
					g.fillRect(this.originX + 35, this.originY + 96, 76, 36);
					this.drawPanel(g, this.originX + 33, this.originY + 94, 80, 40, 51, 1809396, 2752511);
					g.setColor(0);
					GraphicsUtil.drawBitmapText(g, "\u7b49\u7ea7\u4e0d\u591f!",
							this.originX + 35, this.originY + 96, 0);
				}
			}
			break;
		}
		// System list: entries on 20 px rows from y+30, with a black bar behind the selected one.
		// Row 3 additionally shows one of two markers depending on MusicPlayer.musicEnabled being
		// 0 or 1.
		case 50: {
			this.drawFrame(g);
			g.setColor(0);
			g.fillRect(this.originX + 8, this.originY + 30 + this.index * 20, 160, 18);
			g.drawImage(this.images[38], this.originX + 13, this.originY + 187, 0);
			g.drawImage(this.images[39], this.originX + 135, this.originY + 187, 0);
			g.drawImage(this.images[49],
					(GameData.screenWidth - this.images[49].getWidth() >>
							1), this.originY - 7, 0);
			for (int i = 0; i < this.menuItems.length; ++i) {
				if (i != this.index) {
					g.setColor(16049801);
					GraphicsUtil.drawBitmapText(g, this.menuItems[i], this.originX + 8
							+ (160 - BitmapFont.getInstance().stringWidth(this.menuItems[i])) / 2,
							this.originY + 30 + i * 20, 0);
					if (i == 3 && MusicPlayer.musicEnabled == 0) {
						GraphicsUtil.drawBitmapText(g, "\u5173", this.originX + 50
								+ (160 - BitmapFont.getInstance().stringWidth(this.menuItems[i])) / 2,
								this.originY + 30 + i * 20, 0);
					}
					if (i == 3 && MusicPlayer.musicEnabled == 1) {
						GraphicsUtil.drawBitmapText(g, "\u5f00", this.originX + 50
								+ (160 - BitmapFont.getInstance().stringWidth(this.menuItems[i])) / 2,
								this.originY + 30 + i * 20, 0);
						continue;
					}
					continue;
				}
				g.setColor(16777215);
				GraphicsUtil.drawBitmapText(g, this.menuItems[i], this.originX + 8
						+ (160 - BitmapFont.getInstance().stringWidth(this.menuItems[i])) / 2,
						this.originY + 30 + i * 20, 0);
				if (i == 3 && MusicPlayer.musicEnabled == 0) {
					GraphicsUtil.drawBitmapText(g, "\u5173", this.originX + 50
							+ (160 - BitmapFont.getInstance().stringWidth(this.menuItems[i])) / 2,
							this.originY + 30 + i * 20, 0);
				}
				if (i != 3 || MusicPlayer.musicEnabled != 1)
					continue;
				GraphicsUtil.drawBitmapText(g, "\u5f00", this.originX + 50
						+ (160 - BitmapFont.getInstance().stringWidth(this.menuItems[i])) / 2,
						this.originY + 30 + i * 20, 0);
			}
			// Message box sizing: the fill is the text width plus 16 and the panel is plus 20,
			// both centred with >> 1, so the panel border sits 2 px outside the fill on each side.
			if (this.showMessage) {
				g.setColor(20844);
				g.fillRect(GameData.screenWidth
						- (BitmapFont.getInstance().stringWidth(this.message) + 16)
								>>
								1,
						this.originY + 66, BitmapFont.getInstance().stringWidth(this.message) + 16, 16);
				this.drawPanel(g, GameData.screenWidth
						- (BitmapFont.getInstance().stringWidth(this.message) + 20)
								>>
								1,
						this.originY + 64, BitmapFont.getInstance().stringWidth(this.message) + 20, 20, 51,
						1809396, 2752511);
				g.setColor(16777215);
				GraphicsUtil.drawBitmapText(g, this.message, GameData.screenWidth
						- BitmapFont.getInstance().stringWidth(this.message) >>
						1, this.originY + 65, 0);
			}
			if (this.showConfirm) {
				g.setColor(20844);
				g.fillRect(GameData.screenWidth
						- (BitmapFont.getInstance().stringWidth("\u786e\u5b9a\u8fd4\u56de\uff1f") + 16)
								>>
								1,
						this.originY + 66, BitmapFont.getInstance().stringWidth("\u786e\u5b9a\u8fd4\u56de\uff1f") + 16, 16);
				this.drawPanel(g, GameData.screenWidth
						- (BitmapFont.getInstance().stringWidth("\u786e\u5b9a\u8fd4\u56de\uff1f") + 20)
								>>
								1,
						this.originY + 64, BitmapFont.getInstance().stringWidth("\u786e\u5b9a\u8fd4\u56de\uff1f") + 20, 20, 51,
						1809396, 2752511);
				g.setColor(16777215);
				GraphicsUtil.drawBitmapText(g, "\u786e\u5b9a\u8fd4\u56de\uff1f", GameData.screenWidth
						- BitmapFont.getInstance().stringWidth("\u786e\u5b9a\u8fd4\u56de\uff1f") >>
						1, this.originY + 65, 0);
			}
			break;
		}
		case 100: {
			this.drawHelp(g);
		}
		}
	}

	/**
	 * Draws the shared 176x208 panel border at the origin, a header ornament made from image 41
	 * and its mirror centred on a 78 px span, and three footer button boxes.
	 */
	public final void drawFrame(Graphics g) {
		this.drawBorder(g, this.originX, this.originY, 176, 208, 1);
		g.drawImage(this.images[41], GameData.screenWidth - 78 >>
				1, this.originY - 15, 0);
		g.drawRegion(this.images[41], 0, 0, this.images[41].getWidth(), this.images[41].getHeight(), 2,
				(GameData.screenWidth - 78) / 2 + 39, this.originY - 15, 20);
		g.setColor(5831163);
		g.fillRect(this.originX + 8, this.originY + 184, 38, 18);
		g.fillRect(this.originX + 131, this.originY + 184, 38, 18);
		g.fillRect(this.originX + 48, this.originY + 184, 78, 18);
		this.drawPanel(g, this.originX + 7, this.originY + 183, 40, 20, 50, 20844, 16107356);
		this.drawPanel(g, this.originX + 130, this.originY + 183, 40, 20, 50, 20844, 16107356);
		this.drawPanel(g, this.originX + 48, this.originY + 183, 80, 20, 50, 20844, 16107356);
	}

	/**
	 * Forces the member's sprite to action 1 for the portrait. onKey restores each member's saved
	 * action and position when the menu closes.
	 */
	private void drawCharacterPanel(Graphics g) {
		g.setColor(3854018);
		g.fillRect(this.originX + 8, this.originY + 17, 68, 81);
		this.drawPanel(g, this.originX + 6, this.originY + 15, 72, 85, 40, 1809396, 16107356);
		GameData.party[this.memberIndex].roleSprite.setAction(1);
		GameData.party[this.memberIndex].roleSprite.paint(g, this.originX + 40, this.originY + 75);
		g.drawImage(this.images[60 + this.memberIndex], this.originX + 12, this.originY + 77, 0);
	}

	/**
	 * Fills the body, places corner images 1 and 2 with mirrored copies on the right, then layers
	 * 1 px lines in two colours to give a bevelled edge.
	 */
	public final void drawBorder(Graphics g, int x, int y, int w, int h, int style) {
		g.setColor(20844);
		g.fillRect(x, y + 1, w, h - 1);
		g.drawImage(this.images[1], x, y - 5, 20);
		g.drawRegion(this.images[1], 0, 0, this.images[1].getWidth(), this.images[1].getHeight(), 2, x + w - 24,
				y - 5, 20);
		g.drawRegion(this.images[2], 0, 0, this.images[2].getWidth(), this.images[2].getHeight(), 2, x + w - 5,
				y + h - 5, 20);
		g.drawImage(this.images[2], x, y + h - 5, 20);
		g.setColor(8402486);
		int n = 0;
		while (n < 2) {
			g.drawLine(x + 5, y + h - n - 1, x + w - 5, y + h - n - 1);
			g.drawLine(x + n, y + 5, x + n, y + h - 5);
			g.drawLine(x + w - n - 1, y + 5, x + w - n - 1, y + h - 5);
			++n;
		}
		g.setColor(16049801);
		g.drawLine(x + 5, y + h - 3, x + w - 5, y + h - 3);
		g.drawLine(x + 2, y + 5, x + 2, y + h - 5);
		g.drawLine(x + w - 3, y + 5, x + w - 3, y + h - 5);
		g.drawLine(x + 24, y, x + w - 24, y);
		g.setColor(8402486);
		n = 4;
		g.drawLine(x + 5, y + h - n, x + w - 5, y + h - n);
		g.drawLine(x + n - 1, y + 5, x + n - 1, y + h - 5);
		g.drawLine(x + w - n, y + 5, x + w - n, y + h - 5);
		g.drawLine(x + 24, y + n - 3, x + w - 24, y + n - 3);
	}

	/**
	 * Draws a framed box from one corner image: as is at top-left, mirrored (2) at top-right,
	 * transform 1 at bottom-left and rotated 180 (3) at bottom-right. It then draws two-pixel
	 * edges between the corners. The image width also serves as the corner height, and it is
	 * stored in the shared field imageWidth.
	 */
	public final void drawPanel(Graphics g, int x, int y, int w, int h, int imgIdx, int outerColor,
			int innerColor) {
		this.imageWidth = this.images[imgIdx].getWidth();
		g.drawImage(this.images[imgIdx], x, y, 20);
		g.drawRegion(this.images[imgIdx], 0, 0, this.images[imgIdx].getWidth(), this.images[imgIdx].getHeight(),
				2, x + w - this.imageWidth, y, 20);
		g.drawRegion(this.images[imgIdx], 0, 0, this.images[imgIdx].getWidth(), this.images[imgIdx].getHeight(),
				1, x, y + h - this.imageWidth, 20);
		g.drawRegion(this.images[imgIdx], 0, 0, this.images[imgIdx].getWidth(), this.images[imgIdx].getHeight(),
				3, x + w - this.imageWidth, y + h - this.imageWidth, 20);
		g.setColor(innerColor);
		g.drawLine(x + this.imageWidth, y + h - 2, x + w - this.imageWidth, y + h - 2);
		g.drawLine(x + this.imageWidth, y + 1, x + w - this.imageWidth, y + 1);
		g.drawLine(x + 1, y + this.imageWidth, x + 1, y + h - this.imageWidth);
		g.drawLine(x + w - 2, y + this.imageWidth, x + w - 2, y + h - this.imageWidth);
		g.setColor(outerColor);
		g.drawLine(x + this.imageWidth, y + h - 1, x + w - this.imageWidth, y + h - 1);
		g.drawLine(x + this.imageWidth, y, x + w - this.imageWidth, y);
		g.drawLine(x, y + this.imageWidth, x, y + h - this.imageWidth);
		g.drawLine(x + w - 1, y + this.imageWidth, x + w - 1, y + h - this.imageWidth);
		g.setColor(innerColor);
	}

	/**
	 * Handles one key press. Numeric codes 53, 56, 50, 54 and 52 (the characters '5', '8', '2',
	 * '6', '4') are paired with negative device codes for the same action, and -6/-7 act
	 * separately.
	 */
	public final void onKey(int keyCode) {
		// When closed, a key moves the tab selection, opens a panel or hands control back through
		// GameScreen.subState. index is always cleared so the opened panel starts at its first
		// row.
		if (!this.opened) {
			switch (keyCode) {
				case -7: {
					GameScreen.subState = 1;
					break;
				}
				// Maps the selected tab to a state. maxIndex 4 gives five rows for the stat and
				// equipment panels, and 5 gives the six system entries. The skill and item panels
				// set maxIndex while drawing.
				case 53:
				case -5: {
					switch (this.selected) {
						case 0: {
							this.state = 1;
							this.memberIndex = 0;
							this.maxIndex = 4;
							break;
						}
						case 1: {
							this.state = 2;
							break;
						}
						case 2: {
							this.state = 4;
							this.memberIndex = 0;
							break;
						}
						case 3: {
							this.state = 22;
							this.memberIndex = 0;
							this.maxIndex = 4;
							break;
						}
						case 4: {
							this.state = 50;
							this.maxIndex = 5;
							break;
						}
						case 5: {
							this.state = 50;
							this.maxIndex = 4;
						}
					}
					this.opened = true;
					break;
				}
				case 56:
				case -2: {
					// Tab selection wraps in both directions over five tabs, for example 4 + 1
					// becomes 0 and 0 - 1 becomes 4.
					this.selected = (this.selected + 1) % 5;
					break;
				}
				case 50:
				case -1: {
					--this.selected;
					if (this.selected < 0) {
						this.selected = 4;
					}
					break;
				}
			}
			this.index = 0;
			return;
		}
		// In help mode only -7 and the vertical keys act. scroll stays within 0 to 2, giving three
		// pages of text.
		if (this.state == 100) {
			switch (keyCode) {
				case -7: {
					this.state = 50;
					this.scroll = 0;
					break;
				}
				case 56:
				case -2: {
					if (this.scroll >= 2)
						break;
					++this.scroll;
					break;
				}
				case 50:
				case -1: {
					if (this.scroll <= 0)
						break;
					--this.scroll;
				}
			}
			return;
		}
		switch (keyCode) {
			// Closing the menu clears every cursor and popup flag so the next opening starts
			// fresh. It also restores each party sprite's position and action from the
			// GameData.saved arrays, undoing the portrait action set while drawing.
			case -7: {
				this.opened = false;
				this.pending = false;
				this.index = 0;
				this.itemIndex = 0;
				this.subIndex = 0;
				this.subState = 0;
				this.count = 0;
				this.phase = 0;
				this.showMessage = false;
				this.showConfirm = false;
				GameScreen.savePermitted = false;
				int n = 0;
				while (n < GameData.party.length) {
					GameData.party[n].roleSprite.setPosition(GameData.savedX[n], GameData.savedY[n]);
					GameData.party[n].roleSprite.setAction(GameData.savedFrames[n]);
					++n;
				}
				return;
			}
			case -6: {
				if (this.state == 8) {
					if (this.flag) {
						this.flag = false;
					} else {
						this.flag = true;
					}
				}
				// Equipment flow. Phase 0 builds the candidates and opens the popup, 1 enters
				// phase 2 where subIndex picks the action, and 2 equips the highlighted candidate.
				// Phase 3 dismisses the warning.
				if (this.state == 22) {
					switch (this.phase) {
						case 0: {
							this.refreshItems();
							++this.phase;
							break;
						}
						case 1: {
							++this.phase;
							break;
						}
						case 2: {
							// The equip succeeds only when level meets requiredLevel. For example,
							// level 5 against requiredLevel 8 moves to phase 3, whose render shows
							// the warning.
							if (this.count > 0) {
								if (GameData.party[this.memberIndex].level >= GameData.equipTable.getItem(
										this.items[this.itemIndex].id).requiredLevel) {
									this.applyChoice(true);
									this.phase = 0;
									this.itemIndex = 0;
									this.subIndex = 0;
								} else {
									++this.phase;
								}
								// Stats are recomputed for every member and the candidate list is
								// rebuilt whether or not the equip succeeded.
								int i = 0;
								while (i < GameData.party.length) {
									GameData.party[i].recalcEquipStats();
									++i;
								}
								this.refreshItems();
								break;
							}
							this.subIndex = 0;
							this.itemIndex = 0;
							this.phase = 0;
							break;
						}
						case 3: {
							this.subIndex = 0;
							this.itemIndex = 0;
							this.phase = 0;
							break;
						}
						default: {
							break;
						}
					}
				}
				if (this.state == 50) {
					this.onSystemSelect(GameData.recordStore, GameData.recordName, GameData.map);
					return;
				}
				break;
			}
			case 53:
			case -5: {
				switch (this.state) {
					case 8: {
						if (this.flag) {
							this.flag = false;
							return;
						}
						this.flag = true;
						return;
					}
					case 22: {
						switch (this.phase) {
							case 0: {
								this.refreshItems();
								this.phase = (byte) (this.phase + 1);
								return;
							}
							case 1: {
								this.phase = (byte) (this.phase + 1);
								return;
							}
							case 2: {
								if (this.count > 0) {
									if (GameData.party[this.memberIndex].level >= GameData.equipTable.getItem(
											this.items[this.itemIndex].id).requiredLevel) {
										this.applyChoice(true);
										this.phase = 0;
										this.itemIndex = 0;
										this.subIndex = 0;
									} else {
										this.phase = (byte) (this.phase + 1);
									}
									int i = 0;
									while (i < GameData.party.length) {
										GameData.party[i].recalcEquipStats();
										++i;
									}
									this.refreshItems();
									return;
								}
								this.subIndex = 0;
								this.itemIndex = 0;
								this.phase = 0;
								return;
							}
							case 3: {
								this.subIndex = 0;
								this.itemIndex = 0;
								this.phase = 0;
							}
							default: {
								break;
							}
						}
						return;
					}
					// Item use runs through subState: 0 picks the item, 1 is the two-option popup,
					// and 2 applies the effect to the member at count.
					case 2: {
						switch (this.subState) {
							case 0: {
								if (this.category == 0) {
									if (GameData.items.getItem(
											GameData.party[0].inventory.slotIds[0][this.itemPos]) == null)
										return;
									// Effect types 2 and 4 jump straight to subState 2, skipping
									// the two-option popup. Other types go through it first.
									if (GameData.items.getItem(GameData.party[0].inventory
											.slotIds[0][this.itemPos]).effectType != 2
											&& GameData.items.getItem(GameData.party[0].inventory
													.slotIds[0][this.itemPos]).effectType != 4) {
										this.subState = (byte) (this.subState + 1);
										return;
									}
									this.subState = (byte) (this.subState + 2);
									return;
								}
								return;
							}
							case 1: {
								if (this.category == 0) {
									this.subState = (byte) (this.subState + 1);
								}
								return;
							}
							case 2: {
								// count is the member chosen in the target box. Effect 1 restores
								// a percentage of that member's maxHp, capped at maxHp. For
								// example, maxHp 250 and percent 30 add 75, so hp 200 becomes 250
								// rather than 275.
								int target = this.count;
								if (this.category == 0) {
									Item item = GameData.items
											.getItem(GameData.party[0].inventory.slotIds[0][this.itemPos]);
									System.out.println(new StringBuffer("etype:").append(item.effectType).toString());
									if (item.effectType == 1) {
										if (GameData.party[target].hp
												+ item.percent * GameData.party[target].maxHp
												/ 100 <= GameData.party[target].maxHp) {
											GameData.party[target].hp += item.percent * GameData.party[target].maxHp
													/ 100;
										} else {
											GameData.party[target].hp = GameData.party[target].maxHp;
										}
										GameData.party[0].inventory
												.removeFromBag(GameData.party[0].inventory.slotIds[0][this.itemPos]);
									} else if (item.effectType == 3) {
										if (GameData.party[target].mp + item.amount <= GameData.party[target].maxMp) {
											GameData.party[target].mp += item.amount;
										} else {
											GameData.party[target].mp = GameData.party[target].maxMp;
										}
										GameData.party[0].inventory.removeFromBag(
												GameData.party[0].inventory.slotIds[0][this.itemPos]);
									} else if (item.effectType == 2) {
										for (int i = 0; i < GameData.party.length; ++i) {
											if (GameData.party[i].hp
													+ item.percent
													* GameData.party[i].maxHp
													/ 100 <= GameData.party[i].maxHp) {
												GameData.party[i].hp += item.percent
														* GameData.party[i].maxHp / 100;
											} else {
												GameData.party[i].hp = GameData.party[i].maxHp;
											}
										}
										GameData.party[0].inventory.removeFromBag(
												GameData.party[0].inventory.slotIds[0][this.itemPos]);
									} else if (item.effectType == 4) {
										for (int i = 0; i < GameData.party.length; ++i) {
											if (GameData.party[i].mp + item.amount <= GameData.party[i].maxMp) {
												GameData.party[i].mp += item.amount;
											} else {
												GameData.party[i].mp = GameData.party[i].maxMp;
											}
										}
										GameData.party[0].inventory.removeFromBag(
												GameData.party[0].inventory.slotIds[0][this.itemPos]);
									}
								}
								// Returns to plain browsing after any use attempt, including when
								// the category is not 0.
								this.subState = 0;
								this.subIndex = 0;
								this.count = 0;
							}
							default: {
								break;
							}
						}
						return;
					}
					case 50: {
						this.onSystemSelect(GameData.recordStore, GameData.recordName, GameData.map);
						return;
					}
				}
				return;
			}
			case 54:
			case -4: {
				switch (this.state) {
					case 1:
					case 4:
					case 8: {
						// Member cycling wraps: with a party of 3, memberIndex 2 becomes 0.
						// Resetting index keeps the row cursor inside the new member's lists.
						this.memberIndex = (byte) ((this.memberIndex + 1) % GameData.party.length);
						this.index = 0;
						return;
					}
					case 2: {
						switch (this.subState) {
							case 0: {
								// Category cycles through 0 to 2. The left key below wraps -1 back
								// to 2.
								this.category = (byte) ((this.category + 1) % 3);
								this.itemIndex = 0;
								this.index = 0;
								break;
							}
							default: {
								break;
							}
						}
						return;
					}
					case 22: {
						if (this.phase == 0) {
							this.memberIndex = (byte) ((this.memberIndex + 1) % GameData.party.length);
							this.index = 0;
							this.refreshItems();
						}
						return;
					}
				}
				return;
			}
			case 52:
			case -3: {
				switch (this.state) {
					case 1:
					case 4:
					case 8: {
						--this.memberIndex;
						if (this.memberIndex < 0) {
							this.memberIndex = (byte) (GameData.party.length - 1);
						}
						this.index = 0;
						return;
					}
					case 22: {
						if (this.phase == 0) {
							--this.memberIndex;
							if (this.memberIndex < 0) {
								this.memberIndex = (byte) (GameData.party.length - 1);
							}
							this.refreshItems();
							this.index = 0;
						}
						return;
					}
					case 2: {
						switch (this.subState) {
							case 0: {
								this.category =
										(byte) (this.category - 1);
								this.itemIndex = 0;
								if (this.category < 0) {
									this.category = 2;
								}
								this.index = 0;
								break;
							}
							default: {
								break;
							}
						}
						return;
					}
				}
				return;
			}
			case 56:
			case -2: {
				switch (this.state) {
					case 2: {
						switch (this.subState) {
							case 0: {
								// An empty inventory leaves maxIndex at -1, so this return
								// prevents a modulo by zero.
								if (this.maxIndex + 1 == 0) return;
								this.index = (byte) ((this.index + 1) % (this.maxIndex + 1));
								return;
							}
							case 1: {
								this.subIndex = (byte) ((this.subIndex + 1) % 2);
								return;
							}
							case 2: {
								this.count = (byte) ((this.count + 1) % GameData.party.length);
							}
							default: {
								break;
							}
						}
						return;
					}
					case 4:
					case 8:
					case 50: {
						if (this.showMessage) return;
						// Down is ignored while a message is showing so the highlighted entry
						// cannot change under it.
						this.index = (byte) ((this.index + 1) % (this.maxIndex + 1));
						this.flag = false;
						return;
					}
					case 22: {
						switch (this.phase) {
							case 0: {
								this.index = (byte) ((this.index + 1) % (this.maxIndex + 1));
								return;
							}
							case 1: {
								this.subIndex = (byte) ((this.subIndex + 1) % 3);
								return;
							}
							case 2: {
								if (this.count == 0) {
									return;
								}
								// The candidate cursor wraps within count, and a count of 0
								// returns early to avoid a modulo by zero.
								this.itemIndex = (byte) ((this.itemIndex + 1) % this.count);
								return;
							}
						}
						return;
					}
				}
				return;
			}
			case 50:
			case -1: {
				switch (this.state) {
					case 2: {
						switch (this.subState) {
							case 0: {
								this.index = (byte) (this.index - 1);
								this.flag = false;
								if (this.index < 0) {
									this.index = this.maxIndex;
								}
								return;
							}
							case 1: {
								--this.subIndex;
								if (this.subIndex >= 0)
									break;
								this.subIndex = 1;
								return;
							}
							case 2: {
								--this.count;
								if (this.count >= 0)
									break;
								this.count = GameData.party.length - 1;
							}
							default: {
								break;
							}
						}
						return;
					}
					case 4:
					case 8:
					case 50: {
						if (this.showMessage)
							return;
						--this.index;
						this.flag = false;
						// A negative index breaks out of the switch to the assignment after it,
						// which wraps the cursor to maxIndex.
						if (this.index < 0)
							break;
						return;
					}
					case 22: {
						switch (this.phase) {
							case 0: {
								--this.index;
								if (this.index < 0) {
									this.index = this.maxIndex;
								}
								return;
							}
							case 1: {
								--this.subIndex;
								if (this.subIndex >= 0)
									break;
								this.subIndex = 2;
								return;
							}
							case 2: {
								--this.itemIndex;
								if (this.itemIndex >= 0)
									break;
								// Moving up from the first candidate wraps to the last one, count
								// - 1.
								this.itemIndex = (byte) (this.count - 1);
								return;
							}
						}
						return;
					}
					default: {
						return;
					}
				}
				this.index = this.maxIndex;
				return;
			}
		}
	}

	/**
	 * Returns the item in slot index to the stash first. If change is true it installs
	 * items[itemIndex] and removes it from the stash; otherwise it only zeroes the slot id. Slot
	 * indices 0 to 4 map to weaponId, helmId, armorId, bootsId and accessoryId in turn.
	 */
	private void applyChoice(boolean change) {
		if (GameData.party[this.memberIndex].equipment[this.index] != null) {
			GameData.party[0].inventory
					.addToStash(GameData.party[this.memberIndex].equipment[this.index].id);
		}
		System.out.println(new StringBuffer("ischange:").append(change).toString());
		switch (this.index) {
			case 0: {
				if (change) {
					GameData.party[this.memberIndex].weaponId = this.items[this.itemIndex].id;
					GameData.party[0].inventory.removeFromStash(this.items[this.itemIndex].id);
					break;
				}
				GameData.party[this.memberIndex].weaponId = 0;
				break;
			}
			case 1: {
				if (change) {
					GameData.party[this.memberIndex].helmId = this.items[this.itemIndex].id;
					GameData.party[0].inventory.removeFromStash(this.items[this.itemIndex].id);
					break;
				}
				GameData.party[this.memberIndex].helmId = 0;
				break;
			}
			case 2: {
				if (change) {
					GameData.party[this.memberIndex].armorId = this.items[this.itemIndex].id;
					System.out.println(new StringBuffer("name:").append(this.items[this.itemIndex].name)
							.toString());
					GameData.party[0].inventory.removeFromStash(this.items[this.itemIndex].id);
					break;
				}
				GameData.party[this.memberIndex].armorId = 0;
				break;
			}
			case 3: {
				if (change) {
					GameData.party[this.memberIndex].bootsId = this.items[this.itemIndex].id;
					GameData.party[0].inventory.removeFromStash(this.items[this.itemIndex].id);
					break;
				}
				GameData.party[this.memberIndex].bootsId = 0;
				break;
			}
			case 4: {
				if (change) {
					GameData.party[this.memberIndex].accessoryId = this.items[this.itemIndex].id;
					GameData.party[0].inventory.removeFromStash(this.items[this.itemIndex].id);
					break;
				}
				GameData.party[this.memberIndex].accessoryId = 0;
			}
		}
		this.refreshItems();
	}

	/**
	 * Rebuilds the candidate list from the category 1 stash row. For slot index 0 to 3 it keeps
	 * equipment whose type equals index + 1, and for index 4 it keeps type 4. count becomes the
	 * number kept, and the array's unused tail stays null.
	 */
	private void refreshItems() {
		this.items = new Item2[GameData.party[0].inventory.slotIds[1].length];
		this.count = 0;
		for (int n = 0; n < GameData.party[0].inventory.slotIds[1].length; ++n) {
			if (GameData.party[0].inventory.slotIds[1][n] == 0)
				continue;
			if (this.index != 4) {
				if (GameData.equipTable.getItem(GameData.party[0].inventory.slotIds[1][n]).type != this.index + 1)
					continue;
				this.items[this.count] = GameData.equipTable.getItem(GameData.party[0].inventory.slotIds[1][n]);
				++this.count;
				continue;
			}
			if (GameData.equipTable.getItem(GameData.party[0].inventory.slotIds[1][n]).type != 4)
				continue;
			this.items[this.count] = GameData.equipTable.getItem(GameData.party[0].inventory.slotIds[1][n]);
			++this.count;
		}
	}

	/**
	 * Acts on the highlighted system entry. When a return confirmation is showing, any call ends
	 * the menu through GameScreen.screenState instead.
	 */
	private void onSystemSelect(RecordStore rs, String storeName, TileMap map) {
		if (!this.showConfirm) {
			switch (this.index) {
				case 0: {
					GameScreen.subState = 1;
					GameScreen.runSideScript();
					return;
				}
				case 1: {
					// Saving is allowed where the current stage's level is 1 or
					// GameScreen.savePermitted is set. One press shows a message and the next
					// press hides it and clears savePermitted.
					if (GameData.stageTable.getChild(GameData.map.mapId).level != 1
							&& !GameScreen.savePermitted) {
						if (!this.showMessage) {
							this.showMessage = true;
							this.message = "\u6b64\u5730\u4e0d\u80fd\u5b58\u6863\uff01";
						} else {
							this.showMessage = false;
							GameScreen.savePermitted = false;
						}
						return;
					}
					if (!this.showMessage) {
						// The map refreshes its entries just before saveGame serializes it, and
						// the message reports whether saving succeeded.
						GameData.map.refreshEntries();
						this.showMessage = true;
						this.message = MenuScreen.saveGame() ? "\u5b58\u6863\u6210\u529f\uff01" : "\u5b58\u6863\u5931\u8d25\uff01";
						return;
					}
					this.showMessage = false;
					GameScreen.savePermitted = false;
					return;
				}
				case 2: {
					// Loading runs only when the store already has records. hasRecord creates an
					// empty store if none exists.
					if (MenuScreen.hasRecord(GameData.recordStore, GameData.recordName)) {
						MenuScreen.loadGame(rs, storeName, map);
					}
					return;
				}
				case 3: {
					if (MusicPlayer.musicEnabled == 1) {
						MusicPlayer.musicEnabled = 0;
						GameScreen.music.stopPlayback();
						return;
					}
					MusicPlayer.musicEnabled = 1;
					GameScreen.playStageMusic();
					return;
				}
				case 4: {
					this.state = 100;
					// Help text is wrapped to 150 px lines once, when help opens.
					this.helpLines = GraphicsUtil.wrapTextByRenderer(TitleScreen.helpText, 150);
					return;
				}
				// The first press only raises the prompt. The next call takes the confirmation
				// branch at the end.
				case 5: {
					if (this.showConfirm) return;
					this.showConfirm = true;
				}
			}
			return;
		}
		GameScreen.screenState = 8;
		this.showConfirm = false;
	}

	private void drawHelp(Graphics g) {
		g.setColor(0);
		GraphicsUtil.drawBitmapText(g, "\u5e2e\u52a9", GameData.screenWidth / 2
				- BitmapFont.getInstance().stringWidth("\u5e2e\u52a9")
				/ 2,
				this.originY - 4, 20);
		g.setColor(16777215);
		g.setClip(GameData.panelX + 2, GameData.panelY + 28, 165, 153);
		int n = 0;
		while (n < this.helpLines.length) {
			GraphicsUtil.drawBitmapText(g, this.helpLines[n], GameData.panelX + 8,
					GameData.panelY + 42 + n * 17 - this.scroll * 153, 36);
			++n;
		}
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.drawImage(GameScreen.uiTheme.images[39], GameData.panelX + 135, GameData.panelY + 187, 0);
	}

	/**
	 * Writes the map bytes and role bytes. A fresh store receives them through addRecord, whose
	 * first two ids are 1 and 2; a non-empty store has records 1 and 2 overwritten. Any exception
	 * yields false.
	 */
	public static boolean saveGame() {
		try {
			GameData.recordStore = RecordStore.openRecordStore(GameData.recordName, true);
			byte[] mapData = GameData.map.serialize();
			byte[] roleData = GameScreen.save(GameData.roles);
			if (GameData.recordStore.getNumRecords() != 0) {
				GameData.recordStore.setRecord(1, mapData, 0, mapData.length);
				GameData.recordStore.setRecord(2, roleData, 0, roleData.length);
			} else {
				GameData.recordStore.addRecord(mapData, 0, mapData.length);
				GameData.recordStore.addRecord(roleData, 0, roleData.length);
			}
			GameData.recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens the store with creation allowed and reports whether it holds any record. Errors are
	 * printed and reported as false.
	 */
	public static boolean hasRecord(RecordStore rs, String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() != 0) {
				store.closeRecordStore();
				return true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads record 2 (roles) before deserializing record 1 into the map, and sets
	 * GameScreen.loadingSave before GameScreen.load runs. On an exception it tries to close rs and
	 * ignores any failure to do so.
	 */
	public static void loadGame(RecordStore rs, String storeName, TileMap map) {
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			System.out.println(new StringBuffer("num2:").append(rs.getNumRecords()).toString());
			if (rs.getNumRecords() != 0) {
				byte[] roleData = rs.getRecord(2);
				map.deserialize(rs.getRecord(1));
				GameScreen.loadingSave = true;
				GameScreen.load(roleData);
			} else {
				System.out.println("\u6ca1\u6709\u8bb0\u5f55");
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				rs.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}
}
