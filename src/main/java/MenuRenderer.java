/*
 * Draws the title, loading, menu, HUD, shop, save and dialog screens of a 320x240 MIDP game,
 * reading game state from static fields of GameCanvas, GameObject, ScriptController and
 * StageLoader. Screen methods build on a few shared helpers: drawStyledText lays out font text
 * with colour tags, wrapping and paging; drawWrappedText draws text from glyph sheets 20 and 21;
 * drawNumber draws digit sprites; drawFrame, drawBox and drawScrollBox draw panels. All state is
 * static and persists between calls and frames, so callers read lineCount straight after a text
 * call, and scrollPos, scrollOffset and fadeCount carry scrolling and box-opening progress from
 * one frame to the next.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds only static fields and methods; the two implemented interfaces supply table constants,
 * which the code still refers to by interface name.
 */
public final class MenuRenderer implements Tables, LookupTables {
   /**
    * Despite its name, listY serves as the horizontal cursor for tab cells in drawMenuPanel and
    * drawShopScreen and as the centre x of the shop quantity box; it is rewritten before each use.
    */
   private static int listY;
   private static int boxY;
   private static int textWidth;
   /**
    * Pixel offset of the auto-scrolling description panels and the intro text; the panels add 2
    * per frame and wrap it to -50 once it passes the text height, so the text re-enters from below
    * the panel top.
    */
   static int scrollOffset;
   /**
    * Scroll position in pixels shared by drawScrollbar, drawHelp and drawAbout; drawScrollbar
    * keeps it within 0 to the hidden content height, and the two text screens apply it on the
    * following frame.
    */
   static int scrollPos = 0;
   private static int selectedIndex;
   /**
    * Message shown by drawDialog when a page is in subState 10; it is not assigned anywhere in
    * this class.
    */
   static String pendingText;
   /**
    * Set by drawShopScreen to the unit price of the highlighted item; drawLoadingProgress reads
    * its current value as a textTable index.
    */
   static int itemPrice;
   /**
    * Static initialisers run in declaration order at class load and read GameCanvas images and
    * fontHeight, so those must be loaded before MenuRenderer is first used, or initialisation
    * fails with a NullPointerException or computes a wrong layout.
    */
   private static int logoY = 240 - GameCanvas.yesImage.getHeight() - 50;
   /**
    * Phase counters for the three splash logo pieces; they advance by 2, 3 and 1 per frame and
    * wrap at animPeriod, so each piece alternates its two flicker frames at a different rate.
    */
   private static int animFrame1;
   private static int animFrame2;
   private static int animFrame3;
   private static int animPeriod = 8;
   private static int barY;
   /**
    * barY is assigned inside this initialiser, so the loading bar sits fontHeight + 4 pixels above
    * y 171, and the percentage text starts 4 pixels below the 69-pixel bar.
    */
   private static int loadingTextY = (barY = 171 - GameCanvas.fontHeight - 4) + 69 + 4;
   private static int textIndex;
   /**
    * Number of lines produced by the last drawStyledText call, including lines laid out but not
    * drawn because they were off screen; callers read it right afterwards to size scrollbars and
    * scroll ranges.
    */
   static int lineCount;
   /**
    * The text routines keep their working state in these fields rather than in locals, so every
    * call overwrites textIndex and the colours left by the previous call.
    */
   private static int textColor;
   private static int shadowColor;
   private static int textX;
   private static int textY;
   private static int tagCode;
   private static int textLength;
   private static int linesLeft;
   private static char tagChar;
   /**
    * Top of the help text; drawHelp sets it to -scrollPos after drawing, so a scroll step shows up
    * one frame later.
    */
   private static int menuY = 0;
   private static int scrollMargin = 20;
   private static int scrollFlag = 0;
   /**
    * Help text width: the screen width less scrollMargin on both sides, 320 - 40 = 280.
    */
   private static int scrollWidth = 320 - (scrollMargin << 1);
   private static int scrollEnd = -1;
   private static int scrollMarginTop = 20;
   private static int scrollMaxWidth = 320 - (scrollMarginTop << 1);
   /**
    * The about screen leaves one font line free at the top and at the bottom. With a 16-pixel
    * font, scrollHeight is 208 and listTop is 16. The expression parses as (240 - scrollHeight) >>
    * 1 because shift binds more loosely than minus.
    */
   private static int scrollHeight = 240 - (GameCanvas.fontHeight << 1);
   private static int listTop = 240 - scrollHeight >> 1;
   private static int listTextY = 240 - scrollHeight >> 1;
   private static int noticeScroll;
   private static int contentTop;
   /**
    * contentTop is assigned inside this initialiser, and the menu pages lay out relative to it.
    * For example, with a 16-pixel font contentTop is 28, dialogTextY 228, footerY 208, slotsY 168
    * and rowY3 223.
    */
   private static int dialogTextY = (contentTop = GameCanvas.fontHeight + 12) + 200;
   /**
    * Works out to fontHeight; used as the vertical position of the tab row in the menu panel and
    * the shop.
    */
   private static int lineHeight = contentTop - 12;
   private static int rowY1 = contentTop + 15;
   private static int rowY2 = contentTop + 90;
   private static int rowY3 = contentTop + 200 - 5;
   private static int footerY = dialogTextY - 20;
   private static int rowTop;
   /**
    * Both rowTop and rowStartY are set to contentTop + 20 by this chained assignment.
    */
   private static int rowStartY = rowTop = contentTop + 20;
   private static int slotsY = dialogTextY - 50 - 10;
   /**
    * Frames of sheet 15 drawn as labels on the HUD hotkey slots, indexed by slot, so
    * GameCanvas.hotkeys may have at most five entries.
    */
   private static int[] slotIds = {15, 16, 11, 12, 13};
   /**
    * Height of the conversation panel: three font lines plus 16 pixels. tipY is its top edge and
    * tipHeight is the text area that limits the lines per page.
    */
   private static int rowHeight = GameCanvas.fontHeight * 3 + 16;
   private static int tipY = 240 - rowHeight;
   private static int tipHeight = rowHeight - 16;
   /**
    * Start index of the conversation page on screen; drawConversation moves it to the index
    * returned by drawStyledText on each confirm press and sets it back to 0 when the text is done.
    */
   private static int tipIndex = 0;
   private static int rowStep = (GameCanvas.fontHeight << 1) + 5;
   private static int iconTop = contentTop + 20;
   private static int panelY = dialogTextY - 60 - 10;
   private static int rowY4 = contentTop + 30;
   private static int panelY2 = dialogTextY - 50 - 10;
   private static int rowStart2 = contentTop + 40;
   private static int rowStep2 = GameCanvas.fontHeight + 10;
   private static int boxWidth = 160;
   private static int boxHeight = 80;
   /**
    * Centres the 160x80 hotkey panel: (320 - 160) >> 1 = 80 and (240 - 80) >> 1 = 80.
    */
   private static int boxX = 320 - boxWidth >> 1;
   private static int boxY2 = 240 - boxHeight >> 1;
   private static int slotSize = 23;
   private static int slotGap = 7;
   private static int[] slotIds2 = {15, 16, 11, 12, 13};
   /**
    * Opening step shared by every drawScrollBox call. It grows only while a box is still opening,
    * and drawConversation zeroes it when a conversation ends, so the next box starts from whatever
    * size the current value gives.
    */
   static int fadeCount = 0;
   /**
    * Scratch array for fillRgbRect, allocated for each call and released at its end.
    */
   private static int[] rgbBuffer;

   /**
    * Clears the screen, draws the title image centred horizontally at the top, then draws the
    * first logo frame bottom-centred (anchor 33) at logoY.
    */
   static void drawSplash(Graphics graphics) {
      fillBlack(GameCanvas.graphics, 0);
      graphics.drawImage(GameCanvas.titleImage, 320 - GameCanvas.titleImage.getWidth() >> 1, 0, 0);
      graphics.drawImage(GameCanvas.logoImages[0], 160, logoY, 33);
   }

   static void drawSoundConfirm(Graphics graphics) {
      fillBlack(GameCanvas.graphics, 0);
      graphics.drawImage(GameCanvas.titleImage, 320 - GameCanvas.titleImage.getWidth() >> 1, 0, 0);
      graphics.drawImage(GameCanvas.logoImages[0], 160, logoY, 33);
      // The prompt sits 14 pixels above the top of the yes image and the divider 12 pixels above
      // it. The yes and no images fill the bottom corners with anchors 36 (BOTTOM|LEFT) and 40
      // (BOTTOM|RIGHT).
      drawStyledText(graphics, "是否开启音乐?", 0, 160, 240 - GameCanvas.yesImage.getHeight() - 14, 33, 320, 240, 4049619, true, 18558);
      graphics.drawImage(GameCanvas.clipLineImage, 320 - GameCanvas.clipLineImage.getWidth() >> 1, 240 - GameCanvas.yesImage.getHeight() - 12, 0);
      graphics.drawImage(GameCanvas.yesImage, 0, 240, 36);
      graphics.drawImage(GameCanvas.noImage, 320, 240, 40);
   }

   /**
    * Splash sequence driven by GameCanvas.frameCounter. Up to frame 10 it shows three static
    * pieces, and frames 11 to 15 show a transition frame. After that each piece flickers and then
    * settles at its own time: the middle piece after frame 40, the left after 50 and the right
    * after 60.
    */
   static void drawSplashAnimation(Graphics graphics) {
      resetClip();
      fillBlack(GameCanvas.graphics, 0);
      graphics.drawImage(GameCanvas.logoBgImage, 160, 120, 3);
      if (GameCanvas.frameCounter <= 10) {
         graphics.drawImage(GameCanvas.logoImages[0], 160 - GameCanvas.logoImages[0].getWidth() - 4, 120, 3);
         graphics.drawImage(GameCanvas.cmImage, 160, 120, 3);
         graphics.drawImage(GameCanvas.mGameImage, 160 + GameCanvas.mGameImage.getWidth() + 4, 120, 3);
      } else if (GameCanvas.frameCounter <= 15) {
         graphics.drawImage(GameCanvas.logoImages[1], 160 - GameCanvas.logoImages[0].getWidth() - 4, 120, 3);
         graphics.drawImage(GameCanvas.logoImages[1], 160, 120, 3);
         graphics.drawImage(GameCanvas.logoImages[1], 160 + GameCanvas.mGameImage.getWidth() + 4, 120, 3);
      } else {
         // Because each counter wraps after drawing, animFrame1 takes the values 2, 4, 6, 8,
         // animFrame2 takes 3, 6, 9 and animFrame3 runs from 1 to 8. A value below 4 picks
         // logoImages[2] and anything else picks logoImages[3], giving a 4-, 3- and 8-frame
         // flicker cycle.
         animFrame1 += 2;
         animFrame2 += 3;
         ++animFrame3;
         if (GameCanvas.frameCounter <= 45) {
            if (animFrame1 < animPeriod / 2) {
               graphics.drawImage(GameCanvas.logoImages[2], 160 - GameCanvas.logoImages[2].getWidth() - 2, 120, 3);
            } else {
               graphics.drawImage(GameCanvas.logoImages[3], 160 - GameCanvas.logoImages[3].getWidth() - 2, 120, 3);
            }
         } else if (GameCanvas.frameCounter <= 50) {
            graphics.drawImage(GameCanvas.logoImages[1], 160 - GameCanvas.logoImages[1].getWidth() - 2, 120, 3);
         } else {
            graphics.drawImage(GameCanvas.logoDyImage, 160 - GameCanvas.logoDyImage.getWidth() - 6, 120, 3);
         }

         if (GameCanvas.frameCounter <= 35) {
            if (animFrame2 < animPeriod / 2) {
               graphics.drawImage(GameCanvas.logoImages[2], 159, 120, 3);
            } else {
               graphics.drawImage(GameCanvas.logoImages[3], 159, 120, 3);
            }
         } else if (GameCanvas.frameCounter <= 40) {
            graphics.drawImage(GameCanvas.logoImages[1], 160, 120, 3);
         } else {
            graphics.drawImage(GameCanvas.logoImages[0], 160, 120, 3);
         }

         if (GameCanvas.frameCounter <= 55) {
            if (animFrame3 < animPeriod / 2) {
               graphics.drawImage(GameCanvas.logoImages[2], 160 + GameCanvas.logoImages[2].getWidth(), 120, 3);
            } else {
               graphics.drawImage(GameCanvas.logoImages[3], 160 + GameCanvas.logoImages[3].getWidth(), 120, 3);
            }
         } else if (GameCanvas.frameCounter <= 60) {
            graphics.drawImage(GameCanvas.logoImages[1], 160 + GameCanvas.logoImages[1].getWidth() + 2, 120, 3);
         } else {
            graphics.drawImage(GameCanvas.logoWtImage, 160 + GameCanvas.logoWtImage.getWidth() + 4, 120, 3);
         }

         // The wrap comes after drawing, so a counter can hold 8 or 9 for one frame; both values
         // fall in the second-image half.
         if (animFrame1 >= animPeriod) {
            animFrame1 = 0;
         }

         if (animFrame2 >= animPeriod) {
            animFrame2 = 0;
         }

         if (animFrame3 >= animPeriod) {
            animFrame3 = 0;
         }

      }
   }

