import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first two player turns of level 0, in order: 艾米 (id 0) starts at (2,4), 绿儿 (id 2) at
 * (2,5), the ally 池寒枫 (id 3) at (1,2), the wolves (10, 11) and the thief (12) on the right; the
 * fire spirit is at (4,4) and a 山果汁 lies at (3,2).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTurnTest {

	static Emulator emu;

	@BeforeClass
	public static void startGame() throws Exception {
		emu = Emulator.newGame();
	}

	static int[] items() throws Exception {
		return (int[]) emu.get("Unit", "itemCounts");
	}

	/** Screen pixel of a point in the view, which sits at (4, 16) on the screen. */
	static int pixel(int viewX, int viewY) {
		return Emulator.frame().getRGB(4 + viewX, 16 + viewY) & 0xffffff;
	}

	@Test
	public void a_playerTurnShowsCursorPanelsAndTheActionRing() throws Exception {
		assertEquals(0, emu.get("GameManager", "turn"));
		// The view starts at (0,1): 艾米's cell is at (48,72) in the view, framed by the yellow cursor,
		// and her hp bar runs along the bottom panel.
		Thread.sleep(300);
		assertEquals(0xffe600, pixel(56, 72));
		assertEquals(0xe42272, pixel(70, 148));
		emu.press(Emulator.OK);
		emu.waitInside("GameMain.moveUnit", 3000);
		emu.press(Emulator.OK);
		emu.waitInside("GameMain.selectActionSlot", 5000);
		Thread.sleep(300);
		// The ring's square sits on the top slot (attack), above her cell.
		assertEquals(0xffffff, pixel(60, 66));
		emu.press(Emulator.BACK);
		emu.waitUntil("the idle turn", 5000, emu::idleInPlayerTurn);
		assertFalse((Boolean) Emulator.field(emu.unit(0), "acted"));
	}

	@Test
	public void b_moveGoesOnlyWithinRangeAndIsUndoneWhenTheActionIsCancelled() throws Exception {
		emu.press(Emulator.OK);
		emu.waitInside("GameMain.moveUnit", 3000);
		Thread.sleep(300);
		// The reachable cell right of her is tinted blue, and the cursor shows while choosing.
		int tinted = pixel(78, 84);
		assertTrue(Integer.toHexString(tinted), (tinted & 0xff) - (tinted >> 16) > 50);
		assertEquals(0xffe600, pixel(56, 72));
		emu.cursorTo(8, 8);
		emu.press(Emulator.OK);
		Thread.sleep(500);
		assertTrue("an unreachable cell is refused", emu.inside("GameMain.moveUnit"));
		emu.cursorTo(2, 2);
		emu.press(Emulator.OK);
		emu.waitUntil("the action ring", 5000, () -> Emulator.settled(() -> emu.inside("GameMain.selectActionSlot")));
		assertEquals(2, emu.stat(0, "x"));
		assertEquals(2, emu.stat(0, "y"));
		emu.press(Emulator.BACK);
		emu.waitUntil("the idle turn", 5000, emu::idleInPlayerTurn);
		assertEquals(4, emu.stat(0, "y"));
	}

	@Test
	public void c_feedingIsRefusedAwayFromLuerThenRestHealsAndTheFloorItemIsTaken() throws Exception {
		emu.setStat(0, "hp", 30);
		emu.walk(2, 4, 3, 2);
		emu.ring(0, 2);
		emu.waitInside("MenuRenderer.typeText", 5000);
		assertTrue(emu.shownText().startsWith("必须移动到绿儿的身边才可以。"));
		emu.press(Emulator.OK);
		emu.waitUntil("the action ring", 5000, () -> Emulator.settled(() -> emu.inside("GameMain.selectActionSlot")));
		emu.ring(2, 3);
		emu.waitInside("MenuRenderer.typeText", 5000);
		assertTrue(emu.shownText().startsWith("获得了物品：山果汁"));
		emu.confirmUntil("the idle turn", 5000, emu::idleInPlayerTurn);
		assertEquals(35, emu.stat(0, "hp"));
		assertTrue((Boolean) Emulator.field(emu.unit(0), "acted"));
		assertEquals(2, items()[5]);
	}

	@Test
	public void d_luerUsesBreadOnTheFireSpirit() throws Exception {
		emu.setStat(2, "hp", 10);
		// Set up the phases that follow: the thief next to 艾米, a wolf next to the ally.
		emu.setStat(12, "x", 4);
		emu.setStat(12, "y", 2);
		emu.setStat(10, "x", 1);
		emu.setStat(10, "y", 1);
		emu.walk(2, 5, 4, 4);
		emu.ring(0, 5);
		emu.waitInside("MenuRenderer.runMenu", 5000);
		emu.press(Emulator.OK);
		emu.waitInside("MenuRenderer.typeText", 10000);
		assertTrue(emu.shownText().startsWith("遇到了火精灵，攻击力增加了1点。"));
		assertEquals(20, emu.stat(2, "hp"));
		assertEquals(1, items()[0]);
		assertEquals(5, emu.stat(2, "attack"));
	}

	@Test
	public void e_allyAndEnemyTurnsFollow() throws Exception {
		int wolfHp = emu.stat(10, "hp");
		emu.confirmUntil("the second player turn", 60000,
				() -> emu.idleInPlayerTurn() && (Integer) emu.get("GameManager", "turn") == 1);
		// The ally went for the wolf it follows, and the thief cast its skill on 艾米 last (a level
		// up from her counter to a wolf refills her hp before that).
		assertTrue(emu.unit(10) == null || emu.stat(10, "hp") < wolfHp);
		assertEquals(4, emu.stat(12, "magic"));
		assertTrue(emu.stat(0, "hp") < emu.stat(0, "maxHp"));
		assertTrue(emu.stat(11, "x") < 8);
	}

	@Test
	public void f_equipmentChangesAndTheRingReopens() throws Exception {
		int attack = emu.stat(0, "attack");
		int defense = emu.stat(0, "defense");
		emu.walk(3, 2, 3, 2);
		emu.ring(0, 4);
		emu.waitInside("MenuRenderer.runMenu", 5000);
		emu.press(Emulator.OK);
		emu.waitUntil("the list again", 5000, () -> Emulator.settled(() -> emu.inside("MenuRenderer.runMenu")));
		emu.press(Emulator.OK);
		emu.waitInside("GameScreen.waitForKey", 5000);
		emu.press(Emulator.OK);
		emu.waitUntil("the action ring", 5000, () -> Emulator.settled(() -> emu.inside("GameMain.selectActionSlot")));
		assertEquals(19, emu.stat(0, "armorSlot"));
		assertEquals(51, emu.stat(0, "weaponSlot"));
		assertEquals(attack + 3, emu.stat(0, "attack"));
		assertEquals(defense + 7, emu.stat(0, "defense"));
		assertEquals(0, items()[19] + items()[51]);
		emu.press(Emulator.BACK);
		emu.waitUntil("the idle turn", 5000, emu::idleInPlayerTurn);
	}

	@Test
	public void g_anotherUnitShowsItsSkillList() throws Exception {
		emu.cursorTo(emu.stat(12, "x"), emu.stat(12, "y"));
		emu.press(Emulator.OK);
		emu.waitInside("MenuRenderer.runMenu", 5000);
		assertEquals("残像斩", ((String[]) Emulator.field(emu.get("Unit", "itemMenu"), "labels"))[0]);
		emu.press(Emulator.BACK);
		emu.waitUntil("the idle turn", 5000, emu::idleInPlayerTurn);
	}

	@Test
	public void h_aimiFeedsThenTrainsLuer() throws Exception {
		emu.walk(3, 2, 4, 3);
		emu.ring(0, 2);
		emu.waitInside("MenuRenderer.runMenu", 5000);
		emu.press(Emulator.OK);
		emu.confirmUntil("the idle turn", 10000, emu::idleInPlayerTurn);
		assertEquals(4, emu.stat(2, "magic"));
		assertEquals(21, emu.stat(2, "maxHp"));
		assertEquals(1, items()[17]);

		// Training: her fire lands two cells past her, on the side away from 艾米.
		emu.setStat(0, "acted", false);
		emu.setStat(11, "x", 4);
		emu.setStat(11, "y", 7);
		emu.setStat(11, "hp", 10);
		int gold = (Integer) emu.get("Unit", "gold");
		emu.walk(4, 3, 4, 3);
		emu.ring(0, 2);
		emu.waitInside("MenuRenderer.runMenu", 5000);
		emu.press(Emulator.DOWN);
		emu.press(Emulator.OK);
		// Both have acted now, so the enemy phase runs before the next idle turn.
		emu.confirmUntil("the next player turn", 60000, emu::idleInPlayerTurn);
		assertNull(emu.unit(11));
		assertTrue((Integer) emu.get("Unit", "gold") > gold);
		assertEquals(0, emu.stat(2, "magic"));
		assertEquals(5, emu.stat(2, "defense"));
		assertEquals(6, emu.stat(2, "attack"));
	}

	@Test
	public void i_aRestoreItemHealsHerWhenHerMagicIsFull() throws Exception {
		// Item 10 restores 10 magic and 10 hp; her magic has no room left.
		emu.setStat(0, "acted", false);
		emu.setStat(0, "hp", 20);
		emu.setStat(0, "magic", emu.stat(0, "maxMagic"));
		items()[10] = 1;
		int above = 0;
		for (int i = 0; i < 10; ++i) {
			above += items()[i];
		}
		int x = emu.stat(0, "x"), y = emu.stat(0, "y");
		emu.walk(x, y, x, y);
		emu.ring(0, 5);
		emu.waitInside("MenuRenderer.runMenu", 5000);
		emu.press(Emulator.DOWN, above);
		emu.press(Emulator.OK);
		emu.confirmUntil("the idle turn", 10000, emu::idleInPlayerTurn);
		assertEquals(0, items()[10]);
		assertEquals(30, emu.stat(0, "hp"));
	}

	@Test
	public void j_theCellTheLastMoveTookIsNotInTheNextUnitsRange() throws Exception {
		int row = 0;
		for (Object u : emu.units()) {
			byte id = (Byte) Emulator.field(u, "unitId");
			if (id != 0 && id != 2) {
				Emulator.setField(u, "x", 9);
				Emulator.setField(u, "y", row++);
			}
		}
		// 艾米 walks her whole range straight down to the last cell her range search tries; that
		// cell is the first one 绿儿's search tries.
		int aimiRange = emu.stat(0, "moveRange");
		int luerY = aimiRange + emu.stat(2, "moveRange");
		emu.setStat(0, "x", 2);
		emu.setStat(0, "y", 0);
		emu.setStat(0, "acted", false);
		emu.setStat(2, "x", 2);
		emu.setStat(2, "y", luerY);
		emu.setStat(2, "acted", false);
		emu.walk(2, 0, 2, aimiRange);
		emu.ring(0, 3);
		emu.confirmUntil("the idle turn", 10000, emu::idleInPlayerTurn);
		emu.cursorTo(2, luerY);
		emu.press(Emulator.OK);
		emu.waitInside("GameMain.moveUnit", 3000);
		emu.cursorTo(2, aimiRange);
		emu.press(Emulator.OK);
		Thread.sleep(500);
		assertEquals("绿儿 stays off the cell 艾米 stands on", luerY, emu.stat(2, "y"));
		emu.press(Emulator.BACK);
		emu.waitUntil("the idle turn", 5000, emu::idleInPlayerTurn);
	}
}
