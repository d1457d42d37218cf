/*
 * A screen box that can draw an image fitted into it and text over it, with its own font size,
 * colours, outline mask and anchor. alignTo places it in a reference rectangle, paint draws it,
 * and resizeArray inserts or removes slots in label arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel {

	public static final byte KIND_NONE = -1;
	public static final byte KIND_SELECT = 0;
	public static final byte KIND_BACK = 1;

	public byte kind = KIND_NONE;
	public short posX;
	public short posY;
	public short width;
	public short height;
	public String text = null;
	public int fontSize = 8;
	public short outlineMask = 495;
	public byte textAnchor = 3;
	public int fontColor = 0xffffffff;
	public int outlineColor = 0xff000000;
	public Image image = null;
	public byte imageMode = 0;
	public byte imageAnchor = 3;
	public boolean visible = true;

	public TextLabel(int kind, Image image) {
		this.kind = (byte)kind;
		this.image = image;
	}

	public final void setSize(int w, int h) {
		width = (short)w;
		height = (short)h;
	}

	/**
	 * Bits 4 and 8 pin the box to the left or right edge, and bits 16 and 32 to the top or bottom.
	 * Otherwise it is centred: refW 100 and width 40 put posX at refX+30.
	 */
	public final void alignTo(int refX, int refY, int refW, int refH, int align) {
		posX = (short)((align & 4) != 0
			? refX
			: (align & 8) != 0 ? refX + refW - width : refX + ((refW - width) >> 1));
		posY = (short)((align & 16) != 0
			? refY
			: (align & 32) != 0 ? refY + refH - height : refY + ((refH - height) >> 1));
	}

	public final void paint(Graphics g) {
		if (!visible) return;
		if (image != null)
			GameUtil.drawImageInRect(
				g, image, posX, posY, width, height, imageMode, imageAnchor);
		if (text != null) {
			// Switches the shared font size only for this text and restores it afterwards, so
			// later text keeps its size.
			int savedSize = GameUtil.font.getSize();
			if (fontSize != savedSize) GameUtil.setFontSize(fontSize);
			GameUtil.drawText(
				g, text, fontColor, outlineColor, posX, posY, width, height, outlineMask,
				textAnchor);
			if (fontSize != savedSize) GameUtil.setFontSize(savedSize);
		}
	}

	/**
	 * A positive delta opens delta null slots at pos. A negative delta removes -delta entries from
	 * pos: length 5, pos 1, delta -2 copies src[3..4] to dest[1..2] in a 3-slot array.
	 */
	public static final TextLabel[] resizeArray(TextLabel[] src, int pos, int delta) {
		int srcLen = src.length;
		TextLabel[] dest = new TextLabel[srcLen + delta];
		System.arraycopy(src, 0, dest, 0, pos);
		if (delta > 0)
			System.arraycopy(src, pos, dest, pos + delta, srcLen - pos);
		else
			System.arraycopy(src, pos - delta, dest, pos, srcLen + delta - pos);
		return dest;
	}
}