   /**
    * loadImage holds the empty bar in its top 69 rows and the filled bar below them. The empty
    * half is drawn at barY, then the image is drawn 69 pixels higher through a clip of the filled
    * width, so only the left part of the filled half shows.
    */
   static void drawLoadingProgress(Graphics graphics) {
      fillBlack(GameCanvas.graphics, 0);
      graphics.setClip(62, barY, 195, 69);
      graphics.drawImage(GameCanvas.loadImage, 62, barY, 0);
      // Fill width in pixels, e.g. progress 40 gives 195 * 40 / 100 = 78; multiplying first keeps
      // integer division from losing the percentage.
      int filledWidth = 195 * GameCanvas.progress / 100;
      graphics.setClip(62, barY, filledWidth, 69);
      graphics.drawImage(GameCanvas.loadImage, 62, barY - 69, 0);
      resetClip();
      // Clamped only after the fill is drawn, so the percentage text never shows more than 100.
      if (GameCanvas.progress > 100) {
         GameCanvas.progress = 100;
      }

      drawStyledText(graphics, "载入中。。。" + GameCanvas.progress + "%", 0, 160, loadingTextY, 17, 320, 240, 5230079, true, 870040);
      // itemPrice is used here as an index into textTable for the text near the top of the loading
      // screen.
      drawStyledText(graphics, GameCanvas.textTable[itemPrice], 0, 165, 50, 17, 290, 240, 16774663, false, 6964738);
   }

   static void drawMoreGames(Graphics graphics) {
      fillBlack(GameCanvas.graphics, 0);
      // Images for this and the exit screen are loaded on first display and kept in GameCanvas
      // fields for later frames.
      if (GameCanvas.extraImage == null) {
         GameCanvas.extraImage = DataReader.loadImage("/logo_bg2.png");
      }

      graphics.drawImage(GameCanvas.extraImage, 160, 120, 3);
      // The |L tags split the string into three lines. Anchor 3 (HCENTER|VCENTER) centres the
      // block on x 160 at half of 240 minus two font lines, less 20.
      drawStyledText(graphics, "更多精彩游戏|L尽在游戏频道|Lwap.portal.example", 0, 160, (240 - (GameCanvas.fontHeight << 1) >> 1) - 20, 3, 320, 240, 16777215, false, 327428);
      if (GameCanvas.okImage == null) {
         GameCanvas.okImage = DataReader.loadImage("/ok.png");
      }

      if (GameCanvas.exitImage == null) {
         GameCanvas.exitImage = DataReader.loadImage("/exit.png");
      }

      graphics.drawImage(GameCanvas.okImage, 0, 240, 36);
      graphics.drawImage(GameCanvas.exitImage, 320, 240, 40);
   }

   /**
    * Unlike the sound prompt, this screen puts the yes image at the bottom right and the no image
    * at the bottom left.
    */
   static void drawExitConfirm(Graphics graphics) {
      fillBlack(GameCanvas.graphics, 0);
      if (GameCanvas.yesPressedImage == null) {
         GameCanvas.yesPressedImage = DataReader.loadImage("/yes2.png");
      }

      if (GameCanvas.noImage == null) {
         GameCanvas.noImage = DataReader.loadImage("/no.png");
      }

      drawStyledText(graphics, "是否退出游戏？", 0, 160, 120, 17, 320, 240, 16774663, true, 6964738);
      graphics.drawImage(GameCanvas.yesPressedImage, 320, 240, 40);
      graphics.drawImage(GameCanvas.noImage, 0, 240, 36);
   }

   // Draws text with the glyph sheets 20 or 21, wrapping lines at maxWidth.
   static boolean drawWrappedText(Graphics graphics, String text, int frame, int x, int y, int anchor, int maxWidth, int sheetId) {
      // Each pass of the outer loop lays out one line starting at lineStart, and the shared
      // textIndex marks where that line ends and the next begins. Lines are fontHeight + 1 apart.
      // The method returns false as soon as a line would start below y 240; otherwise it returns
      // whether the last line position was above the screen.
      textIndex = 0;
      int length = text.length();

      for (int lineStart = 0; lineStart != length; lineStart = textIndex) {
         int lineWidth = 0;

         // The width estimate adds the width of glyph frame `frame` once per character. It stops
         // before the character that reaches maxWidth, and maxWidth 0 disables wrapping. The sheet
         // is read from animations when loaded, else from spriteInfos.
         while (textIndex < length) {
            if (GameCanvas.animations[sheetId] != null) {
               lineWidth += GameCanvas.animations[sheetId].getFrameWidth(frame);
            } else {
               lineWidth += GameCanvas.spriteInfos[sheetId].getWidth(frame);
            }

            if (lineWidth >= maxWidth && maxWidth != 0) {
               break;
            }

            ++textIndex;
         }

         if (textIndex >= length) {
            textIndex = length;
         }

         // Lines at y 0 or above the screen are laid out but not drawn, so text scrolled off the
         // top keeps its line breaks.
         if (y > 240) {
            return false;
         }

         if (y > 0) {
            textX = x;
            // Anchor bits match the Graphics constants: 8 (RIGHT) and 1 (HCENTER) shift x by the
            // layout width of the line, and 32 (BOTTOM) and 2 (VCENTER) shift y by the glyph
            // height.
            if ((anchor & 8) != 0) {
               textX = x - lineWidth;
            } else if ((anchor & 1) != 0) {
               textX = x - lineWidth / 2;
            }

            textY = y;
            if ((anchor & 32) != 0) {
               if (GameCanvas.animations[sheetId] != null) {
                  textY = y - GameCanvas.animations[sheetId].getFrameHeight(frame);
               } else {
                  textY = y - GameCanvas.spriteInfos[sheetId].getHeight(frame);
               }
            } else if ((anchor & 2) != 0) {
               if (GameCanvas.animations[sheetId] != null) {
                  textY = y - (GameCanvas.animations[sheetId].getFrameHeight(frame) >> 1);
               } else {
                  textY = y - (GameCanvas.spriteInfos[sheetId].getHeight(frame) >> 1);
               }
            }

            int lineEnd = textIndex;
            int drawX = textX;
            int drawY = textY;

            for (int i = lineStart; i < lineEnd; ++i) {
               try {
                  char ch = text.charAt(i);
                  switch (sheetId) {
                  case 20:
                     // The glyph frame is the character's position in this sheet's fixed character
                     // table. The search for ch starts where the whole text first occurs in the
                     // table at or after index frame. If text is absent, indexOf gives -1, which
                     // String.indexOf treats as searching from 0. A character missing from the
                     // table is skipped without advancing x.
                     int glyph = "\u65b0\u6e38\u620f\u7ee7\u7eed\u9000\u51fa\u66f4\u591a\u6e38\u620f\u5173\u4e8e\u5e2e\u52a9\u8bbe\u7f6e\u97f3\u4e50\u5f00".indexOf(ch, "\u65b0\u6e38\u620f\u7ee7\u7eed\u9000\u51fa\u66f4\u591a\u6e38\u620f\u5173\u4e8e\u5e2e\u52a9\u8bbe\u7f6e\u97f3\u4e50\u5f00".indexOf(text, frame));
                     if (glyph >= 0) {
                        if (GameCanvas.animations[20] != null) {
                           GameCanvas.animations[20].drawFrame(graphics, glyph, drawX, drawY, 0, 0);
                           drawX += GameCanvas.animations[20].getFrameWidth(glyph);
                        } else {
                           GameCanvas.spriteInfos[20].drawFrame(glyph, drawX, drawY, graphics);
                           drawX += GameCanvas.spriteInfos[20].getWidth(glyph);
                        }
                     }
                     break;
                  case 21:
                     // Same lookup as for sheet 20, against the larger character table of sheet
                     // 21.
                     int menuGlyph = "\u5c5e\u6027\u7269\u54c1\u7cfb\u7edf\u88c5\u5907\u6280\u80fd\u751f\u547d\u9b54\u529b\u7ecf\u9a8c\u529b\u91cf\u653b\u51fb\u9632\u5fa1\u7206\u51fb\u4f53\u8d28\u7b49\u7ea7\u7ee7\u7eed\u6e38\u620f\u8bbe\u7f6e\u9009\u9879\u9000\u51fa\u6e38\u620f\u5e2e\u52a9\u8fd4\u56de\u4e3b\u83dc\u5355\u6e38\u620f\u5546\u57ce\u66f4\u591a\u6e38\u620f\u786e\u5b9a\u83dc\u5355\u8fd4\u56de\u53d6\u6d88\u5269\u4f59\u6280\u80fd\u70b9\u5feb\u6377\u952e\u8bbe\u7f6e\u8fd4\u56de\u4f7f\u7528\u5feb\u6377\u952e\u52a0\u70b9\u5347\u7ea7\u88c5\u5907\u5347\u7ea7\u7cfb\u7edf\u4e70\u5165\u5356\u51fa".indexOf(ch, "\u5c5e\u6027\u7269\u54c1\u7cfb\u7edf\u88c5\u5907\u6280\u80fd\u751f\u547d\u9b54\u529b\u7ecf\u9a8c\u529b\u91cf\u653b\u51fb\u9632\u5fa1\u7206\u51fb\u4f53\u8d28\u7b49\u7ea7\u7ee7\u7eed\u6e38\u620f\u8bbe\u7f6e\u9009\u9879\u9000\u51fa\u6e38\u620f\u5e2e\u52a9\u8fd4\u56de\u4e3b\u83dc\u5355\u6e38\u620f\u5546\u57ce\u66f4\u591a\u6e38\u620f\u786e\u5b9a\u83dc\u5355\u8fd4\u56de\u53d6\u6d88\u5269\u4f59\u6280\u80fd\u70b9\u5feb\u6377\u952e\u8bbe\u7f6e\u8fd4\u56de\u4f7f\u7528\u5feb\u6377\u952e\u52a0\u70b9\u5347\u7ea7\u88c5\u5907\u5347\u7ea7\u7cfb\u7edf\u4e70\u5165\u5356\u51fa".indexOf(text, frame));
                     if (menuGlyph >= 0) {
                        if (GameCanvas.animations[21] != null) {
                           GameCanvas.animations[21].drawFrame(graphics, menuGlyph, drawX, drawY, 0, 0);
                           drawX += GameCanvas.animations[21].getFrameWidth(menuGlyph);
                        } else {
                           GameCanvas.spriteInfos[21].drawFrame(menuGlyph, drawX, drawY, graphics);
                           drawX += GameCanvas.spriteInfos[21].getWidth(menuGlyph);
                        }
                     }
                  }
               } catch (Exception e) {
                  // A failure on one character is logged and the rest of the line still draws.
                  TraceLog.printException(e);
               }
            }
         }

         // Reached once the last line has been laid out; a sheetId other than 20 or 21 draws
         // nothing but still walks through every line.
         if (textIndex == length) {
            return y < 0;
         }

         y += GameCanvas.fontHeight + 1;
      }

      if (y < 0) {
         return true;
      } else {
         return false;
      }
   }

   // Draws font text with "|R", "|G", "|B", "|Y", "|/" colour tags and "|L" line breaks; returns the next start index or -1 when done.
   private static int drawStyledText(Graphics graphics, String text, int start, int x, int y, int anchor, int maxWidth, int maxHeight, int color, boolean outlined, int outlineColor) {
      // Lays out text from index start in lines of at most maxWidth pixels (0 means no wrap), up
      // to maxHeight / fontHeight lines. Callers page long text by passing the returned index back
      // as start. Tag colours carry into later lines of the same call because the colours are
      // fields; they are reset to color and outlineColor only at the start of a call or by a |/
      // tag.
      try {
         textColor = color;
         shadowColor = outlineColor;
         textIndex = start;
         lineCount = 0;
         textLength = text.length();
         linesLeft = maxHeight / GameCanvas.fontHeight;

         while (linesLeft > 0) {
            int lineWidth = 0;

            // Layout pass. A recognised tag consumes two characters and adds no width, and only |L
            // ends the line. A backslash is skipped and the character after it is measured, except
            // near the end of the text. A character that would push the width past maxWidth is
            // left for the next line.
            while (textIndex < textLength) {
               char ch = text.charAt(textIndex);
               if (ch == '|' && (tagCode = readTagCode(text, textIndex)) != -999) {
                  textIndex = textIndex + 2;
                  if (tagCode != 4) {
                     continue;
                  }
               } else {
                  if (ch == '\\' && ++textIndex < textLength - 1) {
                     ch = text.charAt(textIndex);
                  }

                  // Example with maxWidth 100 and 12-pixel characters: eight fit in 96 pixels, the
                  // ninth makes 108 and its width is taken back, so the line ends after eight
                  // characters.
                  if ((lineWidth += GameCanvas.charWidth(ch)) <= maxWidth || maxWidth == 0) {
                     ++textIndex;
                     continue;
                  }

                  lineWidth -= GameCanvas.charWidth(ch);
               }

               break;
            }

            // Keeps textIndex within the text after the two-character tag skip.
            if (textIndex > textLength) {
               textIndex = textLength;
            }

            // Same anchor bits as drawWrappedText, applied to the measured line width and
            // fontHeight.
            textX = x;
            if ((anchor & 8) != 0) {
               textX = x - lineWidth;
            } else if ((anchor & 1) != 0) {
               textX = x - (lineWidth >> 1);
            }

            textY = y;
            if ((anchor & 32) != 0) {
               textY = y - GameCanvas.fontHeight;
            } else if ((anchor & 2) != 0) {
               textY = y - (GameCanvas.fontHeight >> 1);
            }

            // Only lines whose unadjusted y lies between 0 and 240 are drawn; the others still
            // advance y, lineCount and the text index.
            if (y >= 0 && y <= 240) {
               int lineEnd = textIndex;
               int drawX = textX;
               int drawY = textY;
               Font font = GameCanvas.currentFont;
               graphics.setFont(font);
               // A line broken by |L ends just after the tag, so those two characters are cut off
               // before drawing.
               if (text.substring(start, lineEnd).endsWith("|L")) {
                  lineEnd = lineEnd - 2;
               }

               // When the text has no '|' at all, each line is one drawString call. Otherwise
               // characters are drawn one at a time so tags can switch colour in the middle of a
               // line.
               if (text.indexOf("|") == -1) {
                  String line = text.substring(start, lineEnd);
                  // The outline is the line drawn four times in shadowColor, shifted one pixel
                  // right, down, left and up, with the main colour drawn on top.
                  if (outlined) {
                     graphics.setColor(shadowColor);
                     graphics.drawString(line, drawX + 1, drawY, 0);
                     graphics.drawString(line, drawX, drawY + 1, 0);
                     graphics.drawString(line, drawX - 1, drawY, 0);
                     graphics.drawString(line, drawX, drawY - 1, 0);
                  }

                  graphics.setColor(textColor);
                  graphics.drawString(line, drawX, drawY, 0);
               } else {
                  for (int i = start; i < lineEnd; ++i) {
                     try {
                        char ch = text.charAt(i);
                        int code;
                        // Tag codes from readTagCode: R (0), G (1), B (2) and Y (3) pick fixed
                        // colour pairs, / (-1) restores the caller's colours, and L (4) changes
                        // nothing. The ++i skips the tag letter.
                        if (ch == '|' && (code = readTagCode(text, i)) != -999) {
                           ++i;
                           if (code == 0) {
                              textColor = 16736752;
                              shadowColor = 6160406;
                           } else if (code == 1) {
                              textColor = 7271034;
                              shadowColor = 872769;
                           } else if (code == 2) {
                              shadowColor = 5230079;
                              textColor = 870040;
                           } else if (code == 3) {
                              textColor = 16774663;
                              shadowColor = 6964738;
                           }

                           if (code == -1) {
                              textColor = color;
                              shadowColor = outlineColor;
                           }
                        } else {
                           if (ch == '\\' && ++i < lineEnd) {
                              ch = text.charAt(i);
                           }

                           if (outlined) {
                              graphics.setColor(shadowColor);
                              graphics.drawChar(ch, drawX + 1, drawY, 0);
                              graphics.drawChar(ch, drawX, drawY + 1, 0);
                              graphics.drawChar(ch, drawX - 1, drawY, 0);
                              graphics.drawChar(ch, drawX, drawY - 1, 0);
                           }

                           graphics.setColor(textColor);
                           graphics.drawChar(ch, drawX, drawY, 0);
                           drawX += GameCanvas.charWidth(ch);
                        }
                     } catch (Exception e) {
                        TraceLog.printException(e);
                     }
                  }
               }
            }

            // Per-line bookkeeping. When the text is used up, textIndex becomes -1, the finished
            // signal drawConversation checks. If the line budget runs out first, the returned
            // index is where the next page begins.
            y += GameCanvas.fontHeight;
            ++lineCount;
            start = textIndex;
            --linesLeft;
            if (textIndex == textLength) {
               textIndex = -1;
               break;
            }
         }
      } catch (Exception e) {
         // Any exception ends the call after logging, and the method returns whatever textIndex
         // had reached.
         TraceLog.printException(e);
      }

      return textIndex;
   }

