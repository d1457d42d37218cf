/*
 * Lets the player choose a level from the unlocked range and keeps unlock progress in persistent
 * settings. The constructor loads images and saved state, layout builds the arrow hit boxes that
 * update reads (so it must run first), and paint draws the panel, number and arrows. Unlocked
 * levels form a 96-bit set in three static ints, so unlock works without an instance, while
 * maxUnlocked bounds how far the selection can move.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelSelectScreen implements Screen
{
   /**
    * The view rectangle is copied from Game when the instance is created, so later changes to
    * Game's view are not seen here.
    */
   public int                  left         =	Game.viewX;
   public int                  top          =	Game.viewY;
   public int                  width        =	Game.viewWidth;
   public int                  height       =	Game.viewHeight;
   private SpriteSet          menuSprites;
   public SpriteSet          levelSprites;
   public short[]               upHitbox;
   public short[]               downHitbox;
   public int                  panelHeight;
   public TextLabel           selectButton;
   public TextLabel           backButton;
   /**
    * holdFrames is the delay before the next repeated step and holdCounter counts toward it; both
    * start at 5 so the first frame of a press steps at once.
    */
   public int holdFrames      = 5;
   public int holdCounter     = 5;
   public static int           maxUnlocked  = -1;
   public static int           currentLevel = 0;
   /**
    * Bit n of word n / 32 marks level n as unlocked; three words cover indices 0 to 95 and are
    * stored as settings 1 to 3.
    */
   public static int[]                   unlockBits;

   public LevelSelectScreen()
   {
      GameUtil.loadTarget = 100;
      GameUtil.openPack("/menu.pak");
      // Images are added in load order, so their position here is the index that layout and paint
      // use; the pack stays open until every image is read.
      this.menuSprites = new SpriteSet();
      this.menuSprites.addImage(GameUtil.loadImage(20));
      this.menuSprites.addImage(GameUtil.loadImage(14));
      this.menuSprites.addImage(GameUtil.loadImage(15));
      this.menuSprites.addImage(GameUtil.loadImage(16));
      this.menuSprites.addImage(GameUtil.loadImage(17));
      this.menuSprites.addImage(GameUtil.loadImage(18));
      this.menuSprites.addImage(GameUtil.loadImage(23));
      this.levelSprites = new SpriteSet();
      for (int i = 24; i <= 33; ++i)
      {
         this.levelSprites.addImage(GameUtil.loadImage(i));
      }
      GameUtil.closePack();
      this.selectButton = new TextLabel(TextLabel.KIND_SELECT, this.menuSprites.images[0]);
      Game.placeWidget(this.selectButton, this.menuSprites.imageWidth(0), this.menuSprites.imageHeight(0), this.left, this.top, this.width, this.height, 36);
      this.backButton = new TextLabel(TextLabel.KIND_BACK, this.menuSprites.images[1]);
      Game.placeWidget(this.backButton, this.menuSprites.imageWidth(1), this.menuSprites.imageHeight(1), this.left, this.top, this.width, this.height, 40);
      // Loads slot 1 before its values are read below; the select action saves the same slot.
      Game.loadSlots(1);
      maxUnlocked = Game.getSettingByte(2);
      currentLevel = Game.getSettingByte(3);
      if (currentLevel > maxUnlocked)
      {
         currentLevel = 0;
      }
      unlockBits = new int[3];
      unlockBits[0] = Game.getSetting(1);
      unlockBits[1] = Game.getSetting(2);
      unlockBits[2] = Game.getSetting(3);
   }

   /**
    * Builds {x, y, w, h} boxes in which image 2's height is the width and its width is the height.
    * The up box ends half of image 3's height above the panel centre, and the down box starts that
    * far below it.
    */
   public final void layout()
   {
      this.panelHeight = this.height - this.menuSprites.imageHeight(0);
      this.upHitbox = new short[]{(short) (this.left + (this.width - this.menuSprites.imageHeight(2) >> 1)), (short) (this.top + (this.panelHeight - this.menuSprites.imageHeight(3) >> 1) - this.menuSprites.imageWidth(2)), (short) this.menuSprites.imageHeight(2), (short) this.menuSprites.imageWidth(2)};
      this.downHitbox = new short[]{(short) (this.left + (this.width - this.menuSprites.imageHeight(2) >> 1)), (short) (this.top + (this.panelHeight + this.menuSprites.imageHeight(3) >> 1)), (short) this.menuSprites.imageHeight(2), (short) this.menuSprites.imageWidth(2)};
   }

   private static boolean hitTest(final short[] hitbox)
   {
      return Game.isTapped(hitbox[0], hitbox[1], hitbox[2], hitbox[3]);
   }

   private static boolean isUnlocked(final int level)
   {
      final int word;
      // Example: level 40 gives word 1 and bit 40 - 32 = 8.
      if ((LevelSelectScreen.unlockBits[(word = level >> 5)] & 1 << level - (word << 5)) != 0)
      {
         return true;
      }
      return false;
   }

   /**
    * Sets the level's bit, writes all three words back, and raises maxUnlocked to level + 1 if
    * that is higher, so unlocking level 4 when maxUnlocked is 3 lets selection reach 5.
    */
   public static void unlock(final int level)
   {
      final int word;
      LevelSelectScreen.unlockBits[(word = level >> 5)] |= 1 << level - (word << 5);
      Game.setSetting(1, LevelSelectScreen.unlockBits[0]);
      Game.setSetting(2, LevelSelectScreen.unlockBits[1]);
      Game.setSetting(3, LevelSelectScreen.unlockBits[2]);
      if (level + 1 > LevelSelectScreen.maxUnlocked)
      {
         LevelSelectScreen.maxUnlocked = level + 1;
         Game.setSettingByte(2, LevelSelectScreen.maxUnlocked);
      }
   }

   public final void update()
   {
      switch (Game.activeScreenId)
      {
         case 0:
         {
            if (Game.isPressed(327712) || Game.hasWidgetOfType(TextLabel.KIND_SELECT))
            {
               // Select stores the level in setting byte 3 and saves slot 1 before switching to
               // screen 4; back switches to screen 2 without saving.
               Game.setSettingByte(3, LevelSelectScreen.currentLevel);
               Game.saveSlots(1);
               Game.requestScreen(4);
               break;
            }
            if (Game.isPressed(131072) || Game.hasWidgetOfType(TextLabel.KIND_BACK))
            {
               Game.requestScreen(2);
               break;
            }
            // while held, the level steps repeatedly, each step a frame sooner than the last
            if (Game.isHeld(4100) || LevelSelectScreen.hitTest(this.upHitbox))
            {
               // Trace: the first frame steps and sets the counter to 0 and the delay to 4, so the
               // next step comes five frames later and the one after that four frames later.
               if (this.holdCounter >= this.holdFrames)
               {
                  LevelSelectScreen.currentLevel++;
                  // Moving past 83 or past maxUnlocked wraps to 0, so the highest reachable index
                  // is the smaller of the two.
                  if (LevelSelectScreen.currentLevel > 83 || LevelSelectScreen.currentLevel > LevelSelectScreen.maxUnlocked)
                  {
                     LevelSelectScreen.currentLevel = 0;
                  }
                  this.holdCounter = 0;
                  --this.holdFrames;
                  return;
               }
               this.holdCounter++;
            }
            else if (Game.isHeld(8448) || LevelSelectScreen.hitTest(this.downHitbox))
            {
               if (this.holdCounter >= this.holdFrames)
               {
                  // Moving down from 0 wraps to the highest reachable index.
                  if (LevelSelectScreen.currentLevel > 0)
                  {
                     LevelSelectScreen.currentLevel--;
                  }
                  else if (LevelSelectScreen.maxUnlocked < 83)
                  {
                     LevelSelectScreen.currentLevel = LevelSelectScreen.maxUnlocked;
                  }
                  else if (LevelSelectScreen.maxUnlocked >= 83)
                  {
                     LevelSelectScreen.currentLevel = 83;
                  }
                  this.holdCounter = 0;
                  --this.holdFrames;
                  return;
               }
               this.holdCounter++;
            }
            else
            {
               // Releasing both directions restores the initial delay, so the next press steps at
               // once.
               this.holdFrames = 5;
               this.holdCounter = 5;
            }
            break;
         }
      }
   }

   public final void paint(final Graphics g)
   {
      switch (Game.activeScreenId)
      {
         case 0:
         {
            Game.fillBackground(g, -16777216);
            // Top-left corner of a 90 by 22 box centred in the panel, into which the number and
            // its backing images are drawn.
            final int ch = this.left + (this.width >> 1) - 45;
            final int cv = this.top + (this.panelHeight >> 1) - 11;
            this.menuSprites.drawSpriteRegion(g, 5, this.left, this.top, this.width, this.panelHeight, 0, 3);
            if (LevelSelectScreen.isUnlocked(LevelSelectScreen.currentLevel))
            {
               this.menuSprites.drawSpriteRegion(g, 6, this.left + (this.width >> 1) - 53, this.top + (this.panelHeight >> 1) - 28, 106, 55, 0, 3);
            }
            this.menuSprites.drawSpriteRegion(g, 3, ch, cv, 90, 22, 0, 6);
            this.menuSprites.drawSpriteRegion(g, 4, ch, cv, 90, 22, 0, 10);
            GameUtil.drawDigits(g, this.levelSprites, '0', 1, new StringBuffer().append(LevelSelectScreen.currentLevel + 1).toString(), ch, cv, 90, 22, 3);
            // The arrow region begins one image-2 width above the number box and ends the same
            // distance below it.
            int ah = cv - this.menuSprites.imageWidth(2);
            if (LevelSelectScreen.maxUnlocked > 0)
            {
               this.menuSprites.drawSpriteRegion(g, 2, ch, ah, 90, 22 + (this.menuSprites.imageWidth(2) << 1), 4, 17);
               this.menuSprites.drawSpriteRegion(g, 2, ch, ah, 90, 22 + (this.menuSprites.imageWidth(2) << 1), 6, 33);
            }
         }
      }
   }
}
