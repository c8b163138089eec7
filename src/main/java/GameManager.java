/*
 * Holds the game's shared state in static fields and draws each frame from it: the tile map, a
 * linked list of units, five floor item slots and one spirit marker. Units hang off a head node
 * made in the constructor. addUnit appends at the tail, and findUnit, findUnitAt and drawAllUnits
 * walk from the node after the head. repaint layers the map and items, then the units, then
 * optionally the cursor and an info panel for the cell under the cursor. resetState clears
 * per-level data; releaseAll also drops the five pool units, which addUnit rebuilds on its next
 * call.
 */
import javax.microedition.lcdui.Image;

public final class GameManager
{
  public static boolean quit = false;
  public static byte frameDelay = 50;
  public static int level = 0;
  public static boolean battleAnims = true;
  public static boolean musicOn = true;
  public static GameScreen canvas = null;
  /**
   * Head node of the unit list, made in the constructor with a null sprite; every walk starts at
   * its nextUnit, so the head itself is never drawn or matched.
   */
  public static Unit unitList = null;
  public static ScriptRunner script = null;
  public static TileMap map = null;
  public static Actor panelSprite = null;
  public static Actor elfSprite = null;
  public static Actor unitSprite = null;
  public static Actor menuSprite = null;
  public static int turn = 0;
  public static boolean stopRequested = false;
  public static Image numberImage = null;
  public static Image arrowImage = null;
  /**
   * Parallel arrays for five floor items: slot i sits at tile (itemX[i], itemY[i]), and itemIds[i]
   * of -1 marks the slot empty.
   */
  public static int[] itemX = new int[5];
  public static int[] itemY = new int[5];
  public static int[] itemIds = new int[5];
  public static int spiritX = 0;
  public static int spiritY = 0;
  /**
   * -1 means no spirit is shown; drawWorld checks only this field before drawing at spiritX,
   * spiritY.
   */
  public static int spiritKind = -1;
  /**
   * Five units created together by the first addUnit call and released by releaseAll; they are not
   * linked into unitList.
   */
  public static Unit unitPool0 = null;
  public static Unit unitPool1 = null;
  public static Unit unitPool2 = null;
  public static Unit unitPool3 = null;
  public static Unit unitPool4 = null;
  /**
   * Counter for the spirit animation, cycling 0 to 8 across drawWorld calls.
   */
  public static byte animFrame = 0;

  /**
   * Free means within the range test, walkable per the map and not occupied by any listed unit;
   * the range test runs first, so the map and the list are only asked about coordinates that pass
   * it.
   */
  public final boolean isFreeTile(int xi, int yi)
  {
    if (xi < 0 || xi > map.width || yi < 0 || yi > map.height)
    {
      return false;
    }
    return (map.isWalkable(xi, yi)) && (findUnitAt(xi, yi) == null);
  }

  public final Unit addUnit(byte unitClass, byte team, String idStr)
  {
    Unit unit = null;

    // The pool is built on the first call after start, or after releaseAll has set unitPool0 back
    // to null.
    if (unitPool0 == null)
    {
      unitPool0 = Unit.create(unitSprite, 0);
      unitPool1 = Unit.create(unitSprite, 1);
      unitPool3 = Unit.create(unitSprite, 2);
      unitPool2 = Unit.create(unitSprite, 3);
      unitPool4 = Unit.create(unitSprite, 4);
    }
    // The id is parsed as a decimal string, so a non-numeric idStr throws NumberFormatException,
    // and the cast keeps only the low 8 bits, e.g. "300" becomes 44.
    byte id = (byte)Integer.parseInt(idStr);
    // Walks to the tail so units stay in insertion order, which is also the draw order in
    // drawAllUnits; the head node guarantees the walk starts from a non-null node.
    Unit unitListNode = unitList;
    while (unitListNode.nextUnit != null)
    {
      unitListNode = unitListNode.nextUnit;
    }
    unitListNode.nextUnit = Unit.create(unitSprite, unitClass);

    unit = unitListNode.nextUnit;
    unitListNode.nextUnit.unitId = id;
    unitListNode.nextUnit.typeId = unitClass;
    unitListNode.nextUnit.team = team;
    // The back link lets a node reach its predecessor without another walk from the head.
    unitListNode.nextUnit.prevUnit = unitListNode;

    return unit;
  }

