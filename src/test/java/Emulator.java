import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator's headless mode inside the test JVM, the way the emulator window
 * runs it: MainMidlet is started through the MIDlet class loader with target/classes as the
 * application class path. The game's classes live in that loader, so their statics are read by
 * name. One emulator per JVM (surefire forks a JVM per test class).
 */
final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/** Confirm in the game: the 5 key. */
	static final int OK = '5';
	/** Back out in the game: the right soft key. */
	static final int BACK = -7;

	final MIDlet midlet;
	private Thread gameThread;
	/** What was written to the error stream, where the game's printStackTrace goes, since the last clear. */
	final StringBuffer errors = new StringBuffer();

	private Emulator(MIDlet midlet) {
		this.midlet = midlet;
		java.io.PrintStream err = System.err;
		System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				err.write(b);
				errors.append((char) b);
			}
		}, true));
	}

	static Emulator start() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "176", "208", "--appclasspath", "target/classes",
				"MainMidlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || !midlet.getClass().getName().equals("MainMidlet")) {
			throw new IllegalStateException("MainMidlet did not start: " + midlet);
		}
		return new Emulator(midlet);
	}

	/** Starts the game, turns the music off, skips the opening and waits at the title menu. */
	static Emulator toTitle() throws Exception {
		Emulator emu = start();
		emu.waitInside("GameScreen.showDialog", 10000);
		emu.press(BACK);
		emu.waitInside("GameMain.playVersusIntro", 3000);
		emu.press(BACK);
		emu.waitInside("MenuRenderer.runChoiceMenu", 3000);
		return emu;
	}

	/** Starts a new game and waits for the first player turn of level 0. */
	static Emulator newGame() throws Exception {
		Emulator emu = toTitle();
		emu.press(OK);
		emu.confirmUntil("the first player turn", 30000, emu::idleInPlayerTurn);
		return emu;
	}

	/**
	 * Presses and releases a key, held long enough for the game's key polling to see it. Like a
	 * player, it waits first until the game has seen the key's last release: a press and release
	 * both before that would go unnoticed.
	 */
	void press(int keyCode) throws Exception {
		DisplayAccess display = readyFor(keyCode);
		display.keyPressed(keyCode);
		Thread.sleep(120);
		display.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** A tap: the release follows the press at once, most often before the game polls the keys. */
	void tap(int keyCode) throws Exception {
		DisplayAccess display = readyFor(keyCode);
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		Thread.sleep(150);
	}

	private DisplayAccess readyFor(int keyCode) throws Exception {
		Method toMask = gameClass("GameScreen").getDeclaredMethod("keyCodeToMask", int.class);
		toMask.setAccessible(true);
		int mask = (Integer) toMask.invoke(null, keyCode);
		waitUntil("the game to see the key's last release", 2000,
				() -> ((Integer) get("GameScreen", "previousKeyState") & mask) == 0);
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; ++i) {
			press(keyCode);
		}
	}

	/** Presses the key until the condition holds; returns the number of presses. */
	int pressUntil(int keyCode, int maxPresses, Condition condition) throws Exception {
		int presses = 0;
		while (!condition.holds()) {
			if (presses == maxPresses) {
				throw new AssertionError("still not there after " + maxPresses + " presses");
			}
			press(keyCode);
			Thread.sleep(200);
			++presses;
		}
		return presses;
	}

	/** Whether the game waits for a key in a message, question or pause. */
	boolean inDialog() {
		return inside("MenuRenderer.typeText") || inside("GameScreen.showDialog") || inside("GameScreen.waitForKey");
	}

	/** Whether the condition holds three times in a row, so that a passing state does not count. */
	static boolean settled(Condition condition) throws Exception {
		for (int i = 0; i < 3; ++i) {
			if (!condition.holds()) {
				return false;
			}
			Thread.sleep(40);
		}
		return true;
	}

	/** Answers every message and question with OK until the condition holds. */
	void confirmUntil(String what, long timeoutMs, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!settled(condition)) {
			if (System.currentTimeMillis() > end) {
				throw timedOut(what);
			}
			if (inDialog()) {
				press(OK);
			}
			Thread.sleep(100);
		}
	}

	/** Whether the player turn waits for map input, with no message, banner or menu open. */
	boolean idleInPlayerTurn() {
		return inside("GameMain.runPlayerTurn") && !inDialog() && !inside("GameMain.showTurnBanner")
				&& !inside("ScriptRunner.scrollCursor") && !inside("GameMain.openGameMenu")
				&& !inside("ScriptRunner.runCommands");
	}

	/** Whether the town menu waits for a key, with no shop, message or slide open. */
	boolean idleInTown() {
		return inside("GameMain.runTown") && !inDialog() && !inside("GameMain.slideInTownMenu")
				&& !inside("GameMain.slideOutTownMenu") && !inside("GameMain.slideInItemPanel")
				&& !inside("GameMain.slideOutItemPanel") && !inside("MenuRenderer.runMenu");
	}

	/**
	 * Hands a key to the level script, as the game does when a unit dies or a side is wiped out.
	 * It waits for the idle player turn with no key waiting, where the game only pops keys, and
	 * stores the key before it raises the stack top.
	 */
	void pushScriptKey(int key) throws Exception {
		Object runner = get("GameManager", "script");
		waitUntil("an idle player turn with no script key waiting", 10000,
				() -> settled(() -> idleInPlayerTurn() && (Integer) field(runner, "stackTop") == -1));
		((int[]) field(runner, "opStack"))[0] = key;
		setField(runner, "stackTop", 0);
	}

	Object map() throws Exception {
		return get("GameManager", "map");
	}

	/** Moves the map cursor cell by cell with the arrow keys. */
	void cursorTo(int x, int y) throws Exception {
		for (int steps = 0; steps < 40; ++steps) {
			int cx = (Integer) field(map(), "cursorX");
			int cy = (Integer) field(map(), "cursorY");
			if (cx == x && cy == y) {
				return;
			}
			press(cx < x ? RIGHT : cx > x ? LEFT : cy < y ? DOWN : UP);
		}
		throw new AssertionError("the cursor did not reach " + x + "," + y);
	}

	/** From the idle player turn: takes the unit at (x, y), walks it to (tx, ty) and waits for the action ring. */
	void walk(int x, int y, int tx, int ty) throws Exception {
		cursorTo(x, y);
		press(OK);
		waitInside("GameMain.moveUnit", 3000);
		cursorTo(tx, ty);
		press(OK);
		waitUntil("the action ring", 10000, () -> settled(() -> inside("GameMain.selectActionSlot")));
	}

	/** Turns the action ring from one slot to another (0 attack, 1 magic, 2 feed, 3 rest, 4 equip, 5 items) and confirms. */
	void ring(int from, int to) throws Exception {
		for (int i = 0; i < (to - from + 6) % 6; ++i) {
			press(RIGHT);
			Thread.sleep(300);
		}
		press(OK);
	}

	/** Opens the system menu on an empty cell and picks an entry (0 ends the turn). */
	void systemMenu(int x, int y, int entry) throws Exception {
		cursorTo(x, y);
		press(OK);
		waitInside("MenuRenderer.runMenu", 3000);
		press(DOWN, entry);
		press(OK);
	}

	/** The text of the message shown last. */
	String shownText() throws Exception {
		return new String((char[]) field(get("GameMain", "dialog"), "charBuffer"));
	}

	/** The units on the map after the list head, in list order. */
	java.util.List<Object> units() throws Exception {
		java.util.List<Object> units = new java.util.ArrayList<Object>();
		for (Object u = field(get("GameManager", "unitList"), "nextUnit"); u != null; u = field(u, "nextUnit")) {
			units.add(u);
		}
		return units;
	}

	/** The unit with this script id, or null. */
	Object unit(int id) throws Exception {
		for (Object u : units()) {
			if ((Byte) field(u, "unitId") == id) {
				return u;
			}
		}
		return null;
	}

	/** A number field of the unit with this script id. */
	int stat(int id, String field) throws Exception {
		Object value = field(unit(id), field);
		return value instanceof Byte ? (Byte) value : (Integer) value;
	}

	void setStat(int id, String field, Object value) throws Exception {
		setField(unit(id), field, value);
	}

	Class<?> gameClass(String name) throws ClassNotFoundException {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	Object get(String className, String field) throws Exception {
		Field f = gameClass(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	void set(String className, String field, Object value) throws Exception {
		Field f = gameClass(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object field(Object object, String field) throws Exception {
		Field f = object.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(object);
	}

	static void setField(Object object, String field, Object value) throws Exception {
		Field f = object.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(object, value);
	}

	/** The thread that runs GameMain.run(). */
	Thread gameThread() {
		if (gameThread == null) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getClassName().equals("GameMain") && e.getMethodName().equals("run")) {
						gameThread = t;
					}
				}
			}
		}
		return gameThread;
	}

	/** Whether the game thread is now inside the method, given as "Class.method". */
	boolean inside(String method) {
		Thread t = gameThread();
		if (t == null) {
			return false;
		}
		for (StackTraceElement e : t.getStackTrace()) {
			if ((e.getClassName() + "." + e.getMethodName()).equals(method)) {
				return true;
			}
		}
		return false;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds, failing with the game thread's stack after the timeout. */
	void waitUntil(String what, long timeoutMs, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw timedOut(what);
			}
			Thread.sleep(50);
		}
	}

	private AssertionError timedOut(String what) {
		StringBuilder stack = new StringBuilder();
		if (gameThread() != null) {
			for (StackTraceElement e : gameThread().getStackTrace()) {
				stack.append("\n  at ").append(e);
			}
		}
		return new AssertionError("timed out waiting for " + what + stack);
	}

	/** Waits until the game thread is inside the method ("Class.method"). */
	void waitInside(String method, long timeoutMs) throws Exception {
		waitUntil(method, timeoutMs, () -> inside(method));
	}

	/** The frame last painted on the device display, 176x208. */
	static BufferedImage frame() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return (BufferedImage) image.getImage();
	}
}
