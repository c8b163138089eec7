/**
 * Blocking menu and dialogue loops that draw on GameScreen.currentGraphics and return only once
 * select or cancel is pressed. ItemSlot.width and height are passed to setClip, so they are the
 * size of the box.
 */
public final class MenuRenderer {

   /**
    * Holds the characters of the text shown by typeText; text longer than its 200 chars makes
    * String.getChars throw before anything is drawn.
    */
   private char[] charBuffer = new char[200];
   private GameScreen canvas;

   public MenuRenderer(GameScreen canvas) {
      this.canvas = canvas;
   }

   /**
    * These three overloads fill in a null speaker or false for showArrows and hand off to the
    * private typeText, which does all the drawing and waiting.
    */
   public final boolean typeText(ItemSlot box, String text, boolean showArrows) {
      return this.typeText(box, text, (Unit)null, showArrows);
   }

   public final boolean typeText(ItemSlot box, String text) {
      return this.typeText(box, text, (Unit)null, false);
   }

   public final boolean typeText(ItemSlot box, String text, Unit speaker) {
      return this.typeText(box, text, speaker, false);
   }

   /**
    * mode 0 runs the list menu, which returns a row index; 1 runs the icon menu with listType; any
    * other mode runs the choice menu, and those two return a box.values entry. An exception is
    * printed and becomes 0, the same result as picking row 0 in list mode. For example, an empty
    * box leaves selected at -1, and the icon menu with listType 0, 1 or 4 then throws on
    * values[-1].
    */
   public final int runMenu(ItemSlot box, int mode, int listType) {
      try {
         return mode == 0?this.runListMenu(box):(mode == 1?this.runIconMenu(box, listType):this.runChoiceMenu(box));
      } catch (Exception e) {
         e.printStackTrace();
         return 0;
      }
   }