  public final Unit findUnit(int id)
  {
    // Applies the same byte cast as addUnit, so an id of 300 finds the unit added with "300".
    // Returns null when nothing matches, and the first match wins if ids repeat.
    byte idValue = (byte)id;
    Unit result = unitList.nextUnit;
    while (result != null && result.unitId != idValue)
    {
      result = result.nextUnit;
    }
    return result;
  }

  /**
   * Returns the first unit in list order standing on the cell, or null; isFreeTile, drawInfoPanel
   * and the cursor marker rely on this.
   */
  public final Unit findUnitAt(int xi, int yi)
  {
    Unit result = unitList.nextUnit;
    while (result != null)
    {
      if (result.x == xi && result.y == yi)
      {
        return result;
      }
      result = result.nextUnit;
    }
    return null;
  }

  public final void drawWorld()
  {
    // The map goes down first so items and the spirit appear over it.
    map.render(GameScreen.currentGraphics);
    int screenX = 0;

    // Five floor item slots. A slot with item id -1 is unused, and a used one is drawn only inside
    // the 0..144 visible range.
    for (int i = 0; i < 5; i++)
    {
      elfSprite.setAnimation(1, true);
      if (itemIds[i] != -1)
      {
        // Tile offset from the view's top-left times 24 pixels, e.g. itemX 5 with viewX 2 gives
        // 72.
        screenX = (itemX[i] - map.viewX) * 24;
        int screenY = (itemY[i] - map.viewY) * 24;
        if (screenX >= 0 && screenY >= 0 && screenX <= 144 && screenY <= 144)
        {
          elfSprite.draw(GameScreen.currentGraphics, screenX, screenY);
        }
      }
    }
    if (spiritKind != -1)
    {
      elfSprite.setAnimation(0, true);
      // The frame advances only while animFrame is 5 to 8, so the sprite moves on four of every
      // nine calls.
      if (animFrame > 4)
      {
        elfSprite.advanceFrame();
      }
      animFrame++;
      if (animFrame > 8)
      {
        animFrame = 0;
      }
      // The spirit is drawn without a visibility check.
      screenX = (spiritX - map.viewX) * 24;
      int spiritScreenY = (spiritY - map.viewY) * 24;

      elfSprite.draw(GameScreen.currentGraphics, screenX, spiritScreenY);
    }
  }

  /* 绘制地图与单位 */
  public final void repaint(boolean showCursor)
  {
    // 画地图
    drawWorld();
    // 画单位
    drawAllUnits();
    // Cursor and panel are drawn last so they overlay the units and the map.
    if (showCursor)
    {
      // 画选中标记
      map.drawCursor(GameScreen.currentGraphics);
      drawInfoPanel();
    }
  }

