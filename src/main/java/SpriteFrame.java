/**
 * Holds a list of collision entries, each with a kind, a flag mask and a byte payload, kept in
 * three parallel arrays that grow by one per addEntry. Only kind 0 has meaning to the code: its
 * payload is x, y, width and height, with x and y signed and the sizes read as 0–255.
 * applyTransform rewrites those rectangles in place, so Sprite copies a frame before transforming
 * it, and overlaps tests two entries at given origins, optionally requiring a shared flag bit.
 */
public final class SpriteFrame
{
	public byte[] kinds = new byte[0];
	public int[] flags = new int[0];
	public int count = 0;
	public byte[][] data = new byte[0][];

	public final void addEntry(int type, int flag, byte[] payload)
	{
		// GameUtil.grow is relied on to return arrays with a free slot at index count; data is
		// widened by hand the same way.
		this.kinds = GameUtil.grow(this.kinds, this.count, 1);
		this.flags = GameUtil.grow(this.flags, this.count, 1);

		byte[][] old = this.data;
		this.data = new byte[this.count + 1][];
		System.arraycopy(old, 0, this.data, 0, this.count);

		this.kinds[this.count] = (byte) type;
		this.flags[this.count] = flag;
		this.data[this.count] = payload;
		this.count++;
	}

	public final int getX(int index)
	{
		// Entries of any kind other than 0 report 0 for position and size.
		switch (kinds[index])
		{
			case 0:
				return data[index][0];
		}
		return 0;
	}

	public final int getY(int index)
	{
		switch (kinds[index])
		{
			case 0:
				return data[index][1];
		}
		return 0;
	}

	public final int getWidth(int index)
	{
		switch (kinds[index])
		{
			case 0:
				return data[index][2] & 0xff;
		}
		return 0;
	}

	public final int getHeight(int index)
	{
		switch (kinds[index])
		{
			case 0:
				return data[index][3] & 0xff;
		}
		return 0;
	}

	public final SpriteFrame copy()
	{
		SpriteFrame copy = new SpriteFrame();
		copy.kinds = new byte[count];
		System.arraycopy(kinds, 0, copy.kinds, 0, count);
		copy.flags = new int[count];
		System.arraycopy(flags, 0, copy.flags, 0, count);
		copy.data = new byte[count][];
		for (int i = count - 1; i >= 0; i--)
		{
			copy.data[i] = new byte[data[i].length];
			System.arraycopy(data[i], 0, copy.data[i], 0, data[i].length);
		}
		copy.count = count;
		return copy;
	}

	public final void applyTransform(int rotIndex, int transformX, int transformY, boolean flag)
	{
		for (int i = 0; i < count; i++)
		{
			switch (kinds[i])
			{
				case 0:
					// transformX and transformY are shifted right by 6 before use.
					int[] res = GameUtil.transformRect(data[i][0], data[i][1], data[i][2] & 0xff, data[i][3] & 0xff, transformX >> 6, transformY >> 6, rotIndex, flag);
					data[i][0] = (byte) res[0];
					data[i][1] = (byte) res[1];
					data[i][2] = (byte) res[2];
					data[i][3] = (byte) res[3];
			}
		}
	}

	public static final boolean overlaps(SpriteFrame a, int idxA, int ax, int ay, SpriteFrame b, int idxB, int bx, int by, boolean useFlagsFilter)
	{
		// With the filter on, flag masks 1 and 2 share no bit, so the entries never collide
		// whatever their positions.
		if (useFlagsFilter && ((a.flags[idxA] & b.flags[idxB]) == 0)) return false;

		if (a.kinds[idxA] == 0 && b.kinds[idxB] == 0)
		{
			return overlapsAt(a, idxA, ax, ay, b, idxB, bx, by);
		}
		return false;
	}

	private static boolean overlapsAt(SpriteFrame a, int ai, int ax, int ay, SpriteFrame b, int bi, int bx, int by)
	{
		int x1 = a.data[ai][0] + ax;
		int y1 = a.data[ai][1] + ay;
		int w1 = a.data[ai][2] & 0xff;
		int h1 = a.data[ai][3] & 0xff;

		int x2 = b.data[bi][0] + bx;
		int y2 = b.data[bi][1] + by;
		int w2 = b.data[bi][2] & 0xff;
		int h2 = b.data[bi][3] & 0xff;

		return rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2);
	}

	private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
	{
		if (aw > 0 && ah > 0 && bw > 0 && bh > 0)
		{
			// Edges are exclusive: a rectangle at x 0 width 4 and one at x 4 only touch, so they
			// do not overlap.
			return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
		}
		return false;
	}
}
