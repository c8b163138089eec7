import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game from level 0 through each town to the ending, in order, with the music turned off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {

	static final int WON = 0x11000000;

	static Emulator emu;

	@BeforeClass
	public static void startGame() throws Exception {
		emu = Emulator.toTitle();
	}

	static int[] at(Object unit) throws Exception {
		return new int[] { (Integer) Emulator.field(unit, "typeId"), (Integer) Emulator.field(unit, "team"),
				(Integer) Emulator.field(unit, "x"), (Integer) Emulator.field(unit, "y") };
	}

	/** Wins the level as the game does once the last enemy falls, and answers what the level says. */
	static void winAndEnterTown() throws Exception {
		emu.pushScriptKey(WON);
		emu.confirmUntil("the town", 20000, emu::idleInTown);
	}

	static void leaveTown(int entry) throws Exception {
		emu.press(Emulator.DOWN, 3 - entry);
		emu.press(Emulator.OK);
		emu.confirmUntil("the next level's player turn", 30000, emu::idleInPlayerTurn);
	}

	@Test
	public void a_musicOffAndNewGameStartsLevelZeroWithItsUnits() throws Exception {
		assertEquals(Boolean.FALSE, emu.get("GameManager", "musicOn"));
		emu.press(Emulator.OK);
		emu.confirmUntil("the first player turn", 30000, emu::idleInPlayerTurn);
		assertEquals(0, emu.get("GameManager", "level"));
		assertEquals(6, emu.units().size());
		assertTrue(Arrays.equals(new int[] { 0, 0, 2, 4 }, at(emu.unit(0))));
		assertTrue(Arrays.equals(new int[] { 4, 0, 2, 5 }, at(emu.unit(2))));
		assertTrue(Arrays.equals(new int[] { 5, 3, 1, 2 }, at(emu.unit(3))));
		assertTrue(Arrays.equals(new int[] { 9, 1, 7, 3 }, at(emu.unit(10))));
		assertTrue(Arrays.equals(new int[] { 9, 1, 8, 5 }, at(emu.unit(11))));
		assertTrue(Arrays.equals(new int[] { 11, 1, 8, 4 }, at(emu.unit(12))));
		// initStats(3) for 艾米: two level-ups from attack 8 and max hp 25.
		assertEquals(16, Emulator.field(emu.unit(0), "attack"));
		assertEquals(51, Emulator.field(emu.unit(0), "maxHp"));
	}

	@Test
	public void b_theAllysWinningKillLeadsThroughTheTownToLevelOne() throws Exception {
		// 艾米 falls first: the thief, put next to her, casts on her in the enemy phase.
		emu.setStat(0, "hp", 1);
		emu.setStat(12, "x", 3);
		emu.setStat(12, "y", 4);
		emu.systemMenu(2, 3, 0);
		emu.confirmUntil("the second player turn", 60000,
				() -> emu.idleInPlayerTurn() && (Integer) emu.get("GameManager", "turn") == 1);
		assertNull(emu.unit(0));
		// The other enemies count as fallen, and 池寒枫 finishes the wolf in the ally phase.
		emu.setStat(11, "dead", true);
		emu.setStat(12, "dead", true);
		emu.setStat(10, "hp", 1);
		emu.errors.setLength(0);
		emu.systemMenu(2, 4, 0);
		emu.confirmUntil("the town", 30000, emu::idleInTown);
		assertEquals(1, emu.get("GameManager", "level"));
		boolean[] offered = (boolean[]) emu.get("GameMain", "selectedFlags");
		assertTrue(offered[0] && offered[5] && offered[17] && offered[19] && offered[51]);
		leaveTown(0);
		assertEquals(1, emu.get("GameManager", "level"));
		Object aimi = emu.unit(0);
		// She comes back from her pool as she fell, with her level and maximum hp, and the script
		// swaps one of her skills.
		assertEquals((byte) 3, Emulator.field(aimi, "level"));
		assertEquals(51, Emulator.field(aimi, "maxHp"));
		byte[] skills = (byte[]) Emulator.field(aimi, "skills");
		assertTrue(Arrays.toString(skills).contains("21"));
		assertFalse(Arrays.toString(skills).contains(" 2,"));
		assertTrue(Arrays.equals(new int[] { 10, 1, 7, 4 }, at(emu.unit(10))));
		assertEquals("", emu.errors.toString());
	}

	@Test
	public void c_theTownBeforeLevelThreeHasAPubRumour() throws Exception {
		winAndEnterTown();
		leaveTown(0);
		assertEquals(2, emu.get("GameManager", "level"));
		winAndEnterTown();
		assertEquals(3, emu.get("GameManager", "level"));
		emu.press(Emulator.DOWN, 2);
		emu.press(Emulator.OK);
		emu.waitInside("MenuRenderer.typeText", 5000);
		char[] shown = (char[]) Emulator.field(emu.get("GameMain", "dialog"), "charBuffer");
		assertTrue(new String(shown).startsWith("酒吧老板娘："));
		emu.confirmUntil("the town menu", 10000, emu::idleInTown);
		leaveTown(2);
		assertEquals(3, emu.get("GameManager", "level"));
	}

	@Test
	public void d_winningTheLastLevelShowsTheEndingAndReturnsToTheTitle() throws Exception {
		emu.pushScriptKey(WON);
		emu.confirmUntil("the ending", 10000, () -> emu.inside("GameMain.showCredits"));
		emu.confirmUntil("the closing words", 10000, () -> emu.inside("GameScreen.waitForKey"));
		emu.press(Emulator.OK);
		emu.waitInside("MenuRenderer.runChoiceMenu", 10000);
		assertEquals(0, emu.get("GameManager", "level"));
		assertEquals(0, emu.units().size());
	}
}