   /**
    * Returns the tag code for a '|' at index, or -999 if the bar is escaped or not followed by a
    * known letter. One backslash before the bar escapes it; two backslashes escape each other and
    * leave the tag active. A bar at the very end keeps tagChar as '|' and yields -999.
    */
   private static int readTagCode(String text, int index) {
      tagChar = text.charAt(index);
      if (index > 0) {
         if (index == 1 && text.charAt(index - 1) == '\\') {
            return -999;
         }

         if (index > 1 && text.charAt(index - 2) != '\\' && text.charAt(index - 1) == '\\') {
            return -999;
         }
      }

      if (index < text.length() - 1) {
         tagChar = text.charAt(index + 1);
      }

      switch (tagChar) {
      case '/':
         return -1;
      case 'B':
         return 2;
      case 'G':
         return 1;
      case 'L':
         return 4;
      case 'R':
         return 0;
      case 'Y':
         return 3;
      default:
         return -999;
      }
   }

   /**
    * Background for a screen: 3 draws the menu image, 14 clears to black, and any other value
    * renders the game world behind the overlay.
    */
   public static void drawScreen(Graphics graphics, int screen) {
      switch (screen) {
      case 3:
         graphics.drawImage(GameCanvas.menuImage, 0, 0, 0);
         break;
      case 14:
         fillBlack(graphics, 0);
         break;
      default:
         GameCanvas.renderGame(graphics);
      }

   }

   /**
    * GameCanvas.cursor selects which stageMenuItems label is drawn; the selector cell and the
    * label are centred on x 160 near the bottom.
    */
   public static void drawStageMenu(Graphics graphics) {
      graphics.drawImage(GameCanvas.menuImage, 0, 0, 0);
      GameCanvas.animations[15].drawFrame(graphics, 5, 160, 220, 0, 3);
      GameCanvas.spriteInfos[15].drawCell(0, 5, 160, 220, false, false);
      drawWrappedText(graphics, GameCanvas.textTable[GameCanvas.stageMenuItems[GameCanvas.cursor]], 0, 160, 212, 17, 320, 20);
   }

   /**
    * Help text scrolls with held keys. textTable[170] is drawn at menuY, and lineCount *
    * fontHeight gives its height. The scrollbar appears only when the text is taller than the
    * 240-pixel screen, and it updates scrollPos, which becomes menuY for the next frame.
    */
   static void drawHelp(Graphics graphics) {
      fillBlack(GameCanvas.graphics, 0);
      graphics.setClip(0, 0, 320, 240);
      drawStyledText(graphics, GameCanvas.textTable[170], 0, 165, menuY, 17, scrollWidth, 999, 4049619, true, 18558);
      scrollEnd = lineCount * GameCanvas.fontHeight;
      if (240 < scrollEnd) {
         drawScrollbar(graphics, scrollMargin + scrollWidth, 0, 240, GameCanvas.fontHeight, lineCount, -1);
      }

      menuY = 0 - scrollPos;
      drawCornerMarks(graphics, 16);
   }

   /**
    * Same scheme as drawHelp, but inside a clip scrollHeight + 1 rows tall starting at listTop,
    * with textTable[171] and listTextY following scrollPos.
    */
   static void drawAbout(Graphics graphics) {
      fillBlack(GameCanvas.graphics, 0);
      graphics.setClip(0, listTop, 320, scrollHeight + 1);
      drawStyledText(graphics, GameCanvas.textTable[171], 0, scrollMarginTop, listTextY, 20, scrollMaxWidth, 10000, 4049619, true, 18558);
      if (scrollHeight < lineCount * GameCanvas.fontHeight) {
         drawScrollbar(graphics, scrollMarginTop + scrollMaxWidth, listTop, scrollHeight, GameCanvas.fontHeight, lineCount, -1);
      }

      listTextY = listTop - scrollPos;
      drawCornerMarks(graphics, 16);
   }

   /**
    * Shows argument 2 of the current script entry on a translucent strip one line tall at y,
    * unless that entry's name is Dialog; the x parameter is not read.
    */
   private static void drawNoticeBar(Graphics graphics, int x, int y) {
      if (ScriptController.currentEntry != null && !ScriptParser.parseName(ScriptController.currentEntry).equals("Dialog")) {
         resetClip();
         String notice = ScriptParser.getStrArg(ScriptController.currentEntry, 2);
         int noticeWidth = GameCanvas.stringWidth(notice);
         fillRgbRect(graphics, 1090455560, 0, y - 1, 320, GameCanvas.fontHeight + 2);
         // Text wider than the screen is drawn unwrapped (maxWidth 0) from x -noticeScroll and
         // slides left 2 pixels a frame. For a 500-pixel notice the offset resets when
         // noticeScroll + 320 exceeds 660, at 342, so the text runs 160 pixels past its end before
         // restarting. Narrow text is centred and keeps the offset at 0.
         if (noticeWidth > 320) {
            drawStyledText(graphics, notice, 0, 0 - noticeScroll, y, 0, 0, GameCanvas.fontHeight, 16774663, true, 0);
         } else {
            drawStyledText(graphics, notice, 0, 160, y, 17, 0, GameCanvas.fontHeight, 16774663, true, 0);
         }

         if (noticeWidth <= 320 || (noticeScroll += 2) + 320 > noticeWidth + 160) {
            noticeScroll = 0;
         }
      }

   }

   /**
    * When the state underneath (peekState) is 3, the box sits on the main menu image with frame
    * style 1 and a translucent bar; otherwise it sits on the game view with style 0 and a solid
    * bar. The label is left-aligned at x 100 and the value right-aligned at x 220.
    */
   public static void drawSoundOptions(Graphics graphics) {
      String label = "音乐";
      String onText = "开";
      String offText = "关";
      if (GameCanvas.peekState() == 3) {
         drawScreen(graphics, 3);
         drawFrame(graphics, 70, 60, 180, 120, 1);
         fillRgbRect(graphics, -2007686622, 72, 60 + (120 - GameCanvas.fontHeight >> 1), 178, GameCanvas.fontHeight);
      } else {
         drawScreen(graphics, 30);
         drawFrame(graphics, 70, 60, 180, 120, 0);
         graphics.setColor(8947848);
         graphics.fillRect(70, 60 + (120 - GameCanvas.fontHeight >> 1), 180, GameCanvas.fontHeight);
      }

      graphics.setColor(16777215);
      graphics.setFont(GameCanvas.smallFont);
      graphics.drawString(label, 100, 60 + (120 - GameCanvas.fontHeight >> 1), 20);
      graphics.drawString(GameCanvas.musicOn ? onText : offText, 220, 60 + (120 - GameCanvas.fontHeight >> 1), 24);
      drawCornerMarks(graphics, 20);
   }

   /**
    * Shared frame of the in-game menu pages: the game view, a row of tab cells, a 200x200 panel at
    * x 60, the notice bar and the soft-key labels. Tab cells are 33 pixels apart and centred
    * within the 200 pixels from x 60; with four tabs listY starts at 60 + (200 - 132 - 3) / 2 =
    * 92.
    */
   private static void drawMenuPanel(Graphics graphics) {
      drawScreen(graphics, 9);
      listY = 60 + (200 - 33 * GameCanvas.bottomMenuItems.length - 3 >> 1);
      // findStateValue(0, 17) gives the selected tab. While screenState is 17 that tab uses cell
      // frame 3; on other pages it uses frame 4, raised two pixels.
      selectedIndex = GameCanvas.findStateValue(0, 17);

      for (int i = 0; i < GameCanvas.bottomMenuItems.length; ++i) {
         if (i == selectedIndex) {
            if (GameCanvas.screenState == 17) {
               GameCanvas.spriteInfos[15].drawCell(0, 3, listY, lineHeight, false, false);
            } else {
               GameCanvas.spriteInfos[15].drawCell(0, 4, listY - 2, lineHeight, false, false);
            }
         } else {
            GameCanvas.spriteInfos[15].drawCell(0, 2, listY, lineHeight, false, false);
         }

         drawWrappedText(graphics, GameCanvas.textTable[GameCanvas.bottomMenuItems[i]], 0, listY + 3, lineHeight + 2, 0, 200, 21);
         listY += 33;
      }

      drawScrollBox(graphics, 60, contentTop, 200, 200, 0, 0, 1);
      drawNoticeBar(graphics, 0, 1);
      drawCornerMarks(graphics, 20);
   }

   /**
    * Player stats page: three clipped bars for hit points, stamina and experience, then level,
    * coins and the extraMenuItems stats in a column on the right.
    */
   public static void drawStatusPanel(Graphics graphics) {
      graphics.setClip(0, 0, 320, 240);
      drawMenuPanel(graphics);
      GameCanvas.headSheet.drawFrame(graphics, 0, 115, footerY, 0, 33);
      // Bar fill = frame width * (value * 10000 / max) / 10000. With a 60-pixel frame and 50 of
      // 200 hit points, 2500 gives 15 pixels. max must be nonzero, and value * 10000 must fit in
      // an int, so values up to 214748.
      int hpWidth = GameCanvas.animations[15].getFrameWidth(33) * (GameObject.player.hitPoints * 10000 / GameObject.player.maxHitPoints) / 10000;
      drawWrappedText(graphics, GameCanvas.textTable[38], 0, 75, rowY1, 0, 200, 21);
      GameCanvas.animations[15].drawFrame(graphics, 31, 105, rowY1 + 2, 0, 0);
      // The whole bar frame is drawn through a clip of the fill width so only the filled part
      // shows, and resetClip restores the full screen before the next element.
      graphics.setClip(105, rowY1 + 3, hpWidth, GameCanvas.animations[15].getFrameHeight(33));
      GameCanvas.animations[15].drawFrame(graphics, 33, 105, rowY1 + 3, 0, 0);
      resetClip();
      // Drawn as value / max, with the value right-aligned so the separator starts at x.
      drawNumberWithLabel(graphics, GameObject.player.hitPoints, GameObject.player.maxHitPoints, 160, rowY1 + 2, LookupTables.digitBases[2]);
      int staminaWidth = GameCanvas.animations[15].getFrameWidth(34) * (GameObject.player.stamina * 10000 / GameObject.player.maxStamina) / 10000;
      drawWrappedText(graphics, GameCanvas.textTable[39], 0, 75, rowY1 + 10 + 7, 0, 200, 21);
      GameCanvas.animations[15].drawFrame(graphics, 32, 105, rowY1 + 10 + 7 + 2, 0, 0);
      graphics.setClip(105, rowY1 + 10 + 7 + 3, staminaWidth, GameCanvas.animations[15].getFrameHeight(34));
      GameCanvas.animations[15].drawFrame(graphics, 34, 105, rowY1 + 10 + 7 + 3, 0, 0);
      resetClip();
      drawNumberWithLabel(graphics, GameObject.player.stamina, GameObject.player.maxStamina, 150, rowY1 + 2 + 10 + 7, LookupTables.digitBases[2]);
      int experienceWidth = GameCanvas.animations[15].getFrameWidth(35) * (GameObject.experience * 10000 / GameObject.nextLevelExperience) / 10000;
      drawWrappedText(graphics, GameCanvas.textTable[40], 0, 75, rowY1 + 34, 0, 200, 21);
      GameCanvas.animations[15].drawFrame(graphics, 32, 105, rowY1 + 34 + 2, 0, 0);
      graphics.setClip(105, rowY1 + 34 + 3, experienceWidth, GameCanvas.animations[15].getFrameHeight(35));
      GameCanvas.animations[15].drawFrame(graphics, 35, 105, rowY1 + 34 + 3, 0, 0);
      resetClip();
      drawNumberWithLabel(graphics, GameObject.experience, GameObject.nextLevelExperience, 150, rowY1 + 2 + 34, LookupTables.digitBases[2]);
      drawWrappedText(graphics, GameCanvas.textTable[14], 0, 75, rowY1 + 51, 0, 200, 21);
      drawNumber(graphics, GameObject.playerLevel, 110, rowY1 + 51 + 3, 0, LookupTables.digitBases[2]);
      GameCanvas.animations[15].drawFrame(graphics, 40, 75, rowY3, 0, 36);
      drawNumber(graphics, GameObject.coins, 90, rowY3 - 2, 36, LookupTables.digitBases[2]);
      resetClip();

      // Rows are 20 pixels apart; the first five indexes each pick a stat, and any later item
      // draws only its label.
      for (int i = 0; i < GameCanvas.extraMenuItems.length; ++i) {
         drawWrappedText(graphics, GameCanvas.textTable[GameCanvas.extraMenuItems[i]], 0, 170, rowY2 + i * 20 - 2, 0, 200, 21);
         switch (i) {
         case 0:
            drawNumberAt(graphics, GameObject.player.attackPower, 230, rowY2 + i * 20, 8);
            break;
         case 1:
            drawNumberAt(graphics, GameObject.player.defense, 230, rowY2 + i * 20, 8);
            break;
         case 2:
            drawNumberAt(graphics, GameObject.player.baseAttack, 230, rowY2 + i * 20, 8);
            break;
         case 3:
            drawNumberAt(graphics, GameObject.player.baseDefense, 230, rowY2 + i * 20, 8);
            break;
         case 4:
            drawNumberAt(graphics, GameObject.player.baseSpeed, 230, rowY2 + i * 20, 8);
         }
      }

   }

