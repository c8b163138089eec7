/*
 * Provides a single full-screen canvas that owns an off-screen image, plus static helpers for
 * frame timing, key input, random numbers and clipped drawing. Game code draws into the buffer
 * through the static graphics field, then calls repaintAndWait. That call blocks while paused,
 * then has paint composite a backdrop and the buffer at the stored offset. Key callbacks set bits
 * in keyState, and updateKeys must run once per frame so isKeyDown and its wrappers report only
 * keys newly down since the previous call. markFrameStart sets the time base that sleepFrames
 * advances.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
    public static int width;
    public static int height;
    public static int offsetX;
    public static int offsetY;
    
    public static boolean paused = false;
    
    private static GameCanvas instance = null;
    
    private Image buffer;
    
    public static Graphics graphics;
    public static Graphics backGraphics;
    
    public static Random random = new Random();
    
    /**
     * Target time for the next frame; sleepFrames adds the interval to it instead of re-reading
     * the clock, so pacing does not drift. Example: lastTime 1000, interval 50, now 1030 spins
     * until 1050; now 1070 returns at once.
     */
    private static long lastTime = 0L;
    
    public static final void markFrameStart()
    {
	lastTime = System.currentTimeMillis();
    }
    
    public static final void sleepFrames(int intervalMillis)
    {
	lastTime += intervalMillis;
	while (lastTime > System.currentTimeMillis()) 
	{
	    Thread.yield();
	}
    }
    	
    private GameCanvas(int width, int height, int tx, int ty)
    {
	setFullScreenMode(true);
	try
	{
	    buffer = Image.createImage(width, height);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	
	
	backGraphics = buffer.getGraphics();
	graphics = backGraphics;
	
	GameCanvas.width = width;
	GameCanvas.height = height;
	offsetX = tx;
	offsetY = ty;
    }
    
    
    /**
     * Only the first call's size and offsets are used; later calls return the existing canvas and
     * ignore their arguments.
     */
    public static final GameCanvas getInstance(int width, int height, int tx, int ty)
    {
	if (instance != null)
	{
	    return instance;
	}
	
	instance = new GameCanvas(width, height, tx, ty);
	
	return instance;
    }
    
    
    public final void repaintAndWait()
    {
	// Nothing is painted while the canvas is hidden; serviceRepaints makes this return only after
	// paint has run.
	while (paused) {
	    Thread.yield();
	}
	repaint();
	serviceRepaints();
    }
    
    private static Image backdrop = null;
    
    protected final void paint(Graphics g)
    {
	if (backdrop == null)
	{
	    try
	    {
		backdrop = Image.createImage("/tt.png");
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	}
	g.setColor(0);
	g.fillRect(0, 0, 200, 300);
	
	g.drawImage(backdrop, 0, 0, 0);
	
	// The backdrop is drawn a second time, 128 pixels below the buffer's top offset.
	g.drawImage(backdrop, 0, offsetY + 128, 0);
	
	g.drawImage(buffer, offsetX, offsetY, 0);
    }
    
    private static int keyState = 0;
    private static int pressedKeys = 0;
    private static int prevKeyState = 0;
    
    // Keys that went down since the previous update.
    public static final void updateKeys()
    {
	// Example: previous 0b0101, current 0b0110 gives 0b0010, the one key that newly went down;
	// held keys do not repeat.
	pressedKeys = ~prevKeyState & keyState;
	prevKeyState = keyState;
    }
    
    protected final void keyPressed(int keyCode)
    {
	int mask = keyCodeToMask(keyCode);
	keyState |= mask;
    }
    
    protected final void keyReleased(int keyCode)
    {
	int mask = keyCodeToMask(keyCode);
	// XOR with all ones gives the complement of mask, so only this key's bit is cleared.
	keyState &= (0xFFFFFFFF ^ mask);
    }
    
    public static final boolean isKeyDown(int keys)
    {
	if ((pressedKeys & keys) != 0)
	{
	    return true;
	}
	return false;
    }
    
    public static final boolean isActionPressed()
    {
	// 4095 covers bits 0 to 11, the digit, star and pound masks, but not the 4096 and 8192
	// soft-key masks.
	return isKeyDown(4095);
    }
    
    // Maps device key codes and game actions to key bit masks.
    private static int keyCodeToMask(int code)
    {
	// Negative device codes are folded to positive, so -6 is treated as 6 and maps to 16, like the
	// digit 8.
	if (code < 0)
	{
	    code = -code;
	}
	switch (code)
	{
	case 35: 
	    return 512;
	
	case 42: 
	    return 2048;
	
	case 49: 
	    return 128;
	
	case 48: 
	    return 1024;
	
	case 53: 
	    return 256;
	
	case 51: 
	    return 2;
	
	case 57: 
	    return 8;
	
	case 55: 
	    return 32;
	
	case 1: 
	case 50: 
	    return 1;
	
	case 56: 
	    return 16;
	
	case 52: 
	    return 64;
	
	case 54: 
	    return 4;
	
	case -21: 
	case 21: 
	    return 4096;
	
	case -22: 
	case 22: 
	    return 8192;
	
	case 20: 
	    return 256;
	
	case 5: 
	    return 4;
	
	case 2: 
	    return 64;
	
	case 6: 
	    return 16;
	}
	
	return 0;
    }
    
    public static boolean useAltKeys = true;
    
    public static final boolean isOkPressed()
    {
	// The flag swaps which soft-key mask means OK; isCancelPressed takes the other one plus 256.
	if (useAltKeys)
	{
	    return isKeyDown(4096);
	}
	return isKeyDown(8192);
    }
    
    public static final boolean isCancelPressed()
    {
	int flag = 0;
	int key;
	if (useAltKeys)
	{
	    key = 256|8192;
	}
	else
	{
	    key = 256|4096;
	}
	return isKeyDown(key);
    }
    
    public final void waitForAction()
    {
	updateKeys();
	while (!isActionPressed())
	{
	    updateKeys();
	    Thread.yield();
	}
	updateKeys();
    }
    
    public static final void fillScreen(int c)
    {
	graphics.setColor(c);
	graphics.fillRect(0, 0, width, height);
    }
    
    public static final int randomBetween(int a, int b)
    {
	if (b == a)
	{
	    return a;
	}
	if (b < a)
	{
	    int r = a;
	    a = b;
	    b = r;
	}
	// The unsigned shift makes the value non-negative before the modulo. Example: a=5, b=2 swaps
	// to 2..5, and r2 % 4 + 2 lies in 2..5 inclusive.
	int r2 = random.nextInt() >>> 1;
	int r3 = r2 % (b - a + 1);
	
	return r3 + a;
    }
    
    public static final void drawClipped(Graphics g, Image image, int sx, int sy, int width, int height, int mode, int x, int y, int anchor)
    {
	// 36 is BOTTOM|LEFT, so y is moved from the bottom edge to the top; the image is then drawn
	// TOP|LEFT (20), shifted by -sx,-sy so the source region falls inside the clip.
	if (anchor == 36)
	{
	    y -= height;
	}
	g.setClip(x, y, width, height);
	g.clipRect(x, y, width, height);
	g.drawImage(image, x - sx, y - sy, 20);
	g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	g.clipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }
    
    protected final void hideNotify()
    {
        paused = true;
	// Clearing held keys stops a key from staying down if its release arrives while the canvas is
	// hidden.
	keyState = 0;
    }
    
    protected final void showNotify()
    {
	paused = false;
    }
}
