/*
 * Drives the in-battle system menu and the title menu's continue entry through key presses,
 * reading and setting the game's statics and unit fields by reflection. The tests run in name
 * order and share one game, so each starts where the one before stopped. Test c writes a save.
 * Test e answers yes to saving on the way back to the title, and f resumes from that save. Test ca
 * swaps in storage with no room and puts the old store manager back in finally, so the later saves
 * and loads use real storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The in-battle system menu (opened on an empty cell) and "继续冒险" on the title menu, in order,
 * starting with no saved game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleMenuTest {

	static Emulator emu;

	@BeforeClass
	public static void startGame() throws Exception {
		emu = Emulator.toTitle();
	}

	/**
	 * Looked up again on each call rather than kept, so it reads whichever unit carries id 0 at
	 * that moment, also after a load.
	 */
	static Object aimi() throws Exception {
		return emu.unit(0);
	}

	/** Opens the system menu on the empty cell above 艾米's start and picks an entry. */
	static void menu(int entry) throws Exception {
		emu.systemMenu(2, 3, entry);
	}

	/**
	 * The entry one below the first on the title menu.
	 */
	static void continueFromTitle() throws Exception {
		emu.press(Emulator.DOWN);
		emu.press(Emulator.OK);
	}

	@Test
	public void a_continueWithNoSaveSaysSoAndStartsLevelZero() throws Exception {
		continueFromTitle();
		// Both frames must be on the stack, so the text read is the message loadGame shows and not
		// one shown later.
		emu.waitUntil("the message", 10000, () -> emu.inside("GameMain.loadGame") && emu.inside("MenuRenderer.typeText"));
		assertTrue(emu.shownText().startsWith("没有任何进度可以读取。"));
		// With no save the game goes on into level 0; six is the number of units it starts with.
		emu.confirmUntil("the first player turn", 30000, emu::idleInPlayerTurn);
		assertEquals(6, emu.units().size());
	}

	@Test
	public void b_continueClosesTheMenuAndMusicTurnsOnAndOff() throws Exception {
		// Entry 1 only closes the menu; entry 5 toggles the music each time it is picked.
		menu(1);
		emu.waitUntil("the idle turn", 5000, emu::idleInPlayerTurn);
		menu(5);
		emu.waitUntil("music on", 5000, () -> emu.get("GameManager", "musicOn") == Boolean.TRUE);
		// Track 1 is the battle map's.
		assertEquals(1, emu.get("GameScreen", "currentTrack"));
		menu(5);
		emu.waitUntil("music off", 5000, () -> emu.get("GameManager", "musicOn") == Boolean.FALSE);
		assertEquals(-1, emu.get("GameScreen", "currentTrack"));
		emu.waitUntil("the idle turn", 5000, emu::idleInPlayerTurn);
	}

	@Test
	public void c_saveAsksToOverwriteAndLoadBringsTheSavedBattleBack() throws Exception {
		// Marks set before saving; each one is checked again after the load.
		emu.set("Unit", "gold", 77);
		((int[]) emu.get("Unit", "itemCounts"))[3] = 9;
		((byte[]) Emulator.field(emu.map(), "tileIds"))[0] = 5;
		Emulator.setField(aimi(), "exp", 33);
		menu(2);
		emu.waitInside("MenuRenderer.typeText", 3000);
		assertTrue(emu.shownText().startsWith("存储进度将覆盖以前的进度，要覆盖吗？"));
		// confirmUntil answers yes to the overwrite question, so the save is written.
		emu.confirmUntil("the idle turn", 10000, emu::idleInPlayerTurn);

		// Changed after saving, so only the load can bring back hp 51, gold 77 and tile 5.
		Emulator.setField(aimi(), "hp", 1);
		emu.set("Unit", "gold", 0);
		((byte[]) Emulator.field(emu.map(), "tileIds"))[0] = 0;
		menu(3);
		emu.waitInside("MenuRenderer.typeText", 3000);
		assertTrue(emu.shownText().startsWith("要读取当前进度吗？"));
		emu.confirmUntil("the idle turn", 10000, emu::idleInPlayerTurn);
		assertEquals(51, Emulator.field(aimi(), "hp"));
		assertEquals(16, Emulator.field(aimi(), "attack"));
		assertEquals(8, Emulator.field(aimi(), "defense"));
		assertEquals(33, Emulator.field(aimi(), "exp"));
		// The record keeps no growth rates; they come back from her type, so she still grows.
		assertEquals((byte) 4, Emulator.field(aimi(), "attackGrowth"));
		assertEquals(77, emu.get("Unit", "gold"));
		assertEquals(9, ((int[]) emu.get("Unit", "itemCounts"))[3]);
		assertEquals(5, ((byte[]) Emulator.field(emu.map(), "tileIds"))[0]);
		assertEquals(6, emu.units().size());
	}

	@Test
	public void ca_aSaveThatCannotBeWrittenSaysSo() throws Exception {
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager stores = emulator.getRecordStoreManager();
		// Storage with no room left refuses every write.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				return 0;
			}
		});
		try {
			menu(2);
			emu.waitInside("MenuRenderer.typeText", 3000);
			emu.press(Emulator.OK);
			// The overwrite question counts as answered once its text is gone from the message.
			emu.waitUntil("the outcome", 5000, () -> !emu.shownText().startsWith("存储进度"));
			assertTrue(emu.shownText(), emu.shownText().startsWith("保存失败。"));
			emu.confirmUntil("the idle turn", 10000, emu::idleInPlayerTurn);
		} finally {
			emulator.setRecordStoreManager(stores);
		}
	}

	@Test
	public void d_endTurnRunsTheOtherSidesThenTheNextTurn() throws Exception {
		// Entry 0 ends the turn; confirmUntil answers the ally and enemy phases' messages until
		// turn 1 is idle.
		menu(0);
		emu.confirmUntil("the second player turn", 60000,
				() -> emu.idleInPlayerTurn() && (Integer) emu.get("GameManager", "turn") == 1);
	}

	@Test
	public void e_backToTheTitleAsksToLeaveAndToSave() throws Exception {
		menu(4);
		emu.waitInside("MenuRenderer.typeText", 3000);
		assertTrue(emu.shownText().startsWith("真的要退出当前游戏吗？"));
		// Yes to leaving; confirmUntil then answers yes to saving, so the save now holds turn 1.
		emu.press(Emulator.OK);
		emu.waitUntil("the save question", 3000, () -> emu.shownText().startsWith("要保存当前进度吗？"));
		emu.confirmUntil("the title menu", 10000, () -> emu.inside("MenuRenderer.runChoiceMenu"));
	}

	@Test
	public void f_continueResumesTheSavedBattle() throws Exception {
		continueFromTitle();
		emu.confirmUntil("the resumed player turn", 30000, emu::idleInPlayerTurn);
		assertEquals(0, emu.get("GameManager", "level"));
		// Turn 1 shows that the save came from leaving in test e and not from test c, which saved
		// during turn 0.
		assertEquals(1, emu.get("GameManager", "turn"));
		assertEquals(77, emu.get("Unit", "gold"));
		assertEquals(5, ((byte[]) Emulator.field(emu.map(), "tileIds"))[0]);
		assertEquals(16, Emulator.field(aimi(), "attack"));
	}

	@Test
	public void g_hidingTheScreenPausesTheGameUntilItShowsAgain() throws Exception {
		Display display = Display.getDisplay(emu.midlet);
		Displayable game = display.getCurrent();
		// Making another screen current hides the game's canvas; the game must set paused and
		// settle in flushFrame until its canvas is current again.
		display.setCurrent(new Form("call"));
		emu.waitUntil("the pause", 5000, () -> emu.get("GameScreen", "paused") == Boolean.TRUE
				&& Emulator.settled(() -> emu.inside("GameScreen.flushFrame")));
		display.setCurrent(game);
		emu.waitUntil("the game again", 5000, () -> emu.get("GameScreen", "paused") == Boolean.FALSE);
		emu.waitUntil("the idle turn", 5000, emu::idleInPlayerTurn);
	}
}