   /**
    * Each upgradeLevels entry packs an item id above bit 8 and an upgrade level in the low 8 bits.
    * The page lists the entries with icons and shows the selected entry's stats and description.
    * It overlays an action popup in subState 3, a requirements panel in subState 5 and a message
    * in subState 10.
    */
   public static void drawEquipmentPage(Graphics graphics) {
      resetClip();
      drawMenuPanel(graphics);
      // selectedIndex is -1 unless screenState is 18, which hides the highlight, the stats and the
      // description.
      selectedIndex = GameCanvas.findStateValue(1, 0);
      if (GameCanvas.screenState != 18) {
         selectedIndex = -1;
      }

      if (GameCanvas.screenState == 18) {
         drawBox(graphics, 76, rowTop + 27 * selectedIndex, 22, 22, true, 1);
      }

      for (int i = 0; i < GameObject.upgradeLevels.length; ++i) {
         GameCanvas.animations[19].drawFrame(graphics, GameCanvas.itemIconFrame(GameObject.upgradeLevels[i] >> 8), 76, rowTop + i * 27, 0, 0);
         drawStyledText(graphics, GameCanvas.getItemName(GameObject.upgradeLevels[i] >> 8), 0, 103, rowTop + i * 27 + 2, 0, 200, 200, 5230079, true, 870040);
      }

      drawFrame(graphics, 185, rowStartY, 60, 102, 0);
      if (selectedIndex >= 0) {
         drawWrappedText(graphics, GameCanvas.textTable[14], 0, 185, rowStartY, 36, 170, 21);
         drawNumber(graphics, GameObject.upgradeLevels[selectedIndex] & 255, 215, rowStartY - 1, 36, LookupTables.digitBases[2]);

         for (int i = 0; i < GameCanvas.extraMenuItems.length; ++i) {
            drawWrappedText(graphics, GameCanvas.textTable[GameCanvas.extraMenuItems[i]], 0, 193, rowStartY + 8 + i * 18, 0, 200, 21);
            int statValue;
            if (i <= 1) {
               // Stats come from itemTable[0] in rows of itemTableSizes[0] & 255 values, ten rows
               // per entry, row = selectedIndex * 10 + level - 1. For entry 2 at level 3 with four
               // values per row, the row starts at 88. Stat rows 0 and 1 show columns 0 and 1
               // halved; a later row i reads column i - 2 at full value.
               statValue = GameCanvas.itemTable[0][(selectedIndex * 10 + ((GameObject.upgradeLevels[selectedIndex] & 255) - 1)) * (GameCanvas.itemTableSizes[0] & 255) + i] >> 1;
            } else {
               statValue = GameCanvas.itemTable[0][(selectedIndex * 10 + ((GameObject.upgradeLevels[selectedIndex] & 255) - 1)) * (GameCanvas.itemTableSizes[0] & 255) + (i - 2)];
            }

            // Frame digitBase + 11 of the number sheet is drawn just left of each value.
            GameCanvas.numberSheet.drawFrame(graphics, LookupTables.digitBases[2] + 11, 220, rowStartY + i * 18 + 10, 0, 0);
            drawNumberAt(graphics, statValue, 230, rowStartY + i * 18 + 10, 4);
         }
      }

      drawFrame(graphics, 75, slotsY, 170, 50, 0);
      if (selectedIndex >= 0) {
         graphics.setClip(75, slotsY + 2, 170, 46);
         if (selectedIndex == 3) {
            drawStyledText(graphics, GameCanvas.textTable[92], 0, 80, slotsY - scrollOffset + 5, 0, 170, 999, 5230079, true, 870040);
         } else {
            drawStyledText(graphics, GameCanvas.textTable[86], 0, 80, slotsY - scrollOffset + 5, 0, 170, 999, 5230079, true, 870040);
         }

         // Scrolls the description up 2 pixels a frame. Once past the height of the text just
         // drawn (lineCount lines), it restarts 50 pixels below the panel top.
         if ((scrollOffset += 2) > lineCount * GameCanvas.fontHeight) {
            scrollOffset = -50;
         }

         resetClip();
      }

      if (GameCanvas.subState == 3) {
         // popupY is taken from the row selected on the page before selectedIndex switches to the
         // popup's own cursor; popup rows are 15 pixels tall.
         int popupY = rowTop + 27 * selectedIndex + 22 - 5;
         selectedIndex = GameCanvas.findStateValue(1, 3);
         int skillLevel = GameObject.upgradeLevels[GameCanvas.findStateValue(1, 0)] & 255;
         drawBox(graphics, 93, popupY, 40, 32, false, 2);
         graphics.setColor(8947848);
         graphics.fillRect(94, popupY + selectedIndex * 15 + 1, 38, 15);
         // At level 10 the first option is drawn as font text in the highlight-bar colour instead
         // of from the glyph sheet.
         if (skillLevel == 10) {
            drawStyledText(graphics, GameCanvas.textTable[47], 0, 113, popupY + 1, 1, 40, 48, 8947848, true, 0);
         } else {
            drawWrappedText(graphics, GameCanvas.textTable[47], 60, 113, popupY + 2, 1, 40, 21);
         }

         drawWrappedText(graphics, GameCanvas.textTable[49], 70, 113, popupY + 15 + 2, 1, 40, 21);
      }

      if (GameCanvas.subState == 5) {
         selectedIndex = GameCanvas.findStateValue(1, 0);
         int skillLevel = GameObject.upgradeLevels[selectedIndex] & 255;
         drawFrame(graphics, 80, 45, 160, 150, 0);
         drawWrappedText(graphics, GameCanvas.textTable[64], 0, 160, 50, 17, 160, 21);
         int labelWidth = GameCanvas.stringWidth(GameCanvas.textTable[14]);
         // upgradeTable[level] holds the required player level first, followed by item id and
         // count pairs, so there are (length - 1) >> 1 pairs. A requirement already met uses the
         // normal colours; an unmet one uses the highlight-bar colour with a black outline.
         if (GameObject.playerLevel >= GameCanvas.upgradeTable[skillLevel][0]) {
            drawStyledText(graphics, GameCanvas.textTable[14] + ": " + GameCanvas.upgradeTable[skillLevel][0], 0, 160 - labelWidth, 85, 20, 160, 150, 5230079, true, 870040);
         } else {
            drawStyledText(graphics, GameCanvas.textTable[14] + ": " + GameCanvas.upgradeTable[skillLevel][0], 0, 160 - labelWidth, 85, 20, 160, 150, 8947848, true, 0);
         }

         for (int i = 0; i < GameCanvas.upgradeTable[skillLevel].length - 1 >> 1; ++i) {
            int requiredItem = GameCanvas.upgradeTable[skillLevel][1 + (i << 1)];
            if (GameCanvas.itemCount(requiredItem) >= GameCanvas.upgradeTable[skillLevel][1 + (i << 1) + 1]) {
               drawStyledText(graphics, GameCanvas.getItemName(requiredItem) + ": " + GameCanvas.upgradeTable[skillLevel][1 + (i << 1) + 1] + GameCanvas.getItemUnit(requiredItem), 0, 160, 85 + (GameCanvas.fontHeight + 2) * (i + 1), 17, 160, 150, 5230079, true, 870040);
            } else {
               drawStyledText(graphics, GameCanvas.getItemName(requiredItem) + ": " + GameCanvas.upgradeTable[skillLevel][1 + (i << 1) + 1] + GameCanvas.getItemUnit(requiredItem), 0, 160, 85 + (GameCanvas.fontHeight + 2) * (i + 1), 17, 160, 150, 8947848, true, 0);
            }
         }
      }

      if (GameCanvas.subState == 10) {
         drawDialog(graphics, pendingText);
      }

   }

   /**
    * A centred 200x50 message box that grows in both directions (growFlags 3); the text appears
    * only after drawScrollBox reports the box fully open.
    */
   private static void drawDialog(Graphics graphics, String text) {
      if (drawScrollBox(graphics, 160, 120, 200, 50, 3, 3, 0)) {
         drawStyledText(graphics, text, 0, 160, 120, 3, 200, 50, 16736752, true, 6160406);
      }

   }

   /**
    * Same as drawDialog except that only the height animates (growFlags 2); the style argument is
    * not read.
    */
   private static void drawDialogWithIcon(Graphics graphics, String text, int style) {
      if (drawScrollBox(graphics, 160, 120, 200, 50, 2, 3, 0)) {
         drawStyledText(graphics, text, 0, 160, 120, 3, 200, 50, 16736752, true, 6160406);
      }

   }