   /**
    * Returns box.values of the selected row when select ends the loop, and -1 when cancel does.
    * box.selected holds the selected row throughout.
    */
   private int runIconMenu(ItemSlot box, int listType) {
      this.canvas.copyFrame();
      // The loop condition tests the state from this poll first, so if select or cancel already
      // reads as pressed, no frame is drawn and the result comes from row 0.
      GameScreen.updateKeys();
      int scroll = 0;
      box.selected = 0;
      int lineHeight = GameScreen.currentGraphics.getFont().getHeight();

      while(!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed()) {
         // resetFrameTimer here and sleepUntilFrame(50) at the end pace each pass of the loop.
         GameScreen.resetFrameTimer();
         GameScreen.updateKeys();
         // Key code 16 moves the selection one row down and 1 moves it one row up; only one of
         // them counts per frame.
         if(GameScreen.isKeyPressed(16)) {
            ++box.selected;
         } else if(GameScreen.isKeyPressed(1)) {
            --box.selected;
         }

         if(box.selected < 0) {
            box.selected = 0;
         }

         // With count 0 this sets selected to -1, since 0 > -1.
         if(box.selected > box.count - 1) {
            box.selected = box.count - 1;
         }

         // keep the selected row inside the visible area
         if(box.selected * lineHeight + scroll > box.height - lineHeight) {
            // One line per frame is enough because the selection moves at most one row per frame.
            // With lineHeight 16 and height 64, selecting row 4 gives 64 > 48, so scroll becomes
            // -16.
            scroll -= lineHeight;
         }

         // Scrolls back one line when the selection rises above the top edge: row 0 with scroll
         // -16 gives -16 < 0, so scroll returns to 0.
         if(box.selected * lineHeight + scroll < 0) {
            scroll += lineHeight;
         }

         int rowY = scroll;
         // The clip starts one pixel left of box.left, matching the highlight and icon, which are
         // drawn at box.left - 1.
         GameScreen.currentGraphics.setClip(box.left - 1, box.top, box.width, box.height);

         for(int index = 0; index < box.count; ++index) {
            // For item lists the icon follows the category in itemTypes: 0 and 1 get their own
            // icons, and anything else gets the generic one.
            if(listType == 0) {
               if(ConstantTables.itemTypes[box.values[index]] == 0) {
                  ItemSlot.rowIcon = ItemSlot.weaponIcon;
               } else if(ConstantTables.itemTypes[box.values[index]] == 1) {
                  ItemSlot.rowIcon = ItemSlot.armorIcon;
               } else {
                  ItemSlot.rowIcon = ItemSlot.itemIcon;
               }
            } else {
               ItemSlot.rowIcon = ItemSlot.skillIcon;
            }

            GameScreen.currentGraphics.setColor(box.fillColor);
            // The selected row gets a fixed 80 by 17 highlight with an outline one pixel outside
            // it, whatever box.width is; the last setColor picks that row's text colour.
            if(box.selected == index) {
               GameScreen.currentGraphics.setColor(254, 253, 173);
               GameScreen.currentGraphics.fillRect(box.left - 1, box.top + rowY, 80, 17);
               GameScreen.currentGraphics.setColor(220, 155, 37);
               GameScreen.currentGraphics.drawRect(box.left - 2, box.top + rowY - 1, 82, 18);
               GameScreen.currentGraphics.setColor(124, 20, 5);
            }

            GameScreen.currentGraphics.drawImage(ItemSlot.rowIcon, box.left - 1, box.top + rowY, 0);
            GameScreen.currentGraphics.drawString(box.labels[index], box.left + 15, box.top + rowY, 0);
            rowY += lineHeight;
            // rowIcon is static, so it is cleared after each row and left null once the menu has
            // drawn.
            ItemSlot.rowIcon = null;
         }

         // The clip is restored to the full screen before the description, which is drawn outside
         // the box.
         GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         GameScreen.currentGraphics.setColor(box.fillColor);
         if(listType == 1) {
            GameScreen.currentGraphics.setColor(63, 44, 17);
            GameScreen.currentGraphics.drawString(ConstantTables.skillDescriptions[box.values[box.selected]].substring(0, 4), 90, 128, 0);
            GameScreen.currentGraphics.drawString(ConstantTables.skillDescriptions[box.values[box.selected]].substring(4), 90, 148, 0);
         } else if(listType == 0) {
            GameScreen.currentGraphics.setColor(63, 44, 17);
            GameScreen.currentGraphics.drawString(ConstantTables.itemDescriptions[box.values[box.selected]].substring(0, 4), 90, 128, 0);
            GameScreen.currentGraphics.drawString(ConstantTables.itemDescriptions[box.values[box.selected]].substring(4), 90, 148, 0);
         } else if(listType == 4) {
            GameScreen.currentGraphics.drawString(ConstantTables.itemDescriptions[box.values[box.selected]], 10, 125, 0);
            GameScreen.currentGraphics.drawString("价格:" + ConstantTables.itemPrices[box.values[box.selected]] + "元", 10, 140, 0);
         }

         this.canvas.flushFrame();
         this.canvas.copyFrame();
         GameScreen.sleepUntilFrame(50);
      }

      // Cancel wins if both keys read as pressed.
      return GameScreen.isCancelPressed()?-1:box.values[box.selected];
   }

