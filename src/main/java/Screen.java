/*
 * Contract for screens: layout positions elements, update handles input, paint draws.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
   void layout();

   void update();

   void paint(Graphics g);
}