   /**
    * In-game HUD drawn over the world each frame: player bars, the last attacked enemy's portrait
    * and health, hotkey slots with counts and cooldown shading, level, coins, timed messages and
    * the notice bar.
    */
   public static void drawHudOverlay(Graphics graphics) {
      GameCanvas.spriteInfos[15].drawCell(0, 0, 0, 0, false, false);
      // Each bar is clipped to its share of the frame width, with the same scaling as on the
      // status page.
      graphics.setClip(57, 19, GameCanvas.animations[15].getFrameWidth(1) * (GameObject.player.hitPoints * 10000 / GameObject.player.maxHitPoints) / 10000, GameCanvas.animations[15].getFrameHeight(1));
      GameCanvas.animations[15].drawFrame(graphics, 1, 57, 19, 0, 0);
      graphics.setClip(57, 29, GameCanvas.animations[15].getFrameWidth(2) * (GameObject.player.stamina * 10000 / GameObject.player.maxStamina) / 10000, GameCanvas.animations[15].getFrameHeight(2));
      GameCanvas.animations[15].drawFrame(graphics, 2, 57, 29, 0, 0);
      graphics.setClip(54, 40, GameCanvas.animations[15].getFrameWidth(3) * (GameObject.experience * 10000 / GameObject.nextLevelExperience) / 10000, GameCanvas.animations[15].getFrameHeight(3));
      GameCanvas.animations[15].drawFrame(graphics, 3, 54, 40, 0, 0);
      GameCanvas.spriteInfos[15].drawCell(0, 1, 0, 240, false, false);
      resetClip();
      // The enemy panel shows while lastAttacker is set, holds a slot and has a kind below 10.
      // kind - 1 indexes enemyHeads, so kind must be at least 1.
      if (GameObject.lastAttacker != null && GameObject.lastAttacker.slotIndex != -1 && GameObject.lastAttacker.kind < 10) {
         GameCanvas.headSheet.drawFrame(graphics, LookupTables.enemyHeads[GameObject.lastAttacker.kind - 1], 310, 45, 0, 40);
         int barWidth = GameCanvas.animations[15].getFrameWidth(45);
         GameCanvas.animations[15].drawFrame(graphics, 44, 280 - barWidth, 40, 0, 0);
         int hpWidth = barWidth * (GameObject.lastAttacker.hitPoints * 10000 / GameObject.lastAttacker.maxHitPoints) / 10000;
         // Keeps a living enemy's bar visible: a 40-pixel bar at 1 of 100 hit points scales to 40
         // * 100 / 10000 = 0, so 2 pixels are shown instead.
         if (GameObject.lastAttacker.hitPoints > 0 && hpWidth == 0) {
            hpWidth = 2;
         }

         // The health clip is anchored at x 281 and extends leftward, so the bar empties toward
         // the right edge.
         graphics.setClip(281 - hpWidth, 41, hpWidth, GameCanvas.animations[15].getFrameWidth(45));
         GameCanvas.animations[15].drawFrame(graphics, 45, 281 - barWidth, 41, 0, 0);
         resetClip();
         // After the enemy dies, the marker over its portrait blinks: it is drawn while the
         // frameCounter bit with value 2 is clear, two frames on and two off.
         if (GameObject.lastAttacker.hitPoints <= 0 && (GameCanvas.frameCounter & 2) == 0) {
            GameCanvas.animations[15].drawFrame(graphics, 41, 308, 45, 0, 40);
         }

         // The panel is cleared when the enemy's cooldown reaches 0.
         if (GameObject.lastAttacker.cooldown == 0) {
            GameObject.lastAttacker = null;
         }
      }

      // Hotkey values: -999 is an empty slot, 0 or more is an item drawn with its count, and a
      // negative value ~n is skill n (so -1 is skill 0), shaded while its timer runs.
      for (int i = 0; i < GameCanvas.hotkeys.length; ++i) {
         if (GameCanvas.hotkeys[i] != -999) {
            GameCanvas.animations[19].drawFrame(graphics, GameCanvas.itemIconFrame(GameCanvas.hotkeys[i]), 89 + i * 30 + 1, 216, 0, 0);
            if (GameCanvas.hotkeys[i] >= 0) {
               drawNumberAt(graphics, GameCanvas.itemCount(GameCanvas.hotkeys[i]), 89 + i * 30 + 21, 228, 8);
            }

            if (GameCanvas.hotkeys[i] < 0) {
               for (int skill = 0; skill < GameObject.skillTimers.length; ++skill) {
                  if (~GameCanvas.hotkeys[i] == skill && GameObject.skillTimers[skill] != null && GameObject.skillTimers[skill].remaining > 0) {
                     // Shade height = 21000 / (magic value * 1000 / frameInterval) * remaining /
                     // 1000. With magic value 2 and frameInterval 100 that is 20 ticks and 21000 /
                     // 20 = 1050, so 10 remaining ticks shade 10 of the slot's 21 pixels and 20
                     // shade all 21. Each division truncates.
                     int shadeHeight = 21000 / (GameCanvas.getMagicValue(skill, 3) * 1000 / GameCanvas.frameInterval) * GameObject.skillTimers[skill].remaining / 1000;
                     fillRgbRect(graphics, -1886877560, 89 + i * 30, 215 + (21 - shadeHeight), 21, shadeHeight);
                  }
               }
            }
         }

         // The slot label frame from slotIds is drawn for every slot, empty or not.
         GameCanvas.animations[15].drawFrame(graphics, slotIds[i], 89 + i * 30 + 21, 215, 0, 3);
      }

      // Soft-key labels: marks 3 (bits 1 and 2) while screenState is 15, otherwise 20 (bits 4 and
      // 16).
      if (GameCanvas.screenState == 15) {
         drawCornerMarks(graphics, 3);
      } else {
         drawCornerMarks(graphics, 20);
      }

      GameCanvas.numberSheet.drawFrame(graphics, 43, 50, 2, 0, 0);
      drawNumber(graphics, GameObject.playerLevel, 75, 2, 0, LookupTables.digitBases[3]);
      GameCanvas.animations[15].drawFrame(graphics, 40, 260, 5, 0, 0);
      drawNumber(graphics, GameObject.coins, 278, 7, 0, LookupTables.digitBases[2]);

      // Up to five timed messages stack upward from y 195. Each draw decrements a message's timer,
      // and the slot is cleared once the timer reaches 0.
      for (int i = 0; i < 5; ++i) {
         if (Sprite.messages[i] != null) {
            GameCanvas.graphics.setFont(GameCanvas.currentFont);
            GameCanvas.graphics.setColor(16774663);
            GameCanvas.graphics.drawString(Sprite.messages[i], 5, 195 - i * GameCanvas.fontHeight, 0);
            --Sprite.messageTimers[i];
            if (Sprite.messageTimers[i] <= 0) {
               Sprite.messages[i] = null;
            }
         }
      }

      drawNoticeBar(graphics, 0, 60);
   }

   /**
    * Bottom conversation panel rowHeight pixels tall that opens vertically (growFlags 2); the
    * speaker portrait and one page of text appear once it is open. A negative actorId is made
    * positive and sets facing to -1.
    */
   public static void drawConversation(Graphics graphics, int actorId, String text) {
      if (drawScrollBox(graphics, 0, tipY, 320, rowHeight, 2, 0, 2)) {
         resetClip();
         int facing = 1;
         if (actorId < 0) {
            facing = -1;
            actorId = -actorId;
         }

         GameObject shell;
         // Portraits come from portraitFrames by speaker kind. The player goes on the left; kind
         // 10 goes on the right, or mirrored on the left when facing is -1; kind 7 goes on the
         // right 10 pixels lower; other kinds go on the right when their frame is not negative.
         if (actorId >= 0 && (shell = StageLoader.findShell(actorId, false)) != null && shell.kind < LookupTables.portraitFrames.length) {
            if (shell == GameObject.player) {
               GameCanvas.headSheet.drawFrame(graphics, LookupTables.portraitFrames[0], 0, 240 - rowHeight, 0, 36);
            } else if (shell.kind == 10) {
               if (facing == 1) {
                  GameCanvas.headSheet.drawFrame(graphics, LookupTables.portraitFrames[shell.kind], 320, 240 - rowHeight + 10, 0, 40);
               } else {
                  GameCanvas.headSheet.drawFrame(graphics, LookupTables.portraitFrames[shell.kind], 0, 240 - rowHeight + 10, 2, 36);
               }
            } else if (shell.kind == 7) {
               GameCanvas.headSheet.drawFrame(graphics, LookupTables.portraitFrames[shell.kind], 320, 240 - rowHeight + 10, 0, 40);
            } else if (LookupTables.portraitFrames[shell.kind] >= 0) {
               GameCanvas.headSheet.drawFrame(graphics, LookupTables.portraitFrames[shell.kind], 320, 240 - rowHeight, 0, 40);
            }
         }

         // Text starts at tipIndex, limited to 282 pixels and tipHeight / fontHeight lines; the
         // result is where the next page begins, or -1 after the last page.
         int nextIndex = drawStyledText(graphics, text, tipIndex, 20, tipY + 8, 4, 282, tipHeight, 4049619, true, 18558);
         // On the confirm key the next page is shown. After the last page, tipIndex and fadeCount
         // reset so the next conversation opens afresh, and the script advances through the
         // stepper or through nextEntry, depending on whether pendingDialog is the same object as
         // scriptArgs or as currentEntry.
         if (GameCanvas.isKeyPressed(1048592)) {
            tipIndex = nextIndex;
            if (nextIndex == -1) {
               tipIndex = 0;
               fadeCount = 0;
               if (ScriptController.pendingDialog == ScriptController.scriptArgs) {
                  ScriptController.stepper.advance();
               } else if (ScriptController.pendingDialog == ScriptController.currentEntry) {
                  ScriptController.nextEntry();
               }
            }
         }
      }

   }

   /**
    * Pause list in a 150x180 box shown at full size at once (growFlags 0). Rows are fontHeight + 5
    * apart from y 53, item 26 is dimmed on level 0, and subState 1 adds the textTable[53]
    * confirmation.
    */
   public static void drawPauseMenu(Graphics graphics) {
      selectedIndex = GameCanvas.findStateValue(1, 0);
      if (drawScrollBox(graphics, 85, 30, 150, 180, 0, 0, 2)) {
         for (int i = 0; i < GameCanvas.pauseMenuItems.length; ++i) {
            if (i == selectedIndex) {
               graphics.setColor(8947848);
               graphics.fillRect(90, 53 + i * (GameCanvas.fontHeight + 5), 140, GameCanvas.fontHeight);
            }

            if (GameCanvas.level == 0 && GameCanvas.pauseMenuItems[i] == 26) {
               drawStyledText(graphics, GameCanvas.textTable[GameCanvas.pauseMenuItems[i]], 0, 160, 53 + i * (GameCanvas.fontHeight + 5), 1, 150, 180, 8947848, true, 0);
            } else {
               drawStyledText(graphics, GameCanvas.textTable[GameCanvas.pauseMenuItems[i]], 0, 160, 53 + i * (GameCanvas.fontHeight + 5), 1, 150, 180, 5230079, true, 870040);
            }
         }

         if (GameCanvas.subState == 1) {
            drawDialogWithIcon(graphics, GameCanvas.textTable[53], 2);
         }
      }

   }

   /**
    * Three save slots, each a frame rowStep tall, spaced rowStep + 10 apart from y 30. A slotData
    * row whose column 0 is 0 shows textTable[12]; otherwise columns 1 and 2 show a level and a
    * second value, and column 3 a time via DataReader.formatTime. Slots other than saveSlot are
    * covered by a translucent layer.
    */
   public static void drawSaveSlots(Graphics graphics) {
      fillBlack(GameCanvas.graphics, 0);
      drawScrollBox(graphics, 60, 0, 200, 240, 0, 0, 1);

      for (int i = 0; i < 3; ++i) {
         drawFrame(graphics, 80, 30 + i * (rowStep + 10), 160, rowStep, 0);
      }

      for (int i = 0; i < 3; ++i) {
         if (GameCanvas.slotData != null && GameCanvas.slotData[i][0] == 0) {
            drawStyledText(graphics, GameCanvas.textTable[12], 0, 160, 30 + i * (rowStep + 10) + (rowStep - GameCanvas.fontHeight >> 1), 17, 180, 200, 4049619, true, 18558);
         } else if (GameCanvas.slotData != null) {
            // The level and the second value sit on either side of x 160 (anchors 40 and 36), with
            // the time centred below them.
            drawStyledText(graphics, GameCanvas.textTable[14] + " " + GameCanvas.slotData[i][1], 0, 155, 30 + i * (rowStep + 10) + (rowStep >> 1) - 2, 40, 180, 200, 4049619, true, 18558);
            drawStyledText(graphics, GameCanvas.textTable[16] + " " + GameCanvas.slotData[i][2], 0, 165, 30 + i * (rowStep + 10) + (rowStep >> 1) - 2, 36, 180, 200, 4049619, true, 18558);
            drawStyledText(graphics, GameCanvas.textTable[15] + " " + DataReader.formatTime(GameCanvas.slotData[i][3]), 0, 160, 30 + i * (rowStep + 10) + (rowStep >> 1) + 2, 17, 180, 200, 4049619, true, 18558);
         }

         if (i != GameCanvas.saveSlot) {
            fillRgbRect(graphics, 1593835520, 80, 30 + i * (rowStep + 10), 160, rowStep);
         }
      }

      // When state value (0, 3) is 0, a hint is drawn on the bottom line, and subState 9 or 10
      // adds a message box.
      if (GameCanvas.findStateValue(0, 3) == 0) {
         graphics.setColor(16711680);
         String hint = GameCanvas.textTable[18];
         int hintY = 240 - GameCanvas.fontHeight - 2;
         int hintX = 160 - (GameCanvas.currentFont.stringWidth(hint) >> 1);
         graphics.setFont(GameCanvas.currentFont);
         graphics.drawString(hint, hintX, hintY, 0);
         if (GameCanvas.subState == 9) {
            drawDialog(graphics, GameCanvas.textTable[19]);
         } else if (GameCanvas.subState == 10) {
            drawDialog(graphics, pendingText);
         }
      }

   }

   /**
    * Inventory grid of 3 rows by 6 columns of 25-pixel cells. Each inventory entry packs an item
    * id in the high 16 bits and a count in the low 16 bits, with -999 marking an empty cell.
    */
   public static void drawItemsPage(Graphics graphics) {
      resetClip();
      drawMenuPanel(graphics);
      selectedIndex = GameCanvas.findStateValue(1, 0);
      if (GameCanvas.screenState != 19) {
         selectedIndex = -1;
      }

      drawScrollbar(graphics, 235, iconTop, 72, 25, 5, selectedIndex / 6);
      // Once the selection passes row 2, the grid scrolls so it stays on the bottom visible row:
      // firstRow = (selectedIndex - 12) / 6, floored at 0. Selection 20 gives firstRow 1, and (20
      // - 6) % 18 = 14 highlights row 2, column 2. At -1, firstRow is 0 and no cell matches.
      int firstRow = (selectedIndex - 12) / 6;
      if (firstRow < 0) {
         firstRow = 0;
      }

      for (int row = 0; row < 3; ++row) {
         for (int col = 0; col < 6; ++col) {
            drawBox(graphics, 85 + col * 25, iconTop + row * 25, 22, 22, (selectedIndex - firstRow * 6) % 18 == row * 6 + col, 1);
            if (GameObject.inventory[(row + firstRow) * 6 + col] != -999) {
               drawIconAt(graphics, GameObject.inventory[(row + firstRow) * 6 + col] >> 16 & '\uffff', 85 + col * 25 + 1, iconTop + row * 25 + 1);
               // A count of 0 is not drawn; other counts are right-aligned near the cell's
               // lower-right corner.
               if ((GameObject.inventory[(row + firstRow) * 6 + col] & '\uffff') > 0) {
                  drawNumberAt(graphics, GameObject.inventory[(row + firstRow) * 6 + col] & '\uffff', 85 + col * 25 + 22, iconTop + row * 25 + 22 - 10, 8);
               }
            }
         }
      }

      drawFrame(graphics, 75, panelY, 170, 60, 0);
      if (selectedIndex >= 0 && GameObject.inventory[selectedIndex] != -999) {
         drawStyledText(graphics, GameCanvas.getItemText(GameObject.inventory[selectedIndex] >> 16), 0, 80, panelY + 5, 0, 160, 50, 5230079, true, 870040);
      }

      // subState 3 shows the action popup at the selected cell; subState 4 keeps it and adds the
      // hotkey assignment panel.
      if (GameCanvas.subState == 3 || GameCanvas.subState == 4) {
         // The popup's corner is 5 pixels inside the cell's bottom-right; the column is
         // selectedIndex % 6 and the row comes from the scrolled grid position.
         int popupX = 85 + selectedIndex % 18 % 6 * 25 + 22 - 5;
         int popupY = iconTop + (selectedIndex - firstRow * 6) % 18 / 6 * 25 + 22 - 5;
         selectedIndex = GameCanvas.findStateValue(1, 3);
         drawBox(graphics, popupX, popupY, 40, 48, false, 2);
         graphics.setColor(8947848);
         graphics.fillRect(popupX + 1, popupY + selectedIndex * 15 + 1, 38, 15);
         drawWrappedText(graphics, GameCanvas.textTable[51], 60, popupX + 20, popupY + 2, 1, 40, 21);
         drawWrappedText(graphics, GameCanvas.textTable[50], 70, popupX + 20, popupY + 15 + 2, 1, 40, 21);
         drawWrappedText(graphics, GameCanvas.textTable[49], 60, popupX + 20, popupY + 30 + 2, 1, 40, 21);
      }

      if (GameCanvas.subState == 4) {
         drawHotkeyPanel(graphics);
      }

   }