   /**
    * Same selection and return rules as runIconMenu, but the selected row is drawn in borderColor
    * and no icons are drawn.
    */
   private int runChoiceMenu(ItemSlot box) {
      this.canvas.copyFrame();
      GameScreen.updateKeys();
      int scroll = 0;
      // Every call starts at row 0, so a selection left in box from earlier is discarded.
      box.selected = 0;
      int lineHeight = GameScreen.currentGraphics.getFont().getHeight();

      while(!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed()) {
         GameScreen.resetFrameTimer();
         GameScreen.updateKeys();
         if(GameScreen.isKeyPressed(16)) {
            ++box.selected;
         } else if(GameScreen.isKeyPressed(1)) {
            --box.selected;
         }

         if(box.selected < 0) {
            box.selected = 0;
         }

         if(box.selected > box.count - 1) {
            box.selected = box.count - 1;
         }

         if(box.selected * lineHeight + scroll > box.height - lineHeight) {
            scroll -= lineHeight;
         }

         if(box.selected * lineHeight + scroll < 0) {
            scroll += lineHeight;
         }

         int rowY = scroll;
         GameScreen.currentGraphics.setClip(box.left, box.top, box.width, box.height);

         for(int index = 0; index < box.count; ++index) {
            if(index != box.selected) {
               GameScreen.currentGraphics.setColor(box.fillColor);
            } else {
               GameScreen.currentGraphics.setColor(box.borderColor);
            }

            GameScreen.currentGraphics.drawString(box.labels[index], box.left, box.top + rowY, 0);
            rowY += lineHeight;
            ItemSlot.rowIcon = null;
         }

         GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         // Descriptions are drawn in a fixed colour and only for two-entry menus; row 0 gets the
         // first text and row 1 the second.
         GameScreen.currentGraphics.setColor(255, 243, 107);
         String description = null;
         if(box.count == 2) {
            if(box.selected == 0) {
               description = "喂绿儿吃蜥蜴干，让绿儿充满魔力，并提高其生命。";
            } else {
               description = "踹绿儿一脚，让绿儿耗光魔力喷出大火，威力与魔力多少有关。";
            }

            GameScreen.currentGraphics.drawString(description.substring(0, 9), 10, 105, 0);
            GameScreen.currentGraphics.drawString(description.substring(9, 18), 10, 125, 0);
            GameScreen.currentGraphics.drawString(description.substring(18), 10, 145, 0);
         }

         this.canvas.flushFrame();
         this.canvas.copyFrame();
         GameScreen.sleepUntilFrame(50);
      }

      return GameScreen.isCancelPressed()?-1:box.values[box.selected];
   }

   /**
    * Returns the selected row index, or -1 when cancel ends the loop; unlike the other menus, it
    * does not use box.values.
    */
   private int runListMenu(ItemSlot box) {
      this.canvas.copyFrame();
      GameScreen.updateKeys();
      int scroll = 0;
      box.selected = 0;
      int lineHeight = GameScreen.currentGraphics.getFont().getHeight();

      while(!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed()) {
         GameScreen.resetFrameTimer();
         GameScreen.updateKeys();
         if(GameScreen.isKeyPressed(16)) {
            ++box.selected;
         } else if(GameScreen.isKeyPressed(1)) {
            --box.selected;
         }

         if(box.selected < 0) {
            box.selected = 0;
         }

         if(box.selected > box.count - 1) {
            box.selected = box.count - 1;
         }

         if(box.selected * lineHeight + scroll > box.height - lineHeight) {
            scroll -= lineHeight;
         }

         if(box.selected * lineHeight + scroll < 0) {
            scroll += lineHeight;
         }

         int rowY = scroll;
         // applyClip passes the box area to GameMain.drawBufferRegion when a pixel buffer exists,
         // and this happens before the rows are drawn.
         this.applyClip(box);
         GameScreen.currentGraphics.setClip(box.left, box.top, box.width, box.height);

         for(int index = 0; index < box.count; ++index) {
            if(index != box.selected) {
               GameScreen.currentGraphics.setColor(box.fillColor);
            } else {
               GameScreen.currentGraphics.setColor(box.borderColor);
            }

            GameScreen.currentGraphics.drawString(box.labels[index], box.left, box.top + rowY, 0);
            rowY += lineHeight;
         }

         GameScreen.currentGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         // The frame images are drawn after the full-screen clip is restored, so the text area
         // does not cut them.
         this.drawFrame(box);
         this.canvas.flushFrame();
         this.canvas.copyFrame();
         GameScreen.sleepUntilFrame(50);
      }

      // Cancel is stored in box.selected itself, so -1 can also be read from the box after the
      // call.
      if(GameScreen.isCancelPressed()) {
         box.selected = -1;
      }

      return box.selected;
   }

