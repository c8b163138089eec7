import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Attacks and skills of 艾米 (id 0, at (2,4)) in level 0. Before each action the test gives her back
 * her action and places the enemies (wolves 10 and 11, thief 12) where the action needs them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCombatTest {

	static Emulator emu;

	@BeforeClass
	public static void startGame() throws Exception {
		emu = Emulator.newGame();
	}

	/** Puts a unit on a cell with the given hp, also as its maximum. */
	static void place(int id, int x, int y, int hp) throws Exception {
		emu.setStat(id, "x", x);
		emu.setStat(id, "y", y);
		emu.setStat(id, "hp", hp);
		emu.setStat(id, "maxHp", hp);
	}

	/** Skill damage: attack less a quarter of the target's defence, at least 1, scaled by the skill. */
	static int skillDamage(int target, int scale) throws Exception {
		return Math.max(1, emu.stat(0, "attack") - emu.stat(target, "defense") / 4) * scale / 10;
	}

	/** 艾米 stays on her cell and picks an action; her action is given back first. */
	static void aimiActs(int slot) throws Exception {
		emu.setStat(0, "acted", false);
		int x = emu.stat(0, "x"), y = emu.stat(0, "y");
		emu.walk(x, y, x, y);
		emu.ring(0, slot);
	}

	/** Casts the skill at this row of her list on the unit at (x, y) and waits for the idle turn. */
	static void cast(int row, int x, int y, String scene) throws Exception {
		aimiActs(1);
		emu.waitInside("MenuRenderer.runMenu", 5000);
		emu.press(Emulator.DOWN, row);
		emu.press(Emulator.OK);
		emu.waitUntil("the target", 5000, () -> Emulator.settled(
				() -> emu.inside("GameMain.selectSpellTarget") || emu.inside("GameMain.selectLineTarget")));
		emu.cursorTo(x, y);
		emu.press(Emulator.OK);
		if (scene != null) {
			emu.waitInside(scene, 5000);
		}
		emu.confirmUntil("the idle turn", 30000, emu::idleInPlayerTurn);
	}

	@Test
	public void a_herFirstKillGivesGoldAndALevel() throws Exception {
		// The level script leaves her one point short of level 4; a wolf's life is worth 20.
		place(10, 3, 4, 10);
		aimiActs(0);
		emu.waitInside("GameMain.selectAttackTarget", 5000);
		emu.press(Emulator.OK);
		emu.confirmUntil("the idle turn", 30000, emu::idleInPlayerTurn);
		assertNull(emu.unit(10));
		// Gold is a third of the wolf's attack of 7 plus up to as much again.
		int gold = (Integer) emu.get("Unit", "gold");
		assertTrue("gold " + gold, gold >= 2 && gold <= 4);
		assertEquals(4, emu.stat(0, "level"));
		assertEquals(16 + 4, emu.stat(0, "attack"));
		assertEquals(51 + 13, emu.stat(0, "maxHp"));
		assertEquals(20, emu.stat(0, "exp"));
	}

	@Test
	public void b_attackPlaysTheSceneAndTheDefenderCounters() throws Exception {
		place(12, 3, 4, 100);
		emu.setStat(12, "attack", 40);
		aimiActs(0);
		emu.waitInside("GameMain.selectAttackTarget", 5000);
		emu.press(Emulator.OK);
		emu.waitInside("GameMain.playAttackScene", 5000);
		emu.confirmUntil("the idle turn", 30000, emu::idleInPlayerTurn);
		int dealt = 100 - emu.stat(12, "hp");
		assertTrue("dealt " + dealt, dealt >= 20 - 4 && dealt <= 2 * (20 - 4));
		// The counter is a quarter of the thief's own roll against her defence of 10.
		int countered = 64 - emu.stat(0, "hp");
		assertTrue("countered " + countered, countered >= (40 - 10) / 4 && countered <= 2 * (40 - 10) / 4);
		assertEquals(20 + 40 * dealt / 100, emu.stat(0, "exp"));
	}

	@Test
	public void c_singleTargetSkillHitsThroughItsScene() throws Exception {
		emu.setStat(0, "magic", 100);
		place(12, 3, 4, 100);
		int damage = skillDamage(12, 10);
		cast(0, 3, 4, "GameMain.playSkillScene");
		assertEquals(100 - damage, emu.stat(12, "hp"));
		assertEquals(100 - 6, emu.stat(0, "magic"));
	}

	@Test
	public void d_areaSkillHitsEveryEnemyAroundTheTarget() throws Exception {
		place(11, 4, 4, 100);
		place(12, 4, 5, 100);
		int wolfDamage = skillDamage(11, 6);
		int thiefDamage = skillDamage(12, 6);
		cast(1, 4, 4, "GameMain.playSkillScene");
		assertEquals(100 - wolfDamage, emu.stat(11, "hp"));
		assertEquals(100 - thiefDamage, emu.stat(12, "hp"));
	}

	@Test
	public void e_lineSkillHitsAlongItsLineAndChangesTheTerrain() throws Exception {
		place(11, 4, 4, 100);
		place(12, 7, 7, 100);
		int damage = skillDamage(11, 8);
		cast(2, 4, 4, "GameMain.playSkillScene");
		assertEquals(100 - damage, emu.stat(11, "hp"));
		byte[] tiles = (byte[]) Emulator.field(emu.map(), "tileIds");
		// The three cells after hers turn from snow (0) into tile 31; her own cell stays.
		assertEquals(0, tiles[4 * 10 + 2]);
		assertEquals(31, tiles[4 * 10 + 3]);
		assertEquals(31, tiles[4 * 10 + 5]);
	}

	@Test
	public void f_healAndGuardSkillsWorkOnHerSide() throws Exception {
		emu.setStat(2, "hp", 5);
		cast(3, 2, 5, null);
		assertEquals(20, emu.stat(2, "hp"));
		int defense = emu.stat(0, "defense");
		cast(4, 2, 4, null);
		assertEquals(defense + 20, emu.stat(0, "defense"));
		assertEquals(2, emu.stat(0, "buffType"));
	}

	@Test
	public void g_areaSkillAtTheMapCornerHitsAndTheBattleGoesOn() throws Exception {
		// 风雷斩 takes in the cells round its target: at (9, 8) some lie past the right and bottom edges.
		emu.setStat(0, "x", 8);
		emu.setStat(0, "y", 6);
		place(11, 9, 8, 100);
		byte[] before = ((byte[]) Emulator.field(emu.map(), "tileIds")).clone();
		int damage = skillDamage(11, 6);
		cast(1, 9, 8, "GameMain.playSkillScene");
		assertEquals(100 - damage, emu.stat(11, "hp"));
		byte[] after = (byte[]) Emulator.field(emu.map(), "tileIds");
		for (int i = 0; i < after.length; ++i) {
			if (i != 7 * 10 + 9 && i != 8 * 10 + 8 && i != 8 * 10 + 9) {
				assertEquals("cell " + i, before[i], after[i]);
			}
		}
	}
}
