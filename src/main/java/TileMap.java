/*
 * Loads one level's grid of 24-pixel tiles from /o.bin and draws it through a cached 168x168 image
 * holding the visible window. loadLevel picks one of three terrain sheets and sets terrainType,
 * decodes each cell byte into a tile id and two flip flags, then calls redraw. render repaints the
 * cache only when viewX or viewY has changed since the last redraw, then blits it; paintTileAt
 * updates a single cell. terrainType selects which ConstantTables arrays the cost, kind, frame and
 * property lookups read. moveCursor, scrollView and clampView keep the cursor and the view inside
 * the grid. loadLevel must run before anything reads tileIds or mapImage.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  /* 标记 */
  private Actor marker = null;

  /* 图块 */
  private Image terrainImage = null;
  /* 地图图片 */
  private Image mapImage = null;
  /* 底纹Graphics */
  private Graphics cacheGraphics = null;
  /* 当前是哪种地图图块 */
  private byte terrainType = 0;
  /* 直接操作图块用的DirectGraphics */
  private DirectGraphics directGraphics = null;
  /* 图块缓存 */
  private Image tileBuffer;

  /* 地图数据 */
  /* 每格的地图图块下标 */
  public byte[] tileIds;
  /* 每格需要左右翻转 */
  public boolean[] flippedH;
  /* 每格需要上下翻转 */
  public boolean[] flippedV;

  /* 显示在窗口坐标 */
  public int viewX = 0;
  public int viewY = 0;
  /* 最近的显示坐标，用于比较坐标是否发生变化以决定是否重绘 */
  private int lastViewX = 0;
  /**
   * render compares the view against these and repaints only on a change, so a tile edit without a
   * view change needs paintTileAt or redraw.
   */
  private int lastViewY = 0;

  /* 坐标位置数据，单位 瓦 */
  public int height;
  /**
   * Width in tiles; cell (x, y) lives at index y*width+x in tileIds, flippedH and flippedV.
   */
  public int width;
  /**
   * Cursor in map tiles, kept within 0..width-1 and 0..height-1 by moveCursor.
   */
  public int cursorX = 0;
  public int cursorY = 0;

  /* 地图存放于 /o.bin 中 */
  public final void loadLevel(int map)
  {
    // The scratch tile buffer, its DirectGraphics and the marker are created on the first load
    // only and reused afterwards.
    if (tileBuffer == null)
    {
      tileBuffer = Image.createImage(24, 24);
      cacheGraphics = tileBuffer.getGraphics();
      directGraphics = DirectUtils.getDirectGraphics(cacheGraphics);

      /* 创建选中标记 */
      marker = new Actor("mark");
    }

    // 把 图块图片 设为null
    terrainImage = null;
    // 把 地图图片 设为null
    mapImage = null;

    // 把 每格的地图图块下标 设为null
    tileIds = null;
    // 把 每格需要左右翻转 设为null
    flippedH = null;
    // 把 每格需要上下翻转 设为null
    flippedV = null;

    // 把 显示在窗口坐标 归零
    viewX = 0;
    viewY = 0;

    // 把 地图高度 设为0
    this.height = 0;
    // 把 地图宽度 设为0
    this.width = 0;
    // 归零光标坐标
    cursorX = 0;
    cursorY = 0;

    terrainImage = null;

    GameMain.pauseBriefly();

    DataInputStream input = null;
    try
    {
      // Level numbers map to three sheets: 0, 1, 2, 5, 6, 7 and 9 use terrainType 0, 3 and 4 use
      // 1, and all others use 2. clearSpecialTiles applies the same grouping to GameManager.level.
      if (map == 0 || map == 1 || map == 2 || map == 5 || map == 6 || map == 7 || map == 9)
      {
        terrainImage = Image.createImage("/xuedi.png");
        // 地形设为 雪地
        terrainType = 0;
      }
      else if (map == 3 || map == 4)
      {
        terrainImage = Image.createImage("/dixiacheng.png");
        // 地形设为 地下城
        terrainType = 1;
      }
      else
      {
        terrainImage = Image.createImage("/caodi.png");
        // 地形设为 草地
        terrainType = 2;
      }
      String path = "/o.bin";
      input = new DataInputStream(path.getClass()
            .getResourceAsStream(path));

      /* 跳过前12字节 */
      input.readInt();
      input.readInt();
      input.readInt();

      input.readShort();

      /* 读取偏移数量 */
      int mapCount = input.readUnsignedShort();
      /* 准备存放各地图偏移指针 */
      int[] mapOffsets = new int[mapCount];

      for (int u = 0; u < mapCount; u++)
      {
        /* 读取每一张地图的偏移指针 */
        mapOffsets[u] = input.readInt();
      }

      /* 指针下移到正确为止 */
      if (map > 0)
      {
        // Offsets are counted from the byte after the table. Map 0 needs no skip, and map n skips
        // mapOffsets[n - 1] bytes.
        input.skip(mapOffsets[map - 1]);
      }

      /* 跳过此数据 */
      input.readUnsignedByte();
      /* readUnsignedByte 地图的宽度 */
      this.width = input.readUnsignedByte();
      /* readUnsignedByte 地图的高度 */
      this.height = input.readUnsignedByte();

      /* 跳过此数据 */
      input.readUnsignedByte();
      /* 跳过此数据 */
      input.readUnsignedByte();

      /* 准备存放地图各格图块下标数据 */
      tileIds = new byte[this.width * this.height];
      /* 准备存放地图各格是否要左右翻转 */
      flippedH = new boolean[this.width * this.height];
      /* 准备存放地图各格是否要上下翻转 */
      flippedV = new boolean[this.width * this.height];
      
      // Each byte keeps its flags in bits 6 and 7 and the tile id in its low 6 bits, so decoded
      // ids range from 0 to 63.
      for (int p = 0; p < this.tileIds.length; p++)
      {
        /* 读取每格数据，高两位为翻转标记，低6位为图块下标 */
        this.tileIds[p] = input.readByte();
        // 把 地图是否左右翻转标记 设为false
        this.flippedH[p] = false;

        // Bit 6 (64) sets flippedH and bit 7 (128) flippedV. Bit 7 still tests nonzero when the
        // signed byte is negative.
        if ((tileIds[p] & 64) != 0)
        {
          // 把 地图是否左右翻转标记 设为true
          this.flippedH[p] = true;
        }

        if ((tileIds[p] & 128) != 0)
        {
          // 把 地图是否上下翻转标记 设为true
          this.flippedV[p] = true;
        }
        // Masking drops both flag bits, e.g. a byte of -59 (0xC5) sets both flags and leaves id 5.
        tileIds[p] = (byte)(tileIds[p] & 63);
      }
    }
    catch (Exception exception)
    {
      // A read failure is only printed. The stream is still closed below and redraw still runs,
      // using whatever width, height and arrays had been set before the failure.
      exception.printStackTrace();
    }
    try
    {
      if (input != null)
      {
        input.close();
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    // Painting the new level here also stores the reset view as the last one, so the first render
    // does not paint again.
    redraw();
  }


  public final void redraw()
  {
    // Flip flags on the special tiles are cleared before painting, so those cells always draw
    // unflipped.
    clearSpecialTiles();

    // Recording the view here is what lets render skip repaints until the view moves.
    lastViewX = viewX;
    lastViewY = viewY;

    try
    {
      if (mapImage == null)
      {
        // The cache image and its Graphics, kept in the static sharedGraphics, are made once and
        // reused across levels.
        mapImage = Image.createImage(168, 168);
        sharedGraphics = mapImage.getGraphics();
      }

      for (int yi = 0; yi < this.height; yi++)
      {
        for (int xi = 0; xi < this.width; xi++)
        {
          // Only cells from the view corner to view+7 on each axis are painted; drawTile subtracts
          // the view, so the corner cell lands at pixel 0.
          if (yi >= viewY && yi <= viewY + 7 && xi >= viewX && xi <= viewX + 7)
          {
            int tileIndex = yi * this.width + xi;
            int tileOffset = this.tileIds[tileIndex] * 24;
            drawTile(sharedGraphics, xi * 24, yi * 24, this.flippedH[tileIndex], this.flippedV[tileIndex], tileOffset);
          }
        }
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Clears both flip flags on cells holding this terrain's special ids (31/34, 24, or 30/32) over
   * the whole map.
   */
  public final void clearSpecialTiles()
  {
    int tileId = 0;
    int altTileId = 0;
    // The special ids are chosen from GameManager.level, not from terrainType.
    int level = GameManager.level;
    if (level == 0 || level == 1 || level == 2 || level == 5 || level == 6 || level == 7 || level == 9)
    {
      tileId = 31;
      altTileId = 34;
    }
    else if (level == 3 || level == 4)
    {
      tileId = 24;
      altTileId = 24;
    }
    else
    {
      tileId = 30;
      altTileId = 32;
    }

    for (int cell = 0; cell < this.width * this.height; cell++)
    {
      if (tileId == this.tileIds[cell] || altTileId == this.tileIds[cell])
      {
        // 把 地图是否左右翻转标记 设为false
        this.flippedH[cell] = false;
        // 把 地图是否上下翻转标记 设为false
        this.flippedV[cell] = false;
      }
    }
  }

  /**
   * x and y are map tiles; drawTile subtracts the current view, so the cell lands inside the cache
   * only while it is in view.
   */
  public final void paintTileAt(int x, int y)
  {
    int cell = y * width + x;
    int tileOffset = tileIds[cell] * 24;
    drawTile(mapImage.getGraphics(),
             x * 24,//计算瓦片的x偏移
             y * 24,//计算瓦片的y偏移
             flippedH[cell],//是否需要左右翻转
             flippedV[cell],//是否需要上下翻转
             tileOffset);//计算瓦片图形在整个瓦片图中的偏移
  }

  /**
   * Out-of-grid coordinates return 99. Otherwise the cell's id indexes the move-cost table for the
   * current terrain; on terrainType 1, for example, it reads dungeonMoveCosts. A terrainType
   * outside 0 to 2 gives 0.
   */
  public final int getTileCode(int x, int y)
  {
    if (x < 0 || y < 0 || x >= width || y >= height)
    {
      return 99;
    }
    if (y * width + x >= width * height || y * width + x < 0)
    {
      return 99;
    }

    int code = 0;

    if (terrainType == 0)
    {
      code = ConstantTables.snowMoveCosts[tileIds[y * width + x]];
    }
    else if (terrainType == 1)
    {
      code = ConstantTables.dungeonMoveCosts[tileIds[y * width + x]];
    }
    else if (terrainType == 2)
    {
      code = ConstantTables.grassMoveCosts[tileIds[y * width + x]];
    }
    return code;
  }

  /**
   * Cells past the right or bottom edge return false. Negative ids also count as not walkable.
   */
  public final boolean isWalkable(int xi, int yi)
  {
    // Only the upper bounds are tested here, so callers reject negative coordinates themselves, as
    // GameManager.isFreeTile does.
    if (xi >= this.width || yi >= this.height)
    {
      return false;
    }
    if (this.tileIds[yi * this.width + xi] > -1)
    {
      return true;
    }
    return false;
  }

  /**
   * 释放地图数据、选中标记和图块图片。
   */
  public final void release()
  {
    // A null grid means nothing is loaded, so repeated calls return at once.
    if (tileIds == null)
    {
      return;
    }
    tileIds = null;
    flippedH = null;
    flippedV = null;
    if (marker != null)
    {
      marker.release();
    }
    marker = null;
    terrainImage = null;

    cacheGraphics = null;
    tileBuffer = null;

    GameMain.pauseBriefly();
  }

  /**
   * 限定屏幕窗口坐标在最大范围以内
   */
  public final void clampView()
  {
    // Keeps a 7-tile window inside the map; for example, width 20 caps viewX at 13.
    if (viewX < 0)
    {
      viewX = 0;
    }
    if (viewY < 0)
    {
      viewY = 0;
    }
    if (viewX + 7 > width)
    {
      viewX = width - 7;
    }
    if (viewY + 7 > height)
    {
      viewY = height - 7;
    }
  }

  /* 传入增量改变光标位置 */
  public final void moveCursor(int addX, int addY)
  {
    cursorX += addX;
    cursorY += addY;
    if (cursorX < 0)
    {
      cursorX = 0;
    }
    if (cursorY < 0)
    {
      cursorY = 0;
    }
    if (cursorX > width - 1)
    {
      cursorX = width - 1;
    }
    if (cursorY > height - 1)
    {
      cursorY = height - 1;
    }

    // After clamping, the view scrolls one tile toward the cursor when the cursor is under 2 tiles
    // from the view's left or top edge, or more than 4 tiles past it. Example: viewX 3 and cursor
    // 4 give xDiff 1, so scrollView(-1, 0) sets viewX to 2. Each call scrolls at most one tile per
    // axis.
    int xDiff = cursorX - viewX;
    // 查看差值是否要改变视角位置
    int yDiff = cursorY - viewY;
    if (xDiff < 2)
    {
      // 改变视角位置
      scrollView(-1, 0);
    }
    if (yDiff < 2)
    {
      // 改变视角位置
      scrollView(0, -1);
    }
    if (xDiff > 4)
    {
      // 改变视角位置
      scrollView(1, 0);
    }
    if (yDiff > 4)
    {
      // 改变视角位置
      scrollView(0, 1);
    }
  }

  public final int getTileKind(int x, int y)
  {
    // No bounds check is made; drawInfoPanel passes the cursor, which moveCursor keeps in the
    // grid. An unknown terrainType returns -1.
    if (terrainType == 0)
    {
      return ConstantTables.snowTileKinds[tileIds[y * width + x]];
    }
    if (terrainType == 1)
    {
      return ConstantTables.dungeonTileKinds[tileIds[y * width + x]];
    }
    if (terrainType == 2)
    {
      return ConstantTables.grassTileKinds[tileIds[y * width + x]];
    }
    return -1;
  }

  public final int getTileFrame(int x, int y)
  {
    // Same lookup as getTileKind, but on the frame tables; drawInfoPanel shows both values.
    if (terrainType == 0)
    {
      return ConstantTables.snowTileFrames[tileIds[y * width + x]];
    }
    if (terrainType == 1)
    {
      return ConstantTables.dungeonTileFrames[tileIds[y * width + x]];
    }
    if (terrainType == 2)
    {
      return ConstantTables.grassTileFrames[tileIds[y * width + x]];
    }
    return -1;
  }

  public final int getTileProperty(int property, int index)
  {
    // index is the flat cell index y*width+x. property 1, 2 or 3 picks the table; any other
    // property, or an unknown terrainType, returns -1.
    byte tileId = tileIds[index];
    if (property == 1)
    {
      if (terrainType == 0)
      {
        return ConstantTables.snowTerrainChange1[tileId];
      }
      if (terrainType == 1)
      {
        return ConstantTables.dungeonTerrainChange1[tileId];
      }
      if (terrainType == 2)
      {
        return ConstantTables.grassTerrainChange1[tileId];
      }
    }
    else if (property == 2)
    {
      if (terrainType == 0)
      {
        return ConstantTables.snowTerrainChange2[tileId];
      }
      if (terrainType == 1)
      {
        return ConstantTables.dungeonTerrainChange2[tileId];
      }
      if (terrainType == 2)
      {
        return ConstantTables.grassTerrainChange2[tileId];
      }
    }
    else if (property == 3)
    {
      if (terrainType == 0)
      {
        return ConstantTables.snowTerrainChange3[tileId];
      }
      if (terrainType == 1)
      {
        return ConstantTables.dungeonTerrainChange3[tileId];
      }
      if (terrainType == 2)
      {
        return ConstantTables.grassTerrainChange3[tileId];
      }
    }
    return -1;
  }

  /**
   * 按增量移动视角，并限定在地图范围以内
   */
  public final void scrollView(int viewOffsetX, int viewOffsetY)
  {
    // Applies the delta, then clamps as clampView does.
    viewX += viewOffsetX;
    viewY += viewOffsetY;
    if (viewX < 0)
    {
      viewX = 0;
    }
    if (viewY < 0)
    {
      viewY = 0;
    }
    if (viewX + 7 > this.width)
    {
      viewX = this.width - 7;
    }
    if (viewY + 7 > this.height)
    {
      viewY = this.height - 7;
    }
  }

  /**
   * 绘制地图
   * @param graphics 画笔
   */
  public final void render(Graphics graphics)
  {
    // The cache is repainted only when the view has moved since the last redraw.
    if (lastViewX != viewX || lastViewY != viewY)
    {
      redraw();
    }

    graphics.drawImage(this.mapImage, 0, 0, 0);
  }

  /**
   * Graphics of mapImage, assigned on the first redraw and used by redraw to paint tiles.
   */
  static Graphics sharedGraphics = null;

  /**
   * 绘制图块
   * @param graphics 画笔
   * @param x 在地图上的x
   * @param y 在地图上的y
   * @param flipH 是否左右翻转
   * @param flipV 是否上下翻转
   * @param offset 图块在图块图中的x偏移
   */
  public final void drawTile(Graphics graphics, int x, int y, boolean flipH, boolean flipV, int offset)
  {
    // Converts map pixels into cache pixels by removing the view offset.
    x -= viewX * 24;
    y -= viewY * 24;
    int sourceX = offset;
    if (flipH)
    {
      // Flipping the whole sheet horizontally mirrors tile positions, so a tile at offset lands at
      // sheet width minus offset minus 24: a 240-pixel sheet with offset 48 gives sourceX 168.
      sourceX = terrainImage.getWidth() - offset - 24;
    }
    if (flipH || flipV)
    {
      // The whole sheet is drawn into the 24x24 buffer, shifted left by sourceX, so only the
      // wanted tile falls inside it.
      directGraphics.drawImage(terrainImage, -sourceX, 0, Graphics.TOP | Graphics.LEFT, SpriteSheet.flipFlags(flipH, flipV));
      // tileBuffer is shared scratch space, so it is copied out before the next flipped tile
      // overwrites it.
      graphics.drawImage(tileBuffer, x, y, 0);
    }
    else
    {
      // Unflipped tiles are copied straight from the sheet without using the buffer.
      graphics.drawRegion(terrainImage, offset, 0, 24, 24, 0, x, y, 0);
    }
  }

  public final void drawCursor(Graphics g)
  {
    int xi = cursorX;
    int yi = cursorY;
    // The marker uses animation 0 over an empty cell, 2 over a team 1 unit and 1 over a team 0 or
    // 3 unit; any other team keeps the previous animation.
    Unit u = GameMain.manager.findUnitAt(xi, yi);
    int x = (xi - viewX) * 24;
    int y = (yi - viewY) * 24;
    if (x >= 0 && y >= 0 && x <= 144 && y <= 144)
    {
      // The animation is set only when it differs from animIndex, and only while the cursor is
      // inside the 0..144 pixel window; the marker is drawn and advanced either way.
      if (u == null && marker.animIndex != 0)
      {
        marker.setAnimation(0, true);
      }
      else if (u != null && u.team == 1 && marker.animIndex != 2)
      {
        marker.setAnimation(2, true);
      }
      else if (u != null && (u.team == 0 || u.team == 3) && marker.animIndex != 1)
      {
        marker.setAnimation(1, true);
      }
    }
    marker.draw(g, x, y);
    marker.advanceFrame();
  }

  /**
   * Uses the same flip handling as drawTile, but at a screen position given directly and with no
   * view offset; drawInfoPanel uses it for the tile panel.
   */
  public final void drawTileAt(Graphics graphics, int tileX, int tileY, int screenX, int screenY)
  {
    boolean flipH = flippedH[tileY * width + tileX];
    boolean flipV = flippedV[tileY * width + tileX];
    int offset = tileIds[tileY * width + tileX] * 24;

    int sourceX = offset;
    if (flipH)
    {
      sourceX = terrainImage.getWidth() - offset - 24;
    }
    if (flipH || flipV)
    {
      directGraphics.drawImage(terrainImage, -sourceX, 0, Graphics.TOP | Graphics.LEFT, SpriteSheet.flipFlags(flipH, flipV));
      graphics.drawImage(tileBuffer, screenX, screenY, 0);
    }
    else
    {
      graphics.drawRegion(terrainImage, offset, 0, 24, 24, 0, screenX, screenY, 0);
    }
  }
}