  /* 绘制状态信息框 */
  public final void drawInfoPanel()
  {
    int tilePanelY = 0;
    int unitPanelX = 0;
    int unitPanelY = 0;
    int tilePanelX = 0;

    // The cursor's position within the view, in tiles, places the panels. In the left four columns
    // both panels shift right (unit panel to x 50, tile panel to x 100). In the top four rows the
    // unit panel goes to y 168 and the tile panel to y 30; otherwise the unit panel is at y 40 and
    // the tile panel at y 168.
    int xi = map.cursorX - map.viewX;
    int yi = map.cursorY - map.viewY;
    if (xi <= 3)
    {
      unitPanelX = 50;
      tilePanelX = 100;
    }
    if (yi <= 3)
    {
      unitPanelY = 168;
      tilePanelY = 30;
    }
    else
    {
      unitPanelY = 40;
      tilePanelY = 168;
    }
    Unit unit;
    if ((unit = findUnitAt(map.cursorX, map.cursorY)) != null)
    {
      panelSprite.setAnimation(0, true);
      // Panel y values are bottom edges; everything in a panel is drawn above them at negative
      // offsets.
      GameMain.drawBufferRegion(unitPanelX + 5, unitPanelY - 35, 109, 31);
      panelSprite.draw(GameScreen.currentGraphics, unitPanelX, unitPanelY);
      Unit.wordSprite.setAnimation(unit.typeId, true);
      Unit.wordSprite.draw(GameScreen.currentGraphics, unitPanelX + 28, unitPanelY - 21);
      GameScreen.currentGraphics.setColor(0xffffff);
      if (unit.maxHp != 0)
      {
        // Fixed-point scaling maps full hp to about 87 pixels: maxHp 40 gives 87000/40 = 2175, and
        // hp 20 gives 20*2175/1000 = 43. The maxHp check avoids dividing by zero.
        int widthNumerator = 87000 / unit.maxHp;
        int widthValue = unit.hp * widthNumerator / 1000;
        GameScreen.currentGraphics.setColor(228, 34, 114);
        GameScreen.currentGraphics.drawLine(unitPanelX + 10, unitPanelY - 20, unitPanelX + widthValue + 8, unitPanelY - 20);
        GameScreen.currentGraphics.drawLine(unitPanelX + 9, unitPanelY - 18, unitPanelX + widthValue + 10, unitPanelY - 18);
        GameScreen.currentGraphics.drawLine(unitPanelX + 9, unitPanelY - 17, unitPanelX + widthValue + 10, unitPanelY - 17);
        GameScreen.currentGraphics.drawLine(unitPanelX + 9, unitPanelY - 16, unitPanelX + widthValue + 10, unitPanelY - 16);
        GameScreen.currentGraphics.drawLine(unitPanelX + 10, unitPanelY - 15, unitPanelX + widthValue + 8, unitPanelY - 15);
        GameScreen.currentGraphics.setColor(-1);
        GameScreen.currentGraphics.drawLine(unitPanelX + 9, unitPanelY - 19, unitPanelX + widthValue + 10, unitPanelY - 19);
      }
      if (unit.maxMagic != 0)
      {
        // Magic uses the same scaling as hp, drawn eight pixels lower.
        int widthNumerator = 87000 / unit.maxMagic;
        int widthValue = unit.magic * widthNumerator / 1000;
        GameScreen.currentGraphics.setColor(46, 231, 250);
        GameScreen.currentGraphics.drawLine(unitPanelX + 10, unitPanelY - 12, unitPanelX + widthValue + 8, unitPanelY - 12);
        GameScreen.currentGraphics.drawLine(unitPanelX + 9, unitPanelY - 10, unitPanelX + widthValue + 10, unitPanelY - 10);
        GameScreen.currentGraphics.drawLine(unitPanelX + 9, unitPanelY - 9, unitPanelX + widthValue + 10, unitPanelY - 9);
        GameScreen.currentGraphics.drawLine(unitPanelX + 9, unitPanelY - 8, unitPanelX + widthValue + 10, unitPanelY - 8);
        GameScreen.currentGraphics.drawLine(unitPanelX + 10, unitPanelY - 7, unitPanelX + widthValue + 8, unitPanelY - 7);
        GameScreen.currentGraphics.setColor(-1);
        GameScreen.currentGraphics.drawLine(unitPanelX + 9, unitPanelY - 11, unitPanelX + widthValue + 10, unitPanelY - 11);
      }
    }
    else
    {
      // With no unit under the cursor, the tile panel always sits at y 168.
      tilePanelY = 168;
    }

    GameMain.drawBufferRegion(tilePanelX + 30, tilePanelY - 27, 33, 24);
    map.drawTileAt(GameScreen.currentGraphics, map.cursorX, map.cursorY, tilePanelX + 3, tilePanelY - 27);
    panelSprite.setAnimation(1, true);
    panelSprite.draw(GameScreen.currentGraphics, tilePanelX, tilePanelY);
    // The sign of the tile kind picks a 10-pixel column of arrowImage: 0 for positive, 10 for
    // negative, 20 for zero. The magnitude picks the icons: zero draws one at x+45, 5 to 9 one at
    // x+42, 10 to 19 two at x+42 and x+47, and 20 or more three. Example: -12 draws two icons from
    // column 10.
    int kindArrowOffset = 0;
    int tileKind;
    if ((tileKind = map.getTileKind(map.cursorX, map.cursorY)) < 0)
    {
      kindArrowOffset = 10;
    }
    else if (tileKind == 0)
    {
      kindArrowOffset = 20;
    }
    if (GameMain.abs(tileKind) == 0)
    {
      GameScreen.currentGraphics.drawRegion(arrowImage, kindArrowOffset, 0, 10, 12, 0, tilePanelX + 45, tilePanelY - 27, 0);
    }
    if (GameMain.abs(tileKind) >= 5)
    {
      GameScreen.currentGraphics.drawRegion(arrowImage, kindArrowOffset, 0, 10, 12, 0, tilePanelX + 42, tilePanelY - 27, 0);
    }
    if (GameMain.abs(tileKind) >= 10)
    {
      GameScreen.currentGraphics.drawRegion(arrowImage, kindArrowOffset, 0, 10, 12, 0, tilePanelX + 47, tilePanelY - 27, 0);
    }
    if (GameMain.abs(tileKind) >= 20)
    {
      GameScreen.currentGraphics.drawRegion(arrowImage, kindArrowOffset, 0, 10, 12, 0, tilePanelX + 52, tilePanelY - 27, 0);
    }
    // The tile frame value is shown the same way, one row lower at y-15.
    int frameArrowOffset = 0;
    int tileFrame;
    if ((tileFrame = map.getTileFrame(map.cursorX, map.cursorY)) < 0)
    {
      frameArrowOffset = 10;
    }
    else if (tileFrame == 0)
    {
      frameArrowOffset = 20;
    }
    if (GameMain.abs(tileFrame) == 0)
    {
      GameScreen.currentGraphics.drawRegion(arrowImage, frameArrowOffset, 0, 10, 12, 0, tilePanelX + 45, tilePanelY - 15, 0);
    }
    if (GameMain.abs(tileFrame) >= 5)
    {
      GameScreen.currentGraphics.drawRegion(arrowImage, frameArrowOffset, 0, 10, 12, 0, tilePanelX + 42, tilePanelY - 15, 0);
    }
    if (GameMain.abs(tileFrame) >= 10)
    {
      GameScreen.currentGraphics.drawRegion(arrowImage, frameArrowOffset, 0, 10, 12, 0, tilePanelX + 47, tilePanelY - 15, 0);
    }
    if (GameMain.abs(tileFrame) >= 20)
    {
      GameScreen.currentGraphics.drawRegion(arrowImage, frameArrowOffset, 0, 10, 12, 0, tilePanelX + 52, tilePanelY - 15, 0);
    }
  }