   /**
    * Negative ids are skills drawn from frame -itemId - 1 of sheet 19, so -1 is frame 0; other ids
    * map to a frame through itemIconFrame.
    */
   private static void drawIconAt(Graphics graphics, int itemId, int x, int y) {
      if (itemId < 0) {
         GameCanvas.animations[19].drawFrame(graphics, 0 + (-itemId - 1), x, y, 0, 0);
      } else if (itemId != -999) {
         GameCanvas.animations[19].drawFrame(graphics, GameCanvas.itemIconFrame(itemId), x, y, 0, 0);
      }
   }

   /**
    * Four skills in rows 27 pixels apart from rowY4, each with an icon, the name textTable[119 +
    * 2i] and a level out of 20; skills at level 0 are darkened. The selected skill's description
    * textTable[120 + 2i] scrolls in the panel below, and subStates 3 and 4 add the popup and
    * hotkey panel as on the items page.
    */
   public static void drawSkillsPage(Graphics graphics) {
      graphics.setClip(0, 0, 320, 240);
      drawMenuPanel(graphics);
      drawWrappedText(graphics, GameCanvas.textTable[63], 0, 200, contentTop + 10, 24, 200, 21);
      drawNumberAt(graphics, GameObject.skillPoints, 205, contentTop + 12, 4);
      selectedIndex = GameCanvas.findStateValue(1, 0);
      if (GameCanvas.screenState != 20) {
         selectedIndex = -1;
      }

      resetClip();

      for (int i = 0; i < 4; ++i) {
         drawBox(graphics, 78, rowY4 + i * 27, 22, 22, selectedIndex == i, 1);
         drawIconAt(graphics, -(i + 1), 80, rowY4 + 2 + i * 27);
         if (GameObject.skillLevels[i] == 0) {
            fillRgbRect(graphics, 1593835520, 78, rowY4 + i * 27, 22, 22);
         }

         drawStyledText(graphics, GameCanvas.textTable[119 + (i << 1)], 0, 110, rowY4 + i * 27 + (22 - GameCanvas.fontHeight >> 1), 0, 200, 200, 5230079, true, 870040);
         drawNumberWithLabel(graphics, GameObject.skillLevels[i], 20, 220, rowY4 + 5 + i * 27 + (22 - GameCanvas.fontHeight >> 1), LookupTables.digitBases[2]);
      }

      drawFrame(graphics, 75, panelY2, 170, 50, 0);
      if (selectedIndex >= 0) {
         graphics.setClip(75, panelY2 + 5, 170, 40);
         drawStyledText(graphics, GameCanvas.textTable[120 + (selectedIndex << 1)], 0, 80, panelY2 + 5 - scrollOffset, 0, 160, 999, 5230079, true, 870040);
         resetClip();
         if ((scrollOffset += 2) > lineCount * GameCanvas.fontHeight) {
            scrollOffset = -50;
         }
      }

      if (GameCanvas.subState == 3 || GameCanvas.subState == 4) {
         int popupY = rowY4 + selectedIndex * 27 + 22 - 5;
         selectedIndex = GameCanvas.findStateValue(1, 3);
         drawBox(graphics, 95, popupY, 40, 48, false, 2);
         graphics.setColor(8947848);
         graphics.fillRect(96, popupY + selectedIndex * 15 + 1, 38, 15);
         drawWrappedText(graphics, GameCanvas.textTable[52], 60, 115, popupY + 2, 1, 40, 21);
         drawWrappedText(graphics, GameCanvas.textTable[50], 70, 115, popupY + 15 + 2, 1, 40, 21);
         drawWrappedText(graphics, GameCanvas.textTable[49], 60, 115, popupY + 30 + 2, 1, 40, 21);
      }

      if (GameCanvas.subState == 4) {
         drawHotkeyPanel(graphics);
      }

   }

   /**
    * System options in rows rowStep2 apart from rowStart2, with the highlight bar on the selected
    * row only while screenState is 25; subState 1 adds the textTable[53] confirmation.
    */
   public static void drawSystemPage(Graphics graphics) {
      graphics.setClip(0, 0, 320, 240);
      drawMenuPanel(graphics);
      selectedIndex = GameCanvas.findStateValue(1, 0);
      if (GameCanvas.screenState != 25) {
         selectedIndex = -1;
      }

      for (int i = 0; i < GameCanvas.systemMenuItems.length; ++i) {
         if (i == selectedIndex) {
            graphics.setColor(8947848);
            graphics.fillRect(90, rowStart2 + i * rowStep2, 140, GameCanvas.fontHeight);
         }

         drawStyledText(graphics, GameCanvas.textTable[GameCanvas.systemMenuItems[i]], 0, 160, rowStart2 + i * rowStep2, 1, 150, 180, 5230079, true, 870040);
      }

      if (GameCanvas.subState == 1) {
         drawDialogWithIcon(graphics, GameCanvas.textTable[53], 2);
      }

   }

