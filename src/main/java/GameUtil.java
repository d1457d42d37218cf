/*
 * Shared state and helpers: the open resource pack, persistent records, random numbers, bit
 * fields, array growth, rectangle transforms and the drawing calls the screens use (ARGB
 * colours, translucent fills, tiled and anchored images, outlined text).
 *
 * A pack is one resource file: an unsigned big-endian short N, then N big-endian ints giving
 * the absolute offset of each entry (ascending), then the entry data. Entry i runs from its
 * offset to the next one, the last entry to the end of the file.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{
	// -------------------------------------------------------------------
	//      STATE
	// -------------------------------------------------------------------
	public static MIDlet midlet;
	public static boolean paused;
	public static boolean quit;

	/** Frames painted so far, and the time one frame takes in ms. */
	public static int frameCount;
	public static int frameDelay;

	/** Target percent of the load bar; the loader thread eases the bar toward it. */
	public static int loadTarget;

	/** Current font, set by setFontSize (Game runs setFontSize(8) at each screen change). */
	public static Font font;
	public static int fontHeight;

	/** Entries of the open pack, and the offset of each in its file. */
	public static byte[][] entries;
	public static int[] pakOffsets;

	private static final Random rnd = new Random();

	/** One row of ARGB pixels for translucent fills. */
	private static int[] rgbRow = new int[0];

	// -------------------------------------------------------------------
	//      PACKS AND RECORDS
	// -------------------------------------------------------------------

	/** A whole resource, read until its end (the stream may return short reads). */
	public static final byte[] readBytes(String name)
	{
		try
		{
			InputStream in = GameUtil.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	/** Entry i of a pack file held in memory. */
	private static byte[] entry(byte[] file, int i)
	{
		int start = readInt(file, 2 + 4 * i);
		int end = i + 1 < (readShort(file, 0) & 0xffff) ? readInt(file, 6 + 4 * i) : file.length;
		byte[] data = new byte[end - start];
		System.arraycopy(file, start, data, 0, data.length);
		return data;
	}

	/** Reads a pack: its entries into entries, their offsets into pakOffsets. */
	public static final void openPack(String name)
	{
		byte[] file = readBytes(name);
		int n = readShort(file, 0) & 0xffff;
		entries = new byte[n][];
		pakOffsets = new int[n];
		for (int i = 0; i < n; i++)
		{
			pakOffsets[i] = readInt(file, 2 + 4 * i);
			entries[i] = entry(file, i);
		}
	}

	/** Drops the open pack. */
	public static final void closePack()
	{
		entries = null;
		pakOffsets = null;
	}

	/** Opens a pack and returns its entries; the array stays valid after closePack. */
	public static final byte[][] readPack(String name)
	{
		openPack(name);
		return entries;
	}

	/** Entry i of another pack; the open pack is left as it is. */
	public static final byte[] loadResource(String name, int i)
	{
		return entry(readBytes(name), i);
	}

	/** Entry i of the open pack, raw. */
	public static final byte[] readResource(int i)
	{
		return entries[i];
	}

	/** Entry i of the open pack as an image. */
	public static final Image loadImage(int i)
	{
		return Image.createImage(entries[i], 0, entries[i].length);
	}

	/** UTF-8 bytes as a string. */
	public static final String readText(byte[] data)
	{
		try
		{
			return new String(data, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			return new String(data);
		}
	}

	/** The text cut at each c (n separators give n + 1 parts). */
	public static final String[] split(String text, char c)
	{
		int n = 1;
		for (int i = text.indexOf(c); i >= 0; i = text.indexOf(c, i + 1))
			n++;
		String[] parts = new String[n];
		int start = 0;
		for (int k = 0; k < n - 1; k++)
		{
			int end = text.indexOf(c, start);
			parts[k] = text.substring(start, end);
			start = end + 1;
		}
		parts[n - 1] = text.substring(start);
		return parts;
	}

	/** The record stored under id (store "rec" + id, record 1), or null when there is none. */
	public static final byte[] loadRecord(int id)
	{
		byte[] data = null;
		try
		{
			RecordStore store = RecordStore.openRecordStore("rec" + id, false);
			try
			{
				data = store.getRecord(1);
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception ex) { }
		return data;
	}

	/** Stores bytes as the record of id, replacing the one before. */
	public static final void saveRecord(int id, byte[] bytes)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("rec" + id, true);
			try
			{
				if (store.getNumRecords() == 0)
					store.addRecord(bytes, 0, bytes.length);
				else
					store.setRecord(1, bytes, 0, bytes.length);
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception ex) { }
	}

	// -------------------------------------------------------------------
	//      NUMBERS AND ARRAYS
	// -------------------------------------------------------------------

	/** A value from a to b inclusive; the bounds may come in either order. */
	public static final int random(int a, int b)
	{
		if (a > b)
		{
			int t = a;
			a = b;
			b = t;
		}
		return a + (rnd.nextInt() >>> 1) % (b - a + 1);
	}

	public static final int clamp(int v, int lo, int hi)
	{
		return v < lo ? lo : v > hi ? hi : v;
	}

	public static final boolean pointInRect(int px, int py, int x, int y, int w, int h)
	{
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public static final boolean hasFlag(int v, int mask)
	{
		return (v & mask) != 0;
	}

	/** v with mask set (on) or cleared. */
	public static final int setFlag(int v, boolean on, int mask)
	{
		return on ? v | mask : v & ~mask;
	}

	/** v with k shifted into the bits of mask. */
	public static final int setBits(int v, int k, int mask, int shift)
	{
		return v & ~mask | k << shift & mask;
	}

	/** Big-endian int at pos. */
	public static final int readInt(byte[] data, int pos)
	{
		return data[pos] << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
	}

	/** Big-endian short at pos. */
	public static final short readShort(byte[] data, int pos)
	{
		return (short) (data[pos] << 8 | data[pos + 1] & 0xff);
	}

	/** A copy of the array with n empty slots inserted at pos. */
	public static final byte[] grow(byte[] src, int pos, int n)
	{
		byte[] dst = new byte[src.length + n];
		System.arraycopy(src, 0, dst, 0, pos);
		System.arraycopy(src, pos, dst, pos + n, src.length - pos);
		return dst;
	}

	public static final int[] grow(int[] src, int pos, int n)
	{
		int[] dst = new int[src.length + n];
		System.arraycopy(src, 0, dst, 0, pos);
		System.arraycopy(src, pos, dst, pos + n, src.length - pos);
		return dst;
	}

	public static final short[][] grow(short[][] src, int pos, int n)
	{
		short[][] dst = new short[src.length + n][];
		System.arraycopy(src, 0, dst, 0, pos);
		System.arraycopy(src, pos, dst, pos + n, src.length - pos);
		return dst;
	}

	/**
	 * The rectangle turned by a Sprite.TRANS_* transform about the pivot (px, py), the same way
	 * drawImage turns an image, so a tile drawn in the result with its transform combined by
	 * Sprite.rotationMap sits where the turned tile would. flag true applies the transform, false
	 * its inverse (only ROT90 and ROT270 differ). Returns {x, y, w, h}.
	 */
	public static final int[] transformRect(int x, int y, int w, int h, int px, int py, int transform, boolean flag)
	{
		if (!flag && (transform == 5 || transform == 6))
			transform ^= 3;
		int[] r = { x - px, y - py, w, h };
		if (transform >= 4) // 4..7 swap the axes first (MIRROR_ROT270 is the swap alone)
			r = new int[] { r[1], r[0], r[3], r[2] };
		if (((transform < 4 ? transform >> 1 : transform) & 1) != 0)
			r[0] = -r[0] - r[2];
		if (((transform < 4 ? transform : transform >> 1) & 1) != 0)
			r[1] = -r[1] - r[3];
		r[0] += px;
		r[1] += py;
		return r;
	}

	/** Colour 1 mixed with n parts of colour 2, opaque. */
	public static final int blendColor(int r1, int g1, int b1, int r2, int g2, int b2, int n)
	{
		return 0xff000000 | (r1 + r2 * n) / (n + 1) << 16 | (g1 + g2 * n) / (n + 1) << 8 | (b1 + b2 * n) / (n + 1);
	}

	// -------------------------------------------------------------------
	//      DRAWING
	// -------------------------------------------------------------------

	public static final Image createImage(int w, int h)
	{
		return Image.createImage(w, h);
	}

	/** Sets the colour; false when the alpha is 0 and nothing should be drawn. */
	private static boolean color(Graphics g, int argb)
	{
		if (argb >>> 24 == 0) return false;
		g.setColor(argb & 0xffffff);
		return true;
	}

	/** Start of a span of size placed in [pos, pos + box) by anchor bits: 1 start, 2 end, else centre. */
	private static int align(int bits, int pos, int box, int size)
	{
		return (bits & 1) != 0 ? pos : (bits & 2) != 0 ? pos + box - size : pos + (box - size >> 1);
	}

	/** Filled rectangle; an alpha below 0xFF is blended over what is there. */
	public static final void fillRect(Graphics g, int x, int y, int w, int h, int argb)
	{
		if (w <= 0 || h <= 0 || argb >>> 24 == 0) return;
		if (argb >>> 24 == 0xff)
		{
			g.setColor(argb & 0xffffff);
			g.fillRect(x, y, w, h);
			return;
		}
		if (rgbRow.length < w) rgbRow = new int[w];
		for (int i = 0; i < w; i++)
			rgbRow[i] = argb;
		for (int j = 0; j < h; j++)
			g.drawRGB(rgbRow, 0, w, x, y + j, w, 1, true);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb)
	{
		if (color(g, argb)) g.drawLine(x1, y1, x2, y2);
	}

	public static final void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc, int argb)
	{
		if (color(g, argb)) g.drawArc(x, y, w, h, start, arc);
	}

	public static final void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc, int argb)
	{
		if (color(g, argb)) g.fillArc(x, y, w, h, start, arc);
	}

	/** A frame of the given thickness just inside the rectangle. */
	public static final void drawBorder(Graphics g, int x, int y, int w, int h, int thickness, int argb)
	{
		fillRect(g, x, y, w, thickness, argb);
		fillRect(g, x, y + h - thickness, w, thickness, argb);
		fillRect(g, x, y + thickness, thickness, h - 2 * thickness, argb);
		fillRect(g, x + w - thickness, y + thickness, thickness, h - 2 * thickness, argb);
	}

	/** The image turned by transform, its top-left corner at (x, y). */
	public static final void drawImage(Graphics g, Image img, int x, int y, int transform)
	{
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** The rectangle tiled with the turned image, cut at its edges. */
	public static final void drawImage(Graphics g, Image img, int x, int y, int w, int h, int transform)
	{
		if (w <= 0 || h <= 0) return;
		int tw = transform < 4 ? img.getWidth() : img.getHeight();
		int th = transform < 4 ? img.getHeight() : img.getWidth();
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int j = y; j < y + h; j += th)
			for (int i = x; i < x + w; i += tw)
				drawImage(g, img, i, j, transform);
		g.setClip(cx, cy, cw, ch);
	}

	/** The turned image placed in the rectangle by a Graphics anchor (a 0x0 rectangle is a point). */
	public static final void drawImageInRect(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor)
	{
		if (img == null) return;
		int iw = transform < 4 ? img.getWidth() : img.getHeight();
		int ih = transform < 4 ? img.getHeight() : img.getWidth();
		drawImage(g, img, align(anchor >> 2, x, w, iw), align(anchor >> 4, y, h, ih), transform);
	}

	/** Part (sx, sy, sw, sh) of an image with its top-left corner at (dx, dy). */
	public static final void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy)
	{
		if (sw > 0 && sh > 0)
			g.drawRegion(img, sx, sy, sw, sh, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/** text drawn with the set's images (image k for character first + k), gap px apart, placed in the rectangle by anchor. */
	public static final void drawDigits(Graphics g, SpriteSet set, char first, int gap, String text, int x, int y, int w, int h, int anchor)
	{
		int tw = -gap, th = 0;
		for (int i = 0; i < text.length(); i++)
		{
			Image img = set.images[text.charAt(i) - first];
			tw += img.getWidth() + gap;
			th = Math.max(th, img.getHeight());
		}
		x = align(anchor >> 2, x, w, tw);
		y = align(anchor >> 4, y, h, th);
		for (int i = 0; i < text.length(); i++)
		{
			Image img = set.images[text.charAt(i) - first];
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			x += img.getWidth() + gap;
		}
	}

	/**
	 * text in the current font placed in the rectangle by anchor. It is first drawn in
	 * outlineColour at each 3x3 neighbour whose bit is set in outlineMask (bit i is the offset
	 * (i % 3 - 1, i / 3 - 1): 495 all eight, 170 the four sides, 256 a shadow), then in colour.
	 */
	public static final void drawText(Graphics g, String text, int colour, int outlineColour, int x, int y, int w, int h, int outlineMask, int anchor)
	{
		x = align(anchor >> 2, x, w, font.stringWidth(text));
		y = align(anchor >> 4, y, h, fontHeight);
		g.setFont(font);
		if (color(g, outlineColour))
			for (int i = 0; i < 9; i++)
				if ((outlineMask >> i & 1) != 0)
					g.drawString(text, x + i % 3 - 1, y + i / 3 - 1, Graphics.TOP | Graphics.LEFT);
		if (color(g, colour))
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Sets font to the system font of size (a Font.SIZE_* value) and fontHeight to its height. */
	public static final void setFontSize(int size)
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		fontHeight = font.getHeight();
	}

	public static final int stringWidth(String s)
	{
		return font.stringWidth(s);
	}
}