  /* 绘制所有单位 */
  public final void drawAllUnits()
  {
    // Starts at the first real unit; later units paint over earlier ones where they overlap.
    Unit listNode = unitList.nextUnit;
    while (listNode != null)
    {
      listNode.draw(GameScreen.currentGraphics);
      listNode = listNode.nextUnit;
    }
  }

  public GameManager(GameScreen screen)
  {
    canvas = screen;
    unitList = Unit.create(null, 0);
    // If either image fails to load, the stack trace is printed and construction continues with
    // that image left null.
    try
    {
      numberImage = Image.createImage("/number.png");
      arrowImage = Image.createImage("/arrow.png");
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    script = ScriptRunner.getInstance(this);
    map = new TileMap();
    elfSprite = new Actor("elf");
  }

  public final void resetState()
  {
    for (int i = 0; i < 5; i++)
    {
      itemX[i] = 0;
      itemY[i] = 0;
      itemIds[i] = -1;
    }
    spiritKind = -1;
    turn = 0;
    script.clearAll();
    Unit poolNode = unitList.nextUnit;
    while (poolNode != null)
    {
      // The next link is saved before release, so the walk continues from that saved reference.
      Unit listNode = poolNode;
      poolNode = poolNode.nextUnit;
      listNode.release();
    }
  }

  public final void releaseAll()
  {
    resetState();
    level = 0;

    if (unitPool0 != null)
    {
      unitPool0.release();
    }
    if (unitPool1 != null)
    {
      unitPool1.release();
    }
    if (unitPool2 != null)
    {
      unitPool2.release();
    }
    if (unitPool3 != null)
    {
      unitPool3.release();
    }
    if (unitPool4 != null)
    {
      unitPool4.release();
    }

    // Nulling the pool makes the next addUnit rebuild it.
    unitPool0 = null;
    unitPool1 = null;
    unitPool2 = null;
    unitPool3 = null;
    unitPool4 = null;
  }

  public static final void drawNumber(int value, int x, int y)
  {
    // Row 0 of the strip holds the glyphs used for positive values and row 9 those for zero or
    // negative values; each glyph is 7x9. The glyph at column 10 comes first, then three digits.
    // Example: -57 draws from row 9 column 10, then 0, 5 and 7.
    int digitHeight = value > 0 ? 0 : 9;
    int absValue = GameMain.abs(value);
    int hundreds = absValue / 100;
    int tens = absValue / 10 % 10;
    int ones = absValue % 10;
    GameScreen.currentGraphics.drawRegion(numberImage, 10 * 7, digitHeight, 7, 9, 0, x + 0, y, 0);
    GameScreen.currentGraphics.drawRegion(numberImage, hundreds * 7, digitHeight, 7, 9, 0, x + 7, y, 0);
    GameScreen.currentGraphics.drawRegion(numberImage, tens * 7, digitHeight, 7, 9, 0, x + 14, y, 0);
    GameScreen.currentGraphics.drawRegion(numberImage, ones * 7, digitHeight, 7, 9, 0, x + 21, y, 0);
  }
}
