import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A lost battle: the game-over screen, then its question answered yes (reload) and no (title). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {

	static final int LOST = 0x10000000;

	static Emulator emu;

	@BeforeClass
	public static void startNewGameAndSave() throws Exception {
		emu = Emulator.newGame();
		// The system menu opens on an empty cell; its third entry saves.
		emu.press(Emulator.UP);
		emu.press(Emulator.OK);
		emu.waitInside("MenuRenderer.runMenu", 3000);
		emu.press(Emulator.DOWN, 2);
		emu.press(Emulator.OK);
		emu.confirmUntil("the saved game", 10000, emu::idleInPlayerTurn);
	}

	static void loseTheBattle() throws Exception {
		emu.pushScriptKey(LOST);
		emu.waitUntil("the game-over question", 10000,
				() -> emu.inside("ScriptRunner.showGameOver") && emu.inside("MenuRenderer.typeText"));
		Thread.sleep(500);
		// lose.png is drawn at (60, 30) in the view, which sits at (4, 16) on the screen.
		assertEquals(0x780000, Emulator.frame().getRGB(74, 56) & 0xffffff);
	}

	@Test
	public void a_yesReloadsTheSavedBattle() throws Exception {
		Emulator.setField(emu.unit(0), "hp", 1);
		loseTheBattle();
		emu.press(Emulator.OK);
		emu.confirmUntil("the reloaded battle", 10000, emu::idleInPlayerTurn);
		assertEquals(0, emu.get("GameManager", "level"));
		assertEquals(6, emu.units().size());
		assertEquals(51, Emulator.field(emu.unit(0), "hp"));
	}

	@Test
	public void b_noReturnsToTheTitle() throws Exception {
		loseTheBattle();
		emu.press(Emulator.BACK);
		emu.waitInside("MenuRenderer.runChoiceMenu", 10000);
		assertEquals(0, emu.units().size());
	}
}
