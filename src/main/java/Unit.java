/*
 * Models one unit on a tile map: its stats, equipment, skills, buff state and its place in a
 * doubly linked unit list (prevUnit/nextUnit). Static fields hold what all units share: sprites,
 * images, menus, the item inventory, gold, pending experience and the path-search scratch arrays.
 * create() builds units and sets up the shared resources on first use; release(), also reached
 * through die(), unlinks a unit and frees the shared resources once instanceCount returns to zero.
 * For movement, computeReachable() runs findPath() on each tile within range and stores each path,
 * and walkPath() then replays one stored path through moveTo(). The menu methods slide a panel in
 * through drawPanel(), run a blocking dialog menu, then slide it out again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {

	/**
	 * The 21x21 skill range mask, shared by all units. While it is null, create() sets up the
	 * shared resources, and release() clears it when the last unit goes.
	 */
	public static byte[][] rangeGrid = null;

	/**
	 * When true, draw() shows a still frame from standImage instead of animating. feedOrTrain sets
	 * it on the trained unit, and die() clears it on every unit once no team 1 unit is left alive.
	 */
	public boolean acted = false;
	/**
	 * Set by die(). The survivor scan in die() skips units with this flag.
	 */
	public boolean dead = false;

	/**
	 * Includes the equipped weapon's itemValues bonus and any type 3 buff. chooseEquipment and
	 * applyBuff/removeBuff add and subtract these in pairs, so the value stays base plus active
	 * bonuses.
	 */
	public int attack = 0;
	// 攻击力
	public int defense = 0;
	// 防御力
	public int hp = 0;
	// 当前生命值
	public int magic = 0;
	// 当前魔法值
	public int maxHp = 0;
	// 最大生命值
	public int maxMagic = 0;
	// 最大魔法值
	public int exp = 0;
	// 当前经验值
	public int expNeeded = 0;
	// 升级所需经验（每级更新）
	public int moveRange = 0;
	// 单回合移动范围
	public int attackRange = 1;
	// 攻击距离
	public byte level = 0;
	// 当前等级
	public int x = 0;
	public int y = 0;
	// 位置

	public int team = 0;
	// 阵营
	public int typeId = 0;
	// 类型代码
	public byte unitId = 0;

	/**
	 * A value of -1 marks an empty slot; the constructor fills all ten with -1. learnSkill writes
	 * into the first empty slot and ignores duplicates and ids outside 0..42.
	 */
	public byte[] skills = new byte[10];
	// 技能（上限为10个）
	public byte attackGrowth = 0;
	/**
	 * levelUp adds attackGrowth in full, 2 * defenseGrowth / 3 to defense, 3 * hpGrowth / 2 to
	 * maxHp and magicGrowth in full; for example defenseGrowth 3 gives +2 and hpGrowth 9 gives
	 * +13.
	 */
	public byte defenseGrowth = 0;
	public byte hpGrowth = 0;
	public byte magicGrowth = 0;
	// 成长体系
	public static int gold = 0;
	// 金币

	public byte weaponSlot = -1;
	/**
	 * weaponSlot and armorSlot hold an item index or -1 for none. The item's itemValues bonus is
	 * already counted in attack or defense, and the equipped copy is not counted in itemCounts.
	 */
	public byte armorSlot = -1;

	public int goalSlot = -1;

	// Carried through the save only.
	public int aiMode = 0;
	public int homeX = 0;
	public int homeY = 0;

	/**
	 * The constructor allocates 60 entries. computeReachable fills them from index 0, each entry
	 * heading a PathNode chain for one reachable tile, and walkPath looks them up by x and y.
	 */
	public PathNode[] reachableTiles = null;

	/**
	 * Five shared dust puff slots. A popupTimer value of -1 marks a free slot; moveTo claims a
	 * slot, and drawEffectsAndSprite advances it and frees it again.
	 */
	public static int[] popupX = new int[5];
	public static int[] popupY = new int[5];
	public static int[] popupTimer = new int[5];

	/**
	 * Inventory count per item index, shared by all units. Indexes 0..16 are listed by useItem, 17
	 * is used up by feeding in feedOrTrain, and 18..76 are listed by chooseEquipment. create()
	 * reallocates it on first setup and release() nulls it.
	 */
	public static int[] itemCounts = new int[77];

	/**
	 * One sprite is shared by every unit. Each unit keeps its own spriteAction, spriteFrame and
	 * spriteDirection, loads them into this sprite before drawing and saves them back afterwards.
	 */
	public static Actor unitSprite = null;
	public static Actor dustSprite = null;
	public static Actor wordSprite = null;
	public static Actor buffSprite = null;
	public static Actor healSprite = null;

	/**
	 * Only one buff is active at a time, because applyBuff removes the previous buff before
	 * setting a new one.
	 */
	public int buffType = -1;
	// 当前增益/减益类型（-1 = 无 | 2 = 防御力增益 | 3 = 攻击力增益 |
	// 4 = 移动力增益 | 5 = 魔法值减益 | 6 =
	// 攻击距离增益 | 7 = 生命值减益）
	public int buffTurns = 0;
	// 当前增益/减益持续回合数
	private int buffValue = 0;
	// 当前增益/减益数值

	public static Actor skillDialogSprite = null;
	/**
	 * A strip of 24x24 still frames, with one column per typeId, used by draw() for units that
	 * have acted.
	 */
	private static Image standImage = null;

	private static Image enemyHeadImage = null;
	public static Image starImage = null;

	/**
	 * create() increments it and release() decrements it. When it reaches zero, release() drops
	 * the shared images and sprites and nulls rangeGrid.
	 */
	private static int instanceCount = 0;

	/**
	 * These three fields hold this unit's animation state between draws of the shared unitSprite.
	 */
	public short spriteAction = 0;
	public int spriteFrame = 0;
	public int spriteDirection = 0;

	/**
	 * Paces the buff animation. It counts up to 9 and then wraps; see draw().
	 */
	private byte buffFrame = 0;

	/**
	 * die() and moveTo() walk the list from GameManager.unitList.nextUnit, so unitList works as a
	 * head entry before the first unit.
	 */
	public Unit nextUnit = null;
	public Unit prevUnit = null;

	/**
	 * When this is null, drawPanel shows enemyHeadImage instead.
	 */
	public Image portrait = null;

	/**
	 * A single list menu reused by chooseEquipment, chooseMagic and useItem, each of which calls
	 * reset() with its entry count before filling it.
	 */
	public static ItemSlot itemMenu = null;

	/**
	 * Holds two fixed entries with values 0 and 1, which feedOrTrain reads as feed and train.
	 */
	private static ItemSlot healMenu = null;

	/**
	 * Returns typeId as a decimal string.
	 */
	public final String toString() {
		return "" + typeId;
	}

	/**
	 * Only team 0 earns experience. The gain is expValues[enemy type] * enemy level, scaled by the
	 * percentage of the enemy's max hp dealt, using integer division. Example: table value 10,
	 * level 3 and 15 damage to 60 max hp gives 30 * 25 / 100 = 7. enemy.maxHp must be nonzero.
	 */
	public final void awardExperience(int damage, Unit enemy) {
		if (team != 0) {
			return;
		}
		int exp = (ConstantTables.expValues[enemy.typeId] * enemy.level)
				* ((damage * 100) / enemy.maxHp) / 100;
		// The gain is only accumulated here, and claimExperience applies it later. pendingExp is
		// static, so gains from any unit add into the same pool until some unit claims it.
		pendingExp += exp;
	}

	/**
	 * Moves all pending experience into this unit's exp, announces it, clears the pool, then
	 * allows at most one level-up. For example, exp 300 against expNeeded 130 levels once, leaving
	 * exp 170, which is then capped to 155 under the new need of 156.
	 */
	public final void claimExperience() {
		if (pendingExp <= 0) {
			return;
		}
		exp += pendingExp;
		say("获得了 " + pendingExp + " 点经验。");
		pendingExp = 0;
		checkExpLevelUp();
	}

	/**
	 * buffId indexes both skillPowers and skillEffects. The old buff is undone first so stat
	 * bonuses never stack. Types 5 and 7 change no stat here, because tickBuff applies them as
	 * drains. buffTurns starts at 3.
	 */
	public final void applyBuff(int buffId) {
		removeBuff();
		buffValue = ConstantTables.skillPowers[buffId];
		buffType = ConstantTables.skillEffects[buffId];
		if (buffType == 2) {
			defense += buffValue;
		} else if (buffType == 3) {
			attack += buffValue;
		} else if (buffType == 4) {
			moveRange += buffValue;
		} else if (buffType == 6) {
			++attackRange;
		}
		buffTurns = 3;
	}

	/**
	 * Types 5 and 7 drain value / buffValue + 1 on each call, so buffValue must be nonzero for
	 * them. For example, magic 20 with buffValue 4 loses 6 and drops to 14. The hp drain stops at
	 * 1 and never kills. Because the buff is removed only once buffTurns drops below 0, it lasts
	 * four calls (3, 2, 1, 0, then -1).
	 */
	public final void tickBuff() {
		if (buffType >= 2 && buffType <= 7) {
			if (buffType == 5) {
				magic -= magic / buffValue + 1;
				if (magic < 0) {
					magic = 0;
				}
			} else if (buffType == 7) {
				hp -= hp / buffValue + 1;
				if (hp < 1) {
					hp = 1;
				}
			}
			if (--buffTurns < 0) {
				removeBuff();
			}
		}
	}

	/**
	 * Undoes whatever applyBuff added. It does nothing when buffType is -1 or 5 or 7, so calling
	 * it with no buff active is harmless. Type 6 always removes exactly one point of attackRange,
	 * matching applyBuff.
	 */
	public final void removeBuff() {
		if (buffType == 2) {
			defense -= buffValue;
		} else if (buffType == 3) {
			attack -= buffValue;
		} else if (buffType == 4) {
			moveRange -= buffValue;
		} else if (buffType == 6) {
			--attackRange;
		}
		buffType = -1;
	}

	public final void draw(Graphics gfx) {
		// Tiles are 24 pixels. Units more than 10 pixels outside the 168-pixel view on any side
		// are not drawn.
		int drawX = (x - GameManager.map.viewX) * 24;
		int drawY = (y - GameManager.map.viewY) * 24 + 24;
		if (drawX < -10 || drawX > 168 || drawY < -10 || drawY > 168) {
			return;
		}
		// Loads this unit's saved animation state into the shared sprite.
		unitSprite.setAnimation(spriteDirection, true);
		unitSprite.setFrameCode(spriteAction);
		unitSprite.frameIndex = spriteFrame;
		if (!acted) {
			unitSprite.draw(gfx, drawX, drawY);
			unitSprite.advanceFrame();
		} else {
			// Units that have acted show a still frame from standImage at column typeId, lifted one
			// tile to undo the offset in drawY.
			gfx.drawRegion(standImage, typeId * 24, 0, 24, 24, 0, drawX, drawY
					- 24, 0);
		}
		if (buffType >= 2 && buffType < 8) {
			buffSprite.setAnimation(buffType - 2, true);
			// While buffFrame is above 4, the buff sprite advances two frames per draw. At 9 the
			// counter resets to 0 and is incremented to 1, so it cycles and the sprite holds its
			// frame for the low counts.
			if (buffFrame > 4) {
				buffSprite.advanceFrame();
				buffSprite.advanceFrame();
				if (buffFrame > 8) {
					buffFrame = 0;
				}
			}
			++buffFrame;
			buffSprite.draw(gfx, drawX, drawY);
		}
		// Saves the advanced state back so the next unit drawn with the shared sprite does not
		// disturb this one.
		spriteFrame = unitSprite.frameIndex;
		spriteAction = unitSprite.getFrameCode();
		spriteDirection = unitSprite.animIndex;
	}

	/**
	 * Slides the panel in over five frames. The last step lands on (0, -3, 73, 123), which
	 * showPanel then redraws at the resting (0, 0, 73, 123). The frame delay comes from
	 * GameManager.frameDelay.
	 */
	public final void animatePanelIn(int bgResIdx) {
		int vTop = -65;
		int vLeft = 168 - 241;
		int screenBottom = 0xa8;
		int screenRight = 0xa8;
		int i;
		// Each step moves the portrait part down 13, the status part right 14, the skill part left
		// 19 and the list part up 9; five steps add up to 65, 70, 95 and 45.
		for (i = 0; i < 5; ++i) {
			GameScreen.resetFrameTimer();
			vTop += 13;
			vLeft += 14;
			screenRight -= 19;
			screenBottom -= 9;
			drawPanel(vTop, vLeft, screenRight, screenBottom, bgResIdx);
			GameMain.screen.flushFrame();
			GameMain.screen.copyFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}
	}

	/**
	 * The gain is the real change after clamping to maxHp. A zero gain, as on full hp, returns
	 * before any animation. Otherwise 14 frames of heal animation 0 play with delay 75, then the
	 * gain floats up one pixel per frame for 15 frames.
	 */
	public final void healHp(int amount) {
		int flashDelay = 75;
		int i;
		if ((i = hp + amount) > maxHp) {
			i = maxHp;
		}
		int oldHp = hp;
		hp = i;
		if ((i = hp - oldHp) == 0) {
			return;
		}
		int drawX = (x - GameManager.map.viewX) * 24;
		int drawY = (y - GameManager.map.viewY) * 24;
		if (healSprite == null) {
			healSprite = new Actor("heal");
		}
		healSprite.setAnimation(0, true);
		for (int j = 0; j < 14; ++j) {
			GameScreen.resetFrameTimer();
			GameMain.manager.repaint(false);
			healSprite.draw(GameScreen.currentGraphics, drawX, drawY + 24);
			GameMain.screen.flushFrame();
			healSprite.advanceFrame();
			GameScreen.sleepUntilFrame(flashDelay);
		}
		int countdown;
		for (countdown = 15; countdown > 0; --countdown) {
			GameScreen.resetFrameTimer();
			GameMain.manager.repaint(false);
			GameManager.drawNumber(i, drawX,
					drawY + countdown);
			GameMain.screen.flushFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}
	}

	/**
	 * Runs the slide-in steps in reverse, starting from the resting layout (0, 0, 73, 123) and
	 * ending at (-65, -70, 168, 168).
	 */
	public final void animatePanelOut(int bgResIdx) {
		int vTop = 0;
		int vLeft = 0;
		int visibleRight = 73;
		int visibleBottom = 123;
		int i;
		for (i = 0; i < 5; ++i) {
			vTop -= 13;
			vLeft -= 14;
			visibleRight += 19;
			visibleBottom += 9;
			GameScreen.resetFrameTimer();
			drawPanel(vTop, vLeft, visibleRight, visibleBottom, bgResIdx);
			GameMain.screen.flushFrame();
			GameMain.screen.copyFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}
	}

	public final void showPanel(int bgResIdx) {
		drawPanel(0, 0, 73, 123, bgResIdx);
	}

	public final void restoreFull() {
		magic = maxMagic;
		hp = maxHp;
	}

	/**
	 * Magic is clamped and set first, but the animation depends only on the hp gain, so a unit
	 * already at full hp returns without animation even when its magic rose. useItem passes 9999
	 * to fill both values.
	 */
	public final void restoreMagicAndHp(int amount) {
		int i;
		if ((i = magic + amount) > maxMagic) {
			i = maxMagic;
		}
		magic = i;
		if ((i = hp + amount) > maxHp) {
			i = maxHp;
		}
		int oldHp = hp;
		hp = i;
		if ((i = hp - oldHp) == 0) {
			return;
		}
		if (healSprite == null) {
			healSprite = new Actor("heal");
		}
		int drawX;
		int drawY;
		drawX = (x - GameManager.map.viewX) * 24;
		drawY = (y - GameManager.map.viewY) * 24;
		healSprite.setAnimation(0, true);
		int flashDelay = 75;
		for (int j = 0; j < 14; ++j) {
			GameScreen.resetFrameTimer();
			GameMain.manager.repaint(false);
			healSprite.draw(GameScreen.currentGraphics, drawX, drawY + 24);
			GameMain.screen.flushFrame();
			healSprite.advanceFrame();
			GameScreen.sleepUntilFrame(flashDelay);
		}
		// The hp flash (animation 0) is followed by the magic flash (animation 1), each lasting 14
		// frames.
		healSprite.setAnimation(1, true);
		for (int j = 0; j < 14; ++j) {
			GameScreen.resetFrameTimer();
			GameMain.manager.repaint(false);
			healSprite.draw(GameScreen.currentGraphics, drawX, drawY + 24);
			GameMain.screen.flushFrame();
			healSprite.advanceFrame();
			GameScreen.sleepUntilFrame(flashDelay);
		}
		int countdown;
		for (countdown = 15; countdown > 0; --countdown) {
			GameScreen.resetFrameTimer();
			GameMain.manager.repaint(false);
			GameManager.drawNumber(i, (x - GameManager.map.viewX) * 24,
					(y - GameManager.map.viewY) * 24 + countdown);
			GameMain.screen.flushFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}
	}

	/**
	 * Clamps to maxMagic, returns when nothing changed, and otherwise plays only the 14-frame
	 * magic flash, without a floating number.
	 */
	public final void restoreMagic(int amount) {
		int flashDelay = 75;
		int i;
		if ((i = magic + amount) > maxMagic) {
			i = maxMagic;
		}
		int oldMagic = magic;
		magic = i;
		if ((i = magic - oldMagic) == 0) {
			return;
		}
		int drawX;
		int drawY;
		drawX = (x - GameManager.map.viewX) * 24;
		drawY = (y - GameManager.map.viewY) * 24;
		if (healSprite == null) {
			healSprite = new Actor("heal");
		}
		healSprite.setAnimation(1, true);
		for (int j = 0; j < 14; ++j) {
			GameScreen.resetFrameTimer();
			GameMain.manager.repaint(false);
			healSprite.draw(GameScreen.currentGraphics, drawX, drawY + 24);
			GameMain.screen.flushFrame();
			healSprite.advanceFrame();
			GameScreen.sleepUntilFrame(flashDelay);
		}
	}

	/**
	 * Decides from an item's class value (itemClasses) whether this typeId may equip it. Class 6
	 * fits all types, classes 1-4 each fit one type, and class 5 fits types 2 and 3.
	 */
	public final boolean canEquip(int itemClass) {
		if (itemClass == 6)
			return true;
		if ((itemClass == 1) && typeId == 0)
			return true;
		if ((itemClass == 2) && typeId == 1)
			return true;
		if ((itemClass == 3) && typeId == 2)
			return true;
		if ((itemClass == 4) && typeId == 3)
			return true;
		if ((itemClass == 5) && typeId == 2)
			return true;
		if ((itemClass == 5) && typeId == 3)
			return true;
		return false;
	}

	/**
	 * Equipment menu for items 18..76. It reopens after every equip so several changes fit in one
	 * visit, and it only ever returns -1, on cancel or an empty list. inTown picks the background
	 * to redraw: false for the battle map, true for the town menu.
	 */
	public final int chooseEquipment(boolean inTown) {
		// typeId 4 can never equip and gets a message instead of the menu.
		if (typeId == 4) {
			GameManager.script.showMessage("绿儿没法装备东西……");
			return -1;
		}
		GameMain.screen.copyFrame();
		while (true) {
			int j;
			int c = 0;
			// Copies are counted first so reset() can size the menu, and then one entry per copy
			// is added, with the item index as its value.
			for (j = 18; j < 77; ++j) {
				if (itemCounts[j] > 0
						&& canEquip(ConstantTables.itemClasses[j])) {
					c += itemCounts[j];
				}
			}
			itemMenu.reset(c);
			c = 0;
			for (j = 18; j < 77; ++j) {
				if (itemCounts[j] > 0
						&& canEquip(ConstantTables.itemClasses[j])) {
					for (int k = 0; k < itemCounts[j]; ++k) {
						itemMenu.setLabelValue(c++,
								ConstantTables.itemNames[j], j);
					}
				}
			}
			// animatePanelIn stops one step short of the rest position, and showPanel then draws
			// the panel at rest.
			animatePanelIn(24);
			showPanel(24);
			GameScreen.updateKeys();
			j = -1;
			if (c > 0) {
				// runMenu returns the chosen entry's value, which is the item index; j is reused
				// to hold it, with -1 on cancel.
				j = GameMain.dialog.runMenu(itemMenu, 1, 0);
			} else {
				GameMain.screen.waitForKey();
			}
			if (!inTown)
				GameMain.manager.repaint(false);
			else
				GameMain.drawTownMenu(169, 169, -4, 73, 113, 1);
			GameMain.screen.copyFrame();
			animatePanelOut(24);
			if (j == -1 || c <= 0) {
				return -1;
			}
			int type;
			if ((type = ConstantTables.itemTypes[j]) == 0) {
				// The old item goes back into itemCounts and its bonus is removed before the new
				// one is applied. This keeps attack and defense equal to base plus the equipped
				// bonus. itemTypes value 0 means weapon; any other value goes to the armor slot.
				if (weaponSlot != -1) {
					attack -= ConstantTables.itemValues[weaponSlot];
					++itemCounts[weaponSlot];
				}
				weaponSlot = (byte) j;
				attack += ConstantTables.itemValues[weaponSlot];
				--itemCounts[weaponSlot];
				// Both equip branches go on to rebuild and reopen the menu, so the counts shown
				// always reflect the swap just made.
				continue;
			} else {
				if (armorSlot != -1) {
					defense -= ConstantTables.itemValues[armorSlot];
					++itemCounts[armorSlot];
				}
				armorSlot = (byte) j;
				defense += ConstantTables.itemValues[armorSlot];
				--itemCounts[armorSlot];
			}
		}
	}

	/**
	 * Lists every non-empty skill slot. It returns 100 plus the chosen skill id, or -1 on cancel,
	 * an empty list or too little magic. Magic is only checked here, not spent.
	 */
	public final int chooseMagic() {
		int i = 0;
		for (int j = 0; j < 10; ++j) {
			if (skills[j] != -1) {
				++i;
			}
		}
		itemMenu.reset(i);
		i = 0;
		for (int j = 0; j < 10; ++j) {
			if (skills[j] != -1) {
				itemMenu.setLabelValue(i++,
						ConstantTables.skillNames[skills[j]], skills[j]);
			}
		}
		animatePanelIn(23);
		showPanel(23);
		int result = -1;
		if (i > 0) {
			result = GameMain.dialog.runMenu(itemMenu, 1, 1);
		} else {
			GameMain.screen.waitForKey();
		}
		GameMain.manager.repaint(false);
		GameMain.screen.copyFrame();
		animatePanelOut(23);
		if (result == -1) {
			return -1;
		}
		if (ConstantTables.skillCosts[result] > magic) {
			say("魔力值不足。");
			return -1;
		}
		return 100 + result;
	}

	public final int feedOrTrain() {
		// typeId 4 cannot use this on itself. The target is the first typeId 4 unit found among
		// the four neighbours, checked in the order left, right, up, down.
		if (typeId == 4) {
			GameManager.script.showMessage("你不能喂自己。");
			return -1;
		}
		Unit u;
		// Each probe assigns u, so after a miss u may hold a unit of another type; the else branch
		// nulls it so that only a match survives.
		if ((u = GameMain.manager.findUnitAt(x - 1, y)) != null
				&& u.typeId == 4
				|| ((u = GameMain.manager.findUnitAt(x + 1, y)) != null && u.typeId == 4
						|| ((u = GameMain.manager.findUnitAt(x, y - 1)) != null && u.typeId == 4 || ((u = GameMain.manager
								.findUnitAt(x, y + 1)) != null && u.typeId == 4))))
			;
		else {
			u = null;
		}
		if (u == null) {
			GameManager.script.showMessage("必须移动到绿儿的身边才可以。");
			return -1;
		}
		GameMain.manager.repaint(false);
		GameMain.screen.copyFrame();
		// The two dialog parts slide for 8 steps, the upper from -56 to 32 and the lower from 169
		// to 97, and are then drawn at their rest positions of 35 and 92. The exit runs the same
		// steps backwards.
		int upperInY = -56;
		int lowerInY = 169;
		byte animSpeed = 50;
		for (int i = 0; i < 8; ++i) {
			GameScreen.resetFrameTimer();
			drawInfoDialog(GameScreen.currentGraphics, upperInY, lowerInY);
			upperInY += 11;
			lowerInY -= 9;
			GameMain.screen.flushFrame();
			GameMain.screen.copyFrame();
			GameScreen.sleepUntilFrame(animSpeed);
		}
		drawInfoDialog(GameScreen.currentGraphics, 35, 92);
		int result = GameMain.dialog.runMenu(healMenu, 2, 0);
		GameMain.manager.repaint(false);
		GameMain.screen.copyFrame();
		int upperOutY = 35;
		int lowerOutY = 92;
		for (int k = 0; k < 8; ++k) {
			GameScreen.resetFrameTimer();
			drawInfoDialog(GameScreen.currentGraphics, upperOutY, lowerOutY);
			upperOutY -= 11;
			lowerOutY += 9;
			GameMain.screen.flushFrame();
			GameMain.screen.copyFrame();
			GameScreen.sleepUntilFrame(animSpeed);
		}
		if (result == -1) {
			return -1;
		}
		System.out.println("DGRES:" + result);
		if (result == 0) {
			// Feeding needs at least one copy of item 17 and a target below maxMagic. It adds 1 to
			// both maxHp and hp and restores half of maxMagic, capped; for example maxMagic 5
			// restores 5 * 50 / 100 = 2.
			if (itemCounts[17] <= 0) {
				GameManager.script.showMessage("兜里已经没有绿儿爱吃的东西了……");
				return -1;
			}
			if (u.magic == u.maxMagic) {
				GameManager.script.showMessage("绿儿已经吃撑了……");
				return -1;
			}
			++u.maxHp;
			++u.hp;
			u.magic += u.maxMagic * 50 / 100;
			if (u.magic > u.maxMagic) {
				u.magic = u.maxMagic;
			}

			GameManager.script.showMessage(typeNames[typeId]
					+ "抓起一把蜥蜴干，塞进了绿儿嘴里。");

			u.say("哧呼哧呼……(狼吞虎咽)");

			--itemCounts[17];

			GameManager.script.showMessage("绿儿的生命上限增加，并且恢复了魔力。");

		} else if (result == 1) {
			// Training needs some magic and a target that has not acted. Afterwards the target has
			// acted, with magic 0.
			if (u.magic <= 0 || u.acted) {
				GameManager.script.showMessage("绿儿已经没力气了……");
				return -1;
			}
			// The blast centre is two tiles past the target on the side away from this unit. For
			// example, this unit at (3,4) and the target at (4,4) give the centre (6,4).
			int ux = u.x;
			int uy = u.y;
			if (x > u.x) {
				ux -= 2;
			} else if (x < u.x) {
				ux += 2;
			} else if (y > u.y) {
				uy -= 2;
			} else if (y < u.y) {
				uy += 2;
			}
			System.out.println("xy:" + x + "," + y + " txy:" + ux + "," + uy
					+ " dxy:" + u.x + "," + u.y);

			GameManager.script.showMessage(typeNames[typeId]
					+ "走到绿儿背后，飞起一脚踢在它的屁股上。");

			GameManager.script.scrollCursorTo(u.x, u.y);

			u.say("!@#$%^&");
			GameManager.script.scrollCursorTo(ux, uy);

			GameMain.manager.repaint(false);
			GameMain.screen.copyFrame();
			GameMain.effectSprite.setAnimation(42, true);
			while (!GameMain.effectSprite.finished) {
				GameScreen.resetFrameTimer();
				GameMain.effectSprite.draw(GameScreen.currentGraphics,
						(ux - GameManager.map.viewX) * 24 + 12,
						(uy - GameManager.map.viewY) * 24 + 12);
				GameMain.screen.flushFrame();
				GameMain.screen.copyFrame();
				GameMain.effectSprite.advanceFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}
			for (int k = 0; k < 15; ++k) {
				GameScreen.resetFrameTimer();
				for (int cellX = ux - 1; cellX <= ux + 1; ++cellX) {
					for (int cellY = uy - 1; cellY <= uy + 1; ++cellY) {
						Unit v;
						if ((v = GameMain.manager.findUnitAt(cellX, cellY)) != null) {
							// The same damage as the blow below deals.
							int damage = -(u.attack - v.defense / 4 + u.magic * 6);
							GameManager
									.drawNumber(damage,
											(v.x - GameManager.map.viewX) * 24,
											(v.y - GameManager.map.viewY) * 24
													+ k);
						}
					}
				}
				GameMain.screen.flushFrame();
				GameMain.screen.copyFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}
			u.say("呜呜……");
			++u.defense;
			GameManager.script.showMessage("绿儿的防御力增加了1点。");

			for (int cellX = ux - 1; cellX <= ux + 1; ++cellX) {
				for (int cellY = uy - 1; cellY <= uy + 1; ++cellY) {
					Unit v;
					if ((v = GameMain.manager.findUnitAt(cellX, cellY)) != null) {
						int r;
						int damage;
						// The credited damage is reduced by any overkill; for example v.hp 12
						// against 20 damage leaves -8 and credits 12. Every kill raises the
						// target's attack by 1.
						r = -(damage = u.attack - v.defense / 4 + u.magic * 6);
						v.hp += r;
						damage = -r;
						if (v.hp < 0) {
							damage += v.hp;
						}
						u.awardExperience(damage, v);
						if (v.hp < 0) {
							v.hp = 0;
						}
						if (v.hp <= 0) {
							v.die();
							++u.attack;
							GameManager.script.showMessage("绿儿的攻击力增加了1点。");

						}
					}
				}
			}
			// Experience is claimed before magic is zeroed. The target ends the turn having acted
			// and with no magic.
			u.acted = true;
			u.claimExperience();
			u.magic = 0;
			GameManager.script.scrollCursorTo(x, y);
		}
		return 0;
	}

	/**
	 * Redraws the background behind each dialog part from GameMain's buffer, then draws animation
	 * 5 at upperY and animation 6 at lowerY.
	 */
	public final void drawInfoDialog(Graphics g, int upperY, int lowerY) {
		skillDialogSprite.setAnimation(5, true);
		GameMain.drawBufferRegion(49, upperY + 8, 70, 40);
		skillDialogSprite.draw(g, 84, upperY);
		skillDialogSprite.setAnimation(6, true);
		GameMain.drawBufferRegion(5, lowerY + 10, 157, 61);
		skillDialogSprite.draw(g, 84, lowerY);
	}

	/**
	 * Consumables are items 0..16. Returns -1 when the list is empty, the cancel key is held, the
	 * use is refused, or the item class is outside 1..6. Otherwise it consumes one copy after its
	 * effect and returns 0.
	 */
	public final int useItem() {
		int i = 0;
		for (int j = 0; j < 17; ++j) {
			if (itemCounts[j] > 0) {
				i += itemCounts[j];
			}
		}
		itemMenu.reset(i);
		i = 0;
		for (int j = 0; j < 17; ++j) {
			if (itemCounts[j] > 0) {
				for (int k = 0; k < itemCounts[j]; ++k) {
					itemMenu.setLabelValue(i++,
							ConstantTables.itemNames[j], j);
				}
			}
		}
		animatePanelIn(25);
		showPanel(25);
		GameScreen.updateKeys();
		int result = -1;
		if (i > 0) {
			result = GameMain.dialog.runMenu(itemMenu, 1, 0);
		} else {
			GameMain.screen.waitForKey();
		}
		GameMain.manager.repaint(false);
		GameMain.screen.copyFrame();
		animatePanelOut(25);
		if (itemMenu.count == 0 || GameScreen.isCancelPressed()) {
			return -1;
		}
		int type;
		int value;
		type = ConstantTables.itemTypes[result];
		value = ConstantTables.itemValues[result];
		// Type 1 passes the range check but matches no effect branch, yet one copy is still used
		// up.
		if (type >= 1 && type <= 6) {
			if (type == 2) {
				healHp(value);
			} else if (type == 3) {
				// typeId 4 refuses type 3 items before any copy is used up.
				if (typeId == 4) {
					GameManager.script.showMessage("绿儿闻了闻，把头撇开了……");
					return -1;
				}
				restoreMagic(value);
			} else if (type == 4) {
				restoreMagicAndHp(value);
			} else if (type == 5) {
				restoreMagicAndHp(9999);
			} else if (type == 6) {
				upgrade();
			}
			--itemCounts[result];
			return 0;
		}
		return -1;
	}

	// 绘制角色状态面板：头像、名字、攻防星级、装备以及生命/魔法/经验条
	public final void drawPanel(int portraitY, int statusX, int skillX,
			int listY, int titleIndex) {
		// The background behind the portrait, status and skill parts is restored from the buffer
		// first. portraitY, statusX, skillX and listY are the positions of the four sliding parts,
		// and titleIndex picks the wordSprite animation used as the title.
		GameMain.drawBufferRegion(5, portraitY + 6, 62, 57);
		GameMain.drawBufferRegion(statusX + 5, 71, 61, 91);
		GameMain.drawBufferRegion(skillX + 5, 32, 83, 85);
		skillDialogSprite.setAnimation(0, true);
		skillDialogSprite.draw(GameScreen.currentGraphics, 0, portraitY);
		skillDialogSprite.setAnimation(1, true);
		skillDialogSprite.draw(GameScreen.currentGraphics, skillX, 26);
		skillDialogSprite.setAnimation(2, true);
		skillDialogSprite.draw(GameScreen.currentGraphics, statusX, 66);
		skillDialogSprite.setAnimation(3, true);
		skillDialogSprite.draw(GameScreen.currentGraphics, 73, listY);
		skillDialogSprite.setAnimation(4, true);
		skillDialogSprite.draw(GameScreen.currentGraphics, statusX, 66);
		wordSprite.setAnimation(typeId, true);
		// Horizontal offset of the name within the status part: 23 for four-character names, 26
		// for three, and 36 otherwise.
		int nameOffset = 36;
		if (typeNames[typeId].length() == 4) {
			nameOffset = 23;
		} else if (typeNames[typeId].length() == 3) {
			nameOffset = 26;
		}
		wordSprite.draw(GameScreen.currentGraphics, statusX + nameOffset, 77);
		if (portrait != null) {
			GameScreen.currentGraphics.drawImage(portrait, 5, portraitY, 0);
		} else {
			GameScreen.currentGraphics.drawImage(enemyHeadImage, 5, portraitY, 0);
		}
		wordSprite.setAnimation(titleIndex, true);
		wordSprite.draw(GameScreen.currentGraphics, 122, portraitY + 20);
		if (attack != 0) {
			int starWidth;
			// The star width is 235 * attack / 1000 + 5, capped at 47 pixels. For example, attack
			// 20 gives 4 + 5 = 9, and the cap is reached from attack 179.
			if ((starWidth = 235 * attack / 1000 + 5) > 47) {
				starWidth = 47;
			}
			GameScreen.currentGraphics.drawRegion(starImage, 0, 0, starWidth,
					11, 0, 19 + statusX, 96, 0);
		}
		if (defense != 0) {
			int starWidth;
			if ((starWidth = 235 * defense / 1000 + 5) > 47) {
				starWidth = 47;
			}
			GameScreen.currentGraphics.drawRegion(starImage, 0, 0, starWidth,
					11, 0, 19 + statusX, 112, 0);
		}
		GameScreen.currentGraphics.setColor(255, 233, 111);
		String weaponName;
		if (weaponSlot == -1) {
			weaponName = "无";
		} else {
			weaponName = ConstantTables.itemNames[weaponSlot];
		}
		GameScreen.currentGraphics.drawString(weaponName, statusX + 18, 126, 0);
		String armorName;
		if (armorSlot == -1) {
			armorName = "无";
		} else {
			armorName = ConstantTables.itemNames[armorSlot];
		}
		GameScreen.currentGraphics.setColor(255, 233, 111);
		GameScreen.currentGraphics.drawString(armorName, statusX + 18, 144, 0);
		// 状态条满格宽 53 像素，按千分比换算
		if (maxHp != 0) {
			// Bars are scaled in thousandths to a full width of 53. For example, maxHp 30 gives a
			// scale of 1766, and hp 15 gives 26490 / 1000 = 26 pixels. A one-pixel dark mark ends
			// a bar that is not full.
			int scale = 53000 / maxHp;
			int barWidth = hp * scale / 1000;
			GameScreen.currentGraphics.setColor(234, 18, 39);
			GameScreen.currentGraphics.fillRect(statusX + 10, 79, barWidth, 3);
			GameScreen.currentGraphics.setColor(252, 97, 77);
			GameScreen.currentGraphics.fillRect(statusX + 10 - 1, 80,
					barWidth + 2, 1);
			GameScreen.currentGraphics.setColor(99, 93, 82);
			if (hp != maxHp) {
				GameScreen.currentGraphics.fillRect(statusX + barWidth + 10,
						79, 1, 3);
			}
		}
		if (maxMagic != 0) {
			int scale = 53000 / maxMagic;
			int barWidth = magic * scale / 1000;
			GameScreen.currentGraphics.setColor(0, 168, 255);
			GameScreen.currentGraphics.fillRect(statusX + 10, 85, barWidth, 3);
			GameScreen.currentGraphics.setColor(90, 244, 254);
			GameScreen.currentGraphics.fillRect(statusX + 10 - 1, 86,
					barWidth + 2, 1);
			GameScreen.currentGraphics.setColor(99, 93, 82);
			if (magic != maxMagic) {
				GameScreen.currentGraphics.fillRect(statusX + barWidth + 10,
						85, 1, 3);
			}
		}
		// The exp bar is drawn only when exp is nonzero, and it then divides by expNeeded.
		if (exp != 0) {
			int scale = 53000 / expNeeded;
			int barWidth = exp * scale / 1000;
			GameScreen.currentGraphics.setColor(66, 246, 0);
			GameScreen.currentGraphics.fillRect(statusX + 10, 91, barWidth, 3);
			GameScreen.currentGraphics.setColor(161, 255, 110);
			GameScreen.currentGraphics.fillRect(statusX + 10 - 1, 92,
					barWidth + 2, 1);
			GameScreen.currentGraphics.setColor(99, 93, 82);
			if (exp != expNeeded) {
				GameScreen.currentGraphics.fillRect(statusX + barWidth + 10,
						91, 1, 3);
			}
		}
	}

	/**
	 * Fills hp and magic to the new maxima. moveRange, attackRange and the growth values pass
	 * through byte, so values above 127 wrap; the other stats keep the full int range.
	 */
	public final void setStats(int level, int attack, int defense, int maxHp,
			int maxMagic, int moveRange, int attackRange, int attackGrowth, int defenseGrowth, int hpGrowth, int magicGrowth) {
		this.level = (byte) level;
		this.attack = attack;
		this.defense = defense;
		this.maxHp = maxHp;
		this.maxMagic = maxMagic;
		hp = this.maxHp;
		magic = this.maxMagic;
		this.moveRange = (byte) moveRange;
		this.attackRange = (byte) attackRange;
		this.attackGrowth = (byte) attackGrowth ;
		this.defenseGrowth = (byte) defenseGrowth;
		this.hpGrowth = (byte) hpGrowth;
		this.magicGrowth = (byte) magicGrowth;
	}

	public final void attack(GameMain game, Unit defender) {
		// The damage dealt is the attack-defense difference plus randomInRange(0, difference),
		// negated, and is always at least 1. The counter is a quarter of the same formula computed
		// the other way round. It applies only when the units are within one tile on both axes,
		// diagonals included, and is never a heal.
		int damage = -(attack - defender.defense + GameScreen.randomInRange(0,
				attack - defender.defense));
		int counterDamage = -((defender.attack - defense + GameScreen.randomInRange(0,
				defender.attack - defense)) / 4);
		if (GameMain.abs(defender.x - x) > 1
				|| GameMain.abs(defender.y - y) > 1) {
			counterDamage = 0;
		}
		if (damage > -1) {
			damage = -1;
		}
		if (counterDamage > 0) {
			counterDamage = 0;
		}
		// A defender that this blow will kill does not strike back.
		if (defender.hp + damage <= 0) {
			counterDamage = 0;
		}
		int attackerExp = 0;
		// Only team 0 attackers earn experience, on the damage up to the defender's remaining hp;
		// for example hp 5 with damage -9 credits 5.
		if (team == 0) {
			int hpLeft;
			if ((hpLeft = defender.hp + damage) < 0) {
				hpLeft = 0;
			}
			attackerExp = defender.hp - hpLeft;
		}
		GameScreen.stopMusic();
		GameMain.playAttackScene(this, defender, damage, counterDamage);
		GameMain.pauseBriefly();
		if (GameManager.musicOn) {
			GameScreen.stopMusic();
			GameScreen.playMusic(1);
		}
		for (int i = 0; i < 15; ++i) {
			GameScreen.resetFrameTimer();
			GameMain.manager.repaint(false);
			GameManager.drawNumber(damage,
					(defender.x - GameManager.map.viewX) * 24,
					(defender.y - GameManager.map.viewY) * 24 + i);
			GameMain.screen.flushFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}
		GameMain.manager.repaint(false);
		GameMain.screen.flushFrame();
		defender.hp += damage;
		// Experience is awarded before hp is clamped and death is handled, using the defender's
		// maxHp.
		if (attackerExp > 0) {
			awardExperience(attackerExp, defender);
		}
		if (defender.hp < 0) {
			defender.hp = 0;
		}
		if (defender.hp == 0) {
			defender.die();
		} else {
			if (counterDamage == 0)
				return;
			for (int i = 0; i < 15; ++i) {
				GameScreen.resetFrameTimer();
				GameMain.manager.repaint(false);
				GameManager.drawNumber(counterDamage,
						(x - GameManager.map.viewX) * 24, (y - GameManager.map.viewY)
								* 24 + i);
				GameMain.screen.flushFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}
			GameMain.manager.repaint(false);
			GameMain.screen.flushFrame();
			hp += counterDamage;
			// The counter credits a team 0 defender in the same way, reduced by the attacker's
			// overkill.
			if (defender.team == 0) {
				int creditedDamage;
				creditedDamage = -counterDamage;
				if (hp < 0) {
					creditedDamage += hp;
				}
				defender.awardExperience(creditedDamage, this);
			}
			if (hp < 0) {
				hp = 0;
			}
			if (hp == 0) {
				die();
			}
		}
	}

	/**
	 * Copies the data that persists between battles through the GameManager unit pools. Buffs,
	 * the acted flag, death, animation state, path data and list links are not copied. Skills are
	 * copied element by element into dst's own array, so dst.skills must exist.
	 */
	public static final void copyStats(Unit src, Unit dst) {
		if (dst == null || src == null) {
			return;
		}
		dst.portrait = src.portrait;
		dst.attack = src.attack;
		dst.defense = src.defense;
		dst.hp = src.hp;
		dst.magic = src.magic;
		dst.maxHp = src.maxHp;
		dst.maxMagic = src.maxMagic;
		dst.exp = src.exp;
		dst.moveRange = src.moveRange;
		dst.expNeeded = src.expNeeded;
		dst.attackRange = src.attackRange;
		dst.level = src.level;
		dst.x = src.x;
		dst.y = src.y;
		dst.team = src.team;
		dst.typeId = src.typeId;
		dst.unitId = src.unitId;
		for (int i = 0; i < 10; ++i) {
			dst.skills[i] = src.skills[i];
		}
		dst.attackGrowth = src.attackGrowth;
		dst.defenseGrowth = src.defenseGrowth;
		dst.hpGrowth = src.hpGrowth;
		dst.magicGrowth = src.magicGrowth;
		dst.weaponSlot = src.weaponSlot;
		dst.armorSlot = src.armorSlot;
	}

	/**
	 * Each puff shows frame timer / 2 and is freed once its timer passes 10, which takes 11 draws.
	 * The unit sprite advances two frames per draw here, against one frame in draw().
	 */
	public final void drawEffectsAndSprite(Graphics gfx, int posX, int posY) {
		for (int puffIndex = 0; puffIndex < 5; ++puffIndex) {
			if (popupTimer[puffIndex] != -1) {
				dustSprite.setFrame(popupTimer[puffIndex]++ / 2);
				dustSprite.draw(gfx, popupX[puffIndex] + 12,
						popupY[puffIndex]);
				if (popupTimer[puffIndex] > 10) {
					popupTimer[puffIndex] = -1;
				}
			}
		}
		unitSprite.setAnimation(spriteDirection, true);
		unitSprite.setFrameCode(spriteAction);
		unitSprite.frameIndex = spriteFrame;
		unitSprite.draw(gfx, posX, posY);
		unitSprite.advanceFrame();
		unitSprite.advanceFrame();
		spriteFrame = unitSprite.frameIndex;
		spriteAction = unitSprite.getFrameCode();
		spriteDirection = unitSprite.animIndex;
	}

	/**
	 * Experience above the old need carries over, the need grows by 20% (130 becomes 156), and any
	 * remaining exp is capped one below the new need. hp is always refilled, and magic is refilled
	 * except for typeId 4. Some enemy types learn one skill at level 10.
	 */
	public final void levelUp() {
		if (exp > expNeeded) {
			exp -= expNeeded;
		}
		expNeeded = expNeeded * 120 / 100;
		if (exp > expNeeded) {
			exp = expNeeded - 1;
		}
		attack += attackGrowth;
		defense += 2 * defenseGrowth / 3;
		maxHp += 3 * hpGrowth / 2;
		maxMagic += magicGrowth;
		hp = maxHp;
		if (typeId != 4)
			magic = maxMagic;
		++level;
		if (typeId == 11 || typeId == 12) {
			if (level == 10)
				learnSkillQuietly(28);
		} else if ((typeId == 13) || (typeId == 14) || (typeId == 20)) {
			if (level == 10) {
				learnSkillQuietly(29);
			}
		} else if (typeId == 18) {
			if (level == 10) {
				learnSkillQuietly(31);
			}
		}
	}

	/**
	 * The id is cast to byte before the range check 0..42. An id already known returns without a
	 * message, and a new id goes into the first empty slot.
	 */
	public final void learnSkill(int skillId) {
		byte i;
		if ((i = (byte) skillId) < 0 || i > 42) {
			return;
		}
		for (int j = 0; j < 10; ++j) {
			if (skills[j] == i) {
				return;
			}
		}
		for (int j = 0; j < 10; ++j) {
			if (skills[j] == -1) {
				skills[j] = i;
				break;
			}
		}
		say("获得了新技能[" + ConstantTables.skillNames[i] + "]");
	}

	/**
	 * Same rules as learnSkill, but without the announcement; levelUp uses it.
	 */
	public final void learnSkillQuietly(int skillId) {
		byte i;
		if ((i = (byte) skillId) < 0 || i > 42) {
			return;
		}
		for (int j = 0; j < 10; ++j) {
			if (skills[j] == i) {
				return;
			}
		}
		for (int j = 0; j < 10; ++j) {
			if (skills[j] == -1) {
				skills[j] = i;
				return;
			}
		}
		return;
	}

	/**
	 * Calls levelUp and then teaches typeIds 0 to 3 one skill each at fixed levels.
	 */
	public final void upgrade() {
		levelUp();
		say("升级了。|攻击力增加 " + attackGrowth + " ，防御力增加 "
				+ defenseGrowth + " ，生命增加 " + hpGrowth + " ，魔法增加 "
				+ magicGrowth);
		if (typeId == 0) {
			if (level == 2) {
				learnSkill(1);
			} else if (level == 5) {
				learnSkill(0);
			} else if (level == 9) {
				learnSkill(2);
			} else if (level == 13) {
				learnSkill(5);
			}
		} else if (typeId == 1) {
			if (level == 3) {
				learnSkill(8);
			} else if (level == 7) {
				learnSkill(9);
			} else if (level == 12) {
				learnSkill(10);
			} else if (level == 17) {
				learnSkill(11);
			}
		} else if (typeId == 3) {
			if (level == 3) {
				learnSkill(13);
			} else if (level == 5) {
				learnSkill(14);
			} else if (level == 10) {
				learnSkill(18);
			} else if (level == 13) {
				learnSkill(19);
			}
		} else if (typeId == 2) {
			if (level == 4) {
				learnSkill(24);
			} else if (level == 7) {
				learnSkill(20);
			} else if (level == 10) {
				learnSkill(25);
			} else if (level == 12) {
				learnSkill(26);
			}
		}
	}

	/**
	 * The first call, while rangeGrid is null, sets up the shared menus, images and sprites.
	 * unitClass chooses the portrait and the stats pool, and is also passed to the constructor
	 * as the starting animation. A stored pool entry overwrites the new unit's stats, position,
	 * team and typeId.
	 */
	public static final Unit create(Actor baseSprite, int unitClass) {
		if (rangeGrid == null) {
			rangeGrid = new byte[21][21];
			itemCounts = new int[77];
			try {
				healMenu = new ItemSlot(51, 43, 70, 45, 0xff8888,
						0xfff36c, 1, 2);
				healMenu.setLabelValue(0, "喂养绿儿", 0);
				healMenu.setLabelValue(1, "训练绿儿", 1);

				itemMenu = new ItemSlot(81, 35, 80, 80, 0xff8888, 0xfff36c,
						1, 0);

				standImage = Image.createImage("/bf_stand.png");
				starImage = Image.createImage("/star.png");
				enemyHeadImage = Image.createImage("/enemy_head.png");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (skillDialogSprite == null) {
				skillDialogSprite = new Actor("skill_item_dlg");
			}
			if (dustSprite == null) {
				dustSprite = new Actor("yancheng");
			}
			if (wordSprite == null) {
				wordSprite = new Actor("word");
			}
			if (buffSprite == null) {
				buffSprite = new Actor("buff");
			}
		}
		++instanceCount;
		// unitClass is also passed to the constructor as the starting animation of the shared
		// sprite.
		Unit instance = new Unit(baseSprite, unitClass);

		try {
			if (unitClass == 0) {
				instance.portrait = Image.createImage("/aimi_head.png");
			} else if (unitClass == 1) {
				instance.portrait = Image.createImage("/daqingshan_head.png");
			} else if (unitClass == 3) {
				instance.portrait = Image.createImage("/sharuo_head.png");
			} else if (unitClass == 2) {
				instance.portrait = Image.createImage("/yushang_head.png");
			} else if (unitClass == 4) {
				instance.portrait = Image.createImage("/lver_head.png");
			} else if (unitClass == 5) {
				instance.portrait = Image.createImage("/chihanfeng_head.png");
			} else if (unitClass == 6) {
				instance.portrait = Image.createImage("/laisilinke_head.png");
			} else if (unitClass == 21) {
				instance.portrait = Image.createImage("/leige_head.png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Class 3 uses unitPool2 and class 2 uses unitPool3. die() stores by typeId with the same
		// crossing, so a stored unit comes back into the same class.
		if ((unitClass == 0) && (GameManager.unitPool0 != null)) {
			copyStats(GameManager.unitPool0, instance);
		} else if ((unitClass == 1) && (GameManager.unitPool1 != null)) {
			copyStats(GameManager.unitPool1, instance);
		} else if ((unitClass == 3) && (GameManager.unitPool2 != null)) {
			copyStats(GameManager.unitPool2, instance);
		} else if ((unitClass == 2) && (GameManager.unitPool3 != null)) {
			copyStats(GameManager.unitPool3, instance);
		} else if ((unitClass == 4) && (GameManager.unitPool4 != null)) {
			copyStats(GameManager.unitPool4, instance);
		}

		return instance;
	}

	/**
	 * The first non-null sprite passed in becomes the shared unitSprite, and later ones only have
	 * their refCount raised. Every unit gets its own 60-entry reachableTiles array.
	 */
	private Unit(Actor sprite, int animation) {

		for (int j = 0; j < 10; ++j) {
			skills[j] = -1;
		}
		if (sprite != null) {
			if (unitSprite == null) {
				unitSprite = sprite;
			}
			unitSprite.setAnimation(animation, true);
			spriteFrame = unitSprite.frameIndex;
			spriteAction = unitSprite.getFrameCode();
			spriteDirection = unitSprite.animIndex;
			sprite.refCount++;
		}

		reachableTiles = new PathNode[60];
	}

	/**
	 * Unlinks this unit from the unit list. When the last unit goes, the shared images, rangeGrid
	 * and sprites are dropped too, and the null rangeGrid makes the next create() repeat its setup.
	 */
	public final void release() {
		// skills is nulled, so a released unit can no longer learn skills or be copied by
		// copyStats.
		--instanceCount;
		skills = null;
		if (instanceCount == 0) {
			starImage = null;
			itemCounts = null;
			standImage = null;
			enemyHeadImage = null;
			buffSprite.release();
			rangeGrid = null;
			for (int x = 0; x < 60; ++x) {
				if (reachableTiles[x] != null) {
					reachableTiles[x].unlinkAll();
				}
			}
			dustSprite.release();
			skillDialogSprite.release();
			wordSprite.release();
			dustSprite = null;
			wordSprite = null;
			skillDialogSprite = null;
			unitSprite.release();
		}
		// Joins the neighbours to each other before clearing this unit's own links.
		if (prevUnit != null) {
			prevUnit.nextUnit = nextUnit;
		}
		if (nextUnit != null) {
			nextUnit.prevUnit = prevUnit;
		}
		prevUnit = null;
		nextUnit = null;
	}

	/**
	 * Needs exp strictly above expNeeded; an exp equal to the need does not level up.
	 */
	public final void checkExpLevelUp() {
		if (exp > expNeeded)
			upgrade();
	}

	/**
	 * Stats are saved to the unit pool before the unit is flagged dead, so a later create() of
	 * that class restores them. Script events are pushed with codes 8 (with unitId), 17 when no
	 * team 1 unit is alive and 16 when no team 0 unit is alive. A dying team 1 unit pays out gold,
	 * and release() then unlinks it.
	 */
	public final void die() {
		if (typeId == 0) {
			copyStats(this, GameManager.unitPool0);

		} else if (typeId == 1) {
			copyStats(this, GameManager.unitPool1);
		} else if (typeId == 3) {
			copyStats(this, GameManager.unitPool2);
		} else if (typeId == 2) {
			copyStats(this, GameManager.unitPool3);
		} else if (typeId == 4) {
			copyStats(this, GameManager.unitPool4);
		}
		System.out.println("An unit has died.");
		GameManager.script.push((byte) 8, (byte) 0, (byte) 0, this.unitId);
		dead = true;
		boolean allEnemyDead = true;
		boolean allPlayerDead = true;
		for (Unit u = GameManager.unitList.nextUnit; u != null; u = u.nextUnit) {
			if (!u.dead) {
				if (u.team == 1) {
					allEnemyDead = false;
				}
				if (u.team == 0) {
					allPlayerDead = false;
				}
				if (!allEnemyDead && !allPlayerDead)
					break;
			}
		}
		if (allEnemyDead) {
			for (Unit u = GameManager.unitList; u != null; u = u.nextUnit) {
				u.acted = false;
			}
			GameManager.script.push((byte) 17, (byte) 0, (byte) 0, (byte) 0);
			System.out.println("All Enemys down.");
		}
		if (allPlayerDead) {
			GameManager.script.push((byte) 16, (byte) 0, (byte) 0, (byte) 0);
			System.out.println("All Players down.");
		}
		if (team == 1) {
			// For example, attack 12 pays 4 plus randomInRange(0, 4).
			int goldGain = attack / 3 + GameScreen.randomInRange(0, attack / 3);
			gold += goldGain;
			GameMain.dialog.typeText(GameMain.messageBox, "得到 "
					+ goldGain + " 个金币。");
		}
		release();
	}

	/**
	 * Shared by all units; see awardExperience and claimExperience.
	 */
	public static int pendingExp = 0;

	/**
	 * Scratch state for findPath, shared by all units. Each call overwrites it, and
	 * computeReachable reads pathX, pathY and pathTop right after each call.
	 */
	static int[] closedX = new int[100];
	static int[] closedY = new int[100];
	static int[] pathX = new int[10];
	static int[] pathY = new int[10];
	static int[] branchCount = new int[10];
	static int remainingCost = 0;
	static int closedTop = -1;
	static int pathTop = 0;
	static int bestDist = 1000;
	static int candidateDist;
	static int nextX;
	static int nextY;

	/**
	 * A greedy depth-first search. From the top of the path stack, tryVisit checks the four
	 * neighbours and picks the allowed one closest to the target by Manhattan distance. With no
	 * allowed neighbour the search backtracks. The step cost from tileCost comes out of the
	 * moveRange budget. It fails when the stack empties or the path grows longer than moveRange.
	 */
	public final boolean findPath(int targetX, int targetY) {
		int i;
		int j;
		// Only the first 50 closed entries are zeroed, but resetting closedTop to -1 below already
		// makes isInPath ignore stale entries.
		for (i = 0; i < 10; ++i) {
			for (j = 0; j < 5; ++j) {
				closedY[i * 5 + j] = 0;
				closedX[i * 5 + j] = 0;
			}
			pathX[i] = 0;
			pathY[i] = 0;
		}
		pathX[0] = x;
		pathY[0] = y;
		remainingCost = moveRange;
		closedTop = -1;
		pathTop = 0;
		nextX = x;
		nextY = y;
		if (targetX < 0 || targetY < 0 || targetX > GameManager.map.width
				|| targetY > GameManager.map.height) {
			return false;
		}
		while (nextX != targetX || nextY != targetY) {
			bestDist = 1000;
			nextX = -1;
			nextY = -1;
			int leftX = pathX[pathTop] - 1;
			int leftY = pathY[pathTop];
			int rightX = pathX[pathTop] + 1;
			int rightY = pathY[pathTop];
			int upX = pathX[pathTop];
			int upY = pathY[pathTop] - 1;
			int downX = pathX[pathTop];
			int downY = pathY[pathTop] + 1;
			boolean leftOk = tryVisit(leftX, leftY, targetX, targetY);
			boolean rightOk = tryVisit(rightX, rightY, targetX, targetY);
			boolean upOk = tryVisit(upX, upY, targetX, targetY);
			boolean downOk = tryVisit(downX, downY, targetX, targetY);
			int numSuccessors = 0;
			if (leftOk) {
				++numSuccessors;
			}
			if (rightOk) {
				++numSuccessors;
			}
			if (upOk) {
				++numSuccessors;
			}
			if (downOk) {
				++numSuccessors;
			}
			// On a dead end, the closed entries recorded for this step are dropped, the dead tile
			// is recorded as closed, the stack is popped and the tile's cost is refunded.
			if (nextX == -1) {
				closedTop -= branchCount[pathTop];
				closedTop += 1;
				closedX[closedTop] = pathX[pathTop];
				closedY[closedTop] = pathY[pathTop];
				pathTop -= 1;
				remainingCost += tileCost(closedX[closedTop],
						closedY[closedTop]);
				if (pathTop < 0) {
					return false;
				}
			} else {
				// All four neighbours are marked closed, so deeper steps never turn back onto
				// them.
				closedX[++closedTop] = leftX;
				closedY[closedTop] = leftY;
				closedX[++closedTop] = rightX;
				closedY[closedTop] = rightY;
				closedX[++closedTop] = upX;
				closedY[closedTop] = upY;
				closedX[++closedTop] = downX;
				closedY[closedTop] = downY;
				pathTop += 1;
				pathX[pathTop] = nextX;
				pathY[pathTop] = nextY;
				branchCount[pathTop] = numSuccessors;
				remainingCost -= tileCost(nextX, nextY);
				if (pathTop > moveRange) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Scans the diamond of Manhattan radius moveRange around the unit, skipping its own tile.
	 * moveRange 5 gives 2 * 5 * 6 = 60 tiles, which is the size of reachableTiles.
	 */
	public final void computeReachable() {
		for (int i = 0; i < 60; ++i) {
			if (reachableTiles[i] != null) {
				reachableTiles[i].unlinkAll();
				reachableTiles[i] = null;
			}
		}
		int idx = 0;
		for (int testY = y - moveRange; testY <= y + moveRange; ++testY) {
			for (int testX = x - moveRange; testX <= x + moveRange; ++testX) {
				int dist;
				if ((dist = GameMain.abs(x - testX) + GameMain.abs(y - testY)) <= moveRange
						&& dist != 0 && findPath(testX, testY)) {
					// Each node in the chain stores the target in x and y and one path step in
					// startX and startY, starting at step 1, in walking order.
					reachableTiles[idx] = new PathNode();
					reachableTiles[idx].x = testX;
					reachableTiles[idx].y = testY;
					reachableTiles[idx].startX = testX;
					reachableTiles[idx].startY = testY;
					PathNode cursor = reachableTiles[idx++];
					for (int j = 1; j <= pathTop; ++j) {
						cursor.next = new PathNode();
						cursor.x = testX;
						cursor.y = testY;
						cursor.startX = pathX[j];
						cursor.startY = pathY[j];
						cursor = cursor.next;
					}
				}
			}
		}
	}

	/**
	 * Resets to level 1 with an exp need of 130, sets base stats by typeId and then calls levelUp
	 * until targetLevel. For example, typeId 0 raised to level 3 has attack 8 + 4 + 4 = 16. Types
	 * without a branch keep their current stats.
	 */
	public final void initStats(int targetLevel) {
		level = 1;
		exp = 0;
		expNeeded = 130;
		if (typeId < 0) {
			return;
		}
		if (typeId == 0) {
			setStats(1, 8, 4, 25, 10, 4, 1, 4, 3, 9, 4);
		} else if (typeId == 1) {
			setStats(1, 6, 6, 30, 5, 4, 2, 3, 4, 10, 3);
		} else if (typeId == 3) {
			setStats(1, 4, 4, 10, 15, 3, 1, 1, 2, 6, 6);
		} else if (typeId == 2) {
			setStats(1, 5, 4, 5, 20, 3, 1, 2, 2, 6, 8);
		} else if (typeId == 4) {
			setStats(1, 4, 4, 20, 5, 3, 1, 5, 5, 8, 1);
		} else if (typeId == 9) {
			setStats(1, 7, 5, 10, 0, 4, 1, 6, 2, 8, 0);
		} else if (typeId == 10) {
			setStats(1, 7, 5, 10, 0, 4, 1, 4, 3, 9, 0);
		} else if (typeId == 15) {
			setStats(1, 7, 5, 10, 0, 3, 1, 5, 3, 7, 0);
		} else if (typeId == 16) {
			setStats(1, 7, 5, 10, 0, 3, 1, 5, 4, 9, 0);
		} else if (typeId == 17) {
			setStats(1, 7, 5, 10, 0, 3, 1, 7, 4, 5, 0);
		} else if (typeId == 18) {
			setStats(1, 7, 5, 10, 10, 4, 1, 3, 2, 5, 5);
		} else if (typeId == 11) {
			setStats(1, 10, 4, 10, 10, 4, 1, 6, 3, 6, 5);
		} else if (typeId == 12) {
			setStats(1, 10, 10, 15, 10, 4, 1, 7, 3, 10, 5);
		} else if (typeId == 13) {
			setStats(1, 40, 10, 20, 10, 5, 2, 4, 4, 8, 5);
		} else if (typeId == 14) {
			setStats(1, 40, 10, 20, 10, 5, 2, 4, 3, 80, 5);
		} else if (typeId == 19) {
			setStats(1, 50, 10, 10, 10, 4, 1, 6, 4, 4, 5);
		} else if (typeId == 20) {
			setStats(1, 50, 10, 10, 10, 4, 1, 6, 5, 5, 5);
		} else if (typeId == 22) {
			setStats(1, 200, 200, 255, 255, 0, 1, 0, 0, 0, 0);
		}
		while (level < targetLevel) {
			levelUp();
		}
	}

	/**
	 * Finds the stored chain for the target, moves along it one step at a time with moveTo, and
	 * clears the dust puffs before and after. Nothing moves if the target was not stored.
	 */
	public final void walkPath(int targetX, int targetY) {
		PathNode nodeCursor;
		for (int k = 0; k < 5; ++k) {
			popupTimer[k] = -1;
		}
		for (int i = 0; i < 60; ++i) {
			if (reachableTiles[i] != null && reachableTiles[i].x == targetX
					&& reachableTiles[i].y == targetY) {

				for (nodeCursor = reachableTiles[i]; nodeCursor != null; nodeCursor = nodeCursor.next) {
					if (nodeCursor.startX != -1 && nodeCursor.startY != -1) {
						moveTo(nodeCursor.startX, nodeCursor.startY);
					}
				}
				for (int k = 0; k < 5; ++k) {
					popupTimer[k] = -1;
				}

				return;
			}
		}
	}

	/**
	 * The cost is the tile code plus 1, plus 1 for each orthogonal neighbour holding an opposing
	 * unit. For example, tile code 0 with one opposing neighbour costs 2.
	 */
	private int tileCost(int x, int y) {
		int cost = 0;

		cost = GameManager.map.getTileCode(x, y) + 1;
		cost += isBlockingTile(x + 1, y);
		cost += isBlockingTile(x - 1, y);
		cost += isBlockingTile(x, y + 1);
		cost += isBlockingTile(x, y - 1);

		return cost;
	}

	/**
	 * A team 1 unit counts any unit outside team 1 as opposing; every other unit counts only team
	 * 1 units.
	 */
	private int isBlockingTile(int x, int y) {
		int teamRelation = 0;
		Unit u = GameMain.manager.findUnitAt(x, y);
		if (team == 1) {
			if (u != null && u.team != 1) {
				teamRelation = 1;
			}
		} else if (u != null && u.team == 1) {
			teamRelation = 1;
		}
		return teamRelation;
	}

	/**
	 * Rejects a tile that would overrun the budget, is not free, or is already on the path or
	 * closed. Among the accepted tiles, the first with the smallest distance wins because the
	 * comparison is strict, in the order left, right, up, down.
	 */
	private boolean tryVisit(int x, int y, int targetX, int targetY) {
		int newRemaining = remainingCost - tileCost(x, y);
		if (newRemaining < 0) {
			return false;
		}
		if (!(GameMain.manager.isFreeTile(x, y)) || isInPath(x, y)) {
			return false;
		}

		candidateDist = GameMain.abs(targetX - x) + GameMain.abs(targetY - y);
		if (bestDist > candidateDist) {
			nextX = x;
			nextY = y;
			bestDist = candidateDist;
		}

		return true;
	}

	private boolean isInPath(int x, int y) {
		for (int i = 0; i <= pathTop; ++i) {
			if (x == pathX[i] && y == pathY[i]) {
				return true;
			}
		}

		for (int j = 0; j <= closedTop; ++j) {
			if (x == closedX[j] && y == closedY[j]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each pass of the outer loop moves one tile along the axis with the larger remaining
	 * distance, with ties going vertical. It takes 6 frames of 4 pixels each, one 24-pixel tile.
	 * The map cursor follows only on vertical-preferred steps and at the end.
	 */
	public final void moveTo(int destX, int destY) {
		int horizDiff;
		int vertDiff;
		int startX;
		int startY;
		int offX = -100;
		int offY = -100;
		while (this.x != destX || y != destY) {
			horizDiff = GameMain.abs(this.x - destX);
			vertDiff = GameMain.abs(y - destY);
			startX = this.x;
			startY = y;
			if (horizDiff > vertDiff) {
				if (this.x > destX) {
					--this.x;
				} else if (this.x < destX) {
					++this.x;
				} else if (y > destY) {
					--y;
				} else if (y < destY) {
					++y;
				}
			} else {
				if (y > destY) {
					--y;
				} else if (y < destY) {
					++y;
				} else if (this.x > destX) {
					--this.x;
				} else if (this.x < destX) {
					++this.x;
				}
				GameManager.map.cursorX = this.x;
				GameManager.map.cursorY = y;
			}
			int i;
			int offsetX = (startX - GameManager.map.viewX) * 24;
			int offsetY = (startY - GameManager.map.viewY) * 24 + 24;
			for (i = 0; i < 6; ++i) {
				GameScreen.resetFrameTimer();
				if (offsetX > (this.x - GameManager.map.viewX) * 24) {
					offsetX -= 4;
				}
				if (offsetX < (this.x - GameManager.map.viewX) * 24) {
					offsetX += 4;
				}
				if (offsetY > (y - GameManager.map.viewY) * 24 + 24) {
					offsetY -= 4;
				}
				if (offsetY < (y - GameManager.map.viewY) * 24 + 24) {
					offsetY += 4;
				}
				GameMain.manager.drawWorld();
				for (Unit u = GameManager.unitList.nextUnit; u != null; u = u.nextUnit) {
					if (u == this) {
						continue;
					}
					u.draw(GameScreen.currentGraphics);
				}
				// A new dust puff starts once the sprite has moved more than 6 pixels from the
				// last puff, provided one of the five slots is free.
				if (GameMain.abs(offX - offsetX) > 6
						|| GameMain.abs(offY - offsetY) > 6) {
					for (int j = 0; j < 5; ++j) {
						if (popupTimer[j] == -1) {
							popupTimer[j] = 0;
							popupX[j] = offsetX;
							popupY[j] = offsetY;
							offX = offsetX;
							offY = offsetY;
							break;
						}
					}
				}
				drawEffectsAndSprite(GameScreen.currentGraphics, offsetX,
						offsetY);
				GameMain.screen.flushFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}
		}
		GameManager.map.cursorX = this.x;
		GameManager.map.cursorY = y;
	}

	/**
	 * Prefixes the text with this unit's type name.
	 */
	public final void say(String text) {
		GameMain.dialog.typeText(GameMain.messageBox,
				typeNames[typeId] + "：" + text, this);
	}

	/**
	 * Indexed by typeId, 0 to 22. drawPanel uses the name's length to place it, and say and
	 * feedOrTrain use it in messages.
	 */
	public static final String typeNames[] = { "艾米", "大青山", "林雨裳", "沙若", "绿儿",
			"池寒枫", "莱斯林克", "洛克", "阿风", "雪狼", "雪熊", "盗贼", "盗贼首领", "黑骑士", "骑士首领",
			"木头傀儡", "岩石傀儡", "金属傀儡", "魔法精灵", "骷髅士兵", "骷髅骑士", "哈伯老人", "吟风" };
}
