/*
 * Runs the game's flow as a Runnable: logos, an animated opening, the main menu, the battle loop,
 * the town and its shops, and saving and loading to a record store. run drives the top level and
 * loops on the main menu; startStage calls runBattle once per map, and runBattle cycles
 * runPlayerTurn, runUnitMoves for team 3 and runEnemyTurn until the script sets
 * GameManager.stopRequested or the player leaves. Nearly all state is static and shared: the
 * GameScreen, the GameManager map, script and unit tables, Unit's shared sprites and item counts,
 * and pixelBuffer, a 168 by 168 translucent layer blitted behind panels and banners. Every
 * animated loop here keeps one order: resetFrameTimer, draw into GameScreen.currentGraphics,
 * flush, advance the actors, then sleepUntilFrame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMain implements Runnable
{
	/**
	 * The GameScreen obtained in the constructor; flushFrame, copyFrame, switchBuffer and the
	 * fills below all go through it, so the constructor must run before any other method of this
	 * class.
	 */
	public static GameScreen screen;
	public static GameManager manager = null;
	/**
	 * Menu and text driver. A runMenu result of -1 is handled as cancel by every caller here, and
	 * the boolean from typeText is used as the yes/no answer of each confirmation.
	 */
	public static MenuRenderer dialog = null;
	/**
	 * Shared message box built in run from "dlg.dlg"; shop replies, pub talk and save and load
	 * messages are typed into it, so those paths depend on run having created it.
	 */
	public static ItemSlot messageBox = null;
	/**
	 * Built on the first pass of the main-menu loop and reused; reset(5) and five setLabelValue
	 * calls refill it on every pass.
	 */
	public static ItemSlot mainMenu = null;
	/**
	 * Shared by runBuyMenu, runWeaponMenu and the buy, sell, view and equip lists; each of them
	 * calls reset and writes its own rows before running it.
	 */
	public static ItemSlot shopMenu = null;
	public static ItemSlot gameMenu = null;
	/**
	 * Picture behind the main menu. playOpening leaves it holding cover1.png; if the opening left
	 * it null, run loads cover1.png itself.
	 */
	public static Image coverImage = null;
	public static Image auxImage = null;
	public static Image cityBackground = null;
	/**
	 * Four shop pictures loaded in town-entry order (item shop, weapon shop, pub, fight) and
	 * indexed by townEntry 0..3 in drawTownMenu.
	 */
	public static Image[] cityShopImages = null;
	public static Actor townDialog = null;
	/**
	 * Translucent 168 by 168 ARGB layer with row stride 168. The constructor fills it with black
	 * at alpha 0xaa, transitionIn refills it from the screen, setBufferAlpha retints it, and
	 * drawBufferRegion blits it as the dark backing of town panels and turn banners.
	 */
	public static int[] pixelBuffer = new int[168 * 168];
	/**
	 * Set when the player leaves a battle from the system menu; runPlayerTurn, runBattle and
	 * startStage test it to unwind back to run, which clears it at the top of each menu pass.
	 */
	public static boolean exitRequested = false;
	/**
	 * Shared skill animation drawn on the map at the target tile; moveUnit and runEnemyTurn set
	 * its animation from ConstantTables.skillAnimations and play it until finished.
	 */
	public static Actor effectSprite = new Actor("effect_bf");
	public static GameMain instance = null;
	/**
	 * One flag per item id 0..76, the same ids that index Unit.itemCounts, itemNames and
	 * itemPrices. showBuyList offers only flagged ids; loadTownResources and runTown clear every
	 * flag on entry.
	 */
	public static boolean[] selectedFlags = new boolean[77];
	static Image nameImage = null;
	/**
	 * 22 by 22 ARGB overlay for one map tile, built lazily. runEnemyTurn and moveUnit fill it with
	 * one constant value, selectSpellTarget and selectLineTarget with an alpha gradient; whichever
	 * runs first decides its look from then on, since later calls see it non-null.
	 */
	public static int[] highlightPixels = null;


	/**
	 * Sets up the 176 by 208 screen and makes it current, creates the manager and menu renderer
	 * that draw on it, and primes pixelBuffer. The buffer is seeded by filling an off-screen image
	 * with black and reading it back as ARGB, so the RGB part is whatever the device stores for
	 * black and only the alpha byte is forced afterwards.
	 */
	public GameMain(Display display)
	{
		screen = GameScreen.getInstance(176, 208, 0, 0);
		display.setCurrent(screen);

		manager = new GameManager(screen);

		dialog = new MenuRenderer(screen);

		Image displayBuffer = Image.createImage(168, 168);
		Graphics displayBufferGraphics = displayBuffer.getGraphics();
		displayBufferGraphics.setColor(0x00000000);
		displayBufferGraphics.fillRect(0, 0, 168, 168);

		DirectGraphics displayBufferDirect = DirectUtils.getDirectGraphics(displayBufferGraphics);
		// getPixels with scanlength 168 fills pixelBuffer row by row, the same stride
		// drawBufferRegion reads it with.
		displayBufferDirect.getPixels(pixelBuffer, 0, 168, 0, 0, 168, 168, DirectGraphics.TYPE_INT_8888_ARGB);

		for (int i = 0; i < 168 * 168; ++i)
		{
			// The mask (1 << 24) - 1 is 0xffffff, so RGB is kept and alpha becomes 0xaa (170): a
			// read-back 0xff000000 turns into 0xaa000000, the same alpha that setBufferAlpha(170)
			// restores after every transition.
			pixelBuffer[i] = (0xaa << 24) | (pixelBuffer[i] & ((1 << 24)-1));
		}

		instance = this;
	}


	/**
	 * Plays the intro: three versus cards, each followed by a skill duel between two fighters,
	 * then a white flash and crossfades through the cover, the cover with its title (held until a
	 * key), the plain cover and finally cover1.png with closing borders. A cancel during any
	 * versus card returns at once after releasing the background; an exception is printed and
	 * execution continues at stopMusic.
	 */
	public final void playOpening()
	{
		if (GameManager.musicOn)
			GameScreen.playMusic(0);

		try
		{
			// Strip of name labels; each versus card cuts a 47 by 12 piece from it at the y offset
			// passed as topNameY or bottomNameY.
			nameImage = Image.createImage("/fnames.png");

			Actor background = new Actor("bf_bg1");
			// Two 60 by 60 scratch images reused for all three pairs of heads. The pixel arrays
			// below are reused as well, so each card must redraw both heads before calling
			// playVersusIntro.
			Image topHead = Image.createImage(60, 60);
			Image bottomHead = Image.createImage(60, 60);
			Graphics topHeadGraphics = topHead.getGraphics();
			Graphics bottomHeadGraphics = bottomHead.getGraphics();
			topHeadGraphics.setColor(0x00000000);
			topHeadGraphics.fillRect(0, 0, 60, 60);
			bottomHeadGraphics.setColor(0x00000000);
			bottomHeadGraphics.fillRect(0, 0, 60, 60);
			DirectGraphics topHeadDirect = DirectUtils.getDirectGraphics(topHeadGraphics);
			DirectGraphics bottomHeadDirect = DirectUtils.getDirectGraphics(bottomHeadGraphics);
			int[] topHeadPixels = new int[60 * 60];
			int[] bottomHeadPixels = new int[60 * 60];

			// Each head is drawn onto a fresh black fill, so the top-left pixel that
			// playVersusIntro takes as the reference is that fill unless the head art covers the
			// corner.
			topHeadGraphics.setColor(0x00000000);
			topHeadGraphics.fillRect(0, 0, 60, 60);
			bottomHeadGraphics.setColor(0x00000000);
			bottomHeadGraphics.fillRect(0, 0, 60, 60);
			topHeadGraphics.drawImage(Image.createImage("/chihanfeng_head.png"), 0, 0, 0);
			bottomHeadGraphics.drawImage(Image.createImage("/aimi_head.png"), 0, 0, 0);

			// 48 and 12 are the strip offsets of the two names on this card; the later cards pass
			// 24 and 0, then 36 and 60.
			if (playVersusIntro(topHeadPixels, bottomHeadPixels, topHeadDirect, bottomHeadDirect, 48, 12))
			{
				background.release();
				System.gc();
				return;
			}

			// The skill actor takes a second sheet name from ConstantTables.skillSheets; the same
			// id 5 is passed to playSkillDuel, where it picks the flash colour and shake.
			Actor skillEffect = new Actor("skill_" + 5, "skill_" + ConstantTables.skillSheets[5]);
			Actor attacker = new Actor("fighter_" + 0);
			Actor defender = new Actor("fighter_" + 18);
			if (playSkillDuel(attacker, defender, background, skillEffect, 5))
			{
				attacker.release();
				defender.release();
				background.release();
				skillEffect.release();
				System.gc();

				return;
			}
			// Only the duel actors are freed here; background is reused by the next duel and freed
			// after the last one or on an early return.
			attacker.release();
			defender.release();
			skillEffect.release();

			topHeadGraphics.setColor(0x00000000);
			topHeadGraphics.fillRect(0, 0, 60, 60);
			bottomHeadGraphics.setColor(0x00000000);
			bottomHeadGraphics.fillRect(0, 0, 60, 60);

			topHeadGraphics.drawImage(Image.createImage("/lver_head.png"), 0, 0, 0);
			bottomHeadGraphics.drawImage(Image.createImage("/daqingshan_head.png"), 0, 0, 0);
			if (playVersusIntro(topHeadPixels, bottomHeadPixels, topHeadDirect, bottomHeadDirect, 24, 0))
			{
				background.release();
				System.gc();

				return;
			}

			skillEffect = new Actor("skill_" + 10, "skill_" + ConstantTables.skillSheets[10]);
			attacker = new Actor("fighter_" + 1);
			defender = new Actor("fighter_" + 15);
			if (playSkillDuel(attacker, defender, background, skillEffect, 10))
			{
				attacker.release();
				defender.release();
				background.release();
				skillEffect.release();
				System.gc();

				return;
			}
			attacker.release();
			defender.release();
			skillEffect.release();

			topHeadGraphics.setColor(0x00000000);
			topHeadGraphics.fillRect(0, 0, 60, 60);
			bottomHeadGraphics.setColor(0x00000000);
			bottomHeadGraphics.fillRect(0, 0, 60, 60);

			topHeadGraphics.drawImage(Image.createImage("/sharuo_head.png"), 0, 0, 0);
			bottomHeadGraphics.drawImage(Image.createImage("/yushang_head.png"), 0, 0, 0);

			if (playVersusIntro(topHeadPixels, bottomHeadPixels, topHeadDirect, bottomHeadDirect, 36, 60))
			{
				background.release();
				System.gc();

				return;
			}

			skillEffect = new Actor("skill_" + 26, "skill_" + ConstantTables.skillSheets[26]);
			attacker = new Actor("fighter_" + 2);
			defender = new Actor("fighter_" + 11);
			attacker.setAnimation(0, true);
			defender.setAnimation(0, true);
			// The third duel is played inline: the same idle and cast phases as playSkillDuel, but
			// the impact lasts a fixed 50 frames instead of the skill animation's length, and no
			// hit-reaction phase follows.
			for (int i = 0; i < 10; ++i)
			{
				GameScreen.resetFrameTimer();
				screen.fillBackground(0);
				background.draw(GameScreen.currentGraphics, 44 + 44, 107);
				attacker.draw(GameScreen.currentGraphics, 76 + 50, 142);
				defender.draw(GameScreen.currentGraphics, 24 + 26, 106);
				screen.flushFrame();

				attacker.advanceFrame();
				defender.advanceFrame();

				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}

			// skillEffect is started here but only drawn from the impact phase on.
			skillEffect.setAnimation(0, true);
			attacker.setAnimation(2, true);
			while (!attacker.finished)
			{
				GameScreen.resetFrameTimer();
				screen.fillBackground(0);
				background.draw(GameScreen.currentGraphics, 44 + 44, 107);
				attacker.draw(GameScreen.currentGraphics, 76 + 50, 142);

				defender.draw(GameScreen.currentGraphics, 24 + 26, 106);
				screen.flushFrame();

				attacker.advanceFrame();
				defender.advanceFrame();

				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}

			attacker.setAnimation(3, true);
			for (int t = 0; t < 50; ++t)
			{
				GameScreen.resetFrameTimer();

				// A random red level every frame makes the background flicker through the 50
				// impact frames.
				screen.fillBackgroundRgb(GameScreen.randomInRange(0, 255), 0, 0);

				background.draw(GameScreen.currentGraphics, 44 + 44, 107);
				defender.draw(GameScreen.currentGraphics, 24 + 26, 106);
				skillEffect.draw(GameScreen.currentGraphics, 76 + 50, 142);
				attacker.draw(GameScreen.currentGraphics, 76 + 50, 142);
				// Shake offsets are randomInRange(-1, 1) and randomInRange(-2, 2), drawn afresh
				// each frame.
				screen.flushWithShake(GameScreen.randomInRange(-1, 1), GameScreen.randomInRange(-2, 2));

				attacker.advanceFrame();
				defender.advanceFrame();
				skillEffect.advanceFrame();

				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}

			// The last impact frame becomes the starting picture that the white flash below is
			// composited over.
			screen.switchBuffer();
			screen.copyFrame();

			attacker.release();
			defender.release();
			skillEffect.release();
			background.release();
			System.gc();

			// Full-screen 176 by 220 ARGB array, row stride 176, reused for the white flash and
			// for every crossfade below.
			int[] blendBuffer = new int[176 * 220];

			// translucent white used to fade the screen out
			for (int i = 0; i < blendBuffer.length; ++i)
			{
				blendBuffer[i] = (51 << 24) | (255 << 16) | (255 << 8) | 255;
			}

			// Laying the alpha-51 white layer over the current picture once per frame keeps about
			// 80% of the old image each time (51 / 255 = 0.2), so after 19 frames roughly 1.4% is
			// left; on the last frame, v = 19, a solid white fill completes the flash.
			for (int v = 0; v < 20; ++v)
			{
				GameScreen.resetFrameTimer();
				GameScreen.currentDirectGraphics.drawPixels(blendBuffer, true, 0, 176, 0, 0, 176, 220, 0, DirectGraphics.TYPE_INT_8888_ARGB);

				if (v > 18)
				{
					GameScreen.currentGraphics.setColor(0x00ffffff);
					GameScreen.currentGraphics.fillRect(0, 0, 176, 220);
				}

				screen.flushFrame();
				screen.switchBuffer();
				screen.copyFrame();

				GameScreen.sleepUntilFrame(50);
			}

			// Off-screen 176 by 220 image in which each stage of the cover is composed before
			// being read back into blendBuffer.
			Image coverFrame = Image.createImage(176, 220);
			Graphics coverGraphics = coverFrame.getGraphics();
			DirectGraphics coverDirect = DirectUtils.getDirectGraphics(coverGraphics);
			coverImage = Image.createImage("/cover.png");
			coverGraphics.drawImage(coverImage, 0, 0, 0);
			// Reading the composed cover back as ARGB lets the crossfade blend exactly what was
			// drawn into coverFrame.
			coverDirect.getPixels(blendBuffer, 0, 176, 0, 0, 176, 220, DirectGraphics.TYPE_INT_8888_ARGB);

			for (int i = 0; i < blendBuffer.length; ++i)
			{
				// Alpha 128 is about half, so each of the 20 passes halves the gap between screen
				// and cover; 0.5^20 of the old picture is far below one colour step.
				blendBuffer[i] = (128 << 24) | (blendBuffer[i] & ((1 << 24)-1));
			}

			for (int v = 0; v < 20; ++v)
			{
				GameScreen.resetFrameTimer();
				GameScreen.currentDirectGraphics.drawPixels(blendBuffer, true, 0, 176, 0, 0, 176, 220, 0, DirectGraphics.TYPE_INT_8888_ARGB);

				screen.flushFrame();
				screen.switchBuffer();
				screen.copyFrame();

				GameScreen.sleepUntilFrame(50);
			}
			// The title is drawn onto the same coverFrame at y 119, on top of the cover, so this
			// fade changes only the title area of the screen.
			coverGraphics.drawImage(Image.createImage("/covertitle.png"), 0, 119, 0);
			coverDirect.getPixels(blendBuffer, 0, 176, 0, 0, 176, 220, DirectGraphics.TYPE_INT_8888_ARGB);

			for (int i = 0; i < blendBuffer.length; ++i)
			{
				blendBuffer[i] = (128 << 24) | (blendBuffer[i] & ((1 << 24)-1));
			}

			for (int v = 0; v < 20; ++v)
			{
				GameScreen.resetFrameTimer();
				GameScreen.currentDirectGraphics.drawPixels(blendBuffer, true, 0, 176, 0, 0, 176, 220, 0, DirectGraphics.TYPE_INT_8888_ARGB);

				screen.flushFrame();
				screen.switchBuffer();
				screen.copyFrame();

				GameScreen.sleepUntilFrame(50);
			}

			// Holds on the titled cover until a key is pressed.
			screen.waitForKey();
			// Redraws cover.png into coverFrame and fades the screen back toward it.
			coverImage = Image.createImage("/cover.png");
			coverGraphics.drawImage(coverImage, 0, 0, 0);
			coverDirect.getPixels(blendBuffer, 0, 176, 0, 0, 176, 220, DirectGraphics.TYPE_INT_8888_ARGB);

			for (int i = 0; i < blendBuffer.length; ++i)
			{
				blendBuffer[i] = (128 << 24) | (blendBuffer[i] & ((1 << 24)-1));
			}

			for (int v = 0; v < 20; ++v)
			{
				GameScreen.resetFrameTimer();
				GameScreen.currentDirectGraphics.drawPixels(blendBuffer, true, 0, 176, 0, 0, 176, 220, 0, DirectGraphics.TYPE_INT_8888_ARGB);

				screen.flushFrame();
				screen.switchBuffer();
				screen.copyFrame();

				GameScreen.sleepUntilFrame(50);
			}
			// cover1.png stays in coverImage and is what run draws behind the main menu.
			coverImage = Image.createImage("/cover1.png");
			coverGraphics.drawImage(coverImage, 0, 0, 0);
			coverDirect.getPixels(blendBuffer, 0, 176, 0, 0, 176, 220, DirectGraphics.TYPE_INT_8888_ARGB);

			for (int i = 0; i < blendBuffer.length; ++i)
			{
				blendBuffer[i] = (128 << 24) | (blendBuffer[i] & ((1 << 24)-1));
			}

			// 16 frames that fade to cover1.png while black borders close in: 4 px on the left,
			// everything from x 172, v rows at the top and everything from y 200 - v down. At v =
			// 15 the top band is 15 rows and the lower band starts at y 185.
			for (int v = 0; v < 16; ++v)
			{
				GameScreen.resetFrameTimer();
				GameScreen.currentDirectGraphics.drawPixels(blendBuffer, true, 0, 176, 0, 0, 176, 220, 0, DirectGraphics.TYPE_INT_8888_ARGB);
				GameScreen.currentGraphics.setColor(0x0);
				GameScreen.currentGraphics.fillRect(0, 0, 4, 220);
				GameScreen.currentGraphics.fillRect(172, 0, 176, 220);
				GameScreen.currentGraphics.fillRect(0, 0, 176, v);
				GameScreen.currentGraphics.fillRect(0, 200-v, 176, 200);

				screen.flushFrame();
				screen.switchBuffer();
				screen.copyFrame();

				GameScreen.sleepUntilFrame(50);
			}

			System.gc();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}

		GameScreen.stopMusic();
	}


	/**
	 * Plays one scripted duel in four phases at fixed places (background at 88,107, attacker at
	 * 126,142, defender at 50,106): ten idle frames on animation 0, the attacker's animation 2
	 * until it finishes, animation 3 while skillEffect runs to its end, then ten frames of
	 * attacker animation 4 and defender animation 5. skillID only chooses the flash colour and the
	 * shake of the third phase.
	 */
	private boolean playSkillDuel(Actor attacker, Actor defender, Actor background, Actor skillEffect, int skillID)
	{
		attacker.setAnimation(0, true);
		defender.setAnimation(0, true);
		for (int i = 0; i < 10; ++i)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			background.draw(GameScreen.currentGraphics, 44 + 44, 107);
			attacker.draw(GameScreen.currentGraphics, 76 + 50, 142);
			defender.draw(GameScreen.currentGraphics, 24 + 26, 106);
			screen.flushFrame();

			attacker.advanceFrame();
			defender.advanceFrame();

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		skillEffect.setAnimation(0, true);
		attacker.setAnimation(2, true);
		// The length of this phase is set by the attacker's cast animation, not by a frame count.
		while (!attacker.finished)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			background.draw(GameScreen.currentGraphics, 44 + 44, 107);
			attacker.draw(GameScreen.currentGraphics, 76 + 50, 142);

			defender.draw(GameScreen.currentGraphics, 24 + 26, 106);
			screen.flushFrame();

			attacker.advanceFrame();
			defender.advanceFrame();

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		// skillEffect was started before the cast phase but is only drawn and advanced from here,
		// so its whole length plays in this phase and decides when the phase ends.
		attacker.setAnimation(3, true);

		while (!skillEffect.finished)
		{
			GameScreen.resetFrameTimer();

			// Skills 26, 5 and 10 flash the background in a random red, blue or green level each
			// frame; any other id clears with fillBackground(0).
			if (skillID == 26)
			{
				screen.fillBackgroundRgb(GameScreen.randomInRange(0, 255), 0, 0);
			}
			else if (skillID == 5)
			{
				screen.fillBackgroundRgb(0, 0, GameScreen.randomInRange(0, 255));
			}
			else if (skillID == 10)
			{
				screen.fillBackgroundRgb(0, GameScreen.randomInRange(0, 255), 0);
			}
			else
			{
				screen.fillBackground(0);
			}

			background.draw(GameScreen.currentGraphics, 44 + 44, 107);
			defender.draw(GameScreen.currentGraphics, 24 + 26, 106);
			// The effect is drawn before the attacker at the attacker's position, so the attacker
			// stays in front of it.
			skillEffect.draw(GameScreen.currentGraphics, 76 + 50, 142);
			attacker.draw(GameScreen.currentGraphics, 76 + 50, 142);
			// Shake per skill: 26 uses -2..2 and -1..1, 5 uses -1..1 and -2..2, 10 uses -2..0 for
			// both offsets, so its jolt goes one way only; other ids flush with no shake.
			if (skillID == 26)
			{
				screen.flushWithShake(GameScreen.randomInRange(-2, 2), GameScreen.randomInRange(-1, 1));
			}
			else if (skillID == 5)
			{
				screen.flushWithShake(GameScreen.randomInRange(-1, 1), GameScreen.randomInRange(-2, 2));
			}
			else if (skillID == 10)
			{
				screen.flushWithShake(GameScreen.randomInRange(-2, 0), GameScreen.randomInRange(-2, 0));
			}
			else
			{
				screen.flushFrame();
			}

			attacker.advanceFrame();
			defender.advanceFrame();
			skillEffect.advanceFrame();

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		attacker.setAnimation(4, true);
		defender.setAnimation(5, true);
		for (int i = 0; i < 10; ++i)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			background.draw(GameScreen.currentGraphics, 44 + 44, 107);
			attacker.draw(GameScreen.currentGraphics, 76 + 50, 142);
			defender.draw(GameScreen.currentGraphics, 24 + 26, 106);
			screen.flushFrame();

			attacker.advanceFrame();
			defender.advanceFrame();
			// Once animation 4 ends the attacker falls back to idle animation 0 for the remaining
			// frames, while the defender keeps animation 5.
			if (attacker.finished)
			{
				attacker.setAnimation(0, true);
			}
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		return false;
	}

	// returns true when the intro is skipped
	private boolean playVersusIntro(int[] topHeadPixels, int[] bottomHeadPixels, DirectGraphics topHeadDirect, DirectGraphics bottomHeadDirect, int topNameY, int bottomNameY)
	{
		// Reads both heads from their 60 by 60 images into the arrays with row stride 60.
		topHeadDirect.getPixels(topHeadPixels, 0, 60, 0, 0, 60, 60, DirectGraphics.TYPE_INT_8888_ARGB);
		bottomHeadDirect.getPixels(bottomHeadPixels, 0, 60, 0, 0, 60, 60, DirectGraphics.TYPE_INT_8888_ARGB);

		// turn every pixel that differs from the background into a white silhouette
		for (int j = 0; j < 60 * 60; ++j)
		{
			// Pixel 0, the top-left corner, is the reference: every pixel that differs from it
			// becomes opaque white, so a head on a black fill turns into a solid white shape.
			if (topHeadPixels[j] != topHeadPixels[0])
				topHeadPixels[j] = 0xffffffff;
			if (bottomHeadPixels[j] != bottomHeadPixels[0])
				bottomHeadPixels[j] = 0xffffffff;
		}

		// The slide starts from a black screen.
		screen.fillBackground(0);
		screen.copyFrame();
		for (int u = 0; u < 20; ++u)
		{
			// Keys are refreshed every frame so the cancel test at the end of the frame sees
			// current input.
			GameScreen.updateKeys();
			GameScreen.resetFrameTimer();
			// Top silhouette x = u * 8 - 60, so it moves from -60, fully off the left edge, to 92
			// over 20 frames, while the line at y 72 grows to u * 8 px.
			drawPixelsAt(topHeadPixels, u * 8 - 60, 12, 60, 60);
			GameScreen.currentGraphics.setColor(0x00ffffff);
			GameScreen.currentGraphics.drawLine(0, 72, u * 8, 72);

			// Name x = 34 + u * 8 - 151 = u * 8 - 117: it trails the head from -117 to 35, at y 55
			// (72 - 17).
			GameScreen.currentGraphics.drawRegion(nameImage, 0, topNameY, 47, 12, 0, 34 + u * 8 - 151, 72 - 17, 0);
			screen.flushFrame();
			screen.copyFrame();

			GameScreen.sleepUntilFrame(50);

			if (GameScreen.isCancelPressed())
			{
				return true;
			}
		}
		// Resting place, 8 px past the last slide step: head at x 100, line to x 160, name at x
		// 43.
		drawPixelsAt(topHeadPixels, 100, 12, 60, 60);
		GameScreen.currentGraphics.setColor(0x00ffffff);
		GameScreen.currentGraphics.drawLine(0, 72, 160, 72);
		GameScreen.currentGraphics.drawRegion(nameImage, 0, topNameY, 47, 12, 0, 43, 72 - 17, 0);

		screen.copyFrame();
		for (int v = 0; v < 20; ++v)
		{
			GameScreen.updateKeys();
			GameScreen.resetFrameTimer();
			// The bottom head enters from the right: x = 176 - v * 8 runs from 176 to 24 at y 104
			// (176 - 5 - 60 - 7), and the line at y 164 grows leftward from x 176.
			drawPixelsAt(bottomHeadPixels, 176 - v * 8, 176 - 5 - 60 - 7, 60, 60);
			GameScreen.currentGraphics.setColor(0x00ffffff);
			GameScreen.currentGraphics.drawLine(176, 164, 176 - v * 8, 164);

			// Name x = 186 - v * 8 + 60 = 246 - v * 8, from 246 down to 94, at y 147.
			GameScreen.currentGraphics.drawRegion(nameImage, 0, bottomNameY, 47, 12, 0, 186 - v * 8 + 60, 147, 0);

			screen.flushFrame();
			screen.copyFrame();

			GameScreen.sleepUntilFrame(50);

			if (GameScreen.isCancelPressed())
			{
				return true;
			}
		}

		// Resting place, again 8 px past the last step: head at x 16, line from 176 to 16, name at
		// x 86.
		drawPixelsAt(bottomHeadPixels, 16, 176 - 5 - 60 - 7, 60, 60);
		GameScreen.currentGraphics.setColor(0x00ffffff);
		GameScreen.currentGraphics.drawLine(176, 164, 16, 164);
		GameScreen.currentGraphics.drawRegion(nameImage, 0, bottomNameY, 47, 12, 0, 86, 147, 0);

		screen.copyFrame();
		// The arrays now hold white silhouettes, so the real head colours are read again from the
		// head images.
		topHeadDirect.getPixels(topHeadPixels, 0, 60, 0, 0, 60, 60, DirectGraphics.TYPE_INT_8888_ARGB);
		bottomHeadDirect.getPixels(bottomHeadPixels, 0, 60, 0, 0, 60, 60, DirectGraphics.TYPE_INT_8888_ARGB);
		for (int i = 0; i < 60 * 60; ++i)
		{
			// Head colours at alpha 128; drawn over the silhouettes on each of 20 frames, every
			// pass moves the picture halfway toward the coloured head.
			topHeadPixels[i] = (128 << 24) | (topHeadPixels[i] & ((1 << 24)-1));
			bottomHeadPixels[i] = (128 << 24) | (bottomHeadPixels[i] & ((1 << 24)-1));
		}

		for (int m = 0; m < 20; ++m)
		{
			GameScreen.updateKeys();
			GameScreen.resetFrameTimer();

			drawPixelsAt(topHeadPixels, 100, 12, 60, 60);
			drawPixelsAt(bottomHeadPixels, 16, 176 - 5 - 60 - 7, 60, 60);

			GameScreen.currentGraphics.setColor(0x00ffffff);
			GameScreen.currentGraphics.drawLine(0, 72, 160, 72);
			GameScreen.currentGraphics.drawLine(16-4, 164, 176, 164);

			screen.flushFrame();
			screen.switchBuffer();
			screen.copyFrame();

			GameScreen.sleepUntilFrame(50);

			if (GameScreen.isCancelPressed())
			{
				return true;
			}
		}
		// Integer.MIN_VALUE is 0x80000000, black at alpha 128, so the array becomes a darkening
		// layer.
		for (int i = 0; i < 60 * 60; ++i)
		{
			topHeadPixels[i] = Integer.MIN_VALUE;
		}

		// Each of 15 frames lays half-opaque black over both heads and over two further 60 by 60
		// areas at (40, 12) and (75, 104), and redraws both lines in black.
		for (int n = 0; n < 15; ++n)
		{
			GameScreen.updateKeys();
			GameScreen.resetFrameTimer();
			drawPixelsAt(topHeadPixels, 100, 12, 60, 60);
			drawPixelsAt(topHeadPixels, 16, 176 - 5 - 60 - 7, 60, 60);

			drawPixelsAt(topHeadPixels, 40, 12, 60, 60);
			drawPixelsAt(topHeadPixels, 75, 176 - 5 - 60 - 7, 60, 60);

			GameScreen.currentGraphics.setColor(0x00000000);
			GameScreen.currentGraphics.drawLine(0, 72, 160, 72);
			GameScreen.currentGraphics.drawLine(16-4, 164, 176, 164);

			screen.flushFrame();
			screen.switchBuffer();
			screen.copyFrame();

			GameScreen.sleepUntilFrame(50);

			if (GameScreen.isCancelPressed())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Blits a w by h ARGB array at (x, y) with alpha blending on; the array's row stride is taken
	 * as w and reading starts at offset 0, so the array must hold at least w * h pixels.
	 */
	public final void drawPixelsAt(int[] sourcePixels, int x, int y, int w, int h)
	{
		GameScreen.currentDirectGraphics.drawPixels(sourcePixels, true, 0, w, x, y, w, h, 0, DirectGraphics.TYPE_INT_8888_ARGB);
	}


	/**
	 * Types three credit lines one after another into a temporary 160 by 80 window at (4, 54).
	 */
	public static final void showCredits()
	{
		ItemSlot infoWindow = new ItemSlot(4, 54, 160, 80, 0xffffff, 0xaaaaaa, 0, 0);

		dialog.typeText(infoWindow, "  《佣兵天下－冰雪友情》版权所有：示例游戏工作室。");
		dialog.typeText(infoWindow, "运营公司：示例运营工作室。");
		dialog.typeText(infoWindow, "电话：|01234567|E-mail：|contact@studio.example");
	}

	/**
	 * Entry point of the game. Order matters: logos, the music question whose answer goes to
	 * GameManager.musicOn, loadMusic before the first playMusic in playOpening, then the switch to
	 * the 168 by 168 play area before any menu or battle is drawn. It then loops on the main menu
	 * until the exit entry or GameManager.quit, and finally asks the midlet to destroy itself.
	 */
	public final void run()
	{
		showLogos();
		// Every playMusic call is gated on the music choice.
		GameManager.musicOn = screen.showDialog(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0, "|||||     是否开启音乐？|_<是>否");

		// Must come before playOpening, whose first step may start track 0.
		GameScreen.loadMusic();
		playOpening();

		// From here on drawing uses a 168 by 168 buffer placed at (4, 16), the size that
		// pixelBuffer and every battle and town layout assume.
		screen.resizeBuffers(168, 168);
		screen.setOrigin(4, 16);

		new ItemSlot("dlg.dlg", 1, 3);

		messageBox = new ItemSlot("dlg.dlg", 0, 0);

		try
		{
			// Fallback for an opening that returned or failed before any cover was loaded.
			if (coverImage == null)
				coverImage = Image.createImage("/cover1.png");
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}

		while (!GameManager.quit)
		{
			GameScreen.resetFrameTimer();
			GameScreen.stopMusic();
			// Cleared on every pass so a previous return-to-menu does not end the next stage at
			// once.
			exitRequested = false;
			// Drawn at (-4, -16), the negative of the origin set above, so the full-screen cover
			// lines up with the screen corner.
			GameScreen.currentGraphics.drawImage(coverImage, -4, -16, 0);
			screen.copyFrame();
			screen.flushFrame();

			if (mainMenu == null)
			{
				mainMenu = new ItemSlot(45, 45, 80, 110, 0xf0f0d2, 0xf0c051, 1, 4);
			}

			// reset(5) followed by five setLabelValue calls; the value given to each row (0..4) is
			// what runMenu returns.
			mainMenu.reset(5);

			mainMenu.setLabelValue(0, "  新的历程", 0);
			mainMenu.setLabelValue(1, "  继续冒险", 1);
			mainMenu.setLabelValue(2, "  佣兵手册", 2);
			mainMenu.setLabelValue(3, "  公司介绍", 3);
			mainMenu.setLabelValue(4, "  退出游戏", 4);

			// 4 leaves the loop and closes the application; 0 starts a new game, 1 resumes the
			// saved one, 2 types the manual and 3 the credits.
			int select = dialog.runMenu(mainMenu, 2, 0);
			if (select == 4)
			{
				break;
			}
			else if (select == 0)
			{
				// Drops every unit of the previous session before the stage builds its own;
				// startStage(false) begins at the current GameManager.level.
				manager.releaseAll();
				startStage(false);
			}
			else if (select == 1)
			{
				// resume = true makes the first runBattle load the save once the stage script is
				// set up.
				manager.releaseAll();
				startStage(true);
			}
			else if (select == 2)
			{
				try
				{
					ItemSlot infoWindow = new ItemSlot(4, 54, 160, 80, 0xffffff, 0xaaaaaa, 0, 0);
					dialog.typeText(infoWindow, "[描述]本游戏是一款根据网络小说《佣兵天下》改编的战棋游戏。");
					dialog.typeText(infoWindow, "玩家可操纵艾米，大青山等耳熟能详的风云人物在充满梦幻色彩的未知游戏世界中冒险。");
					dialog.typeText(infoWindow, "玩家将看到英雄们在自己手中慢慢成长，创造着一个又一个不败的神话，情节感人至深，跌宕起伏。");
					dialog.typeText(infoWindow, "随着英雄们的冒险，危机接踵而来，一个个迷团渐渐揭开，这一切都成为诗人们永远吟唱的篇章。");

					dialog.typeText(infoWindow, "[操作]游戏键/2：上;游戏键/8：下;游戏键/4：左;游戏键/6：右;游戏键/5：确认;");
					dialog.typeText(infoWindow, "右键：返回;左键：菜单;左键：菜单中确认; ");

					dialog.typeText(infoWindow, "[规则]攻击：对指定目标施展普通攻击。");
					dialog.typeText(infoWindow, "技能：对指定目标施展技能攻击。绿儿养成：喂养绿儿或者训练绿儿。");
					dialog.typeText(infoWindow, "道具：使用道具可以恢复生命以及魔力。装备：换上更强的装备能帮助玩家更轻松地战胜敌人。");
					dialog.typeText(infoWindow, "休息：原地休息，能恢复一定的生命。地形：不同的地形会对玩家的攻击力、防御力乃至移动力都产生影响。");
					dialog.typeText(infoWindow, "地形改变：某些技能会改变技能覆盖范围内的地形，比如在平地上砸出大坑。");
				}
				catch (Exception err)
				{
					err.printStackTrace();
				}
			}
			else if (select == 3)
			{
				showCredits();
			}
			else if (select == 5)
			{
				manager.releaseAll();
				GameManager.level = 10;
				startStage(false);
			}

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		try
		{
			MainMidlet.instance.destroyApp(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Plays stages back to back. Each pass reloads the map for the current GameManager.level and
	 * runs one battle; only the first battle may resume from the save. The loop ends only through
	 * exitRequested; an exception from a battle is printed and the next pass starts.
	 */
	public final void startStage(boolean resume)
	{
		// Checked once on entry; later passes do not test the level again.
		if (GameManager.level > 2)
		{
			return;
		}

		while (true)
		{
			GameManager.stopRequested = false;
			if (exitRequested)
			{
				break;
			}
			// The level is read afresh each pass, so whatever the previous battle left in
			// GameManager.level decides the next map.
			GameManager.map.loadLevel(GameManager.level);

			try
			{
				runBattle(resume);
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
			resume = false;
		}
	}


	/**
	 * Replaces the alpha byte of every pixelBuffer entry and keeps its RGB; 64 is used while
	 * fading and 170 (0xaa) as the resting value. Example: 0xaa102030 with alpha 64 becomes
	 * 0x40102030.
	 */
	public final void setBufferAlpha(int alpha)
	{
		for (int i = 0; i < 168 * 168; ++i)
		{
			pixelBuffer[i] = (alpha << 24) | (pixelBuffer[i] & ((1 << 24)-1));
		}
	}


	/**
	 * Fades the frame just drawn in from black. The frame is captured into pixelBuffer, the screen
	 * is blanked, and the capture is laid over it 20 times at alpha 64, each pass closing about a
	 * quarter of the gap, so about 0.3% is left (0.75^20). It ends by capturing the blanked screen
	 * back into pixelBuffer at alpha 170, leaving the dark translucent layer the panels use.
	 */
	public final void transitionIn()
	{
		// Needs the new scene already drawn; runBattle calls repaint(false) just before.
		GameScreen.currentDirectGraphics.getPixels(pixelBuffer, 0, 168, 0, 0, 168, 168, DirectGraphics.TYPE_INT_8888_ARGB);

		setBufferAlpha(64);
		screen.fillBackground(0);
		screen.copyFrame();
		for (int v = 0; v < 20; ++v)
		{
			GameScreen.resetFrameTimer();
			drawBufferRegion(0, 0, 168, 168);
			screen.flushFrame();
			screen.switchBuffer();
			screen.copyFrame();

			GameScreen.sleepUntilFrame(50);
		}

		screen.fillBackground(0);
		GameScreen.currentDirectGraphics.getPixels(pixelBuffer, 0, 168, 0, 0, 168, 168, DirectGraphics.TYPE_INT_8888_ARGB);
		setBufferAlpha(170);
	}


	/**
	 * Darkens the current frame toward the colour of pixelBuffer, which the constructor or the
	 * last transitionIn left as the dark layer: it is laid over the screen 20 times at alpha 64,
	 * then set back to alpha 170.
	 */
	public final void transitionOut()
	{
		screen.copyFrame();
		setBufferAlpha(64);

		for (int v = 0; v < 20; ++v)
		{
			GameScreen.resetFrameTimer();
			if (v < 20)
			{
				drawBufferRegion(0, 0, 168, 168);
			}
			else
			{
				screen.fillBackground(0);
			}
			screen.flushFrame();
			screen.switchBuffer();
			screen.copyFrame();
			GameScreen.sleepUntilFrame(50);
		}

		setBufferAlpha(170);
	}


	/**
	 * Runs one stage. Setup order: battle music, fade out, reset manager and script, load the
	 * level's script, reset the turn, create the three shared map sprites on first use, queue the
	 * opening script entry, load the save when resuming, draw and fade in, then run the queued
	 * commands. Each round is a player phase, a phase for team 3 units and an enemy phase, with
	 * GameManager.turn counting rounds.
	 */
	public final void runBattle(boolean resume)
	{
		if (GameManager.musicOn)
		{
			GameScreen.stopMusic();
			GameScreen.playMusic(1);
		}
		transitionOut();
		manager.resetState();
		GameManager.script.clearAll();

		// The script name is built from the level: level 2 reads /sp2.bcp.
		GameManager.script.loadScript("/sp" + GameManager.level + ".bcp");
		// The turn counter is shown in the banner. It is saved as one signed byte.
		GameManager.turn = 0;

		// Created once and kept for later battles; the null test on unitSprite stands for all
		// three sprites.
		if (GameManager.unitSprite == null)
		{
			GameManager.unitSprite = new Actor("bfmove");
			GameManager.menuSprite = new Actor("bfmenu");
			GameManager.panelSprite = new Actor("bbfdlg");
		}

		// Queues a script entry led by byte 1; runTown queues the same entry before its own
		// runCommands.
		GameManager.script.push((byte) 1, (byte) 0, (byte) 0, (byte) 0);
		// Loading the save replaces the level, units, item counts, slot tables, view and cursor
		// with the stored ones.
		if (resume)
		{
			loadGame(true);
		}
		manager.repaint(false);
		transitionIn();
		GameManager.script.runCommands();
		// A script may end the battle at once by requesting a stop.
		if (GameManager.stopRequested)
			return;

		for (;;)
		{
			{
				// acted is the "done this phase" flag. It is cleared here for every unit
				// after the list head, because iteration starts at nextUnit. Each action path sets
				// it once the unit has acted.
				Unit tempUnit = GameManager.unitList.nextUnit;
				while (tempUnit != null)
				{
					tempUnit.acted = false;
					tempUnit = tempUnit.nextUnit;
				}
			}

			// Player phase; it returns early when the player ends the turn from the menu, leaves,
			// or the script stops the battle.
			runPlayerTurn();
			if (GameManager.stopRequested)
				break;
			if (exitRequested)
				return;

			{
				Unit tempUnit = GameManager.unitList.nextUnit;
				while (tempUnit != null)
				{
					tempUnit.acted = false;
					tempUnit = tempUnit.nextUnit;
				}
			}
			runUnitMoves();
			if (GameManager.stopRequested)
				break;
			runEnemyTurn();
			if (GameManager.stopRequested)
				break;

			// Counts completed rounds; the banner shows turn + 1.
			GameManager.turn++;
		}
	}


	/**
	 * Loads the town's sprites and pictures and clears the buy flags. The word sprite is shared
	 * with Unit and loaded only when absent; an exception skips the remaining loads and is
	 * printed, leaving later fields null.
	 */
	public final void loadTownResources()
	{
		for (int m = 0; m < 77; ++m)
		{
			selectedFlags[m] = false;
		}

		try
		{
			if (Unit.wordSprite == null)
				Unit.wordSprite = new Actor("word");

			townDialog = new Actor("town_dlg");
			cityBackground = Image.createImage("/city_bg.png");

			// Index order must match townEntry 0..3 and the word frames 26..29 drawn for the same
			// entry.
			cityShopImages = new Image[4];
			cityShopImages[0] = Image.createImage("/city_itemshop.png");
			cityShopImages[1] = Image.createImage("/city_weaponshop.png");
			cityShopImages[2] = Image.createImage("/city_pub.png");
			cityShopImages[3] = Image.createImage("/city_fight.png");
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	/**
	 * Releases the dialog sprite and drops the picture references; it needs loadTownResources to
	 * have filled townDialog and cityShopImages.
	 */
	public final void unloadTownResources()
	{
		townDialog.release();
		townDialog = null;
		cityBackground = null;
		cityShopImages[0] = null;
		cityShopImages[1] = null;
		cityShopImages[2] = null;
		cityShopImages[3] = null;
		cityShopImages = null;
	}


	/**
	 * Draws one complete town frame: the background, then the translucent pixelBuffer backings,
	 * then the panel sprites, labels, the selected shop picture and the gold amount. Each panel's
	 * place is a parameter (menu column at menuX, shop picture at cityImageX, gold box at
	 * goldIconX, item box at itemManX, detail strip at detailY), so the slide methods animate by
	 * changing them, and 169 puts a panel just past the right edge of the 168 px play area.
	 */
	public static final void drawTownMenu(int menuX, int cityImageX, int goldIconX, int itemManX, int detailY, int townEntry)
	{
		GameScreen.currentGraphics.drawImage(cityBackground, 0, 0, 0);

		townDialog.setAnimation(0, true);

		// The highlighted row is drawn twice more, so it is more opaque than the other three rows;
		// rows are 23 px apart. townEntry must be 0..3, since it also indexes cityShopImages.
		drawBufferRegion(menuX + 8, 14 + townEntry * 23, 61, 13);
		drawBufferRegion(menuX + 8, 14 + townEntry * 23, 61, 13);
		drawBufferRegion(menuX + 8, 14, 61, 13);
		drawBufferRegion(menuX + 8, 14 + 23, 61, 13);
		drawBufferRegion(menuX + 8, 14 + 23 + 23, 61, 13);
		drawBufferRegion(menuX + 8, 14 + 23 + 23 + 23, 61, 13);

		// Backing for the gold box: a 61 by 13 band and a 46 by 13 band 11 px further right.
		drawBufferRegion(goldIconX + 8, 15, 61, 13);
		drawBufferRegion(goldIconX + 8 + 11, 35, 46, 13);

		// Backings for the item box (86 by 88) and for the detail strip (158 by 49).
		drawBufferRegion(itemManX + 4 + 1, 17, 86, 88);
		drawBufferRegion(4 + 1, detailY + 4 + 1, 158, 49);

		// Four menu row frames 23 px apart (y 11, 34, 57, 80), labelled below with word frames 26
		// to 29.
		townDialog.draw(GameScreen.currentGraphics, menuX, 11);
		townDialog.draw(GameScreen.currentGraphics, menuX, 34);
		townDialog.draw(GameScreen.currentGraphics, menuX, 57);
		townDialog.draw(GameScreen.currentGraphics, menuX, 80);
		Unit.wordSprite.setAnimation(26, true);
		Unit.wordSprite.draw(GameScreen.currentGraphics, menuX + 40, 22);
		Unit.wordSprite.setAnimation(27, true);
		Unit.wordSprite.draw(GameScreen.currentGraphics, menuX + 40, 45);
		Unit.wordSprite.setAnimation(28, true);
		Unit.wordSprite.draw(GameScreen.currentGraphics, menuX + 40, 69);
		Unit.wordSprite.setAnimation(29, true);
		Unit.wordSprite.draw(GameScreen.currentGraphics, menuX + 40, 91);

		townDialog.setAnimation(1, true);
		// townEntry picks both the shop picture and the word frame 26 + townEntry, so the order of
		// cityShopImages must follow word frames 26 to 29.
		GameScreen.currentGraphics.drawImage(cityShopImages[townEntry], cityImageX + 4 + 1, 17, 0);
		townDialog.draw(GameScreen.currentGraphics, cityImageX, 12);

		// Animation 1 frames the shop picture, 3 the gold box, 2 the item box and 4 the detail
		// strip.
		townDialog.setAnimation(3, true);
		townDialog.draw(GameScreen.currentGraphics, goldIconX, 12);

		townDialog.setAnimation(2, true);
		townDialog.draw(GameScreen.currentGraphics, itemManX, 12);

		townDialog.setAnimation(4, true);
		townDialog.draw(GameScreen.currentGraphics, 0, detailY);

		Unit.wordSprite.setAnimation(26 + townEntry, true);
		Unit.wordSprite.draw(GameScreen.currentGraphics, goldIconX + 40, 25);

		// Gold is printed as a decimal string at (goldIconX + 25, 33).
		GameScreen.currentGraphics.setColor(255, 243, 107);
		GameScreen.currentGraphics.drawString("" + Unit.gold, goldIconX + 25, 33, 0);
	}


	/**
	 * Slides the menu column in from the left and the shop picture and detail strip in from the
	 * right and bottom over 8 frames, then snaps to the rest layout. Menu x runs -76, -67 up to
	 * -13 and then jumps to 2; picture x runs 169 down to 99 then 86; strip y 169 down to 120 then
	 * 113. The gold and item boxes stay off-screen at 169.
	 */
	public final void slideInTownMenu(int townEntry)
	{
		int x1 = -76;
		int x2 = 169;
		int y = 169;

		for (int m = 0; m < 8; ++m)
		{
			GameScreen.resetFrameTimer();
			drawTownMenu(x1, x2, 169, 169, y, townEntry);
			screen.flushFrame();

			x1 += 9;
			x2 -= 10;
			y -= 7;
			GameScreen.sleepUntilFrame(50);
		}
		drawTownMenu(2, 86, 169, 169, 113, townEntry);

		screen.flushFrame();
	}

	/**
	 * Reverse of slideInTownMenu: from the rest layout the menu moves left 9 px, the picture right
	 * 10 px and the strip down 7 px per frame for 8 frames (last drawn at -61, 156 and 162), then
	 * only the background is shown.
	 */
	public final void slideOutTownMenu(int townEntry)
	{
		int x1 = 2;
		int x2 = 86;
		int y = 113;

		for (int i = 0; i < 8; ++i)
		{
			GameScreen.resetFrameTimer();
			drawTownMenu(x1, x2, 169, 169, y, townEntry);
			screen.flushFrame();
			x1 -= 9;
			x2 += 10;
			y += 7;
			GameScreen.sleepUntilFrame(50);
		}
		GameScreen.currentGraphics.drawImage(cityBackground, 0, 0, 0);
		screen.flushFrame();
	}


	/**
	 * Runs the town between battles: music 3, resources, slide-in, the script's opening entry,
	 * then a loop where keys 1 and 16 move townEntry up and down between 0 and 3 and select opens
	 * the chosen place. Entry 3 leaves the town; the other entries slide the item panel in, run
	 * the shop or show the pub line, and slide back.
	 */
	public final void runTown()
	{
		if (GameManager.musicOn)
		{
			GameScreen.stopMusic();
			GameScreen.playMusic(3);
		}
		int townEntry = 0;
		loadTownResources();

		for (int m = 0; m < 77; ++m)
		{
			selectedFlags[m] = false;
		}

		GameScreen.updateKeys();
		slideInTownMenu(0);
		GameManager.script.push((byte) 1, (byte) 0, (byte) 0, (byte) 0);
		GameManager.script.runCommands();

		// Leaving needs select on entry 3; the break below handles it after the slide-out.
		while (townEntry != 3 || !GameScreen.isSelectPressed())
		{
			GameScreen.resetFrameTimer();
			GameScreen.updateKeys();
			if (GameScreen.isKeyPressed(1))
			{
				--townEntry;
			}
			else if (GameScreen.isKeyPressed(16))
			{
				++townEntry;
			}
			// Clamped rather than wrapped: up on entry 0 stays at 0.
			if (townEntry < 0)
				townEntry = 0;
			if (townEntry > 3)
				townEntry = 3;

			if (GameScreen.isSelectPressed())
			{
				slideOutTownMenu(townEntry);

				if (townEntry == 3)
					break;

				// Shop screens run with the menu column hidden and the item panel in place.
				slideInItemPanel(townEntry);
				screen.flushFrame();
				screen.copyFrame();

				if (townEntry == 0)
				{
					runBuyMenu();
				}
				else if (townEntry == 1)
				{
					runWeaponMenu();
				}
				else if (townEntry == 2)
				{
					// Pub talk depends on the level: levels 3 to 8 each have a line, and any other
					// level types an empty string.
					String townMessage = "";

					if (GameManager.level == 3)
					{
						townMessage = "酒吧老板娘：啊呦，这么年轻的武士啊，真少见哦。你们以后要打听什么消息就来找我，你叫我石榴姐就可以，嘻嘻。";
					}
					else if (GameManager.level == 4)
					{
						townMessage = "酒吧老板娘：听说帝国林伯爵家的千斤要做为帝国使节出使哈米雪国，但听说，林小姐在路上突然失踪了，真是怪事。";
					}
					else if (GameManager.level == 5)
					{
						townMessage = "酒吧伙计：你们听说过一件传说中的铠甲叫斗神甲么？据说穿上这件铠甲的骑士没有人可以杀死他，只有龙族的至宝圣枪——黄金凤可以刺穿。浮云啊……";
					}
					else if (GameManager.level == 6)
					{
						townMessage = "酒吧老板：前些天，来了一个帝国骑士，到这里一通湖吃海喝，最后拿个蟑螂要往菜里面放，被伙计发现了，我正要教训这个吃霸王餐的混蛋，你们猜怎么着？那个骑士召唤出来一个雪狼幻兽，飞了。幻兽骑士里面还有这样的人，真是！！！";
					}
					else if (GameManager.level == 7)
					{
						townMessage = "酒吧老板：最近，来了一伙奇怪的商人，带来了传说中远古大陆3000年的密宝，好象叫“红烧肉”，听说吃了之后可以舒筋活血，强身健体，延年益寿……但这个价格，太贵了……";
					}
					else if (GameManager.level == 8)
					{
						townMessage = "酒吧老板：传说能与圣剑紫煌齐名的魔剑魍风又重新出现在大陆上了，恐怕又是一场腥风血雨啊……";
					}

					dialog.typeText(messageBox, townMessage);
				}

				slideOutItemPanel(townEntry);
				slideInTownMenu(townEntry);
			}
			// Idle frame: the rest layout plus one or two lines at y 120 and 140 describing the
			// highlighted entry.
			drawTownMenu(2, 86, 169, 169, 113, townEntry);

			GameScreen.currentGraphics.setColor(0xffffff);

			if (townEntry == 0)
			{
				GameScreen.currentGraphics.drawString("购买各种道具。", 10, 120, 0);
			}
			else if (townEntry == 1)
			{
				GameScreen.currentGraphics.drawString("购买武器及防具。", 10, 120, 0);
			}
			else if (townEntry == 2)
			{
				GameScreen.currentGraphics.drawString("这里流传着各种", 10, 120, 0);
				GameScreen.currentGraphics.drawString("不可靠的消息。", 10, 140, 0);
			}
			else if (townEntry == 3)
			{
				GameScreen.currentGraphics.drawString("准备完毕，开始战斗。", 10, 120, 0);
			}

			screen.flushFrame();

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		// Frees the town pictures, stops the music and pauses 200 ms before the caller goes on.
		unloadTownResources();

		GameScreen.stopMusic();
		pauseBriefly();
	}


	/**
	 * Item shop menu with buy, sell and view, looping until runMenu returns -1. Buy and sell get
	 * true here, which limits their lists to ordinary goods, ids 0..17.
	 */
	public final void runBuyMenu()
	{
		for (;;)
		{
			if (shopMenu == null)
				shopMenu = new ItemSlot(81, 21, 80, 80, 0xff8888, 0xfff36c, 1, 0);

			shopMenu.reset(3);
			shopMenu.setLabelValue(0, "购买", 0);
			shopMenu.setLabelValue(1, "出售", 1);
			shopMenu.setLabelValue(2, "查看", 2);

			int select = dialog.runMenu(shopMenu, 1, 3);
			if (select == -1)
				break;
			if (select == 0)
			{
				showBuyList(true);
			}
			else if (select == 1)
			{
				showSellList(true);
			}
			else if (select == 2)
			{
				showInventoryView();
			}
		}
	}


	/**
	 * Weapon shop menu with buy, sell and equip; false selects the equipment ids. Loops until
	 * cancel.
	 */
	public final void runWeaponMenu()
	{
		for (;;)
		{
			if (shopMenu == null)
				shopMenu = new ItemSlot(81, 21, 80, 80, 0xff8888, 0xfff36c, 1, 0);
			shopMenu.reset(3);
			shopMenu.setLabelValue(0, "购买", 0);
			shopMenu.setLabelValue(1, "出售", 1);
			shopMenu.setLabelValue(2, "装备", 2);

			int select = dialog.runMenu(shopMenu, 1, 3);
			if (select == -1)
				break;

			if (select == 0)
			{
				showBuyList(false);
			}
			else if (select == 1)
			{
				showSellList(false);
			}
			else if (select == 2)
			{
				chooseEquipTarget();
			}
		}
	}


	/**
	 * Lists the flagged goods for sale, ordinary ones from ids 0..17 or equipment from 19..76, and
	 * sells one unit per confirmed choice. Each row's value is the item id, so runMenu's result
	 * indexes itemPrices, itemNames and Unit.itemCounts directly. With nothing flagged it returns
	 * without drawing; otherwise it loops until cancel, and the list stays the same between
	 * purchases.
	 */
	public final void showBuyList(boolean normalGoods)
	{
		int m = 0;
		int listIndex = 0;
		int count = 0;
		if (normalGoods)
		{
			for (m = 0; m < 18; ++m)
			{
				if (selectedFlags[m])
				{
					++count;
				}
			}

			if (count == 0)
			{
				return;
			}

			shopMenu.reset(count);
			for (m = 0; m < 18; ++m)
			{
				if (selectedFlags[m])
				{
					shopMenu.setLabelValue(listIndex++, ConstantTables.itemNames[m], m);
				}
			}
		}
		else
		{
			for (m = 19; m < 77; ++m)
			{
				if (selectedFlags[m])
				{
					++count;
				}
			}

			if (count == 0)
			{
				return;
			}

			shopMenu.reset(count);
			for (m = 19; m < 77; ++m)
			{
				if (selectedFlags[m])
				{
					shopMenu.setLabelValue(listIndex++, ConstantTables.itemNames[m], m);
				}
			}
		}

		int townEntry = 1;
		if (normalGoods)
			townEntry = 0;

		for (;;)
		{
			// The town is redrawn with the item panel before each menu run, so the menu opens over
			// a fresh frame.
			drawTownMenu(169, 169, -4, 73, 113, townEntry);

			int select = dialog.runMenu(shopMenu, 1, 4);

			if (select == -1)
				break;

			// Too little gold only shows a message. Otherwise, with gold 100 and price 30, a
			// confirmed buy leaves 70 gold and one more of the item.
			if (Unit.gold < ConstantTables.itemPrices[select])
			{
				dialog.typeText(messageBox, "您的钱不够购买这件物品。");
			}
			else
			{
				boolean success = dialog.typeText(messageBox, "需要" + ConstantTables.itemPrices[select] + "元，确定要购买吗？");
				if (success)
				{
					dialog.typeText(messageBox, "获得了 " + ConstantTables.itemNames[select]);
					Unit.itemCounts[select]++;
					Unit.gold -= ConstantTables.itemPrices[select];
				}
			}
		}
	}

	/**
	 * Sells one owned item per confirmed choice for half its price. The list is rebuilt on every
	 * pass because counts change, and every owned copy gets its own row, so three of one item show
	 * as three rows with the same id value. It returns once nothing of the category is left, or on
	 * cancel.
	 */
	public final void showSellList(boolean normalGoods)
	{
		int townEntry = 1;
		if (normalGoods)
			townEntry = 0;

		for (;;)
		{
			drawTownMenu(169, 169, -4, 73, 113, townEntry);
			int count = 0;

			if (normalGoods)
			{
				for (int m = 0; m < 18; ++m)
				{
					if (Unit.itemCounts[m] > 0)
					{
						count += Unit.itemCounts[m];
					}
				}
				// reset comes before the empty test, so an empty category still leaves shopMenu
				// cleared.
				shopMenu.reset(count);

				if (count == 0)
					return;

				int listIndex = 0;
				for (int m = 0; m < 18; ++m)
				{
					if (Unit.itemCounts[m] > 0)
					{
						for (int t = 0; t < Unit.itemCounts[m]; ++t)
							shopMenu.setLabelValue(listIndex++, ConstantTables.itemNames[m], m);
					}
				}
			}
			else
			{
				for (int m = 18; m < 77; ++m)
				{
					if (Unit.itemCounts[m] > 0)
					{
						count += Unit.itemCounts[m];
					}
				}
				shopMenu.reset(count);

				if (count == 0)
					return;

				int listIndex = 0;
				for (int m = 18; m < 77; ++m)
				{
					if (Unit.itemCounts[m] > 0)
					{
						for (int t = 0; t < Unit.itemCounts[m]; ++t)
							shopMenu.setLabelValue(listIndex++, ConstantTables.itemNames[m], m);
					}
				}
			}

			int select = dialog.runMenu(shopMenu, 1, 0);

			if (select == -1)
				break;

			// Integer division: a price of 35 sells for 17.
			int gain = ConstantTables.itemPrices[select] / 2;
			boolean success = dialog.typeText(messageBox, "这个价值" + gain + "元，确定要出售吗？", true);
			if (success)
			{
				dialog.typeText(messageBox, "获得了" + gain + "元");
				Unit.itemCounts[select]--;
				Unit.gold += gain;
			}
		}
	}


	/**
	 * Read-only list of every owned item across all 77 ids, one row per copy; the chosen value is
	 * ignored.
	 */
	public final void showInventoryView()
	{
		int count = 0;
		for (int m = 0; m < 77; ++m)
		{
			if (Unit.itemCounts[m] > 0)
			{
				count += Unit.itemCounts[m];
			}
		}

		shopMenu.reset(count);
		int listIndex = 0;
		for (int m = 0; m < 77; ++m)
		{
			if (Unit.itemCounts[m] > 0)
			{
				for (int t = 0; t < Unit.itemCounts[m]; ++t)
					shopMenu.setLabelValue(listIndex++, ConstantTables.itemNames[m], m);
			}
		}

		dialog.runMenu(shopMenu, 1, 0);
	}


	/**
	 * Asks which party member to re-equip, then opens that unit's equipment chooser in town mode
	 * (true). Each of the four pool slots is offered only when filled and holding its expected
	 * type id: pool0 type 0, pool1 type 1, pool2 type 3, pool3 type 2. Row values are the pool
	 * index, not the type id.
	 */
	public final void chooseEquipTarget()
	{
		int numSlots = 0;
		dialog.typeText(messageBox, "要给谁更换装备？");

		boolean exists0 = (GameManager.unitPool0 != null && GameManager.unitPool0.typeId == 0);
		boolean exists1 = (GameManager.unitPool1 != null && GameManager.unitPool1.typeId == 1);
		boolean exists2 = (GameManager.unitPool2 != null && GameManager.unitPool2.typeId == 3);
		boolean exists3 = (GameManager.unitPool3 != null && GameManager.unitPool3.typeId == 2);

		if (exists0)
			++numSlots;
		if (exists1)
			++numSlots;
		if (exists2)
			++numSlots;
		if (exists3)
			++numSlots;

		shopMenu.reset(numSlots);

		int slotIndex = 0;
		if (exists0)
			shopMenu.setLabelValue(slotIndex++, Unit.typeNames[GameManager.unitPool0.typeId], 0);
		if (exists1)
			shopMenu.setLabelValue(slotIndex++, Unit.typeNames[GameManager.unitPool1.typeId], 1);
		if (exists2)
			shopMenu.setLabelValue(slotIndex++, Unit.typeNames[GameManager.unitPool2.typeId], 2);
		if (exists3)
			shopMenu.setLabelValue(slotIndex++, Unit.typeNames[GameManager.unitPool3.typeId], 3);

		int select = dialog.runMenu(shopMenu, 1, 3);

		if (select == -1)
			return;

		// Redraws the town with the item panel behind the chooser before it opens.
		drawTownMenu(169, 169, -4, 73, 113, 1);
		screen.copyFrame();

		if (select == 0)
		{
			GameManager.unitPool0.chooseEquipment(true);
		}
		else if (select == 1)
		{
			GameManager.unitPool1.chooseEquipment(true);
		}
		else if (select == 2)
		{
			GameManager.unitPool2.chooseEquipment(true);
		}
		else if (select == 3)
		{
			GameManager.unitPool3.chooseEquipment(true);
		}
	}


	/**
	 * Brings the gold and item boxes and the detail strip in while the menu and shop picture stay
	 * off-screen at 169: gold x rises from -78 by 9 per frame to -15 then snaps to -4, item x
	 * falls from 169 by 11 to 92 then 73, and the strip y falls from 169 to 120 then 113.
	 */
	public final void slideInItemPanel(int townEntry)
	{
		int x = 169;
		int x2 = -78;
		int x3 = 169;
		int y = 169;

		for (int m = 0; m < 8; ++m)
		{
			GameScreen.resetFrameTimer();

			drawTownMenu(x, x, x2, x3, y, townEntry);

			screen.flushFrame();
			x2 += 2 + 7;
			x3 -= 8 + 3;
			y -= 7;

			GameScreen.sleepUntilFrame(50);
		}
		drawTownMenu(x, x, -4, 73, 113, townEntry);
		screen.flushFrame();
	}


	/**
	 * Reverse slide: the gold box moves left 9, the item box right 11 and the strip down 7 per
	 * frame for 8 frames (last drawn at -67, 150 and 162), then only the background is shown.
	 */
	public final void slideOutItemPanel(int townEntry)
	{
		int x1 = -4;
		int x2 = 169;
		int x3 = 73;

		int y = 113;

		for (int m = 0; m < 8; ++m)
		{
			GameScreen.resetFrameTimer();
			drawTownMenu(x2, x2, x1, x3, y, townEntry);
			screen.flushFrame();
			x1 -= 9;
			x3 += 11;
			y += 7;

			GameScreen.sleepUntilFrame(50);
		}
		GameScreen.currentGraphics.drawImage(cityBackground, 0, 0, 0);
		screen.flushFrame();
	}


	/**
	 * Plays the phase banner: a dark band of pixelBuffer at y 72, 30 px high, opens across the
	 * play area, the first unit of the phase's team runs through it leaving dust puffs while the
	 * turn text follows, and the band closes. Player banners run left to right, enemy banners
	 * right to left. The runner is the first unit from the list head itself with team 0 for the
	 * player or team 1 for the enemy.
	 */
	public final void showTurnBanner(boolean player)
	{
		System.gc();
		// Shown one-based: turn 0 displays as 1.
		int turnNumber = GameManager.turn + 1;
		screen.switchBuffer();
		screen.copyFrame();

		Unit tempUnit = GameManager.unitList;
		while (tempUnit != null)
		{
			if (player && tempUnit.team == 0)
				break;
			else if (!player && tempUnit.team == 1)
				break;

			tempUnit = tempUnit.nextUnit;
		}

		Unit actor = tempUnit;
		int currentDirection = actor.spriteDirection;
		int currentFrame = actor.spriteFrame;
		int currentAction = actor.spriteAction;

		// The shared unit sprite is posed from the chosen unit: setAnimation gets spriteDirection,
		// setFrame gets spriteAction and frameIndex gets spriteFrame; it is then advanced 10
		// frames.
		Actor unitActor = Unit.unitSprite;
		unitActor.setAnimation(currentDirection, true);
		unitActor.setFrame(currentAction);
		unitActor.frameIndex = currentFrame;

		for (int g = 0; g < 10; ++g)
		{
			unitActor.advanceFrame();
		}

		Actor dustActor = Unit.dustSprite;

		if (player)
		{
			// The band opens from the left: width 17 * i, so 0, 17 up to 153 px over 10 frames.
			for (int i = 0; i < 10; ++i)
			{
				GameScreen.resetFrameTimer();
				drawBufferRegion(0, 72, 17 * i, 30);
				screen.flushFrame();
				screen.copyFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}

			// Five dust slots in Unit.popupTimer, popupX and popupY, with -1 marking a free slot;
			// prevDustX starts far to the left so the first frame spawns a puff.
			int prevDustX = -100;
			for (int k = 0; k < 5; ++k)
				Unit.popupTimer[k] = -1;
			dustActor.setAnimation(0, true);

			for (int i = 0; i < 40; ++i)
			{
				// The runner moves 8 px per frame, distance 0 to 312, and is drawn 20 px behind
				// it, so it crosses the 168 px band and leaves it.
				int distance = i << 3;

				GameScreen.resetFrameTimer();
				drawBufferRegion(0, 72, 168, 30);

				unitActor.draw(GameScreen.currentGraphics, distance - 20, 90);
				unitActor.advanceFrame();

				// Each live puff shows frame timer >> 1 and lives while timer is 0..10, 11 frames
				// using dust frames 0 to 5.
				for (int k = 0; k < 5; ++k)
				{
					if (Unit.popupTimer[k] != -1)
					{
						dustActor.setFrame(Unit.popupTimer[k] >> 1);
						dustActor.draw(GameScreen.currentGraphics, Unit.popupX[k], Unit.popupY[k]);
						Unit.popupTimer[k]++;

						if (Unit.popupTimer[k] > 10)
						{
							Unit.popupTimer[k] = -1;
						}
					}
				}

				GameScreen.currentGraphics.setColor(0x00ffffff);
				// The text starts 130 px behind the runner, so it comes into view after the unit.
				GameScreen.currentGraphics.drawString("我方第 " + turnNumber + " 回合", distance - 130, 78, 0);

				// leave a dust puff behind every 16 pixels
				if (GameMain.abs(prevDustX - distance) > 2 * 8)
				{
					// With 8 px steps the test needs more than 16 px, so puffs spawn at distance
					// 0, 24, 48 and so on; when all five slots are busy no puff starts and
					// prevDustX is left unchanged.
					for (int k = 0; k < 5; ++k)
					{
						if (Unit.popupTimer[k] == -1)
						{
							Unit.popupTimer[k] = 0;
							Unit.popupX[k] = distance;
							Unit.popupY[k] = 90;
							prevDustX = distance;
							break;
						}
					}
				}

				screen.flushFrame();
				screen.copyFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}

			// The band closes from the left: start x 17 * i, width 168 - 17 * i.
			for (int i = 0; i < 10; ++i)
			{
				GameScreen.resetFrameTimer();
				drawBufferRegion(17 * i, 72, 168 - 17 * i, 30);
				screen.flushFrame();
				screen.copyFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}
		}
		else
		{
			// The enemy band opens from the right edge: x 168 - 17 * i with width 168, the part
			// past the edge falling outside the play area.
			for (int i = 0; i < 10; ++i)
			{
				GameScreen.resetFrameTimer();
				drawBufferRegion(168 - 17 * i, 72, 168, 30);
				screen.flushFrame();
				screen.copyFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}

			int prevDustX = -100;
			for (int k = 0; k < 5; ++k)
			{
				Unit.popupTimer[k] = -1;
			}

			dustActor.setAnimation(0, true);

			for (int i = 0; i < 40; ++i)
			{
				// The runner moves leftward: distance 168 down to -144.
				int distance = (168) - (i << 3);

				GameScreen.resetFrameTimer();
				drawBufferRegion(0, 72, 168, 30);

				unitActor.draw(GameScreen.currentGraphics, distance - 20, 90);
				unitActor.advanceFrame();

				for (int k = 0; k < 5; ++k)
				{
					if (Unit.popupTimer[k] != -1)
					{
						dustActor.setFrame(Unit.popupTimer[k] >> 1);
						dustActor.draw(GameScreen.currentGraphics, Unit.popupX[k], Unit.popupY[k]);
						Unit.popupTimer[k]++;

						if (Unit.popupTimer[k] > 10)
						{
							Unit.popupTimer[k] = -1;
						}
					}
				}

				GameScreen.currentGraphics.setColor(0x00ffffff);
				// The text sits 20 px to the right of distance while the unit is drawn 20 px to
				// the left, so the text follows the unit as it runs left.
				GameScreen.currentGraphics.drawString("敌方第 " + turnNumber + " 回合", distance + 20, 78, 0);

				if (GameMain.abs(prevDustX - distance) > 2 * 8)
				{
					for (int k = 0; k < 5; ++k)
					{
						if (Unit.popupTimer[k] == -1)
						{
							Unit.popupTimer[k] = 0;
							Unit.popupX[k] = distance;
							Unit.popupY[k] = 90;
							prevDustX = distance;
							break;
						}
					}
				}

				screen.flushFrame();
				screen.copyFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}

			// The band closes toward the left edge: width 168 - 17 * i.
			for (int i = 0; i < 10; ++i)
			{
				GameScreen.resetFrameTimer();
				drawBufferRegion(0, 72, 168 - 17 * i, 30);
				screen.flushFrame();
				screen.copyFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}
		}
	}


	/**
	 * Runs the player's phase: centres the view on a unit, ticks every unit's buffs once per
	 * round, queues script entry 4 and shows the banner, then repeats input, script commands and a
	 * check until no team 0 unit is left unacted. Entry 5 is queued only when the phase ends that
	 * way; ending the turn from the menu, leaving or a script stop return without it.
	 */
	public final void runPlayerTurn()
	{
		boolean unitsToAct = true;
		// The view starts on the unit manager.findUnit(0) returns; with none, cursor and view stay
		// where they were.
		Unit unit = manager.findUnit(0);
		if (unit != null)
		{
			GameManager.script.scrollCursorTo(unit.x, unit.y);
			GameManager.map.cursorX = unit.x;
			GameManager.map.cursorY = unit.y;
		}

		{
			Unit tempUnit = GameManager.unitList.nextUnit;
			while (tempUnit != null)
			{
				tempUnit.tickBuff();
				tempUnit = tempUnit.nextUnit;
			}
		}
		GameManager.script.push((byte) 4, (byte) 0, (byte) 0, (byte) 0);

		showTurnBanner(true);
		while (unitsToAct)
		{
			GameScreen.resetFrameTimer();
			GameScreen.updateKeys();
			manager.repaint(true);
			screen.flushFrame();
			// true means the player ended the turn from the system menu, even with units still
			// unacted.
			if (handleMapInput())
				return;
			if (exitRequested)
				return;
			// Script commands run on every frame of the phase, not only after actions.
			GameManager.script.runCommands();
			if (GameManager.stopRequested)
				return;

			unitsToAct = false;

			// the turn lasts while an own unit has not acted yet
			Unit tempUnit = GameManager.unitList.nextUnit;
			while (tempUnit != null)
			{
				if (tempUnit.team == 0 && !tempUnit.acted)
				{
					unitsToAct = true;
					break;
				}
				tempUnit = tempUnit.nextUnit;
			}

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}
		GameManager.script.push((byte) 5, (byte) 0, (byte) 0, (byte) 0);
	}


	/**
	 * Lets each team 3 unit act once in list order: walk toward its goal slot when it has one,
	 * then attack a team 1 unit in line within attackRange. After each unit the script runs. The
	 * phase ends when no unacted team 3 unit remains, when the first one found fails the bounds
	 * test, or when the script stops the battle.
	 */
	public final void runUnitMoves()
	{
		int i = 0;
		Unit unit = null;
		Unit target = null;

		do
		{
			// The search restarts from the second list node on every pass; the acted flag set
			// below is what moves it on to the next unit.
			unit = GameManager.unitList.nextUnit;
			while (unit != null)
			{
				if (unit.team == 3 && !unit.acted)
					break;
				unit = unit.nextUnit;
			}
			if (unit != null)
			{
				// A unit whose coordinates fail this test is treated as absent, which ends the
				// phase.
				if (unit.x < 0 || unit.y < 0 || unit.x > GameManager.map.width || unit.y > GameManager.map.height)
				{
					unit = null;
				}
			}
			if (unit == null)
				return;

			GameManager.script.scrollCursorTo(unit.x, unit.y);
			// goalSlot == -1 means no goal. Otherwise it indexes the script's slot tables, and the
			// unit walks to the reachable tile with the lowest pathCost toward that slot.
			if (unit.goalSlot != -1)
			{
				int bestX = unit.x;
				int bestY = unit.y;
				// bestCost starts at 1000, so any reachable tile with a lower cost replaces the
				// unit's own spot; on ties the earlier slot in reachableTiles wins. With costs 5,
				// 3, 3 the second tile is chosen.
				int bestCost = 1000;
				unit.computeReachable();
				for (i = 0; i < 60; ++i)
				{
					if (unit.reachableTiles[i] != null)
					{
						if (bestCost > unit.reachableTiles[i].pathCost(GameManager.script.slotX[unit.goalSlot], GameManager.script.slotY[unit.goalSlot]))
						{
							bestCost = unit.reachableTiles[i].pathCost(GameManager.script.slotX[unit.goalSlot], GameManager.script.slotY[unit.goalSlot]);
							bestX = unit.reachableTiles[i].x;
							bestY = unit.reachableTiles[i].y;
						}
					}
				}
				GameManager.script.scrollCursorTo(bestX, bestY);
				unit.walkPath(bestX, bestY);
			}

			target = null;
			// Only tiles in the unit's row or column within attackRange count. The last team 1
			// unit found in scan order (x, then y ascending) is the one attacked.
			for (int x = unit.x - unit.attackRange; x <= unit.x + unit.attackRange; ++x)
			{
				for (int y = unit.y - unit.attackRange; y <= unit.y + unit.attackRange; ++y)
				{
					if (x == unit.x || y == unit.y)
					{
						if (GameMain.abs(x - unit.x) + GameMain.abs(y - unit.y) <= unit.attackRange)
						{
							Unit potentialTarget = manager.findUnitAt(x, y);
							if (potentialTarget != null)
							{
								if (potentialTarget.team == 1)
								{
									target = potentialTarget;
								}
							}
						}
					}
				}
			}
			if (target != null)
			{
				unit.attack(this, target);
			}

			// Marks the unit as acted so the next pass of the do-loop finds a different one. The
			// phase ends when none remain or the script stops the battle.
			unit.acted = true;
			GameManager.script.runCommands();
		}
		while (!GameManager.stopRequested);
	}


	/**
	 * Runs the enemy phase: queues entry 6 and shows the banner, then lets each unacted team 1
	 * unit act in list order. A unit casts a skill when one reaches a unit not on team 1 and it
	 * has the magic; otherwise it walks toward its goal slot and attacks a team 0 unit in line
	 * within attackRange. After each unit the script runs, and a script stop ends the phase.
	 */
	public final void runEnemyTurn()
	{
		Unit unit = null;
		Unit target = null;
		byte skillID = 0;
		GameManager.script.push((byte) 6, (byte) 0, (byte) 0, (byte) 0);

		showTurnBanner(false);

		for (;;)
		{
			// The search restarts from the second list node each pass; units already marked acted
			// are passed over.
			unit = GameManager.unitList.nextUnit;
			while (unit != null)
			{
				if (unit.team == 1 && !unit.acted)
					break;
				unit = unit.nextUnit;
			}
			if (unit == null)
				break;

			boolean hasSkills = false;
			int g = 0;

			// Skill slots hold a skill id or -1 for empty; ten slots per unit.
			for (g = 0; g < 10; ++g)
			{
				if (unit.skills[g] != -1)
				{
					hasSkills = true;
					break;
				}
			}

			target = null;

			// pick the first skill that reaches a unit of another team and that the unit has magic for
			if (hasSkills)
			{
				hasSkills = false;

				for (g = 0; g < 10; ++g)
				{
					if (unit.skills[g] != -1)
					{
						// The skill's diamond is scanned in x then y order, so the first unit
						// found has the smallest x, then the smallest y. With range 2 at (5, 5)
						// and units at (4, 5) and (6, 4), (4, 5) is taken; the caster's own tile
						// is skipped because it is on team 1.
						byte range = ConstantTables.skillRanges[unit.skills[g]];

						for (int x = unit.x - range; x <= unit.x + range; ++x)
						{
							for (int y = unit.y - range; y <= unit.y + range; ++y)
							{
								target = manager.findUnitAt(x, y);
								if (GameMain.abs(unit.x - x) + GameMain.abs(unit.y - y) > range)
								{
									target = null;
								}

								if (target != null)
								{
									if (target.team == 1)
									{
										target = null;
									}
								}

								if (target != null)
								{
									hasSkills = true;
									break;
								}
							}

							if (hasSkills)
								break;
						}
					}
					// A target in reach without enough magic drops this skill and moves on to the
					// next slot, whose scan overwrites target, so target always belongs to the
					// skill finally used.
					if (hasSkills)
					{
						hasSkills = false;

						if (unit.magic >= ConstantTables.skillCosts[unit.skills[g]])
						{
							hasSkills = true;
							skillID = unit.skills[g];

							break;
						}
					}
				}
			}

			if (hasSkills)
			{
				// Magic is paid before the animation. If the script stops the battle during
				// runCommands, the cost stays paid.
				unit.magic -= ConstantTables.skillCosts[skillID];

				if (highlightPixels == null)
				{
					highlightPixels = new int[22 * 22];
					for (int i = 0; i < 22; ++i)
					{
						for (int j = 0; j < 22; ++j)
						{
							highlightPixels[i * 22 + j] = 0x400009fc;
						}
					}
				}

				// Shows the skill's reach on every tile of the diamond except the caster's own,
				// before anything moves.
				byte range = ConstantTables.skillRanges[skillID];
				GameManager.map.cursorX = unit.x;
				GameManager.map.cursorY = unit.y;
				manager.repaint(true);

				for (int x = unit.x - range; x <= unit.x + range; ++x)
				{
					for (int y = unit.y - range; y <= unit.y + range; ++y)
					{
						if (GameMain.abs(unit.x - x) + GameMain.abs(unit.y - y) <= range)
						{
							if (unit.x != x || unit.y != y)
							{
								// Tiles are 24 px; the 22 px overlay leaves a 2 px gap at the
								// right and bottom of each.
								GameScreen.currentDirectGraphics.drawPixels(highlightPixels, true, 0, 22, (x - GameManager.map.viewX) * 24, (y - GameManager.map.viewY) * 24, 22, 22, 0, DirectGraphics.TYPE_INT_8888_ARGB);
							}
						}
					}
				}
				screen.flushFrame();
				GameScreen.resetFrameTimer();
				// resetFrameTimer then sleepUntilFrame(500) hold the highlight on screen before
				// the view moves to the target.
				GameScreen.sleepUntilFrame(500);

				GameManager.script.scrollCursorTo(target.x, target.y);
				GameManager.map.cursorX = target.x;
				GameManager.map.cursorY = target.y;
				manager.repaint(true);
				screen.flushFrame();
				GameScreen.stopMusic();
				// Battle music is stopped for the close-up and restarted afterwards only when
				// music is on.
				playSkillScene(unit, target, skillID);
				pauseBriefly();

				if (GameManager.musicOn)
				{
					GameScreen.stopMusic();
					GameScreen.playMusic(1);
				}

				// Map-level effect drawn at the target tile's centre (+12 px) and played to its
				// last frame before the skill resolves.
				effectSprite.setAnimation(ConstantTables.skillAnimations[skillID], true);
				manager.repaint(false);
				screen.copyFrame();

				while (!effectSprite.finished)
				{
					GameScreen.resetFrameTimer();
					effectSprite.draw(GameScreen.currentGraphics, (target.x - GameManager.map.viewX) * 24 + 12, (target.y - GameManager.map.viewY) * 24 + 12);
					screen.flushFrame();
					screen.copyFrame();
					effectSprite.advanceFrame();
					GameScreen.sleepUntilFrame(GameManager.frameDelay);
				}

				// The hp change happens here. playSkillScene only shows it.
				applyAreaSkill(unit, target, skillID);

				unit.acted = true;
				GameManager.script.runCommands();
				if (GameManager.stopRequested)
					break;
			}
			else
			{
				target = null;

				GameManager.script.scrollCursorTo(unit.x, unit.y);
				if (unit.goalSlot != -1)
				{
					int bestX = unit.x;
					int bestY = unit.y;
					int bestCost = 1000;
					unit.computeReachable();
					for (int t = 0; t < 60; ++t)
					{
						if (unit.reachableTiles[t] != null)
						{
							if (bestCost > unit.reachableTiles[t].pathCost(GameManager.script.slotX[unit.goalSlot], GameManager.script.slotY[unit.goalSlot]))
							{
								bestCost = unit.reachableTiles[t].pathCost(GameManager.script.slotX[unit.goalSlot], GameManager.script.slotY[unit.goalSlot]);
								bestX = unit.reachableTiles[t].x;
								bestY = unit.reachableTiles[t].y;
							}
						}
					}
					GameManager.script.scrollCursorTo(bestX, bestY);
					// walkPath is skipped when the best tile is the one the unit already stands
					// on.
					if (unit.x != bestX || unit.y != bestY)
					{
						unit.walkPath(bestX, bestY);
					}
				}

				for (int x = unit.x - unit.attackRange; x <= unit.x + unit.attackRange; ++x)
				{
					for (int y = unit.y - unit.attackRange; y <= unit.y + unit.attackRange; ++y)
					{
						if (x == unit.x || y == unit.y)
						{
							if (GameMain.abs(x - unit.x) + GameMain.abs(y - unit.y) <= unit.attackRange)
							{
								Unit potentialTarget = manager.findUnitAt(x, y);
								if (potentialTarget != null)
								{
									if (potentialTarget.team == 0)
									{
										target = potentialTarget;
									}
								}
							}
						}
					}
				}

				if (target != null)
				{
					GameManager.script.scrollCursorTo(target.x, target.y);
					unit.attack(this, target);

					// The attacked team 0 unit calls claimExperience if it is still alive.
					if (target.hp > 0)
						target.claimExperience();
				}

				unit.acted = true;
				GameManager.script.runCommands();
				if (GameManager.stopRequested)
					break;
			}

			// Pushed once per acted enemy unit. The loop ends only when no unacted team 1 unit
			// remains or the script stops the battle.
			GameManager.script.push((byte) 7, (byte) 0, (byte) 0, (byte) 0);
		}
	}


	/**
	 * Handles one key per frame in fixed priority: up (1), down (16), left (64), right (4), then
	 * key 256 or select opens the game menu. Returns only what openGameMenu returns, true when the
	 * turn is ended.
	 */
	public final boolean handleMapInput()
	{
		boolean result = false;

		if (GameScreen.isKeyPressed(1))
		{
			GameManager.map.moveCursor(0, -1);
		}
		else if (GameScreen.isKeyPressed(16))
		{
			GameManager.map.moveCursor(0, 1);
		}
		else if (GameScreen.isKeyPressed(64))
		{
			GameManager.map.moveCursor(-1, 0);
		}
		else if (GameScreen.isKeyPressed(4))
		{
			GameManager.map.moveCursor(1, 0);
		}
		else if (GameScreen.isKeyPressed(256) || GameScreen.isSelectPressed())
		{
			result = openGameMenu();
		}

		return result;
	}


	// returns true when the player ends the turn
	public final boolean openGameMenu()
	{
		int select = 0;
		Unit tempUnit = manager.findUnitAt(GameManager.map.cursorX, GameManager.map.cursorY);

		if (gameMenu == null)
		{
			gameMenu = new ItemSlot(6, 6, 66, 84, 0xf0f0d2, 0xf0c051, 1, 6);
		}

		// The system menu opens on an empty tile or while the cancel key is held. An unacted own
		// unit goes to moveUnit, and any other unit shows its skill list.
		if (tempUnit == null || GameScreen.isCancelPressed())
		{
			Unit.skillDialogSprite.setAnimation(7, true);
			Unit.skillDialogSprite.draw(GameScreen.currentGraphics, 0, 0);
			screen.copyFrame();

			gameMenu.setLabel(0, "回合结束");
			gameMenu.setLabel(1, "继续游戏");
			gameMenu.setLabel(2, "保存游戏");
			gameMenu.setLabel(3, "载入游戏");
			gameMenu.setLabel(4, "返回菜单");

			if (GameManager.musicOn)
			{
				gameMenu.setLabel(5, "音乐：开");
			}
			else
			{
				gameMenu.setLabel(5, "音乐：关");
			}
		}
		else if (tempUnit.team == 0 && !tempUnit.acted)
		{
			moveUnit(tempUnit);
			return false;
		}
		else
		{
			select = 20;

			int count = 0;
			for (int m = 0; m < 10; ++m)
			{
				if (tempUnit.skills[m] != -1)
					++count;
			}
			// Rows list the unit's non-empty skill slots with the skill id as value; the choice is
			// only looked at, not used.
			Unit.itemMenu.reset(count);
			int listIndex = 0;
			for (int m = 0; m < 10; ++m)
			{
				if (tempUnit.skills[m] != -1)
					Unit.itemMenu.setLabelValue(listIndex++, ConstantTables.skillNames[tempUnit.skills[m]], tempUnit.skills[m]);
			}

			tempUnit.animatePanelIn(23);
			tempUnit.showPanel(23);

			// With no skills the panel waits for a key instead of opening an empty menu.
			if (listIndex > 0)
			{
				dialog.runMenu(Unit.itemMenu, 1, 1);
			}
			else
			{
				screen.waitForKey();
			}
			manager.repaint(false);

			screen.copyFrame();

			tempUnit.animatePanelOut(23);
		}

		// select is 0 on this path, so the sum is the menu's own value: 0 end turn, 1 continue, 2
		// save, 3 load, 4 return to menu, 5 music, -1 cancel.
		if (select != 20)
			select += dialog.runMenu(gameMenu, 0, 0);

		manager.repaint(false);
		screen.copyFrame();

		if (select == -1)
		{
			return false;
		}
		else if (select == 0)
		{
			return true;
		}
		else if (select == 1 || select == 20)
		{
			return false;
		}
		else if (select == 4)
		{
			// Two questions: leave, then save first or not; exitRequested then unwinds the battle
			// loops.
			boolean reallyExit = dialog.typeText(messageBox, "真的要退出当前游戏吗？", true);

			if (reallyExit)
			{
				boolean saveExit = dialog.typeText(messageBox, "要保存当前进度吗？", true);

				if (saveExit)
				{
					saveGame();
				}

				exitRequested = true;
			}
		}
		else if (select == 2)
		{
			saveGame();
		}
		else if (select == 3)
		{
			loadGame(false);
		}
		else if (select == 5)
		{
			// The toggle takes effect at once: battle track 1 restarts when music is turned on.
			GameManager.musicOn = !GameManager.musicOn;

			if (GameManager.musicOn)
			{
				GameScreen.playMusic(1);
			}
			else
			{
				GameScreen.stopMusic();
			}
		}
		return false;
	}


	/**
	 * Lets the player pick the target of a plain attack. The cursor first snaps to the first team
	 * 1 unit in line within range, then moves freely; the range highlight is redrawn only when the
	 * view scrolls, and the first frame always draws it because lastViewX starts at -1. Returns 0
	 * after the attack and -1 on cancel.
	 */
	public final int selectAttackTarget(Unit unit)
	{
		GameScreen.updateKeys();
		int lastViewX = -1;
		int lastViewY = -1;

		// These first dx and dy are signed; each frame replaces them with absolute values before
		// the loop test reads them again.
		int dx = unit.x - GameManager.map.cursorX;
		int dy = unit.y - GameManager.map.cursorY;
		Unit target = null;

		// Snaps the cursor to the first team 1 unit in the unit's row or column within
		// attackRange.
		for (int x = unit.x - unit.attackRange; x <= unit.x + unit.attackRange; ++x)
		{
			for (int y = unit.y - unit.attackRange; y <= unit.y + unit.attackRange; ++y)
			{
				if (x == unit.x || y == unit.y)
				{
					target = manager.findUnitAt(x, y);
				}
				if (target != null && target.team != 1)
				{
					target = null;
				}

				if (target != null)
					break;
			}
			if (target != null)
				break;
		}

		// target is cleared after the snap, so the per-frame check below, not the snap, decides
		// whether select is accepted.
		if (target != null)
		{
			GameManager.map.cursorX = target.x;
			GameManager.map.cursorY = target.y;
			target = null;
		}

		// Stays until the select key is pressed on a team 1 unit in a straight line within
		// attackRange. The cancel key breaks out and gives -1.
		while (!GameScreen.isSelectPressed() || dx + dy > unit.attackRange || target == null || (dx != 0 && dy != 0))
		{
			if (GameScreen.isCancelPressed())
				break;

			GameScreen.resetFrameTimer();
			GameScreen.updateKeys();
			if (GameScreen.isKeyPressed(1))
			{
				GameManager.map.moveCursor(0, -1);
			}
			else if (GameScreen.isKeyPressed(16))
			{
				GameManager.map.moveCursor(0, 1);
			}
			else if (GameScreen.isKeyPressed(64))
			{
				GameManager.map.moveCursor(-1, 0);
			}
			else if (GameScreen.isKeyPressed(4))
			{
				GameManager.map.moveCursor(1, 0);
			}

			// redraw the attack range only when the view scrolled
			if (lastViewX != GameManager.map.viewX || lastViewY != GameManager.map.viewY)
			{
				lastViewX = GameManager.map.viewX;
				lastViewY = GameManager.map.viewY;
				manager.drawWorld();
				for (int x = unit.x - unit.attackRange; x <= unit.x + unit.attackRange; ++x)
				{
					for (int y = unit.y - unit.attackRange; y <= unit.y + unit.attackRange; ++y)
					{
						// dx and dy serve as scratch for the highlight here; they are recomputed
						// from the cursor below before the loop test.
						dx = unit.x - x;
						dy = unit.y - y;
						if (dx < 0)
						{
							dx = -dx;
						}
						if (dy < 0)
						{
							dy = -dy;
						}

						if (dx + dy <= unit.attackRange && (dx == 0 || dy == 0))
						{
							// Only tiles inside the 7 by 7 visible grid, 0..6 after subtracting
							// the view, are tinted.
							if (x - GameManager.map.viewX >= 0 && x - GameManager.map.viewX <= 6)
							{
								if (y - GameManager.map.viewY >= 0 && y - GameManager.map.viewY <= 6)
								{
									GameScreen.currentDirectGraphics.drawPixels(highlightPixels, true, 0, 22, (x - GameManager.map.viewX) * 24, (y - GameManager.map.viewY) * 24, 22, 22, 0, DirectGraphics.TYPE_INT_8888_ARGB);
								}
							}
						}
					}
				}

				screen.copyFrame();
			}
			manager.drawAllUnits();

			// Absolute column and row distance from the unit to the cursor; the loop test needs
			// one of them 0 and the sum within attackRange. With range 2, a cursor two tiles left
			// gives dx 2, dy 0 and is accepted, while one left and one up gives 1 and 1 and is
			// refused.
			dx = unit.x - GameManager.map.cursorX;
			dy = unit.y - GameManager.map.cursorY;
			if (dx < 0)
				dx = -dx;
			if (dy < 0)
				dy = -dy;

			target = manager.findUnitAt(GameManager.map.cursorX, GameManager.map.cursorY);

			if (target != null)
			{
				if (target.team != 1)
				{
					target = null;
				}
			}

			GameManager.map.drawCursor(GameScreen.currentGraphics);
			screen.flushFrame();
			screen.copyFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		if (GameScreen.isCancelPressed())
		{
			return -1;
		}

		// target is non-null here: without cancel the loop only ends with select pressed on a
		// valid target.
		unit.attack(this, target);

		// An own attacker that survives claims the experience; otherwise the target claims it if
		// alive.
		if (unit.team == 0 && unit.hp > 0)
		{
			unit.claimExperience();
		}
		else
		{
			if (target.hp > 0)
			{
				target.claimExperience();
			}
		}

		return 0;
	}


	/**
	 * Plain absolute value; Integer.MIN_VALUE comes back unchanged because its negation overflows.
	 */
	public static final int abs(int i)
	{
		if (i < 0)
			return -i;
		return i;
	}


	/**
	 * Runs one player unit's action: choose a destination among the reachable tiles, walk there,
	 * pick an action from the six-slot ring and resolve it. A finished action marks the unit acted
	 * and collects floor items and the spirit on its tile. A cancel at the ring, or a skill that
	 * is cancelled, has no valid shape or is unaffordable, puts the unit's coordinates back and
	 * leaves it unacted.
	 */
	public final void moveUnit(Unit unit)
	{
		GameScreen.updateKeys();
		int select = -1;

		// reachableTiles has 60 slots with null for unused; isCursorOnUnit and the highlight both
		// read it.
		unit.computeReachable();
		int origX = unit.x;
		int origY = unit.y;

		// The select key is accepted only on the unit's own tile or a reachable one. The cancel key
		// leaves with the unit unmoved and unacted.
		while (!GameScreen.isSelectPressed() || !isCursorOnUnit(unit))
		{
			// Cancelling here returns before walkPath, so nothing about the unit changes.
			if (GameScreen.isCancelPressed())
				break;

			GameScreen.resetFrameTimer();

			GameScreen.updateKeys();
			if (GameScreen.isKeyPressed(1))
			{
				GameManager.map.moveCursor(0, -1);
			}
			else if (GameScreen.isKeyPressed(16))
			{
				GameManager.map.moveCursor(0, 1);
			}
			else if (GameScreen.isKeyPressed(64))
			{
				GameManager.map.moveCursor(-1, 0);
			}
			else if (GameScreen.isKeyPressed(4))
			{
				GameManager.map.moveCursor(1, 0);
			}

			manager.drawWorld();

			if (highlightPixels == null)
			{
				highlightPixels = new int[22 * 22];
				for (int i = 0; i < 22; ++i)
				{
					for (int j = 0; j < 22; ++j)
					{
						highlightPixels[i * 22 + j] = 0x400009fc;
					}
				}
			}

			for (int i = 0; i < 60; ++i)
			{
				if (unit.reachableTiles[i] != null)
				{
					int dx = unit.reachableTiles[i].x - GameManager.map.viewX;
					int dy = unit.reachableTiles[i].y - GameManager.map.viewY;
					GameScreen.currentDirectGraphics.drawPixels(highlightPixels, true, 0, 22, dx * 24, dy * 24, 22, 22, 0, DirectGraphics.TYPE_INT_8888_ARGB);
				}
			}

			manager.drawAllUnits();
			GameManager.map.drawCursor(GameScreen.currentGraphics);
			screen.flushFrame();
			screen.copyFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		if (GameScreen.isCancelPressed())
			return;

		// Walks to the cursor, which the loop has ensured is the unit's tile or a reachable one.
		unit.walkPath(GameManager.map.cursorX, GameManager.map.cursorY);

		// the action ring reopens on the last chosen slot after a cancelled action
		int slot = 0;
		// slot keeps the ring position: a handler returning -1 reopens the ring on that same slot,
		// so cancelling the magic list brings the ring back on slot 1.
		while (slot != -2)
		{
			slot = select = selectActionSlot(unit, slot);
			if (select == 0)
			{
				select = selectAttackTarget(unit);
			}
			else if (select == 1)
			{
				select = unit.chooseMagic();
			}
			else if (select == 2)
			{
				select = unit.feedOrTrain();
			}
			else if (select == 3)
			{
				// Rest heals a tenth of maxHp, rounded down (maxHp 45 heals 4), and select stays
				// 3, so the action counts as done.
				unit.healHp(unit.maxHp / 10);
			}
			else if (select == 4)
			{
				// Equipment never ends the action: select is forced to -1 and the ring reopens.
				unit.chooseEquipment(false);
				select = -1;
			}
			else if (select == 5)
			{
				select = unit.useItem();
			}

			// Any other result, including -2 from a cancelled ring, leaves the loop.
			if (select != -1)
				break;
		}

		// values from 100 on are skills picked from the magic menu
		if (select >= 100)
		{
			Unit target = null;
			// chooseMagic gives 100 + skill id; from here select is the skill id used for every
			// table lookup.
			select -= 100;

			if (unit.magic < ConstantTables.skillCosts[select])
			{
				unit.say("魔力值不足。");
				select = -1;
			}
			else
			{
				effectSprite.setAnimation(ConstantTables.skillAnimations[select], true);

				// Shape 0 aims at a unit in range, shape 1 along a line from the caster; any other
				// shape leaves target null, which undoes the move.
				if (ConstantTables.skillShapes[select] == 0)
				{
					target = selectSpellTarget(unit, select);
				}
				else if (ConstantTables.skillShapes[select] == 1)
				{
					target = selectLineTarget(unit, select);
				}

				if (target == null)
				{
					select = -1;
				}
				else
				{
					manager.repaint(false);
					screen.copyFrame();

					while (!effectSprite.finished)
					{
						GameScreen.resetFrameTimer();
						effectSprite.draw(GameScreen.currentGraphics, (target.x - GameManager.map.viewX) * 24 + 12, (target.y - GameManager.map.viewY) * 24 + 12);
						screen.flushFrame();
						screen.copyFrame();
						effectSprite.advanceFrame();
						GameScreen.sleepUntilFrame(GameManager.frameDelay);
					}

					// The effect is resolved with the method that matches the shape used to aim.
					if (ConstantTables.skillShapes[select] == 0)
					{
						applyAreaSkill(unit, target, select);
					}
					else if (ConstantTables.skillShapes[select] == 1)
					{
						applyLineSkill(unit, target, select);
					}

					// Player magic is paid only after the effect resolves; a cancelled aim costs
					// nothing.
					unit.magic -= ConstantTables.skillCosts[select];
				}
			}
		}

		// Reached only after a finished action: every floor item on the unit's tile goes into the
		// shared item counts, then the spirit is checked.
		if (select != -2 && select != -1)
		{
			for (int i = 0; i < 5; ++i)
			{
				if (GameManager.itemIds[i] != -1)
				{
					if (GameManager.itemX[i] == unit.x && GameManager.itemY[i] == unit.y)
					{
						Unit.itemCounts[GameManager.itemIds[i]]++;
						GameManager.script.showMessage("获得了物品：" + ConstantTables.itemNames[GameManager.itemIds[i]]);
						GameManager.itemIds[i] = -1;
					}
				}
			}

			if (GameManager.spiritKind != -1)
			{
				if (GameManager.spiritX == unit.x && GameManager.spiritY == unit.y)
				{
					if (GameManager.spiritKind == 0)
					{
						++unit.attack;
						GameManager.script.showMessage("遇到了火精灵，攻击力增加了1点。");
					}
					else if (GameManager.spiritKind == 1)
					{
						++unit.defense;
						GameManager.script.showMessage("遇到了水精灵，防御力增加了1点。");
					}
					else if (GameManager.spiritKind == 2)
					{
						unit.maxHp += 5;
						GameManager.script.showMessage("遇到了木精灵，生命上限增加了5点。");
					}
					else if (GameManager.spiritKind == 3)
					{
						++unit.maxMagic;
						GameManager.script.showMessage("遇到了土精灵，魔法上限增加了1点。");
					}

					// The spirit respawns as a random kind 0..3 on a random tile anywhere on the
					// map.
					GameManager.spiritKind = GameScreen.randomInRange(0, 3);
					GameManager.spiritX = GameScreen.randomInRange(0, GameManager.map.width - 1);
					GameManager.spiritY = GameScreen.randomInRange(0, GameManager.map.height - 1);
				}
			}
			unit.acted = true;
			return;
		}

		// Only x and y are restored; acted stays false, so the unit can act again this turn.
		unit.x = origX;
		unit.y = origY;
	}


	/**
	 * Lets the player aim an area skill at a unit within Manhattan range skillRanges[skillID]. The
	 * range is marked in a 21 by 21 grid centred on the caster, so ranges up to 10 fit; the tiles
	 * the skill would cover around a valid target are tinted twice. Returns the chosen unit, after
	 * the close-up for effect type 0, or null on cancel.
	 */
	public final Unit selectSpellTarget(Unit unit, int skillID)
	{
		byte range = ConstantTables.skillRanges[skillID];
		byte effectType = ConstantTables.skillEffects[skillID];
		int team1;
		int team2;
		// effect types 0, 5 and 7 pick units of team 1, the others units of teams 0 and 3
		if (effectType != 0 && effectType != 5 && effectType != 7)
		{
			team1 = 0;
			team2 = 3;
		}
		else
		{
			team1 = 1;
			team2 = 1;
		}

		// rangeGrid[j][i] takes j as the x offset and i as the y offset, both shifted by 10; only
		// the sign of an entry is read below. Range 2 marks 13 cells: 1 + 4 + 8.
		for (int i = 0; i < 21; ++i)
		{
			for (int j = 0; j < 21; ++j)
			{
				if (GameMain.abs(i - 10) + GameMain.abs(j - 10) > range)
				{
					Unit.rangeGrid[j][i] = -1;
				}
				else
				{
					Unit.rangeGrid[j][i] = 10;
				}
			}
		}

		// The target is revalidated at the top of each frame for the cursor tile, before keys move
		// the cursor.
		Unit target = manager.findUnitAt(GameManager.map.cursorX, GameManager.map.cursorY);
		GameScreen.updateKeys();
		// Stays until the select key is pressed with a valid target under the cursor. The cancel key
		// gives null.
		while ((!GameScreen.isSelectPressed() || target == null) && !GameScreen.isCancelPressed())
		{
			if ((target = manager.findUnitAt(GameManager.map.cursorX, GameManager.map.cursorY)) != null && GameMain.abs(unit.x - target.x) + GameMain.abs(unit.y - target.y) > range)
			{
				target = null;
			}
			if (target != null && target.team != team1 && target.team != team2)
			{
				target = null;
			}

			GameScreen.resetFrameTimer();
			GameScreen.updateKeys();
			if (GameScreen.isKeyPressed(1))
			{
				GameManager.map.moveCursor(0, -1);
			}
			else if (GameScreen.isKeyPressed(16))
			{
				GameManager.map.moveCursor(0, 1);
			}
			else if (GameScreen.isKeyPressed(64))
			{
				GameManager.map.moveCursor(-1, 0);
			}
			else if (GameScreen.isKeyPressed(4))
			{
				GameManager.map.moveCursor(1, 0);
			}

			manager.drawWorld();

			if (highlightPixels == null)
			{
				highlightPixels = new int[22 * 22];
				for (int i = 0; i < 22; ++i)
				{
					for (int j = 0; j < 22; ++j)
					{
						// Shift binds tighter than |, so the alpha byte is (i + j) * 4: 0 at the
						// top-left corner, rising to 168 at the bottom-right, over a fixed RGB.
						highlightPixels[i * 22 + j] = 0xff0000 | (i + j) * 4 << 24;
					}
				}
			}

			// sx and sy turn a grid cell into view tiles; only cells inside the visible 0..6 range
			// are drawn.
			for (int i = 0; i < 21; ++i)
			{
				for (int j = 0; j < 21; ++j)
				{
					int sx = j - 10 + unit.x - GameManager.map.viewX;
					int sy = i - 10 + unit.y - GameManager.map.viewY;
					if (Unit.rangeGrid[j][i] >= 0 && sx >= 0 && sy >= 0 && sx <= 6 && sy <= 6)
					{
						GameScreen.currentDirectGraphics.drawPixels(highlightPixels, true, 0, 22, sx * 24, sy * 24, 22, 22, 0, DirectGraphics.TYPE_INT_8888_ARGB);
					}
				}
			}

			// mark the area the skill covers around the chosen target
			if (target != null)
			{
				byte area = ConstantTables.skillAreas[skillID];
				int centerX = target.x;
				int centerY = target.y;
				for (int x = centerX - area; x <= centerX + area; ++x)
				{
					for (int y = centerY - area; y <= centerY + area; ++y)
					{
						if (GameMain.abs(centerX - x) + GameMain.abs(centerY - y) <= area)
						{
							int sx = x - GameManager.map.viewX;
							int sy = y - GameManager.map.viewY;
							GameScreen.currentDirectGraphics.drawPixels(highlightPixels, true, 0, 22, sx * 24, sy * 24, 22, 22, 0, DirectGraphics.TYPE_INT_8888_ARGB);
							GameScreen.currentDirectGraphics.drawPixels(highlightPixels, true, 0, 22, sx * 24, sy * 24, 22, 22, 0, DirectGraphics.TYPE_INT_8888_ARGB);
						}
					}
				}
			}

			manager.drawAllUnits();
			GameManager.map.drawCursor(GameScreen.currentGraphics);
			screen.flushFrame();
			screen.copyFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		if (GameScreen.isCancelPressed())
		{
			return null;
		}

		// Only effect type 0 plays the close-up; heals and other effects go straight back to the
		// caller.
		if (effectType == 0)
		{
			GameScreen.stopMusic();
			playSkillScene(unit, target, skillID);
			pauseBriefly();
			if (GameManager.musicOn)
			{
				GameScreen.stopMusic();
				GameScreen.playMusic(1);
			}
		}
		return target;
	}


	/**
	 * Aims a line skill: the target must be a team 1 unit in the caster's row or column, at most
	 * length tiles away. width (from skillRanges) and length (from skillAreas) shape the marked
	 * cross, and the line the skill will cover is tinted twice. Returns the target after the
	 * close-up, or null on cancel.
	 */
	public final Unit selectLineTarget(Unit unit, int skillID)
	{
		byte width = ConstantTables.skillRanges[skillID];
		byte length = ConstantTables.skillAreas[skillID];

		for (int i = 0; i < 21; ++i)
		{
			for (int j = 0; j < 21; ++j)
			{
				// Marks a cross of two bands: width 0 with length 3 gives a plus sign whose arms
				// reach 3 tiles from the caster, 13 cells.
				if (GameMain.abs(i - 10) <= width && GameMain.abs(j - 10) <= length || GameMain.abs(j - 10) <= width && GameMain.abs(i - 10) <= length)
				{
					Unit.rangeGrid[j][i] = 10;
				}
				else
				{
					Unit.rangeGrid[j][i] = -1;
				}
			}
		}

		Unit target = manager.findUnitAt(GameManager.map.cursorX, GameManager.map.cursorY);
		GameScreen.updateKeys();
		while ((!GameScreen.isSelectPressed() || target == null) && !GameScreen.isCancelPressed())
		{
			target = manager.findUnitAt(GameManager.map.cursorX, GameManager.map.cursorY);
			if (GameMain.abs(unit.x - GameManager.map.cursorX) > length || GameMain.abs(unit.y - GameManager.map.cursorY) > length)
			{
				target = null;
			}
			// Off both the caster's row and column means no line, so no target.
			if (unit.x != GameManager.map.cursorX && unit.y != GameManager.map.cursorY)
			{
				target = null;
			}
			if (target != null && target.team != 1)
			{
				target = null;
			}

			GameScreen.resetFrameTimer();
			GameScreen.updateKeys();
			if (GameScreen.isKeyPressed(1))
			{
				GameManager.map.moveCursor(0, -1);
			}
			else if (GameScreen.isKeyPressed(16))
			{
				GameManager.map.moveCursor(0, 1);
			}
			else if (GameScreen.isKeyPressed(64))
			{
				GameManager.map.moveCursor(-1, 0);
			}
			else if (GameScreen.isKeyPressed(4))
			{
				GameManager.map.moveCursor(1, 0);
			}

			manager.drawWorld();

			if (highlightPixels == null)
			{
				highlightPixels = new int[22 * 22];
				for (int i = 0; i < 22; ++i)
				{
					for (int j = 0; j < 22; ++j)
					{
						highlightPixels[i * 22 + j] = 0xff0000 | (i + j) * 4 << 24;
					}
				}
			}

			for (int i = 0; i < 21; ++i)
			{
				for (int j = 0; j < 21; ++j)
				{
					int sx = j - 10 + unit.x - GameManager.map.viewX;
					int sy = i - 10 + unit.y - GameManager.map.viewY;
					if (Unit.rangeGrid[j][i] >= 0 && sx >= 0 && sy >= 0 && sx <= 6 && sy <= 6)
					{
						GameScreen.currentDirectGraphics.drawPixels(highlightPixels, true, 0, 22, sx * 24, sy * 24, 22, 22, 0, DirectGraphics.TYPE_INT_8888_ARGB);
					}
				}
			}

			// mark the line from the unit towards the target
			if (target != null)
			{
				int startX;
				int endX;
				int startY;
				int endY;
				// The covered line starts at the caster and runs length tiles toward the target.
				// Caster at (5, 5), target at (5, 3), length 3: tiles (5, 2) to (5, 5).
				if (unit.x == target.x)
				{
					startX = endX = unit.x;
					if (target.y > unit.y)
					{
						startY = unit.y;
						endY = unit.y + length;
					}
					else
					{
						startY = unit.y - length;
						endY = unit.y;
					}
				}
				else
				{
					startY = endY = unit.y;
					if (target.x > unit.x)
					{
						startX = unit.x;
						endX = unit.x + length;
					}
					else
					{
						startX = unit.x - length;
						endX = unit.x;
					}
				}
				for (int x = startX; x <= endX; ++x)
				{
					for (int y = startY; y <= endY; ++y)
					{
						int sx = x - GameManager.map.viewX;
						int sy = y - GameManager.map.viewY;
						GameScreen.currentDirectGraphics.drawPixels(highlightPixels, true, 0, 22, sx * 24, sy * 24, 22, 22, 0, DirectGraphics.TYPE_INT_8888_ARGB);
						GameScreen.currentDirectGraphics.drawPixels(highlightPixels, true, 0, 22, sx * 24, sy * 24, 22, 22, 0, DirectGraphics.TYPE_INT_8888_ARGB);
					}
				}
			}

			manager.drawAllUnits();
			GameManager.map.drawCursor(GameScreen.currentGraphics);
			screen.flushFrame();
			screen.copyFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		if (GameScreen.isCancelPressed())
		{
			return null;
		}

		// Unlike selectSpellTarget, every confirmed line target plays the close-up.
		GameScreen.stopMusic();
		playSkillScene(unit, target, skillID);
		pauseBriefly();
		if (GameManager.musicOn)
		{
			GameScreen.stopMusic();
			GameScreen.playMusic(1);
		}
		return target;
	}


	/**
	 * Resolves an area skill on every unit of the affected side inside a diamond of radius
	 * skillAreas around the target. It first floats numbers for 15 frames, then changes terrain on
	 * each covered tile and applies the effect: type 0 damage, type 1 healing, any other type a
	 * buff worth 5 experience per unit. Experience is credited per unit and claimed once at the
	 * end.
	 */
	public final void applyAreaSkill(Unit attacker, Unit target, int skillID)
	{
		byte effectType = ConstantTables.skillEffects[skillID];
		int centerX = target.x;
		int centerY = target.y;
		// The side follows the target: a team 1 target hits only team 1, and any other target hits
		// teams 0 and 3 together.
		int team1 = target.team;
		int team2 = target.team;
		if (team1 != 1)
		{
			team1 = 0;
			team2 = 3;
		}
		byte area = ConstantTables.skillAreas[skillID];

		// float the numbers over every affected unit
		for (int t = 0; t < 15; ++t)
		{
			GameScreen.resetFrameTimer();
			for (int x = centerX - area; x <= centerX + area; ++x)
			{
				for (int y = centerY - area; y <= centerY + area; ++y)
				{
					Unit hitUnit;
					// Numbers are drawn one pixel lower each frame (+ t), so they drift down over
					// the 15 frames.
					if (GameMain.abs(centerX - x) + GameMain.abs(centerY - y) <= area && (hitUnit = manager.findUnitAt(x, y)) != null
							&& (hitUnit.team == team1 || hitUnit.team == team2))
					{
						if (effectType == 0)
						{
							int damage;
							// Damage is attack minus a quarter of defence, at least 1, then scaled
							// by skillPowers / 10. With attack 20, defence 12 and power 15: 20 - 3 =
							// 17, and -(17 * 15) / 10 = -25.
							if ((damage = attacker.attack - hitUnit.defense / 4) < 1)
							{
								damage = 1;
							}
							GameManager.drawNumber(-(damage * ConstantTables.skillPowers[skillID]) / 10, (hitUnit.x - GameManager.map.viewX) * 24,
									(hitUnit.y - GameManager.map.viewY) * 24 + t);
						}
						else if (effectType == 1)
						{
							GameManager.drawNumber(ConstantTables.skillPowers[skillID], (hitUnit.x - GameManager.map.viewX) * 24, (hitUnit.y - GameManager.map.viewY) * 24 + t);
						}
					}
				}
			}
			screen.flushFrame();
			screen.copyFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		for (int x = centerX - area; x <= centerX + area; ++x)
		{
			for (int y = centerY - area; y <= centerY + area; ++y)
			{
				if (GameMain.abs(centerX - x) + GameMain.abs(centerY - y) <= area)
				{
					Unit hitUnit = manager.findUnitAt(x, y);
					// Terrain changes on every covered tile inside the map, with or without a unit
					// on it.
					changeTerrain(x, y, skillID);
					if (hitUnit != null && (hitUnit.team == team1 || hitUnit.team == team2))
					{
						if (effectType == 0)
						{
							int damage;
							if ((damage = attacker.attack - hitUnit.defense / 4) < 1)
							{
								damage = 1;
							}
							// Another case of the truncation: damage 7 with power 12 gives -84 /
							// 10 = -8.
							int hpChange = -(damage * ConstantTables.skillPowers[skillID]) / 10;
							hitUnit.hp += hpChange;
							int dealt = -hpChange;
							if (hitUnit.hp < 0)
							{
								// Experience counts only hp actually removed: hp 10 hit for -25
								// becomes -15, so dealt is 25 - 15 = 10.
								dealt += hitUnit.hp;
							}
							attacker.awardExperience(dealt, hitUnit);
							if (hitUnit.hp < 0)
							{
								hitUnit.hp = 0;
							}
							if (hitUnit.hp <= 0)
							{
								hitUnit.die();
							}
						}
						else if (effectType == 1)
						{
							// Healing past maxHp counts only what fits: hp 40 of 45 healed by 10
							// reaches 50, healed is 10 - 5 = 5, and hp is then capped at 45.
							byte heal = ConstantTables.skillPowers[skillID];
							hitUnit.hp += heal;
							int healed = heal;
							if (hitUnit.hp > hitUnit.maxHp)
							{
								healed -= hitUnit.hp - hitUnit.maxHp;
							}
							attacker.awardExperience(healed, hitUnit);
							if (hitUnit.hp > hitUnit.maxHp)
							{
								hitUnit.hp = hitUnit.maxHp;
							}
						}
						else
						{
							attacker.awardExperience(5, hitUnit);
							hitUnit.applyBuff(skillID);
						}
					}
				}
			}
		}
		manager.repaint(false);
		screen.flushFrame();
		attacker.claimExperience();
	}


	public final void changeTerrain(int x, int y, int skillID)
	{
		// Cells outside the map are skipped. index is row-major: y * width + x.
		if (x < 0 || y < 0 || x >= GameManager.map.width || y >= GameManager.map.height)
		{
			return;
		}

		byte changeKind = ConstantTables.skillTerrainChanges[skillID];

		int index = y * GameManager.map.width + x;

		int newTileID = -1;
		// A negative property means this kind of change does not apply to the tile, and the tile is
		// left alone.
		if ((newTileID = GameManager.map.getTileProperty(changeKind, index)) >= 0)
		{
			// Change kind 3 also clears the tile's flip flags.
			if (changeKind == 3)
			{
				GameManager.map.flippedH[index] = false;
				GameManager.map.flippedV[index] = false;
			}

			// The map stores tile ids as bytes; saveGame writes tileIds as record 2, so changed
			// terrain is kept in a save.
			GameManager.map.tileIds[index] = (byte) newTileID;
			GameManager.map.paintTileAt(x, y);
		}
	}


	/**
	 * Resolves a line skill: the line runs from the attacker length tiles toward the target along
	 * their shared row or column, and every team 1 unit on it takes the same damage as in
	 * applyAreaSkill. Terrain changes on every line tile except the attacker's own, and experience
	 * is claimed once at the end.
	 */
	public final void applyLineSkill(Unit attacker, Unit target, int skillID)
	{
		byte length = ConstantTables.skillAreas[skillID];
		int startX;
		int endX;
		int startY;
		int endY;
		if (attacker.x == target.x)
		{
			startX = endX = attacker.x;
			if (target.y > attacker.y)
			{
				startY = attacker.y;
				endY = attacker.y + length;
			}
			else
			{
				startY = attacker.y - length;
				endY = attacker.y;
			}
		}
		else
		{
			startY = endY = attacker.y;
			if (target.x > attacker.x)
			{
				startX = attacker.x;
				endX = attacker.x + length;
			}
			else
			{
				startX = attacker.x - length;
				endX = attacker.x;
			}
		}

		for (int t = 0; t < 15; ++t)
		{
			GameScreen.resetFrameTimer();
			for (int x = startX; x <= endX; ++x)
			{
				for (int y = startY; y <= endY; ++y)
				{
					Unit hitUnit;
					// Only team 1 units are hit, whichever side cast the line.
					if ((hitUnit = manager.findUnitAt(x, y)) != null && hitUnit.team == 1)
					{
						int damage;
						if ((damage = attacker.attack - hitUnit.defense / 4) < 1)
						{
							damage = 1;
						}
						GameManager.drawNumber(-(damage * ConstantTables.skillPowers[skillID]) / 10, (hitUnit.x - GameManager.map.viewX) * 24,
								(hitUnit.y - GameManager.map.viewY) * 24 + t);
					}
				}
			}
			screen.flushFrame();
			screen.copyFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		for (int x = startX; x <= endX; ++x)
		{
			for (int y = startY; y <= endY; ++y)
			{
				Unit hitUnit = manager.findUnitAt(x, y);
				if (attacker.x != x || attacker.y != y)
				{
					changeTerrain(x, y, skillID);
				}
				if (hitUnit != null && hitUnit.team == 1)
				{
					int damage;
					if ((damage = attacker.attack - hitUnit.defense / 4) < 1)
					{
						damage = 1;
					}
					int hpChange = -(damage * ConstantTables.skillPowers[skillID]) / 10;
					hitUnit.hp += hpChange;
					int dealt = -hpChange;
					if (hitUnit.hp < 0)
					{
						dealt += hitUnit.hp;
					}
					attacker.awardExperience(dealt, hitUnit);
					if (hitUnit.hp < 0)
					{
						hitUnit.hp = 0;
					}
					if (hitUnit.hp <= 0)
					{
						hitUnit.die();
					}
				}
			}
		}
		attacker.claimExperience();
	}


	/**
	 * Plays the close-up for a skill: ten idle frames, the attacker's cast animation, the skill
	 * effect with per-skill flash and shake, ten hit frames showing the hp lost, then a 20-frame
	 * drain of the lag bar.
	 */
	public final void playSkillScene(Unit attacker, Unit target, int skillID)
	{
		// Skipped when GameManager.battleAnims is false, and for any fight with team 3.
		if (!GameManager.battleAnims)
			return;
		if (attacker.team == 3 || target.team == 3)
			return;

		// Only draws. hp changes in applyAreaSkill; like it, this clamps the base to at least 1.
		int hpReduction = -(Math.max(attacker.attack - target.defense / 4, 1) * ConstantTables.skillPowers[skillID]) / 10;
		pauseBriefly();
		Actor attackerActor = null;
		Actor targetActor = null;

		{
			// typeId 12 borrows the fighter_11 sprite, typeId 23 loads its own name with fighter_4
			// as second sheet, and any other type uses fighter_<typeId>.
			if (attacker.typeId == 12)
			{
				attackerActor = new Actor("fighter_" + 11);
			}
			if (target.typeId == 12)
			{
				targetActor = new Actor("fighter_" + 11);
			}
		}

		if (attackerActor == null)
		{
			if (attacker.typeId != 23)
				attackerActor = new Actor("fighter_" + attacker.typeId);
			else
				attackerActor = new Actor("fighter_" + attacker.typeId, "fighter_4");
		}

		if (targetActor == null)
		{
			if (target.typeId != 23)
				targetActor = new Actor("fighter_" + target.typeId);
			else
				targetActor = new Actor("fighter_" + target.typeId, "fighter_4");
		}

		Actor skillActor = new Actor("skill_" + skillID, "skill_" + ConstantTables.skillSheets[skillID]);
		Actor background = null;
		// Backdrop by level: levels 0, 1, 2, 5, 6 and 7 use bf_bg1, levels 3 and 4 bf_bg3, any
		// other level bf_bg2.
		switch (GameManager.level)
		{
			case (0):
			case (1):
			case (2):
			case (5):
			case (6):
			case (7):
				background = new Actor("bf_bg1");
				break;

			case (3):
			case (4):
				background = new Actor("bf_bg3");
				break;

			default:
				background = new Actor("bf_bg2");
				break;
		}
		background.setAnimation(0, true);

		int attackerX = 0;
		int attackerY = 0;
		int targetX = 0;
		int targetY = 0;
		// A team 1 attacker stands at (50, 90) and its target at (126, 126); otherwise the two
		// places swap. drawHpBar puts team 1's bar at the top to match.
		if (attacker.team == 1)
		{
			attackerX = 50;
			attackerY = 90;
			targetX = 126;
			targetY = 126;
		}
		else
		{
			attackerX = 126;
			attackerY = 126;
			targetX = 50;
			targetY = 90;
		}

		attackerActor.setAnimation(0, true);
		targetActor.setAnimation(0, true);

		for (int h = 0; h < 10; ++h)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			drawCombatPanel(attacker, target);
			drawHpBar(attacker.hp, attacker.maxHp, 0, attacker.team);
			drawHpBar(target.hp, target.maxHp, 0, target.team);
			background.draw(GameScreen.currentGraphics, 84, 107);
			attackerActor.draw(GameScreen.currentGraphics, attackerX, attackerY);
			targetActor.draw(GameScreen.currentGraphics, targetX, targetY);
			screen.flushFrame();

			attackerActor.advanceFrame();
			targetActor.advanceFrame();

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		skillActor.setAnimation(0, true);
		attackerActor.setAnimation(2, true);

		while (!attackerActor.finished)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			drawCombatPanel(attacker, target);
			drawHpBar(attacker.hp, attacker.maxHp, 0, attacker.team);
			drawHpBar(target.hp, target.maxHp, 0, target.team);
			background.draw(GameScreen.currentGraphics, 84, 107);
			attackerActor.draw(GameScreen.currentGraphics, attackerX, attackerY);
			targetActor.draw(GameScreen.currentGraphics, targetX, targetY);
			screen.flushFrame();

			attackerActor.advanceFrame();
			targetActor.advanceFrame();

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		attackerActor.setAnimation(3, true);

		while (!skillActor.finished)
		{
			GameScreen.resetFrameTimer();

			if (skillID == 26)
			{
				screen.fillBackgroundRgb(GameScreen.randomInRange(0, 255), 0, 0);
			}
			else if (skillID == 5)
			{
				screen.fillBackgroundRgb(0, 0, GameScreen.randomInRange(0, 255));
			}
			else if (skillID == 10)
			{
				screen.fillBackgroundRgb(0, GameScreen.randomInRange(0, 255), 0);
			}
			else
			{
				screen.fillBackground(0);
			}

			drawCombatPanel(attacker, target);
			drawHpBar(attacker.hp, attacker.maxHp, 0, attacker.team);
			drawHpBar(target.hp, target.maxHp, 0, target.team);
			background.draw(GameScreen.currentGraphics, 84, 107);
			attackerActor.draw(GameScreen.currentGraphics, attackerX, attackerY);
			targetActor.draw(GameScreen.currentGraphics, targetX, targetY);
			// With an attacker not on team 1 the effect is drawn at the attacker's place,
			// otherwise at the target's; the unit standing there is redrawn over it.
			if (attacker.team != 1)
			{
				skillActor.draw(GameScreen.currentGraphics, attackerX, attackerY);
				attackerActor.draw(GameScreen.currentGraphics, attackerX, attackerY);
			}
			else
			{
				skillActor.draw(GameScreen.currentGraphics, targetX, targetY);
				targetActor.draw(GameScreen.currentGraphics, targetX, targetY);
			}

			if (skillID == 26)
			{
				screen.flushWithShake(GameScreen.randomInRange(-2, 2), GameScreen.randomInRange(-1, 1));
			}
			else if (skillID == 5)
			{
				screen.flushWithShake(GameScreen.randomInRange(-1, 1), GameScreen.randomInRange(-2, 2));
			}
			else if (skillID == 10)
			{
				screen.flushWithShake(GameScreen.randomInRange(-2, 0), GameScreen.randomInRange(-2, 0));
			}
			else
			{
				screen.flushFrame();
			}

			attackerActor.advanceFrame();
			targetActor.advanceFrame();
			skillActor.advanceFrame();

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		attackerActor.setAnimation(4, true);
		targetActor.setAnimation(5, true);

		for (int h = 0; h < 10; ++h)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			drawCombatPanel(attacker, target);
			drawHpBar(attacker.hp, attacker.maxHp, 0, attacker.team);
			// The main bar shows target.hp + hpReduction, the hp after the hit, while the lag bar
			// holds at target.hp.
			drawHpBar(target.hp + hpReduction, target.maxHp, target.hp, target.team);
			background.draw(GameScreen.currentGraphics, 84, 107);
			attackerActor.draw(GameScreen.currentGraphics, attackerX, attackerY);
			targetActor.draw(GameScreen.currentGraphics, targetX, targetY);
			screen.flushFrame();

			attackerActor.advanceFrame();
			targetActor.advanceFrame();

			if (attackerActor.finished)
			{
				attackerActor.setAnimation(0, true);
			}

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		attackerActor.setAnimation(0, true);
		targetActor.setAnimation(0, true);

		// let the lost hp drain away over 20 frames
		int dx = hpReduction / 20;
		// The drain step is hpReduction / 20, truncated toward zero and at least 1 in size: -40
		// gives -2, -25 gives -1, and -10 gives 0, which becomes -1.
		if (dx == 0)
		{
			--dx;
		}
		for (int g = 0; g < 20; ++g)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			drawCombatPanel(attacker, target);
			drawHpBar(attacker.hp, attacker.maxHp, 0, attacker.team);
			drawHpBar(target.hp + hpReduction, target.maxHp, target.hp + dx * g, target.team);
			background.draw(GameScreen.currentGraphics, 84, 107);
			attackerActor.draw(GameScreen.currentGraphics, attackerX, attackerY);
			targetActor.draw(GameScreen.currentGraphics, targetX, targetY);
			screen.flushFrame();

			attackerActor.advanceFrame();
			targetActor.advanceFrame();

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}
	}


	/**
	 * True when the cursor is on the unit's own tile or on any filled slot of reachableTiles;
	 * moveUnit uses it to accept a destination.
	 */
	public final boolean isCursorOnUnit(Unit unit)
	{
		int x = GameManager.map.cursorX;
		int y = GameManager.map.cursorY;

		if (x == unit.x && y == unit.y)
			return true;

		for (int i = 0; i < 60; ++i)
		{
			if (unit.reachableTiles[i] != null)
			{
				if (unit.reachableTiles[i].x == x && unit.reachableTiles[i].y == y)
					return true;
			}
		}

		return false;
	}


	// returns the chosen action slot, or -2 when cancelled
	public final int selectActionSlot(Unit unit, int select)
	{
		// Shows the six-slot action ring one tile below the unit and turns it with left and right.
		// The start slot is clamped to 0..5, and each turn plays a 6-frame rotation before the
		// slot changes by one, wrapping between 0 and 5.
		if (select < 0)
		{
			select = 0;
		}
		if (select > 5)
		{
			select = 5;
		}

		// Resting animations for slots 0, 5, 4, 3, 2, 1 are 6 to 11 in that order; turning right
		// plays 12 + slot.
		if (select == 0)
			GameManager.menuSprite.setAnimation(6, true);
		else if (select == 5)
			GameManager.menuSprite.setAnimation(7, true);
		else if (select == 4)
			GameManager.menuSprite.setAnimation(8, true);
		else if (select == 3)
			GameManager.menuSprite.setAnimation(9, true);
		else if (select == 2)
			GameManager.menuSprite.setAnimation(10, true);
		else if (select == 1)
			GameManager.menuSprite.setAnimation(11, true);

		GameScreen.updateKeys();
		int x = unit.x;
		int y = unit.y;

		// The anchor is fixed from the view at call time, one tile below the unit.
		int px = (x - GameManager.map.viewX) * 24;
		int py = (y - GameManager.map.viewY) * 24 + 24;

		while (!GameScreen.isCancelPressed() && !GameScreen.isSelectPressed())
		{
			GameScreen.resetFrameTimer();

			GameScreen.updateKeys();
			manager.repaint(false);
			GameManager.menuSprite.draw(GameScreen.currentGraphics, px, py);
			screen.flushFrame();

			if (GameScreen.isKeyPressed(64))
			{
				if (select == 0)
					GameManager.menuSprite.setAnimation(6, true);
				else if (select == 5)
					GameManager.menuSprite.setAnimation(7, true);
				else if (select == 4)
					GameManager.menuSprite.setAnimation(8, true);
				else if (select == 3)
					GameManager.menuSprite.setAnimation(9, true);
				else if (select == 2)
					GameManager.menuSprite.setAnimation(10, true);
				else if (select == 1)
					GameManager.menuSprite.setAnimation(11, true);

				for (int t = 0; t < 6; ++t)
				{
					GameScreen.resetFrameTimer();
					manager.repaint(false);
					GameManager.menuSprite.draw(GameScreen.currentGraphics, px, py);
					screen.flushFrame();
					GameManager.menuSprite.advanceFrame();
					GameScreen.sleepUntilFrame(GameManager.frameDelay);
				}

				--select;
			}
			else if (GameScreen.isKeyPressed(4))
			{
				GameManager.menuSprite.setAnimation(12 + select, true);

				for (int t = 0; t < 6; ++t)
				{
					GameScreen.resetFrameTimer();
					manager.repaint(false);
					GameManager.menuSprite.draw(GameScreen.currentGraphics, px, py);
					screen.flushFrame();
					GameManager.menuSprite.advanceFrame();
					GameScreen.sleepUntilFrame(GameManager.frameDelay);
				}

				++select;
			}

			// Wraps: left on slot 0 gives -1, which becomes 5, and right on slot 5 gives 0.
			if (select > 5)
			{
				select = 0;
			}

			if (select < 0)
				select = 5;

			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		if (GameScreen.isCancelPressed())
			select = -2;

		return select;
	}


	/**
	 * Draws the top and bottom frames of a close-up (y 0..34 and 134..168) and labels each with
	 * two word-sprite frames: the unit's typeId and 30 + level / 2, capped at 37. A team 1
	 * attacker goes in the top panel; otherwise the defender does.
	 */
	public static final void drawCombatPanel(Unit attacker, Unit defender)
	{
		GameScreen.currentGraphics.setColor(78, 60, 38);
		GameScreen.currentGraphics.fillRect(0, 0, 169 - 1, 34);
		GameScreen.currentGraphics.fillRect(0, 134, 169 - 1, 34);
		GameScreen.currentGraphics.setColor(210, 187, 148);
		GameScreen.currentGraphics.fillRect(0, 0, 2, 34);
		GameScreen.currentGraphics.fillRect(0, 0, 169 - 1, 2);
		GameScreen.currentGraphics.fillRect(0, 134, 2, 169 - 1);
		GameScreen.currentGraphics.fillRect(0, 134, 169 - 1, 2);
		GameScreen.currentGraphics.setColor(149, 124, 85);
		GameScreen.currentGraphics.fillRect(2, 2, 169 - 5, 30);
		GameScreen.currentGraphics.fillRect(2, 136, 169 - 5, 30);

		// Level 5 gives frame 32; level 20 gives 40, capped to 37.
		int attackerFace = (attacker.level / 2) + 30;
		int defenderFace = (defender.level / 2) + 30;
		if (attackerFace > 37)
			attackerFace = 37;
		if (defenderFace > 37)
			defenderFace = 37;

		if (attacker.team == 1)
		{
			Unit.wordSprite.setAnimation(defender.typeId, true);
			Unit.wordSprite.draw(GameScreen.currentGraphics, 20, 150);

			Unit.wordSprite.setAnimation(defenderFace, true);
			Unit.wordSprite.draw(GameScreen.currentGraphics, 90, 150);

			Unit.wordSprite.setAnimation(attacker.typeId, true);
			Unit.wordSprite.draw(GameScreen.currentGraphics, 117, 16);

			Unit.wordSprite.setAnimation(attackerFace, true);
			Unit.wordSprite.draw(GameScreen.currentGraphics, 67, 16);
		}
		else
		{
			Unit.wordSprite.setAnimation(defender.typeId, true);
			Unit.wordSprite.draw(GameScreen.currentGraphics, 117, 16);

			Unit.wordSprite.setAnimation(defenderFace, true);
			Unit.wordSprite.draw(GameScreen.currentGraphics, 67, 16);

			Unit.wordSprite.setAnimation(attacker.typeId, true);
			Unit.wordSprite.draw(GameScreen.currentGraphics, 20, 150);

			Unit.wordSprite.setAnimation(attackerFace, true);
			Unit.wordSprite.draw(GameScreen.currentGraphics, 90, 150);
		}
	}


	/**
	 * Draws one hp bar, at y 20 for team 1 and y 155 otherwise, 156 px wide at full hp. Layers in
	 * order: dark frame, grey track, the lag bar at hpLag, then the current hp on top with a light
	 * top row and a darker bottom row; hpLag 0 hides the lag.
	 */
	public static final void drawHpBar(int hp, int maxHp, int hpLag, int team)
	{
		int barY = 155;
		if (team == 1)
			barY = 20;

		// Fixed-point scale in hundredths: maxHp 120 gives 130, so hp 60 draws 60 * 130 / 100 = 78
		// px and full hp draws 156.
		int scale = 156 * 100 / maxHp;
		int lagWidth = hpLag * scale / 100;
		int width = hp * scale / 100;

		GameScreen.currentGraphics.setColor(38, 35, 25);
		GameScreen.currentGraphics.fillRect(4 + 2, barY, 153 + 3, 6 + 1);
		GameScreen.currentGraphics.setColor(86, 79, 69);
		GameScreen.currentGraphics.fillRect(4 + 3, barY + 1, 154, 4 + 1);
		GameScreen.currentGraphics.setColor(194, 7, 53);
		GameScreen.currentGraphics.fillRect(4 + 2, barY + 1, lagWidth, 4 + 1);
		GameScreen.currentGraphics.setColor(253, 35, 0);
		GameScreen.currentGraphics.fillRect(4 + 2, barY, width, 5 + 2);
		GameScreen.currentGraphics.setColor(255, 255, 255);
		GameScreen.currentGraphics.fillRect(4 + 2, barY + 1, width, 1);
		GameScreen.currentGraphics.setColor(171, 0, 2);
		GameScreen.currentGraphics.fillRect(4 + 2, barY + 5, width, 1 + 1);
	}


	/**
	 * Blits a w by h block of pixelBuffer at (x, y) with alpha. It always reads from the buffer's
	 * top-left corner with stride 168, whatever x and y are, so w and h must stay within 168.
	 */
	public static final void drawBufferRegion(int x, int y, int w, int h)
	{
		GameScreen.currentDirectGraphics.drawPixels(pixelBuffer, true, 0, 168, x, y, w, h, 0, DirectGraphics.TYPE_INT_8888_ARGB);
	}


	// plain attack scene: attacker hits defender for damage, then defender answers for
	// counterDamage when it is not 0
	public static final void playAttackScene(Unit attacker, Unit defender, int damage, int counterDamage)
	{
		// Plays music 2 and shows ten idle frames, the attacker's animation 1, ten hurt frames on
		// the defender and a 20-frame drain, then, when counterDamage is not 0, the same exchange
		// the other way. Both hp values are only read here.
		if (!GameManager.battleAnims)
			return;
		if (attacker.team == 3 || defender.team == 3)
			return;

		pauseBriefly();
		if (GameManager.musicOn)
		{
			GameScreen.stopMusic();
			GameScreen.playMusic(2);
		}

		Actor attackerActor = new Actor("fighter_" + attacker.typeId);
		Actor defenderActor = new Actor("fighter_" + defender.typeId);
		Actor background = null;
		switch (GameManager.level)
		{
			case (0):
			case (1):
			case (2):
			case (5):
			case (6):
			case (7):
				background = new Actor("bf_bg1");
				break;

			case (3):
			case (4):
				background = new Actor("bf_bg3");
				break;

			default:
				background = new Actor("bf_bg2");
				break;
		}
		background.setAnimation(0, true);

		int x1;
		int y1;
		int x2;
		int y2;
		if (attacker.team == 1)
		{
			x1 = 50;
			y1 = 90;
			x2 = 126;
			y2 = 126;
		}
		else
		{
			x1 = 126;
			y1 = 126;
			x2 = 50;
			y2 = 90;
		}

		attackerActor.setAnimation(0, true);
		defenderActor.setAnimation(0, true);
		for (int h = 0; h < 10; ++h)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			drawCombatPanel(attacker, defender);
			drawHpBar(attacker.hp, attacker.maxHp, 0, attacker.team);
			drawHpBar(defender.hp, defender.maxHp, 0, defender.team);
			background.draw(GameScreen.currentGraphics, 84, 107);
			// In the idle phase the unit higher on screen, at y 90, is drawn first.
			if (attacker.team == 1)
			{
				attackerActor.draw(GameScreen.currentGraphics, x1, y1);
				defenderActor.draw(GameScreen.currentGraphics, x2, y2);
			}
			else
			{
				defenderActor.draw(GameScreen.currentGraphics, x2, y2);
				attackerActor.draw(GameScreen.currentGraphics, x1, y1);
			}
			screen.flushFrame();
			attackerActor.advanceFrame();
			defenderActor.advanceFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		attackerActor.setAnimation(1, true);
		defenderActor.setAnimation(0, true);
		while (!attackerActor.finished)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			drawCombatPanel(attacker, defender);
			drawHpBar(attacker.hp, attacker.maxHp, 0, attacker.team);
			drawHpBar(defender.hp, defender.maxHp, 0, defender.team);
			background.draw(GameScreen.currentGraphics, 84, 107);
			attackerActor.draw(GameScreen.currentGraphics, x1, y1);
			defenderActor.draw(GameScreen.currentGraphics, x2, y2);
			screen.flushFrame();
			attackerActor.advanceFrame();
			defenderActor.advanceFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		defenderActor.setAnimation(5, true);
		for (int h = 0; h < 10; ++h)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			drawCombatPanel(attacker, defender);
			drawHpBar(attacker.hp, attacker.maxHp, 0, attacker.team);
			// Main bar at the defender's hp after the hit, lag bar at its current hp.
			drawHpBar(defender.hp + damage, defender.maxHp, defender.hp, defender.team);
			background.draw(GameScreen.currentGraphics, 84, 107);
			attackerActor.draw(GameScreen.currentGraphics, x1, y1);
			defenderActor.draw(GameScreen.currentGraphics, x2, y2);
			screen.flushFrame();
			defenderActor.advanceFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		attackerActor.setAnimation(0, true);
		defenderActor.setAnimation(0, true);
		// Same drain rule as playSkillScene: at least 1 hp per frame of lag.
		int step = damage / 20;
		if (step == 0)
		{
			--step;
		}
		for (int g = 0; g < 20; ++g)
		{
			GameScreen.resetFrameTimer();
			screen.fillBackground(0);
			drawCombatPanel(attacker, defender);
			drawHpBar(attacker.hp, attacker.maxHp, 0, attacker.team);
			drawHpBar(defender.hp + damage, defender.maxHp, defender.hp + step * g, defender.team);
			background.draw(GameScreen.currentGraphics, 84, 107);
			attackerActor.draw(GameScreen.currentGraphics, x1, y1);
			defenderActor.draw(GameScreen.currentGraphics, x2, y2);
			screen.flushFrame();
			attackerActor.advanceFrame();
			defenderActor.advanceFrame();
			GameScreen.sleepUntilFrame(GameManager.frameDelay);
		}

		// damage and counterDamage are hp changes, negative for damage. A counterDamage of 0 skips
		// the counter.
		if (counterDamage != 0)
		{
			attackerActor.setAnimation(0, true);
			defenderActor.setAnimation(1, true);
			while (!defenderActor.finished)
			{
				GameScreen.resetFrameTimer();
				screen.fillBackground(0);
				drawCombatPanel(attacker, defender);
				drawHpBar(attacker.hp, attacker.maxHp, 0, attacker.team);
				drawHpBar(defender.hp + damage, defender.maxHp, 0, defender.team);
				background.draw(GameScreen.currentGraphics, 84, 107);
				attackerActor.draw(GameScreen.currentGraphics, x1, y1);
				defenderActor.draw(GameScreen.currentGraphics, x2, y2);
				screen.flushFrame();
				attackerActor.advanceFrame();
				defenderActor.advanceFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}

			attackerActor.setAnimation(5, true);
			for (int h = 0; h < 10; ++h)
			{
				GameScreen.resetFrameTimer();
				screen.fillBackground(0);
				drawCombatPanel(attacker, defender);
				// Counter frames show the attacker's bar at attacker.hp + counterDamage, while the
				// defender's bar stays at its post-hit value.
				drawHpBar(attacker.hp + counterDamage, attacker.maxHp, attacker.hp, attacker.team);
				drawHpBar(defender.hp + damage, defender.maxHp, 0, defender.team);
				background.draw(GameScreen.currentGraphics, 84, 107);
				attackerActor.draw(GameScreen.currentGraphics, x1, y1);
				defenderActor.draw(GameScreen.currentGraphics, x2, y2);
				screen.flushFrame();
				attackerActor.advanceFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}

			int counterStep = counterDamage / 20;
			if (counterStep == 0)
			{
				--counterStep;
			}
			attackerActor.setAnimation(0, true);
			defenderActor.setAnimation(0, true);
			for (int g = 0; g < 20; ++g)
			{
				GameScreen.resetFrameTimer();
				screen.fillBackground(0);
				drawCombatPanel(attacker, defender);
				drawHpBar(attacker.hp + counterDamage, attacker.maxHp, attacker.hp + counterStep * g, attacker.team);
				drawHpBar(defender.hp + damage, defender.maxHp, 0, defender.team);
				background.draw(GameScreen.currentGraphics, 84, 107);
				attackerActor.draw(GameScreen.currentGraphics, x1, y1);
				defenderActor.draw(GameScreen.currentGraphics, x2, y2);
				screen.flushFrame();
				attackerActor.advanceFrame();
				defenderActor.advanceFrame();
				GameScreen.sleepUntilFrame(GameManager.frameDelay);
			}
		}
	}


	/**
	 * Shows three splash images, holding each with sleepUntilFrame of 1500, 1500 and 2000. A
	 * missing image is printed and skips the images after it.
	 */
	public final void showLogos()
	{
		try
		{
			GameScreen.currentGraphics.drawImage(Image.createImage("/1.png"), 0, 0, 0);
			screen.flushFrame();
			GameScreen.resetFrameTimer();
			GameScreen.sleepUntilFrame(1500);
			GameScreen.currentGraphics.drawImage(Image.createImage("/2.png"), 0, 0, 0);
			screen.flushFrame();
			GameScreen.resetFrameTimer();
			GameScreen.sleepUntilFrame(1500);
			GameScreen.currentGraphics.drawImage(Image.createImage("/3.png"), 0, 0, 0);
			screen.flushFrame();
			GameScreen.resetFrameTimer();
			GameScreen.sleepUntilFrame(2000);
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}


	/**
	 * Saves the battle into three records of the store: record 1 a 141-byte state header, record 2
	 * the map's tile ids, record 3 45 bytes per unit. Saving is refused once a team 0 unit has
	 * acted this turn and asks before overwriting; a failure is printed, the store closed and a
	 * failure message typed.
	 */
	public static final void saveGame()
	{
		byte unitCount = 0;
		// Counts the units after the list head, the same nodes written below; the head itself is
		// not saved.
		for (Unit tempUnit = GameManager.unitList.nextUnit; tempUnit != null; tempUnit = tempUnit.nextUnit)
		{
			unitCount++;
			if (tempUnit.team == 0 && tempUnit.acted)
			{
				GameManager.script.showMessage("只能在回合开始时存档。");
				return;
			}
		}

		if (!dialog.typeText(messageBox, "存储进度将覆盖以前的进度，要覆盖吗？", true))
		{
			return;
		}

		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("YBTX_3", true);
			System.out.println("NowRmsID:" + store.getNumRecords());
			byte[] header = new byte[141];
			// A new store first gets three 1-byte records so that ids 1, 2 and 3 exist for
			// setRecord; record ids start at 1.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(header, 0, 1);
				store.addRecord(header, 0, 1);
				store.addRecord(header, 0, 1);
			}

			// record 1: stage state, record 2: map tiles, record 3: 45 bytes per unit
			header[0] = (byte) GameManager.level;
			header[1] = (byte) GameManager.map.width;
			header[2] = (byte) GameManager.map.height;
			header[3] = (byte) GameManager.turn;
			header[4] = unitCount;
			// Gold is stored big-endian: 1000 (0x3E8) becomes 0, 0, 3, 0xE8, which packInt turns
			// back into 1000.
			header[5] = (byte) (Unit.gold >> 24 & 0xff);
			header[6] = (byte) (Unit.gold >> 16 & 0xff);
			header[7] = (byte) (Unit.gold >> 8 & 0xff);
			header[8] = (byte) (Unit.gold & 0xff);
			// One signed byte per item id 0..76; loadGame reads them back signed, so counts
			// round-trip only up to 127.
			for (int i = 9; i < 86; i++)
			{
				header[i] = (byte) Unit.itemCounts[i - 9];
			}
			for (int i = 86; i < 96; i++)
			{
				header[i] = (byte) GameManager.script.slotX[i - 86];
			}
			for (int i = 96; i < 106; i++)
			{
				header[i] = (byte) GameManager.script.slotY[i - 96];
			}
			for (int i = 106; i < 116; i++)
			{
				header[i] = GameManager.script.slotUnitIds[i - 106];
			}
			header[116] = 0;
			header[117] = 0;
			header[118] = 0;
			header[119] = (byte) GameManager.map.viewX;
			header[120] = (byte) GameManager.map.viewY;
			header[121] = (byte) GameManager.map.cursorX;
			header[122] = (byte) GameManager.map.cursorY;
			header[123] = (byte) GameManager.spiritX;
			header[124] = (byte) GameManager.spiritY;
			header[125] = (byte) GameManager.spiritKind;
			int k = 0;
			// Bytes 126 to 140 hold five (x, y, item id) triples for the floor items, 141 bytes in
			// all.
			for (int i = 126; i < 141; i += 3)
			{
				header[i + 0] = (byte) GameManager.itemX[k];
				header[i + 1] = (byte) GameManager.itemY[k];
				header[i + 2] = (byte) GameManager.itemIds[k++];
			}
			store.setRecord(1, header, 0, header.length);
			store.setRecord(2, GameManager.map.tileIds, 0, GameManager.map.tileIds.length);

			// Units are written in list order, the order in which loadGame recreates them with
			// addUnit.
			byte[] units = new byte[45 * unitCount];
			Unit tempUnit = GameManager.unitList.nextUnit;
			for (int u = 0; u < unitCount; u++)
			{
				int base = u * 45;
				units[base + 0] = tempUnit.unitId;
				units[base + 1] = (byte) tempUnit.typeId;
				units[base + 2] = (byte) tempUnit.team;
				if (tempUnit.acted)
				{
					units[base + 3] = 1;
				}
				else
				{
					units[base + 3] = 0;
				}
				units[base + 4] = (byte) tempUnit.aiMode;
				units[base + 5] = (byte) tempUnit.goalSlot;
				units[base + 6] = tempUnit.level;
				units[base + 7] = (byte) (tempUnit.exp >> 24 & 0xff);
				units[base + 8] = (byte) (tempUnit.exp >> 16 & 0xff);
				units[base + 9] = (byte) (tempUnit.exp >> 8 & 0xff);
				units[base + 10] = (byte) (tempUnit.exp & 0xff);
				units[base + 11] = (byte) (tempUnit.expNeeded >> 24 & 0xff);
				units[base + 12] = (byte) (tempUnit.expNeeded >> 16 & 0xff);
				units[base + 13] = (byte) (tempUnit.expNeeded >> 8 & 0xff);
				units[base + 14] = (byte) (tempUnit.expNeeded & 0xff);
				// hp, magic, attack and defence keep only their low 16 bits; packShort reads
				// them back as 0..65535.
				units[base + 15] = (byte) (tempUnit.hp >> 8 & 0xff);
				units[base + 16] = (byte) (tempUnit.hp & 0xff);
				units[base + 17] = (byte) (tempUnit.maxHp >> 8 & 0xff);
				units[base + 18] = (byte) (tempUnit.maxHp & 0xff);
				units[base + 19] = (byte) (tempUnit.magic >> 8 & 0xff);
				units[base + 20] = (byte) (tempUnit.magic & 0xff);
				units[base + 21] = (byte) (tempUnit.maxMagic >> 8 & 0xff);
				units[base + 22] = (byte) (tempUnit.maxMagic & 0xff);
				units[base + 23] = (byte) (tempUnit.attack >> 8 & 0xff);
				units[base + 24] = (byte) (tempUnit.attack & 0xff);
				units[base + 25] = (byte) (tempUnit.defense >> 8 & 0xff);
				units[base + 26] = (byte) (tempUnit.defense & 0xff);
				units[base + 27] = (byte) tempUnit.attackRange;
				units[base + 28] = (byte) tempUnit.moveRange;
				units[base + 29] = tempUnit.weaponSlot;
				units[base + 30] = tempUnit.armorSlot;
				units[base + 31] = (byte) tempUnit.x;
				units[base + 32] = (byte) tempUnit.y;
				units[base + 33] = (byte) tempUnit.homeX;
				units[base + 34] = (byte) tempUnit.homeY;
				for (int s = 0; s < 10; s++)
				{
					units[base + 35 + s] = tempUnit.skills[s];
				}
				tempUnit = tempUnit.nextUnit;
			}
			store.setRecord(3, units, 0, units.length);
			store.closeRecordStore();
		}
		catch (Exception err)
		{
			err.printStackTrace();
			closeStore(store);
			dialog.typeText(messageBox, "保存失败。");
			return;
		}
		dialog.typeText(messageBox, "保存完毕。");
	}


	// Closes a store that a failed read or write left open.
	private static void closeStore(RecordStore store)
	{
		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}


	/**
	 * Restores a save written by saveGame; skipConfirm skips the question, as runBattle does when
	 * resuming. With no records it says so. Otherwise it clears all units, restores the header,
	 * reloads the level's map and script, copies in the saved tiles and rebuilds every unit. An
	 * exception is printed and the store closed, and the map is redrawn either way.
	 */
	public static final void loadGame(boolean skipConfirm)
	{
		if (!skipConfirm && !dialog.typeText(messageBox, "要读取当前进度吗？", true))
		{
			return;
		}

		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("YBTX_3", true);
			System.out.println("SrNum:" + store.getNumRecords());
			System.out.println("SrID:" + store.getNextRecordID());
			// openRecordStore with true creates a missing store, so a first load ends up here.
			if (store.getNumRecords() < 1)
			{
				store.closeRecordStore();
				dialog.typeText(messageBox, "没有任何进度可以读取。");
				return;
			}
			manager.releaseAll();
			byte[] header = new byte[141];
			store.getRecord(1, header, 0);
			GameManager.level = header[0];
			GameManager.turn = header[3];
			byte unitCount = header[4];
			Unit.gold = packInt(header[5], header[6], header[7], header[8]);
			for (int i = 9; i < 86; i++)
			{
				Unit.itemCounts[i - 9] = header[i];
			}
			for (int i = 86; i < 96; i++)
			{
				GameManager.script.slotX[i - 86] = header[i];
			}
			for (int i = 96; i < 106; i++)
			{
				GameManager.script.slotY[i - 96] = header[i];
			}
			for (int i = 106; i < 116; i++)
			{
				GameManager.script.slotUnitIds[i - 106] = header[i];
			}
			// The map and script are reloaded for the saved level before record 2 is read into
			// tileIds, so the saved tiles, with terrain changed by skills, are what remain.
			GameManager.map.loadLevel(GameManager.level);
			GameManager.script.clearCommands();
			GameManager.script.loadScript("/sp" + GameManager.level + ".bcp");
			store.getRecord(2, GameManager.map.tileIds, 0);
			GameManager.map.viewX = header[119];
			GameManager.map.viewY = header[120];
			GameManager.map.cursorX = header[121];
			GameManager.map.cursorY = header[122];
			GameManager.spiritX = header[123];
			GameManager.spiritY = header[124];
			GameManager.spiritKind = header[125];
			int k = 0;
			for (int i = 126; i < 141; i += 3)
			{
				GameManager.itemX[k] = header[i + 0];
				GameManager.itemY[k] = header[i + 1];
				GameManager.itemIds[k++] = header[i + 2];
			}

			byte[] units = new byte[45 * unitCount];
			store.getRecord(3, units, 0);
			for (int u = 0; u < unitCount; u++)
			{
				int base = u * 45;
				// Type, team and the unit id, passed as a decimal string.
				Unit unit = manager.addUnit(units[base + 1], units[base + 2], "" + units[base + 0]);
				if (units[base + 3] != 0)
				{
					unit.acted = true;
				}
				else
				{
					unit.acted = false;
				}
				unit.aiMode = units[base + 4];
				unit.goalSlot = units[base + 5];
				// initStats(1) runs first; every stat it sets that is also saved is overwritten by
				// the lines that follow.
				unit.initStats(1);
				unit.level = units[base + 6];
				unit.exp = packInt(units[base + 7], units[base + 8], units[base + 9], units[base + 10]);
				unit.expNeeded = packInt(units[base + 11], units[base + 12], units[base + 13], units[base + 14]);
				unit.hp = packShort(units[base + 15], units[base + 16]);
				unit.maxHp = packShort(units[base + 17], units[base + 18]);
				unit.magic = packShort(units[base + 19], units[base + 20]);
				unit.maxMagic = packShort(units[base + 21], units[base + 22]);
				unit.attack = packShort(units[base + 23], units[base + 24]);
				unit.defense = packShort(units[base + 25], units[base + 26]);
				unit.attackRange = units[base + 27];
				unit.moveRange = units[base + 28];
				unit.weaponSlot = units[base + 29];
				unit.armorSlot = units[base + 30];
				unit.x = units[base + 31];
				unit.y = units[base + 32];
				unit.homeX = units[base + 33];
				unit.homeY = units[base + 34];
				for (int s = 0; s < 10; s++)
				{
					unit.skills[s] = units[s + base + 35];
				}
			}
			store.closeRecordStore();
		}
		catch (Exception err)
		{
			err.printStackTrace();
			closeStore(store);
		}
		// Runs even after a failed read, so the map is redrawn in whatever state it was left.
		GameManager.map.redraw();
		pauseBriefly();
	}


	/**
	 * Requests garbage collection, then waits 200 ms by yielding in a loop on the system clock
	 * instead of sleeping.
	 */
	public static final void pauseBriefly()
	{
		System.gc();
		long until = System.currentTimeMillis() + 200L;
		while (System.currentTimeMillis() < until)
		{
			Thread.yield();
		}
	}

	/**
	 * Four big-endian bytes to an int; & 0xff stops sign extension. Bytes 0, 0, 3, -24 (0xE8) give
	 * 3 * 256 + 232 = 1000.
	 */
	public static final int packInt(byte b0, byte b1, byte b2, byte b3)
	{
		return ((b0 & 0xff) << 24) + ((b1 & 0xff) << 16) + ((b2 & 0xff) << 8) + (b3 & 0xff);
	}

	/**
	 * Two big-endian bytes to a value in 0..65535: 0x01 and 0x2C give 300.
	 */
	public static final int packShort(byte b0, byte b1)
	{
		return ((b0 & 0xff) << 8) + (b1 & 0xff);
	}
}