   /**
    * Shows text page by page inside the box and waits for select or cancel after each page.
    * Returns true when select closed the last page. Empty text draws nothing and returns without
    * waiting.
    */
   private boolean typeText(ItemSlot box, String text, Unit speaker, boolean showArrows) {
      this.canvas.switchBuffer();
      this.canvas.copyFrame();
      int boxLeft = box.left;
      int boxTop = box.top;
      int boxWidth = box.width;
      int boxHeight = box.height;
      text.getChars(0, text.length(), this.charBuffer, 0);
      int pos = 0;
      // charWidth starts as the width of the first character and then follows each drawn
      // character, so the right-margin test uses the width of the most recently drawn one.
      int charWidth = GameScreen.currentGraphics.getFont().charWidth(this.charBuffer[0]);
      int lineHeight = GameScreen.currentGraphics.getFont().getHeight();

      // Each pass draws one page starting at pos; pos is never reset, so a page continues where
      // the previous one stopped.
      while(pos < text.length()) {
         if(speaker != null && speaker.portrait != null) {
            // The portrait position comes from GameMain.messageBox, not from box, and sits 60
            // pixels above it.
            GameScreen.currentGraphics.drawImage(speaker.portrait, GameMain.messageBox.baseX, GameMain.messageBox.baseY - 60, 0);
         }

         this.applyClip(box);
         this.drawFrame(box);

         // '|' new line, '<' back to line start, '>' right-align the rest, '_' jump to last line, '~' end of page
         for(int y = boxTop + 3; y < boxTop + boxHeight - 3 - lineHeight; y += lineHeight) {
            // A line ends when text runs out or when x reaches the right margin, which lies 3
            // pixels and one character width inside the box; the outer loop then moves down a
            // line. With boxLeft 0, width 100 and charWidth 12, drawing continues while x < 85.
            for(int x = boxLeft + 3; x < boxLeft + boxWidth - 3 - charWidth && pos < text.length(); ++pos) {
               if(this.charBuffer[pos] == '|') {
                  // '|' moves y inside the inner loop, so the outer loop's bottom test does not
                  // see that line until the inner loop ends.
                  x = boxLeft + 2;
                  y += lineHeight;
               } else if(this.charBuffer[pos] == '<') {
                  x = boxLeft + 2;
               } else if(this.charBuffer[pos] == '>') {
                  // '>' sets x so that the remaining characters, control characters included, end
                  // 2 pixels inside the right edge: boxLeft 0, width 100 and two remaining 6-pixel
                  // characters give x = 86.
                  x = boxLeft + boxWidth - 2;

                  for(int next = pos + 1; next < text.length(); ++next) {
                     x -= GameScreen.currentGraphics.getFont().charWidth(this.charBuffer[next]);
                  }
               } else if(this.charBuffer[pos] == '_') {
                  // '_' keeps x and moves y to the last line, one line height plus 2 pixels above
                  // the bottom.
                  y = boxTop + boxHeight - 2 - lineHeight;
               } else if(this.charBuffer[pos] == '~') {
                  // Both limits are passed, so the page ends after this character.
                  x = boxLeft + boxWidth;
                  y = boxTop + boxHeight;
               } else {
                  charWidth = GameScreen.currentGraphics.getFont().charWidth(this.charBuffer[pos]);
                  // Each character is drawn twice: first in fillColor one pixel down and right as
                  // a shadow, then in borderColor at x, y.
                  GameScreen.currentGraphics.setColor(box.fillColor);
                  GameScreen.currentGraphics.drawChar(this.charBuffer[pos], x + 1, y + 1, 0);
                  GameScreen.currentGraphics.setColor(box.borderColor);
                  GameScreen.currentGraphics.drawChar(this.charBuffer[pos], x, y, 0);
                  x += charWidth;
               }
            }
         }

         if(showArrows) {
            // Two 16 by 16 pieces of selectIcon are drawn at fixed screen positions, not relative
            // to box.
            GameScreen.currentGraphics.drawRegion(ItemSlot.selectIcon, 0, 0, 16, 16, 0, 151, 153, 0);
            GameScreen.currentGraphics.drawRegion(ItemSlot.selectIcon, 15, 0, 16, 16, 0, 0, 153, 0);
         }

         this.canvas.flushFrame();

         // Keys are polled before the 200 ms pause, and the wait loop tests that poll first, so a
         // key that already reads as pressed lets the next page appear without waiting.
         GameScreen.updateKeys();
		try {
			Thread.sleep(200L);
		} catch (Exception e) {
			e.printStackTrace();
		}

         // wait for a key before showing the next page
         while(!GameScreen.isSelectPressed() && !GameScreen.isCancelPressed()) {
            GameScreen.updateKeys();
            this.canvas.switchBuffer();
            this.canvas.flushFrame();

            try {
               Thread.sleep(50L);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         this.canvas.copyFrame();
      }

      // For empty text no page runs, so this returns whatever the last poll before the call left.
      return GameScreen.isSelectPressed();
   }

   /**
    * Acts only when GameMain.pixelBuffer is set, passing the box's text area to drawBufferRegion;
    * it sets no clip itself.
    */
   private void applyClip(ItemSlot box) {
      if(GameMain.pixelBuffer != null) {
         GameMain.drawBufferRegion(box.left, box.top, box.width, box.height);
      }
   }

   /**
    * Images are placed by index: 0, 2, 5 and 7 at the corners given by baseX, baseY, outerWidth
    * and outerHeight; 1 and 6 along the top and bottom after the left corners; 3 and 4 down the
    * sides below the top corners. Each is drawn once at its own size, not tiled.
    */
   private void drawFrame(ItemSlot box) {
      // All four corner draws are gated on slotImages[0], so 2, 5 and 7 must be set whenever 0 is,
      // and the edge draws read the sizes of 0, 2 and 5.
      if(box.slotImages[0] != null) {
         GameScreen.currentGraphics.drawImage(box.slotImages[0], box.baseX, box.baseY, 0);
      }

      if(box.slotImages[0] != null) {
         GameScreen.currentGraphics.drawImage(box.slotImages[2], box.baseX + box.outerWidth - box.slotImages[2].getWidth(), box.baseY, 0);
      }

      if(box.slotImages[0] != null) {
         GameScreen.currentGraphics.drawImage(box.slotImages[5], box.baseX, box.baseY + box.outerHeight - box.slotImages[5].getHeight(), 0);
      }

      if(box.slotImages[0] != null) {
         GameScreen.currentGraphics.drawImage(box.slotImages[7], box.baseX + box.outerWidth - box.slotImages[7].getWidth(), box.baseY + box.outerHeight - box.slotImages[7].getHeight(), 0);
      }

      if(box.slotImages[3] != null) {
         GameScreen.currentGraphics.drawImage(box.slotImages[3], box.baseX, box.baseY + box.slotImages[0].getHeight(), 0);
      }

      if(box.slotImages[4] != null) {
         GameScreen.currentGraphics.drawImage(box.slotImages[4], box.baseX + box.outerWidth - box.slotImages[4].getWidth(), box.baseY + box.slotImages[2].getHeight(), 0);
      }

      if(box.slotImages[1] != null) {
         GameScreen.currentGraphics.drawImage(box.slotImages[1], box.baseX + box.slotImages[0].getWidth(), box.baseY, 0);
      }

      if(box.slotImages[6] != null) {
         GameScreen.currentGraphics.drawImage(box.slotImages[6], box.baseX + box.slotImages[5].getWidth(), box.baseY + box.outerHeight - box.slotImages[6].getHeight(), 0);
      }

   }
}