   /**
    * Shop with two tabs 60 pixels apart, labelled textTable[74] and [75]. Tab 0 shows a grid of
    * Tables.shopStock and tab 1 a grid of the inventory, both in the items page's 3x6 scrolling
    * layout. subState 5 opens the quantity box and subState 10 a message.
    */
   public static void drawShopScreen(Graphics graphics) {
      listY = 115;
      selectedIndex = GameCanvas.findStateValue(1, 0);

      for (int i = 0; i < 2; ++i) {
         if (i == selectedIndex) {
            if (GameCanvas.subState == 0) {
               GameCanvas.spriteInfos[15].drawCell(0, 3, listY, lineHeight, false, false);
            } else {
               GameCanvas.spriteInfos[15].drawCell(0, 4, listY - 2, lineHeight, false, false);
            }
         } else {
            GameCanvas.spriteInfos[15].drawCell(0, 2, listY, lineHeight, false, false);
         }

         if (i == 0) {
            drawWrappedText(graphics, GameCanvas.textTable[74], 0, listY + 3, lineHeight + 2, 0, 320, 21);
         } else {
            drawWrappedText(graphics, GameCanvas.textTable[75], 0, listY + 3, lineHeight + 2, 0, 320, 21);
         }

         listY += 60;
      }

      drawScrollBox(graphics, 60, contentTop, 200, 200, 0, 0, 1);
      GameCanvas.animations[15].drawFrame(graphics, 40, 75, rowY3, 0, 36);
      drawNumber(graphics, GameObject.coins, 91, rowY3 - 2, 36, LookupTables.digitBases[2]);
      // Prices come from itemTable[1] in rows of three values, with the price in the third column,
      // indexed by itemId % 100: item 105 reads index 5 * 3 + 2 = 17. Inventory items are priced
      // at half, rounded down. itemId stays -1 while subState is 0 or the cell is empty.
      int itemId = -1;
      if (GameCanvas.subState != 0) {
         if (GameCanvas.findStateValue(1, 0) == 0) {
            if (Tables.shopStock[GameCanvas.findStateValue(1, 3)] != -999) {
               itemId = Tables.shopStock[GameCanvas.findStateValue(1, 3)] >> 16;
               itemPrice = GameCanvas.itemTable[1][itemId % 100 * 3 + 2];
            }
         } else if (GameObject.inventory[GameCanvas.findStateValue(1, 3)] != -999) {
            itemId = GameObject.inventory[GameCanvas.findStateValue(1, 3)] >> 16;
            itemPrice = GameCanvas.itemTable[1][itemId % 100 * 3 + 2] / 2;
         }
      }

      drawFrame(graphics, 75, panelY - 5, 170, 55, 0);
      if (itemId >= 0) {
         drawStyledText(graphics, GameCanvas.getItemText(itemId), 0, 80, panelY - 5 + 2, 0, 160, 50, 5230079, true, 870040);
      }

      drawStyledText(graphics, GameCanvas.textTable[70] + ": ", 0, 220, contentTop + 200 - 2, 40, 200, GameCanvas.fontHeight, 16774663, true, 6964738);
      // The price number is drawn only for ids above 0.
      if (itemId > 0) {
         drawNumber(graphics, itemPrice, 222, contentTop + 200 - 5, 36, LookupTables.digitBases[2]);
      }

      // selectedIndex still holds the tab here. It is then replaced by the grid cursor, which is
      // -1 unless subState is 3.
      if (selectedIndex == 0) {
         selectedIndex = GameCanvas.findStateValue(1, 3);
         if (GameCanvas.subState != 3) {
            selectedIndex = -1;
         }

         drawScrollbar(graphics, 235, iconTop, 72, 25, 5, selectedIndex / 6);
         int firstRow = (selectedIndex - 12) / 6;
         if (firstRow < 0) {
            firstRow = 0;
         }

         for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 6; ++col) {
               drawBox(graphics, 85 + col * 25, iconTop + row * 25, 22, 22, (selectedIndex - firstRow * 6) % 18 == row * 6 + col, 1);
               if (Tables.shopStock[(row + firstRow) * 6 + col] != -999) {
                  drawIconAt(graphics, Tables.shopStock[(row + firstRow) * 6 + col] >> 16 & '\uffff', 85 + col * 25 + 1, iconTop + row * 25 + 1);
               }
            }
         }
      } else {
         selectedIndex = GameCanvas.findStateValue(1, 3);
         if (GameCanvas.subState != 3) {
            selectedIndex = -1;
         }

         drawScrollbar(graphics, 235, iconTop, 72, 25, 5, selectedIndex / 6);
         int firstRow = (selectedIndex - 12) / 6;
         if (firstRow < 0) {
            firstRow = 0;
         }

         for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 6; ++col) {
               drawBox(graphics, 85 + col * 25, iconTop + row * 25, 22, 22, (selectedIndex - firstRow * 6) % 18 == row * 6 + col, 1);
               if (GameObject.inventory[(row + firstRow) * 6 + col] != -999) {
                  drawIconAt(graphics, GameObject.inventory[(row + firstRow) * 6 + col] >> 16 & '\uffff', 85 + col * 25 + 1, iconTop + row * 25 + 1);
                  if ((GameObject.inventory[(row + firstRow) * 6 + col] & '\uffff') > 0) {
                     drawNumberAt(graphics, GameObject.inventory[(row + firstRow) * 6 + col] & '\uffff', 85 + col * 25 + 22, iconTop + row * 25 + 22 - 10, 8);
                  }
               }
            }
         }
      }

      // Quantity box: GameCanvas.progress is the quantity and progress * itemPrice is the total.
      // The box is centred on x 160 (listY 120 + 40), with the tab name, item name, quantity and
      // total in four rows one font line apart.
      if (GameCanvas.subState == 5) {
         listY = 120;
         boxY = 80;
         drawFrame(graphics, listY, boxY, 80, 80, 2);
         selectedIndex = GameCanvas.findStateValue(1, 0);
         listY += 40;
         drawFrame(graphics, listY - GameCanvas.cjkCharWidth - 2, boxY + 5, (GameCanvas.cjkCharWidth << 1) + 4, GameCanvas.fontHeight - 2, 3);
         if (selectedIndex == 0) {
            drawStyledText(graphics, GameCanvas.textTable[74], 0, listY, boxY + 5, 17, 80, GameCanvas.fontHeight, 5230079, true, 870040);
         } else {
            drawStyledText(graphics, GameCanvas.textTable[75], 0, listY, boxY + 5, 17, 80, GameCanvas.fontHeight, 5230079, true, 870040);
         }

         textWidth = GameCanvas.stringWidth(GameCanvas.getItemName(itemId));
         drawFrame(graphics, listY - (textWidth >> 1) - 2, boxY + 5 + GameCanvas.fontHeight, textWidth + 4, GameCanvas.fontHeight - 2, 3);
         drawStyledText(graphics, GameCanvas.getItemName(itemId), 0, listY, boxY + 5 + GameCanvas.fontHeight, 17, 80, GameCanvas.fontHeight, 5230079, true, 870040);
         GameCanvas.animations[15].drawFrame(graphics, 37, listY - 15, boxY + 8 + (GameCanvas.fontHeight << 1), 6, 24);
         GameCanvas.animations[15].drawFrame(graphics, 37, listY + 15, boxY + 8 + (GameCanvas.fontHeight << 1), 5, 20);
         drawFrame(graphics, listY - 15 + 2, boxY + 5 + (GameCanvas.fontHeight << 1), 26, GameCanvas.fontHeight - 2, 3);
         drawNumber(graphics, GameCanvas.progress, listY, boxY + 8 + (GameCanvas.fontHeight << 1), 17, LookupTables.digitBases[2]);
         drawFrame(graphics, 130, boxY + 5 + GameCanvas.fontHeight * 3, 60, GameCanvas.fontHeight - 2, 3);
         drawNumber(graphics, GameCanvas.progress * itemPrice, listY, boxY + 8 + GameCanvas.fontHeight * 3, 17, LookupTables.digitBases[2]);
      }

      if (GameCanvas.subState == 10) {
         drawDialog(graphics, pendingText);
      }

   }

   /**
    * Five slots slotSize pixels wide, spaced slotSize + slotGap = 30 apart from boxX + 10. The
    * slot at GameCanvas.cursor gets the blinking outline first, and the black slot fills drawn
    * afterwards leave only the outline around it.
    */
   private static void drawHotkeyPanel(Graphics graphics) {
      drawFrame(graphics, boxX, boxY2, boxWidth, boxHeight, 0);
      drawWrappedText(graphics, GameCanvas.textTable[55], 0, boxX + boxWidth / 2, boxY2 + 10, 1, boxWidth, 21);
      drawBox(graphics, boxX + (slotSize + slotGap) * GameCanvas.cursor + 10, boxY2 + 45, slotSize, slotSize, true, 3);

      for (int i = 0; i < slotIds2.length; ++i) {
         graphics.setColor(0);
         graphics.fillRect(boxX + (slotSize + slotGap) * i + 10, boxY2 + 45, slotSize, slotSize);
         GameCanvas.animations[15].drawFrame(graphics, 36, boxX + (slotSize + slotGap) * i + 10, boxY2 + 45, 0, 0);
         if (GameCanvas.hotkeys[i] != -999) {
            GameCanvas.animations[19].drawFrame(graphics, GameCanvas.itemIconFrame(GameCanvas.hotkeys[i]), boxX + (slotSize + slotGap) * i + 10, boxY2 + 45, 0, 0);
         }

         GameCanvas.animations[15].drawFrame(graphics, slotIds2[i], boxX + (slotSize + slotGap) * i + 10 + slotSize - 10, boxY2 + 45 + 5, 0, 36);
      }

   }

   // A position of -1 scrolls with the up/down keys instead of following a selected row.
   private static void drawScrollbar(Graphics graphics, int x, int y, int height, int rowHeight, int rowCount, int position) {
      // Draws the end caps, then a thumb made of 9-pixel segments. Example: height 72 with 5 rows
      // of 25 pixels gives a 60-pixel track and hidden = 125 - 60 = 65, so thumbLength = 60 / ((65
      // + 59) / 60) = 30, thumbOffset = scrollPos * 30 / 65, and 4 segments. If the content fits,
      // the thumb is the track less hidden, offset by scrollPos.
      resetClip();
      GameCanvas.animations[15].drawFrame(graphics, 37, x, y, 0, 0);
      GameCanvas.animations[15].drawFrame(graphics, 37, x, y + height - 6, 3, 0);
      height -= 12;
      int hidden = rowCount * rowHeight - height;
      int thumbLength = height - hidden;
      int thumbOffset = scrollPos;
      if (thumbLength < 0) {
         thumbLength = height / ((hidden + height - 1) / height);
         thumbOffset = scrollPos * (height - thumbLength) / hidden;
         // A thumb under 10 pixels is lengthened by an integer factor and its offset divided by
         // the same factor: 4 pixels gives scale 3 and a 12-pixel thumb.
         if (thumbLength < 10) {
            int scale = (thumbLength + 10 - 1) / thumbLength;
            thumbLength *= scale;
            thumbOffset /= scale;
         }
      }

      y += 6;
      int segments = (thumbLength + 9 - 1) / 9;

      for (int i = 0; i < segments; ++i) {
         if (i != segments - 1) {
            GameCanvas.animations[15].drawFrame(graphics, 38, x + 1, y + thumbOffset + i * 9, 0, 20);
         } else {
            GameCanvas.animations[15].drawFrame(graphics, 38, x + 1, y + thumbOffset + thumbLength, 0, 36);
         }
      }

      // scrollPos changes after drawing, so the thumb shows it on the next frame. With a row
      // position, 5 rows and hidden 65, each step is (65 + 3) / 4 = 17, so position 3 gives 51 and
      // position 4 gives 68, capped to 65; rowCount must then exceed 1. With -1, held key 1 or 2
      // moves 8 pixels within 0 to hidden.
      if (position != -1) {
         if ((scrollPos = (hidden + (rowCount - 2)) / (rowCount - 1) * position) >= hidden) {
            scrollPos = hidden;
         }
      } else if (GameCanvas.isKeyHeld(1)) {
         if ((scrollPos -= 8) < 0) {
            scrollPos = 0;
         }
      } else if (GameCanvas.isKeyHeld(2) && (scrollPos += 8) >= hidden) {
         scrollPos = hidden;
      }

   }

   /**
    * Cell frame. Style 0 forces a 52x22 box in one colour with no inner lines, and style 3 draws
    * lines but no fill. Other styles fill the box and add inner lines along the top and left. A
    * blinking box adds an outline one pixel outside on even frames.
    */
   private static void drawBox(Graphics graphics, int x, int y, int width, int height, boolean blinking, int style) {
      resetClip();
      int borderColor;
      int highlightColor;
      int lineColor;
      if (style == 0) {
         borderColor = 789516;
         highlightColor = 789516;
         lineColor = 789516;
         width = 52;
         height = 22;
      } else {
         borderColor = 13145620;
         lineColor = 1251609;
         highlightColor = 65280;
      }

      if (style != 3) {
         fillColorRect(graphics, borderColor, x, y, width, height);
         fillColorRect(graphics, 2107947, x + 1, y + 1, width - 2, height - 2);
      }

      if (style != 0) {
         graphics.setColor(lineColor);
         graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
         graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
      }

      if (blinking && GameCanvas.frameCounter % 2 == 0) {
         graphics.setColor(highlightColor);
         graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
      }

   }

   /**
    * Map preview and sub-stage list for the current level, in 20-pixel rows from y 110 with the
    * subIndex row highlighted; each level's preview image is loaded on first use.
    */
   public static void drawStageSelect(Graphics graphics) {
      fillBlack(GameCanvas.graphics, 0);
      drawScrollBox(graphics, 70, 20, 180, 200, 0, 0, 1);
      if (GameCanvas.hudImages[GameCanvas.level] == null) {
         GameCanvas.hudImages[GameCanvas.level] = DataReader.loadImage("/smp0" + GameCanvas.level);
      }

      graphics.drawImage(GameCanvas.hudImages[GameCanvas.level], 91, 42, 0);
      drawScrollBox(graphics, 89, 40, 142, 60, 0, 0, 2);

      for (int i = 0; i < Tables.subStageCounts[GameCanvas.level]; ++i) {
         if (i == GameCanvas.subIndex) {
            graphics.setColor(8947848);
            graphics.fillRect(80, 110 + i * 20, 160, 20);
         }

         drawStyledText(graphics, GameCanvas.textTable[79 + GameCanvas.level] + "-" + (i + 1), 0, 90, 110 + i * 20, 20, 180, 200, 4049619, true, 18558);
         // Unlock bits are numbered per level from firstSubStageBits; the shift parses as 1 <<
         // (firstSubStageBits[level] + i), so with a base of 3 the second sub-stage tests bit 4.
         if ((GameCanvas.unlockedMask & 1 << Tables.firstSubStageBits[GameCanvas.level] + i) != 0) {
            drawStyledText(graphics, "已开启", 0, 230, 110 + i * 20, 24, 180, 200, 16774663, true, 0);
         } else {
            drawStyledText(graphics, "未开启", 0, 230, 110 + i * 20, 24, 180, 200, 16774663, true, 0);
         }
      }

   }

   /**
    * Fixed 246x47 frame with the textTable[56] prompt centred at x 160.
    */
   public static void drawSavePrompt(Graphics graphics) {
      drawFrame(graphics, 37, 133, 246, 47, 0);
      drawStyledText(graphics, GameCanvas.textTable[56], 0, 160, 146, 1, 246, 47, 16736752, true, 6160406);
   }

   /**
    * textTable[76] stays on the bottom line while textTable[169] is clipped to the area above it.
    * That text starts at the bottom line and is raised by scrollOffset, so a growing scrollOffset
    * rolls it upward.
    */
   public static void drawIntro(Graphics graphics) {
      resetClip();
      fillBlack(GameCanvas.graphics, 0);
      graphics.setColor(16777215);
      graphics.setFont(GameCanvas.currentFont);
      graphics.drawString(GameCanvas.textTable[76], 160, 240 - GameCanvas.fontHeight - 2, 17);
      graphics.setClip(0, 0, 320, 240 - GameCanvas.fontHeight - 2);
      drawStyledText(graphics, GameCanvas.textTable[169], 0, 20, 240 - GameCanvas.fontHeight - 2 - scrollOffset, 0, 280, 99999, 4049619, true, 18558);
      resetClip();
   }

   /**
    * Panel frame. Style 1 uses a translucent fill and styles 0 and 2 a solid fill. Style 2 is a
    * rounded frame with sprite 53 corners, and style 3 is a pill with sprite 52 end caps, a black
    * middle and no background. Other styles draw a light border between two black ones.
    */
   private static void drawFrame(Graphics graphics, int x, int y, int width, int height, int style) {
      resetClip();
      int fillColor;
      if (style == 1) {
         fillColor = 5447711;
      } else if (style == 2) {
         fillColor = 4343868;
      } else {
         fillColor = 2107947;
      }

      if (style == 1) {
         fillRgbRect(graphics, 1593835520, x, y, width, height);
      } else if (style != 3) {
         fillColorRect(graphics, fillColor, x, y, width, height);
      }

      if (style == 2) {
         // Straight edges stop short of each corner by the corner sprite size less one; the corner
         // frame is then drawn at all four corners with different transform and anchor arguments
         // to close them.
         int cornerWidth = GameCanvas.animations[15].getFrameWidth(53) - 1;
         int cornerHeight = GameCanvas.animations[15].getFrameHeight(53) - 1;
         graphics.setColor(13487565);
         graphics.drawLine(x + cornerWidth, y, x + width - cornerWidth, y);
         graphics.drawLine(x + cornerWidth, y + height, x + width - cornerWidth, y + height);
         graphics.drawLine(x, y + cornerHeight, x, y + height - cornerHeight);
         graphics.drawLine(x + width, y + cornerHeight, x + width, y + height - cornerHeight);
         graphics.setColor(0);
         graphics.drawLine(x + cornerWidth, y - 1, x + width - cornerWidth, y - 1);
         graphics.drawLine(x + cornerWidth, y + height - 1, x + width - cornerWidth, y + height - 1);
         graphics.drawLine(x - 1, y + cornerHeight, x - 1, y + height - cornerHeight);
         graphics.drawLine(x + width - 1, y + cornerHeight, x + width - 1, y + height - cornerHeight);
         graphics.drawLine(x + cornerWidth, y + 1, x + width - cornerWidth, y + 1);
         graphics.drawLine(x + cornerWidth, y + height + 1, x + width - cornerWidth, y + height + 1);
         graphics.drawLine(x + 1, y + cornerHeight, x + 1, y + height - cornerHeight);
         graphics.drawLine(x + width + 1, y + cornerHeight, x + width + 1, y + height - cornerHeight);
         GameCanvas.animations[15].drawFrame(graphics, 53, x - 1, y - 1, 0, 0);
         GameCanvas.animations[15].drawFrame(graphics, 53, x + width + 2, y - 1, 2, 24);
         GameCanvas.animations[15].drawFrame(graphics, 53, x - 1, y + height + 2, 6, 36);
         GameCanvas.animations[15].drawFrame(graphics, 53, x + width + 2, y + height + 2, 3, 40);
      } else if (style == 3) {
         GameCanvas.animations[15].drawFrame(graphics, 52, x, y, 0, 0);
         graphics.setColor(0);
         graphics.fillRect(x + GameCanvas.animations[15].getFrameWidth(52), y, width - (GameCanvas.animations[15].getFrameWidth(52) << 1), height);
         GameCanvas.animations[15].drawFrame(graphics, 52, x + width - GameCanvas.animations[15].getFrameWidth(52), y, 2, 0);
      } else {
         graphics.setColor(13487565);
         graphics.drawRect(x, y, width, height);
         graphics.setColor(0);
         graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
         graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
      }

   }

   // Grows the box a step per call while fadeCount rises; returns true once it is fully open.
   private static boolean drawScrollBox(Graphics graphics, int x, int y, int width, int height, int growFlags, int anchor, int style) {
      // Opening box: width grows 30 and height 15 per fadeCount step, clamped to full size.
      // growFlags bit 1 animates width and bit 2 height; a clear bit means full size at once. For
      // drawDialog (200x50, flags 3), fadeCount 4 gives 120x50 and fadeCount 7 returns true. The
      // box grows from its centre unless anchor bits 1/8 or 2/32 place it.
      graphics.setClip(0, 0, 320, 240);
      int openWidth = fadeCount * 30;
      int openHeight = fadeCount * 15;
      if (openWidth > width) {
         openWidth = width;
      }

      if (openHeight > height) {
         openHeight = height;
      }

      if ((growFlags & 1) == 0) {
         openWidth = width;
      }

      if ((growFlags & 2) == 0) {
         openHeight = height;
      }

      int left = x + (width >> 1) - (openWidth >> 1);
      int top = y + (height >> 1) - (openHeight >> 1);
      int cornerFrame = 0;
      int bottomCornerFrame = 0;
      int edgeFrame = 0;
      int sideFrame = 0;
      int insetTop = 0;
      int insetBottom = 0;
      int insetSide = 0;
      int bottomTransform = 0;
      int cornerWidth = 0;
      int cornerHeight = 0;
      int edgeWidth = 0;
      int sideLength = 0;
      if (style != 0) {
         if (style == 1) {
            cornerFrame = 21;
            bottomCornerFrame = 22;
            edgeFrame = 23;
            sideFrame = 24;
            insetTop = 4;
            insetBottom = 1;
            insetSide = 8;
         } else if (style == 2) {
            cornerFrame = 49;
            bottomCornerFrame = 50;
            edgeFrame = 23;
            sideFrame = 51;
            bottomTransform = 3;
            insetTop = 1;
            insetBottom = 1;
            insetSide = 1;
         }

         cornerWidth = GameCanvas.animations[15].getFrameWidth(cornerFrame);
         cornerHeight = GameCanvas.animations[15].getFrameHeight(cornerFrame);
         edgeWidth = GameCanvas.animations[15].getFrameWidth(sideFrame);
         sideLength = GameCanvas.animations[15].getFrameWidth(sideFrame);
      }

      // fadeCount advances once per call until both sizes are full, so a box opens one step per
      // frame.
      if (openWidth < width || openHeight < height) {
         ++fadeCount;
      }

      // A size smaller than two corners draws nothing and reports not open; style 0 has zero-size
      // corners, so it draws at every step.
      if (openWidth < cornerWidth << 1) {
         return false;
      } else if (openHeight < cornerHeight << 1) {
         return false;
      } else {
         if ((anchor & 1) != 0) {
            left = x - (openWidth >> 1);
         } else if ((anchor & 8) != 0) {
            left = x - openWidth;
         }

         if ((anchor & 2) != 0) {
            top = y - (openHeight >> 1);
         } else if ((anchor & 32) != 0) {
            top = y - openHeight;
         }

         // The dark background fill is skipped while screenState is 16.
         if (GameCanvas.screenState != 16) {
            graphics.setColor(132360);
            graphics.fillRect(left + insetSide, top + insetTop, openWidth - (insetSide << 1), openHeight - (insetTop + insetBottom));
         }

         if (style != 0) {
            // Edge tiles are counted by ceiling division of the span between the corners; the last
            // tile is anchored against the far corner, so the run ends exactly there even when it
            // overlaps the previous tile.
            int edgeCount = (openWidth - (cornerWidth << 1) + edgeWidth - 1) / edgeWidth;

            for (int i = 0; i < edgeCount; ++i) {
               if (i != edgeCount - 1) {
                  GameCanvas.animations[15].drawFrame(graphics, edgeFrame, left + cornerWidth + i * edgeWidth, top + insetTop, 0, 0);
                  GameCanvas.animations[15].drawFrame(graphics, edgeFrame, left + cornerWidth + i * edgeWidth, top + openHeight - insetBottom, bottomTransform, 36);
               } else {
                  GameCanvas.animations[15].drawFrame(graphics, edgeFrame, left + openWidth - cornerWidth, top + insetTop, 0, 24);
                  GameCanvas.animations[15].drawFrame(graphics, edgeFrame, left + openWidth - cornerWidth, top + openHeight - insetBottom, bottomTransform, 40);
               }
            }

            // Side tiles follow the same scheme down the height, with the last one anchored
            // against the bottom corner.
            int sideCount = (openHeight - (cornerHeight << 1) + sideLength - 1) / edgeWidth;

            for (int i = 0; i < sideCount; ++i) {
               if (i != sideCount - 1) {
                  GameCanvas.animations[15].drawFrame(graphics, sideFrame, left + insetSide, top + cornerHeight + i * edgeWidth, 0, 20);
                  GameCanvas.animations[15].drawFrame(graphics, sideFrame, left + openWidth - insetSide, top + cornerHeight + i * edgeWidth, 2, 24);
               } else {
                  GameCanvas.animations[15].drawFrame(graphics, sideFrame, left + insetSide, top + openHeight - cornerHeight, 0, 36);
                  GameCanvas.animations[15].drawFrame(graphics, sideFrame, left + openWidth - insetSide, top + openHeight - cornerHeight, 2, 40);
               }
            }

            // Corners are drawn last so they cover the ends of the edge and side runs.
            GameCanvas.animations[15].drawFrame(graphics, cornerFrame, left, top, 0, 0);
            GameCanvas.animations[15].drawFrame(graphics, cornerFrame, left + openWidth, top, 2, 24);
            GameCanvas.animations[15].drawFrame(graphics, bottomCornerFrame, left, top + openHeight, 0, 36);
            GameCanvas.animations[15].drawFrame(graphics, bottomCornerFrame, left + openWidth, top + openHeight, 2, 40);
         } else {
            drawFrame(graphics, left, top, openWidth, openHeight, 0);
         }

         return openWidth >= width && openHeight >= height;
      }
   }

   /**
    * Soft-key labels chosen by bit: 1 (textTable[37]) and 4 (textTable[20]) are left-aligned at
    * the lower left; 2 (textTable[23]) and 16 (textTable[21]) are right-aligned at the lower
    * right.
    */
   public static void drawCornerMarks(Graphics graphics, int marks) {
      resetClip();
      if ((marks & 1) != 0) {
         drawWrappedText(graphics, GameCanvas.textTable[37], 50, 5, 222, 20, 320, 21);
      }

      if ((marks & 2) != 0) {
         drawWrappedText(graphics, GameCanvas.textTable[23], 50, 315, 222, 24, 320, 21);
      }

      if ((marks & 4) != 0) {
         drawWrappedText(graphics, GameCanvas.textTable[20], 0, 2, 225, 20, 320, 21);
      }

      if ((marks & 16) != 0) {
         drawWrappedText(graphics, GameCanvas.textTable[21], 50, 318, 225, 24, 320, 21);
      }

   }

   /**
    * Draws value right-aligned ending at x (anchor 8), then frame digitBase + 10 at that point as
    * a separator, then max left-aligned after a gap the width of frame digitBase + 9.
    */
   private static void drawNumberWithLabel(Graphics graphics, int value, int maxValue, int x, int y, int digitBase) {
      int slashX = drawNumber(graphics, value, x, y, 8, digitBase);
      GameCanvas.numberSheet.drawFrame(graphics, digitBase + 10, slashX, y, 0, 0);
      drawNumber(graphics, maxValue, slashX + GameCanvas.numberSheet.getFrameWidth(digitBase + 9), y, 4, digitBase);
   }

   private static int drawNumberAt(Graphics graphics, int value, int x, int y, int anchor) {
      return drawNumber(graphics, value, x, y, anchor, LookupTables.digitBases[2]);
   }

   /**
    * growFlags 0, so the box is full size at once; the text is placed at a fixed point inside it.
    */
   public static void drawGameOver(Graphics graphics) {
      drawScrollBox(graphics, 160, 120, 200, 50, 0, 3, 0);
      drawStyledText(graphics, GameCanvas.textTable[58], 0, 65, 100, 0, 200, 999, 16736752, true, 6160406);
   }

   /**
    * Modes 0 and 1 draw the same frame with a different status text that blinks: the text is
    * hidden when frameCounter % 3 is 1, so it shows on two of every three frames. Other modes only
    * reset the clip.
    */
   public static void drawStorageStatus(Graphics graphics, int mode) {
      resetClip();
      switch (mode) {
      case 0:
         drawFrame(graphics, 37, 133, 246, 47, 0);
         if (GameCanvas.frameCounter % 3 != 1) {
            drawStyledText(graphics, "储存中。", 0, 160, 146, 1, 246, 20, 16777215, false, 0);
         }
         break;
      case 1:
         drawFrame(graphics, 37, 133, 246, 47, 0);
         if (GameCanvas.frameCounter % 3 != 1) {
            drawStyledText(graphics, "读取中。", 0, 160, 146, 1, 246, 20, 16777215, false, 0);
         }
      }

   }

   /**
    * Letterbox bars whose height is delayFrames, moving 10 pixels per call. They grow toward
    * maxHeight while a cinematic is on, gameMode is 3, a script stop is requested, or autoSave and
    * ScriptController.dirty are both set; otherwise they shrink to 0. autoSave turns true only at
    * maxHeight, so full bars stay while dirty holds.
    */
   static void drawFadeBars(Graphics graphics, int maxHeight) {
      if (!GameCanvas.isCinematic && GameCanvas.gameMode != 3 && !ScriptController.stopRequested && (!GameCanvas.autoSave || !ScriptController.dirty)) {
         GameCanvas.delayFrames -= 10;
         if (GameCanvas.delayFrames < 0) {
            GameCanvas.delayFrames = 0;
         }

         GameCanvas.autoSave = false;
      } else {
         GameCanvas.delayFrames += 10;
         if (GameCanvas.delayFrames >= maxHeight) {
            GameCanvas.delayFrames = maxHeight;
            GameCanvas.autoSave = true;
         } else {
            GameCanvas.autoSave = false;
         }
      }

      // Bars 24 pixels or taller get plain black bands delayFrames - 24 tall. The 24-row film
      // image covers the rest, bottom-anchored at the top bar's edge and drawn with Sprite
      // transform 3 (rotated 180 degrees) for the bottom bar. Without the image, both bars are
      // solid black at full height.
      if (GameCanvas.delayFrames > 0) {
         if (GameCanvas.delayFrames >= 24) {
            fillColorRect(graphics, 0, 0, 0, 320, GameCanvas.delayFrames - 24);
            fillColorRect(graphics, 0, 0, 240 - (GameCanvas.delayFrames - 24), 320, 240);
         }

         if (GameCanvas.filmImage != null) {
            graphics.drawImage(GameCanvas.filmImage, 0, GameCanvas.delayFrames - 2, 36);
            graphics.drawRegion(GameCanvas.filmImage, 0, 0, 320, 24, 3, 0, 240 - GameCanvas.delayFrames + 2, 0);
         } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, GameCanvas.delayFrames);
            graphics.fillRect(0, 240 - GameCanvas.delayFrames, 320, GameCanvas.delayFrames);
         }

      }
   }

   // Draws value with digit frames starting at digitBase; returns the right edge.
   static int drawNumber(Graphics graphics, int value, int x, int y, int anchor, int digitBase) {
      // Sums the digit widths from the least significant digit, applies the anchor (1 centre, 8
      // right, 2 middle, 32 bottom), then draws from the right edge leftward, so digits may differ
      // in width. For 305: right = x + w5 + w0 + w3; the 5 is drawn at right - w5, the 0 at right
      // - w5 - w0 and the 3 at x. Zero draws a single 0 frame.
      int totalWidth = 0;
      int rest = value;
      if (value == 0) {
         totalWidth += GameCanvas.numberSheet.getFrameWidth(digitBase);
      }

      while (rest != 0) {
         int digit = rest % 10;
         totalWidth += GameCanvas.numberSheet.getFrameWidth(digitBase + digit);
         rest /= 10;
      }

      int digitHeight = GameCanvas.numberSheet.getFrameHeight(digitBase);
      if ((anchor & 1) != 0) {
         x -= totalWidth / 2;
      } else if ((anchor & 8) != 0) {
         x -= totalWidth;
      }

      if ((anchor & 2) != 0) {
         y -= digitHeight / 2;
      } else if ((anchor & 32) != 0) {
         y -= digitHeight;
      }

      if (value == 0) {
         GameCanvas.numberSheet.drawFrame(graphics, digitBase + 0, x, y, 0, 0);
         return x + totalWidth;
      } else {
         int right = x + totalWidth;
         totalWidth = 0;

         for (rest = value; rest != 0; rest /= 10) {
            int digit = rest % 10;
            totalWidth += GameCanvas.numberSheet.getFrameWidth(digitBase + digit);
            GameCanvas.numberSheet.drawFrame(graphics, digit + digitBase, right - totalWidth, y, 0, 0);
         }

         return right;
      }
   }

   /**
    * Minimap of the current sub-stage in an 82x17 translucent strip at (120, 112), with the player
    * and active enemies as 3-pixel dots. Positions have 8 fractional bits, and the section is
    * scaled to about 80 pixels. A length of 1600 gives scale 20, and a shell 800 units in lands at
    * x (800 * 256 / 20) >> 8 = 40. Sections shorter than 80 make scale 0, and the division throws.
    */
   static void drawMiniMap(Graphics graphics) {
      int sectionStart = Tables.subStageEdges[GameCanvas.level][GameCanvas.subIndex];
      int sectionLength = Tables.subStageEdges[GameCanvas.level][GameCanvas.subIndex + 1] - sectionStart;
      int scale = sectionLength / 80;
      resetClip();
      fillRgbRect(graphics, -2004318072, 120, 112, 82, 17);

      short next;
      // Active shells form a linked list through shellNext that starts at activeHead and ends at a
      // negative index; next is read before the shell is used.
      for (int index = StageLoader.activeHead; index >= 0; index = next) {
         next = StageLoader.shellNext[index];
         GameObject shell = StageLoader.shells[index];
         if (shell == GameObject.player || shell.isEnemy() && shell.mode != 0) {
            int dotX = (shell.posX - (sectionStart << 8)) / scale >> 8;
            // The vertical offset subtracts 202 units (49152 + 2560 in fixed point), then divides
            // by 8.
            int dotY = (shell.posY - 49152 - 2560) / 8 >> 8;
            if (shell.kind == 0) {
               graphics.setColor(16746632);
            } else {
               graphics.setColor(8978312);
            }

            graphics.fillRect(dotX + 120, dotY + 112, 3, 3);
         }
      }

   }

   /**
    * Draws a solid rectangle in an ARGB colour with alpha blending through drawRGB. It builds a
    * width * height array on every call, so a 320 x 18 strip is 5760 ints per frame, and drops the
    * array afterwards.
    */
   private static void fillRgbRect(Graphics graphics, int argb, int x, int y, int width, int height) {
      int size;
      rgbBuffer = new int[size = width * height];

      for (int i = 0; i < size; ++i) {
         rgbBuffer[i] = argb;
      }

      graphics.drawRGB(rgbBuffer, 0, width, x, y, width, height, true);
      rgbBuffer = null;
   }

   static void clearScreen() {
      fillBlack(GameCanvas.graphics, 0);
   }

   /**
    * Clears the full 320x240 area to black.
    */
   private static void fillBlack(Graphics graphics, int color) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
   }

   private static void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   /**
    * Restores the full 320x240 clip on GameCanvas.graphics; the draw methods call it after clipped
    * bars, panels and text.
    */
   static void resetClip() {
      Graphics screen;
      (screen = GameCanvas.graphics).setClip(0, 0, 320, 240);
   }
}
