/*
 * Keeps an ordered list of images, each addressed by the index at which it was added, and draws
 * them through Graphics or GameUtil helpers. Callers add every image first and afterwards refer to
 * each one by its position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet
{
   public Image[] images;

   public SpriteSet()
   {
      this.reset();
   }

   public final int imageWidth(final int index)
   {
      return this.images[index].getWidth();
   }

   public final int imageHeight(final int index)
   {
      return this.images[index].getHeight();
   }

   private void reset()
   {
      // Starting empty means addImage always has a non-null array to copy from.
      this.images = new Image[0];
   }

   /**
    * Each call copies the array into one a slot longer, so indices already handed out stay valid.
    */
   public final void addImage(final Image image)
   {
      final int n = this.images.length;
      final Image[] temp = this.images;
      this.images = new Image[n + 1];
      System.arraycopy(temp, 0, this.images, 0, n);
      this.images[n] = image;
   }

   public final void drawSprite(final Graphics g, final int spriteID, final int x, final int y)
   {
      // x and y give the image's top-left corner.
      g.drawImage(this.images[spriteID], x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawSprite(final Graphics g, final int spriteID, final int x, final int y, final int transform)
   {
      GameUtil.drawImage(g, this.images[spriteID], x, y, transform);
   }

   public final void drawSpriteRegion(final Graphics g, final int index, final int x, final int y, final int width, final int height, final int transform, final int anchor)
   {
      GameUtil.drawImageInRect(g, this.images[index], x, y, width, height, transform, anchor);
   }

   public final void drawSpriteTransformed(final Graphics g, final int spriteID, final int sx, final int sy, final int sw, final int sh, final int transform)
   {
      GameUtil.drawImage(g, this.images[spriteID], sx, sy, sw, sh, transform);
   }
}
