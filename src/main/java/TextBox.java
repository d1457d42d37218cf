/*
 * Breaks a string into lines that fit the box width, applies inline colour and style markup, and
 * paints a vertical window of those lines with an optional scrollbar. setText must run first:
 * until then paint draws nothing and update returns true. align selects the behaviour shared by
 * setText, paint and update: 0 scrolls by keys or dragging, 1 moves forward a page on a key, and 2
 * scrolls upward by itself and then starts again from below. scrollOffset is the pixel position
 * that update changes and paint reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBox
{
   /**
    * Masks for line up, line down, page up and page forward, in the order update tests them.
    */
   public static final int[] keyMasks = new int[]{4100, 8448, 16400, 360544};
   public int[]         buttonMasks     = keyMasks;
   public int                         align;
   /**
    * baseWidth is the requested width; wrapWidth is what text wraps to: 5 less when a scrollbar is
    * needed, or the widest line when flag 1 is set.
    */
   private int                         baseWidth;
   private int                         boxHeight;
   public int                         contentWidth;
   public int                         contentHeight;
   public int                         maxHeight;
   public int                         wrapWidth;
   private int                         lineHeight;
   public int                         visibleHeight;
   private int                         pageStep;
   /**
    * Set when wrapped text overflows the box in mode 0, and kept only if the content also exceeds
    * maxHeight; paint draws the scrollbar while it is set.
    */
   private boolean                    wrapped;
   public int                         backgroundColor;
   public int                         textColor;
   public int                         highlightColor;
   public int                         scrollbarColor  = -10066330;
   public int                         thumbColor      = -5592406;
   private String[]                   lines;
   /**
    * One entry per markup sequence, in text order: line index, character offset in that line, then
    * the style, text colour and highlight colour that apply from there on.
    */
   private int[][]                    markers;
   public int                         flags;
   private int                         holdCount = 0;
   /**
    * Pixels of content scrolled above the top edge; in mode 2 a negative value leaves that much
    * empty space above the first line.
    */
   private int                         scrollOffset;
   public int                         dragStartY;
   public int                         dragStartScroll;
   public int                         fontSize        = 8;
   public int                         outlineMask     = 0;
   public int                         textAnchor      = 6;
   public int                         scrollStep      = 1;

   public TextBox(final int align, final int width, final int height, final int textColor, final int highlightColor, final int backgroundColor, final int flags)
   {
      this.align = align;
      this.baseWidth = width;
      this.maxHeight = this.boxHeight = height;
      this.textColor = textColor;
      this.highlightColor = highlightColor;
      this.backgroundColor = backgroundColor;
      this.flags = flags;
      this.markers = new int[0][];
   }

   public final void setText(final String text, final boolean fitHeight)
   {
      int lineY = 0;
      // The box's font size is applied only while measuring and the caller's size is restored at
      // the end.
      final int iParentFont = GameUtil.font.getSize();
      GameUtil.setFontSize(this.fontSize);
      this.clearLines();
      // Each line takes one pixel more than the font height; contentHeight leaves out the gap
      // after the last line.
      this.lineHeight = GameUtil.fontHeight + 1;
      Vector lines = new Vector();
      this.wrapWidth = this.baseWidth;
      this.wrapped = false;
      StringBuffer line = new StringBuffer();
      int currentStyle = this.outlineMask;
      int currentTextColor = this.textColor;
      int currentHighlightColor = this.highlightColor;
      final int textLength = text.length();
      int i = 0;
      while (i < textLength)
      {
         if (text.charAt(i) == '\n' || text.charAt(i) == '|')
         {
            lines.addElement(line.toString());
            line.setLength(0);
         }
         else if (text.charAt(i) == '`')
         {
            // inline markup: `cRRGGBB text color, `bRRGGBB highlight color, `sX style
            final int marker = this.markers.length;
            // Grows the marker array by one and records where in the current line the new state
            // begins.
            final int[][] tempMarker = this.markers;
            this.markers = new int[marker + 1][];
            System.arraycopy(tempMarker, 0, this.markers, 0, marker);
            this.markers[marker] = new int[5];
            this.markers[marker][0] = lines.size();
            this.markers[marker][1] = line.length();
            // A letter other than s, c or b consumes only the backtick, so that letter is then
            // read as text and its marker repeats the current state.
            switch (text.charAt(i + 1))
            {
               case 's':
               {
                  switch (text.charAt(i + 2))
                  {
                     case 'A':
                     {
                        currentStyle = 495;
                        break;
                     }
                     case 'C':
                     {
                        currentStyle = 170;
                        break;
                     }
                     case 'N':
                     {
                        currentStyle = 0;
                        break;
                     }
                     case 'S':
                     {
                        currentStyle = 256;
                        break;
                     }
                  }

                  // Together with the loop increment this consumes the backtick, the letter and
                  // the style code. An unknown style code still adds a marker with the style
                  // unchanged.
                  i += 2;
                  break;
               }
               case 'c':
               {
                  // Reads six hex digits and forces full alpha, so "`cFF0000" gives 0xFFFF0000;
                  // skipping 7 plus the loop increment consumes all eight characters.
                  currentTextColor = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | 0xFF000000;
                  i += 7;
                  break;
               }
               case 'b':
               {
                  currentHighlightColor = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | 0xFF000000;
                  i += 7;
                  break;
               }
            }

            this.markers[marker][2] = currentStyle;
            this.markers[marker][3] = currentTextColor;
            this.markers[marker][4] = currentHighlightColor;
         }
         else
         {
            line.append(text.charAt(i));
            // Wrapping works per character: the overflowing character is removed, the line is
            // closed, and stepping i back makes the loop read that character again on the next
            // line.
            if (GameUtil.stringWidth(line.toString()) > this.wrapWidth)
            {
               line.setLength(line.length() - 1);
               --i;
               lines.addElement(line.toString());
               line.setLength(0);
            }
         }
         if (i == textLength - 1)
         {
            lines.addElement(line.toString());
         }
         // text too tall for the box: start over, leaving room for the scrollbar
         if (this.align == 0 && !this.wrapped && (this.flags & 4) == 0)
         {
            // Example: with lineHeight 10 and boxHeight 39, four lines measure 39, which triggers
            // a restart if text remains.
            lineY = lines.size() * this.lineHeight - 1;
            if (lineY > this.boxHeight || (lineY == this.boxHeight && i < textLength - 1))
            {
               this.wrapped = true;
               // i is set to -1 so the loop resumes at 0; the 5 pixels match the scrollbar width
               // in paint. Setting wrapped prevents a second restart, and markers and styles are
               // reset because the scan rebuilds them.
               i = -1;
               this.wrapWidth = this.baseWidth - 5;
               lines.removeAllElements();
               line.setLength(0);
               this.markers = new int[0][];
               currentStyle = this.outlineMask;
               currentTextColor = this.textColor;
               currentHighlightColor = this.highlightColor;
            }
         }
         ++i;
      }
      this.lines = new String[lines.size()];
      lines.copyInto(this.lines);
      // Zero or one line still counts as one full line height.
      this.contentHeight = this.lines.length > 1 ? this.lines.length * this.lineHeight - 1 : this.lineHeight;
      // Content that fits maxHeight shows no scrollbar even after a restart; fitHeight then
      // shrinks the box to the content, and otherwise caps it at maxHeight.
      if (this.contentHeight <= this.maxHeight)
      {
         this.wrapped = false;
         if (fitHeight)
         {
            this.boxHeight = this.contentHeight;
         }
      }
      else if (fitHeight)
      {
         this.boxHeight = this.maxHeight;
      }
      if ((this.flags & 1) != 0)
      {
         this.wrapWidth = 0;
         for (i = 0; i < lines.size(); ++i)
         {
            if ((lineY = GameUtil.stringWidth(this.lines[i])) > this.wrapWidth)
            {
               this.wrapWidth = lineY;
            }
         }
         this.contentWidth = this.wrapWidth;
         if (this.wrapped)
         {
            this.contentWidth += 5;
         }
      }
      else
      {
         this.contentWidth = this.baseWidth;
      }
      if ((this.flags & 4) != 0)
      {
         this.visibleHeight = this.pageStep = this.contentHeight;
      }
      else
      {
         // Example: boxHeight 45 and lineHeight 10 give 46 / 10 * 10 = 40; flag 2 then trims the
         // view to 39 so no partial line shows, unless all content fits.
         this.pageStep = (this.boxHeight + 1) / this.lineHeight * this.lineHeight;
         this.visibleHeight = (this.flags & 2) != 0 ? this.contentHeight <= this.boxHeight ? this.contentHeight : this.pageStep - 1 : this.boxHeight;
      }
      // Mode 2 starts with the text just below the bottom edge.
      this.scrollOffset = this.align == 2 ? -this.visibleHeight : 0;
      GameUtil.setFontSize(iParentFont);
   }

   private void clearLines()
   {
      // Resets only when text was set before; the constructor already leaves markers empty.
      if (this.lines != null)
      {
         this.markers = null;
         this.markers = new int[0][];
         this.lines = null;
      }
   }

   public final void paint(final Graphics g, final int left, final int top)
   {
      if (this.lines == null)
      {
         return;
      }
      GameUtil.fillRect(g, left, top, this.contentWidth, this.visibleHeight, this.backgroundColor);
      // The caller's clip is saved so text can be clipped to the wrap width, which keeps it out of
      // the scrollbar column, and the clip is restored afterwards.
      final int pClipX = g.getClipX();
      final int pClipY = g.getClipY();
      final int pClipw = g.getClipWidth();
      final int pCliph = g.getClipHeight();
      g.clipRect(left, top, this.wrapWidth, this.visibleHeight);
      int i;
      int y;
      if (this.align == 2 && this.scrollOffset < 0)
      {
         y = -this.scrollOffset;
         i = 0;
      }
      else
      {
         i = this.scrollOffset / this.lineHeight;
         y = -this.scrollOffset % this.lineHeight;
      }
      final int renderHeight = this.align == 1 ? this.pageStep : this.visibleHeight;
      final int iParentFont = GameUtil.font.getSize();
      GameUtil.setFontSize(this.fontSize);
      int markerIndex = this.markers.length - 1;
      int currentStyle = this.outlineMask;
      int currentTextColor = this.textColor;
      int currentHighlightColor = this.highlightColor;
      // The last marker on an earlier line gives the state at the start of line i; after the
      // increment, markerIndex points at the first marker that can fall on line i or later.
      for (; markerIndex >= 0; --markerIndex)
      {
         if (this.markers[markerIndex][0] < i)
         {
            currentStyle = this.markers[markerIndex][2];
            currentTextColor = this.markers[markerIndex][3];
            currentHighlightColor = this.markers[markerIndex][4];
            break;
         }
      }
      ++markerIndex;
      while (i < this.lines.length && y < renderHeight)
      {
         int x = 0;
         int ch = left;
         int j = markerIndex;
         // Each marker on this line closes the segment before its offset, drawn in the old state,
         // and then switches the state for the rest of the line.
         for (; j < this.markers.length; ++j)
         {
            if (this.markers[j][0] != i)
            {
               continue;
            }
            final String temp = this.lines[i].substring(x, this.markers[j][1]);
            x = this.markers[j][1];
            GameUtil.drawText(g, temp, currentTextColor, currentHighlightColor, ch, top + y, this.wrapWidth, GameUtil.fontHeight, currentStyle, this.textAnchor);
            ch += GameUtil.stringWidth(temp);
            currentStyle = this.markers[j][2];
            currentTextColor = this.markers[j][3];
            currentHighlightColor = this.markers[j][4];
            markerIndex = j;
         }
         GameUtil.drawText(g, this.lines[i].substring(x, this.lines[i].length()), currentTextColor, currentHighlightColor, ch, top + y, this.wrapWidth, GameUtil.fontHeight, currentStyle, this.textAnchor);
         y += this.lineHeight;
         ++i;
      }
      GameUtil.setFontSize(iParentFont);
      g.setClip(pClipX, pClipY, pClipw, pCliph);
      if (this.wrapped)
      {
         final int cornerColor = this.scrollbarColor;
         final int edgeColor = this.thumbColor;
         final int scrollButtonSize = 5;
         final int scrollHeight = this.visibleHeight - 8;
         int scrollX = left + this.contentWidth - scrollButtonSize;
         final int scrollY = top + scrollButtonSize - 1;
         GameUtil.drawBorder(g, scrollX, top, scrollButtonSize, scrollButtonSize, 1, cornerColor);
         GameUtil.drawBorder(g, scrollX, top + this.visibleHeight - scrollButtonSize, scrollButtonSize, scrollButtonSize, 1, cornerColor);
         GameUtil.drawBorder(g, scrollX, scrollY, scrollButtonSize, scrollHeight, 1, cornerColor);
         // Thumb length is the visible share of the track, and its position is the scrolled share.
         // Example: visible 40, content 100 and track 32 give a thumb of 30 * 40 / 100 = 12, and
         // the bottom offset of 60 gives position 18 * 60 / 60 + 1 = 19.
         int thumbHeight = ((scrollHeight - 2) * this.visibleHeight) / this.contentHeight;
         if (thumbHeight < 1)
         {
            thumbHeight = 1;
         }
         int scrollPos = ((scrollHeight - 2 - thumbHeight) * this.scrollOffset) / (this.contentHeight - this.visibleHeight);
         ++scrollPos;
         scrollX += 2;
         GameUtil.fillRect(g, scrollX, top + 1, 1, 1, edgeColor);
         GameUtil.fillRect(g, scrollX - 1, top + 2, 1, 1, edgeColor);
         GameUtil.fillRect(g, scrollX + 1, top + 2, 1, 1, edgeColor);
         GameUtil.fillRect(g, scrollX, top + this.visibleHeight - 2, 1, 1, edgeColor);
         GameUtil.fillRect(g, scrollX - 1, top + this.visibleHeight - 3, 1, 1, edgeColor);
         GameUtil.fillRect(g, scrollX + 1, top + this.visibleHeight - 3, 1, 1, edgeColor);
         GameUtil.fillRect(g, scrollX - 1, scrollY + scrollPos, 3, thumbHeight, edgeColor);
      }
   }

   public final boolean update()
   {
      if (this.lines == null || this.lines.length == 0)
      {
         return true;
      }
      switch (this.align)
      {
         case 0:
                                 {
                                    // Dragging moves content with the pointer: moving it up n
                                    // pixels scrolls n pixels further down.
                                    if (Game.isPressed(134217728))
                                    {
                                       this.dragStartY = Game.frameY;
                                       this.dragStartScroll = this.scrollOffset;
                                    }
                                    else if (Game.isHeldOrPressed(134217728))
                                    {
                                       this.scrollOffset = this.dragStartScroll + this.dragStartY - Game.frameY;
                                    }
                                    // A key acts on the frame it is pressed, and on every frame
                                    // once it has been held more than five frames; only the first
                                    // matching key in this order acts.
                                    if ((this.holdCount > 5 && Game.isHeldOrPressed(this.buttonMasks[0])) || Game.isPressed(this.buttonMasks[0]))
                                    {
                                       this.scrollOffset -= this.lineHeight;
                                    }
                                    else if ((this.holdCount > 5 && Game.isHeldOrPressed(this.buttonMasks[1])) || Game.isPressed(this.buttonMasks[1]))
                                    {
                                       this.scrollOffset += this.lineHeight;
                                    }
                                    else if ((this.holdCount > 5 && Game.isHeldOrPressed(this.buttonMasks[2])) || Game.isPressed(this.buttonMasks[2]))
                                    {
                                       this.scrollOffset -= this.pageStep;
                                    }
                                    else if ((this.holdCount > 5 && Game.isHeldOrPressed(this.buttonMasks[3])) || Game.isPressed(this.buttonMasks[3]))
                                    {
                                       // Paging forward at the bottom reports the end instead of
                                       // scrolling.
                                       if (this.scrollOffset >= this.contentHeight - this.visibleHeight)
                                       {
                                          return true;
                                       }
                                       this.scrollOffset += this.pageStep;
                                    }
                                    this.holdCount = Game.isHeldOrPressed(this.buttonMasks[0] | this.buttonMasks[1] | this.buttonMasks[2] | this.buttonMasks[3]) ? this.holdCount + 1 : 0;
                                    // The bottom clamp is applied first and the zero clamp second,
                                    // so content shorter than the view stays at 0: content 30 and
                                    // visible 40 give -10, then 0.
                                    if (this.scrollOffset + this.visibleHeight > this.contentHeight)
                                    {
                                       this.scrollOffset = this.contentHeight - this.visibleHeight;
                                    }
                                    if (this.scrollOffset < 0)
                                    {
                                       this.scrollOffset = 0;
                                    }
                                    break;
                                 }
         case 1:
         {
            if (Game.isPressed(this.buttonMasks[3] | 0x8000000))
            {
               // Moves forward only while another page starts inside the content; otherwise
               // reports the end.
               if (this.scrollOffset + this.pageStep < this.contentHeight)
               {
                  this.scrollOffset += this.pageStep;
               }
               else
               {
                  return true;
               }
            }
            break;
         }
         case 2:
         {
            if (this.contentHeight <= this.maxHeight)
            {
               this.scrollOffset = 0;
               break;
            }
            // Holding buttonMasks[0] or the extra mask pauses the scroll; holding buttonMasks[1]
            // moves four steps per call.
            if (!Game.isHeldOrPressed(this.buttonMasks[0] | 0x8000000))
            {
               this.scrollOffset += !Game.isHeldOrPressed(this.buttonMasks[1]) ? this.scrollStep : this.scrollStep << 2;
            }
            // Once the last line has passed the top, the text restarts below the bottom edge and
            // the end is reported.
            if (this.scrollOffset >= this.contentHeight)
            {
               this.scrollOffset = -this.visibleHeight;
               return true;
            }
            break;
         }
      }
      return false;
   }
}
