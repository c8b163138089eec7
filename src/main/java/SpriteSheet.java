/*
 * Loads a binary sprite description, pairs it with a PNG image named after it, and draws frames
 * built from pieces of that image. load fills flat source rectangles, frames made of pieces that
 * point at those rectangles with flags and offsets, and the public animation tables; drawSprite
 * needs load to have run first. drawSprite clips to each piece and offsets the whole image so that
 * only the piece's rectangle shows, mirroring through flipFlags. release drops every table and the
 * image, so the next load reads the image again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

   private Image image;
   private short imageWidth;
   private short imageHeight;
   /**
    * Four shorts per rectangle: x, y, width, height. A piece's rectangle index is multiplied by 4
    * to reach them.
    */
   private short[] sourceRects;
   /**
    * For each frame, four shorts per piece: rectangle index, flip flags (bit 0 mirrors
    * horizontally, bit 1 vertically), x offset and y offset.
    */
   private short[][] frames;
   public short[][] animations;
   /**
    * Two entries per animation, taken from the high byte of two signed shorts.
    */
   public short[] animationOffsets;

   /**
    * Rectangles are four ints each, truncated to short. Frames hold four 16-bit values per piece,
    * followed by the animations. The counts of frames, pieces and animations are single unsigned
    * bytes, so each is at most 255. The image is kept across loads and only read again after
    * release.
    */
   public final void load(DataInputStream stream, String name) throws Exception {
      stream.skipBytes(2);
      stream.skipBytes(2);
      if(this.image == null) {
         this.image = Image.createImage("/" + name + ".png");
      }

      // The size is read again on every load, even when the image was kept.
      this.imageWidth = (short)this.image.getWidth();
      this.imageHeight = (short)this.image.getHeight();
      int rectCount = stream.readInt();
      this.sourceRects = new short[rectCount * 4];

      for(int rect = 0; rect < rectCount; ++rect) {
         this.sourceRects[rect * 4] = (short)stream.readInt();
         this.sourceRects[rect * 4 + 1] = (short)stream.readInt();
         this.sourceRects[rect * 4 + 2] = (short)stream.readInt();
         this.sourceRects[rect * 4 + 3] = (short)stream.readInt();
      }

      int frameCount = stream.readUnsignedByte();
      this.frames = new short[frameCount][];

      for(int frame = 0; frame < frameCount; ++frame) {
         stream.skipBytes(2);
         int pieceCount = stream.readUnsignedByte();
         this.frames[frame] = new short[pieceCount * 4];

         for(int k = 0; k < pieceCount * 4; ++k) {
            // Values are read unsigned but stored in signed shorts, so values of 32768 and up
            // become negative; drawSprite adds the offsets as signed values and masks the first
            // two back with 0xffff.
            this.frames[frame][k] = (short)stream.readUnsignedShort();
         }
      }

      int animationCount = stream.readUnsignedByte();
      this.animations = new short[animationCount][];
      this.animationOffsets = new short[animationCount * 2];

      for(int animation = 0; animation < animationCount; ++animation) {
         stream.skipBytes(1);
         int frameCodeCount = stream.readUnsignedByte();
         this.animations[animation] = new short[frameCodeCount];

         for(int k = 0; k < frameCodeCount; ++k) {
            int low = stream.readUnsignedByte();
            int high = stream.readUnsignedByte();
            // Low byte first: bytes 52 then 1 give (1 << 8) + 52 = 308.
            this.animations[animation][k] = (short)((high << 8) + low);
         }

         // readShort followed by >> 8 keeps the signed high byte: 0xFE00 reads as -512 and becomes
         // -2.
         this.animationOffsets[animation * 2] = (short)(stream.readShort() >> 8);
         this.animationOffsets[animation * 2 + 1] = (short)(stream.readShort() >> 8);
      }

   }

   public final void release() {
      this.image = null;
      this.animations = null;
      this.frames = null;
      this.sourceRects = null;
      this.animationOffsets = null;
   }

   public final void drawSprite(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame) {
      short[] pieces = this.frames[frame];

      for(int p = 0; p < pieces.length; p += 4) {
         int rectIndex = (pieces[p] & 0xffff) << 2;
         int pieceFlags = pieces[p + 1] & 0xffff;
         short srcX = this.sourceRects[rectIndex];
         short srcY = this.sourceRects[rectIndex + 1];
         short srcW = this.sourceRects[rectIndex + 2];
         short srcH = this.sourceRects[rectIndex + 3];
         // Rectangles that reach past the image are trimmed, and one left empty is skipped.
         if(srcX + srcW > this.imageWidth) {
            srcW = (short)(this.imageWidth - srcX);
         }

         if(srcY + srcH > this.imageHeight) {
            srcH = (short)(this.imageHeight - srcY);
         }

         if(srcW <= 0 || srcH <= 0) {
            continue;
         }

         // Through XOR, a piece's own flag reverses its mirroring when the whole sprite is also
         // flipped.
         boolean mirrorX = flipX ^ (pieceFlags & 1) != 0;
         boolean mirrorY = flipY ^ (pieceFlags & 2) != 0;
         int drawX = x;
         int drawY = y;
         // Flipping the sprite negates the piece offset about the anchor; mirroring then shifts
         // the piece left by its width. With x 100, offset 10, width 20 and flipX, the piece
         // covers 70 to 90, the mirror of 110 to 130.
         if(flipX) {
            drawX = x - pieces[p + 2];
         } else {
            drawX = x + pieces[p + 2];
         }

         if(flipY) {
            drawY = y - pieces[p + 3];
         } else {
            drawY = y + pieces[p + 3];
         }

         if(mirrorX) {
            drawX -= srcW;
         }

         if(mirrorY) {
            drawY -= srcH;
         }

         int transform = flipFlags(mirrorX, mirrorY);
         if(drawX + srcW < 0 || drawX >= GameScreen.screenWidth || drawY + srcH < 0 || drawY >= GameScreen.screenHeight) {
            continue;
         }

         int clipX = drawX;
         int clipY = drawY;
         int clipW = srcW;
         int clipH = srcH;
         if(clipY < 0) {
            clipH += clipY;
            clipY = 0;
         }

         if(clipY + clipH > GameScreen.screenHeight) {
            clipH = GameScreen.screenHeight - clipY;
         }

         if(clipX < 0) {
            clipW += clipX;
            clipX = 0;
         }

         if(clipX + clipW > GameScreen.screenWidth) {
            clipW = GameScreen.screenWidth - clipX;
         }

         graphics.setClip(clipX, clipY, clipW, clipH);
         graphics.clipRect(clipX, clipY, clipW, clipH);
         // offset the whole sheet so that only the source rectangle shows through the clip
         int imgX = drawX - (mirrorX?this.imageWidth - srcX - srcW:srcX);
         int imgY = drawY - (mirrorY?this.imageHeight - srcY - srcH:srcY);
         if(transform == 0) {
            graphics.drawImage(this.image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
         } else {
            // Mirrored pieces are drawn through GameScreen.currentDirectGraphics rather than the
            // graphics argument.
            GameScreen.currentDirectGraphics.drawImage(this.image, imgX, imgY, Graphics.TOP | Graphics.LEFT, transform);
         }
      }

      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      graphics.clipRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   /**
    * Both flags together return 180 instead of the OR of 8192 and 16384; 0 means no mirroring,
    * which drawSprite draws with plain Graphics.
    */
   public static final int flipFlags(boolean horizontal, boolean vertical) {
      return horizontal && vertical ? 180 : (horizontal?8192:0) | (vertical?16384:0);
   }
}
