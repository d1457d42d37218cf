/*
 * Builds an animated sprite made of image tiles from a packed byte record, then moves, animates
 * and draws it. load first collects the referenced images into a SpriteSet, then readLayout parses
 * tiles, cell parts, sequences and collision frames from the same array, precomputing tile
 * placement for transform 0 and for each transform 1–7 whose bit is set in a mask. applyFrame is
 * the one place where sequence, frame and transform change; it picks the collision frame and tile
 * flips for the transform and recomputes the bounding box. Positions are held in fixed point and
 * converted to screen units on every move.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public byte variant;
	public SpriteSet tileSet;

	/**
	 * Bounds are overwritten by applyFrame, which readLayout calls once, so these start values
	 * only hold before load finishes.
	 */
	public byte boundLeft = 127;
	public byte boundTop = 127;
	public byte boundRight = -128;
	public byte boundBottom = -128;
	public byte transformX = 0;
	public byte transformY = 0;
	public short screenX = 0;
	public short screenY = 0;
	public short pivot = 0;

	/**
	 * Starting at -1 ensures the first applyFrame from readLayout differs from the previous
	 * transform and so never takes its early return.
	 */
	public byte transform = -1;
	public boolean visible = true;

	public byte gridLayer;
	public byte drawLayer;

	/**
	 * Tile tables are indexed [transform][tile]; only row 0 and the rows built by buildRotation
	 * are filled.
	 */
	public byte[][] tileWidths = new byte[8][];
	public byte[][] tileHeights = new byte[8][];
	public byte[][] tileOffsetsX = new byte[8][];
	public byte[][] tileOffsetsY = new byte[8][];
	public byte[] tileIndices;
	public byte[] tileTransforms;
	public byte[][] tileFlips = new byte[8][];


	public SpriteFrame frame;
	private SpriteFrame[][] rotationFrames = new SpriteFrame[8][0];
	public byte[][] cellParts;
	private byte[] moduleIndex;
	public byte[][] sequences = new byte[0][];
	public byte sequenceIndex = 0;
	public byte frameIndex = 0;
	public byte[] scratchBytes;
	public short[] scratchShorts;
	public int[] scratchInts;

	public int velocityX;
	public int velocityY;

	public byte rotation = 0;
	public int fixedX;
	public int fixedY;
	public int fixedAnchor;
	public int savedX;
	public int savedY;

	public boolean outlineEnabled = false;
	public short outlineR = 255;
	public short outlineG = 255;
	public short outlineB = 255;

	/**
	 * lookupRotation reads rotationMap[current][applied] as the resulting transform; for example
	 * current 4 with applied 1 gives 6.
	 */
	public static final byte[][] rotationMap =
	{
			{
					0, 1, 2, 3, 4, 5, 6, 7
			},
			{
					1, 0, 3, 2, 5, 4, 7, 6
			},
			{
					2, 3, 0, 1, 6, 7, 4, 5
			},
			{
					3, 2, 1, 0, 7, 6, 5, 4
			},
			{
					4, 6, 5, 7, 0, 2, 1, 3
			},
			{
					5, 7, 4, 6, 1, 3, 0, 2
			},
			{
					6, 4, 7, 5, 2, 0, 3, 1
			},
			{
					7, 5, 6, 4, 3, 1, 2, 0
			}
	};

	/**
	 * After the two header bytes, data[1] counts groups of two bytes each: a start index relative
	 * to base and a run length, and each run of images is appended to the tile set in order.
	 */
	private void buildTileSet(byte[] data, Image[] images, int base)
	{
		int count = data[1] & 0xff;
		this.tileSet = new SpriteSet();
		int pos = 2;
		for (; count > 0; count--)
		{
			int localIdx = data[pos++] & 0xff;
			int len = data[pos++] & 0xff;
			int imgIdx = localIdx + base;
			for (int i = 0; i < len; i++)
			{
				tileSet.addImage(images[imgIdx + i]);
			}
		}

	}

	private void readLayout(byte[] data)
	{
		// Skips the header and the two-byte group records that buildTileSet already read.
		int pos = 2 + ((data[1] & 0xff) << 1);

		int tileCount = data[pos++] & 0xff;
		tileIndices = new byte[tileCount]; // tile idx
		tileOffsetsX[0] = new byte[tileCount]; // tile x offsets
		tileOffsetsY[0] = new byte[tileCount]; // tile y offsets
		tileWidths[0] = new byte[tileCount];
		tileHeights[0] = new byte[tileCount];
		tileFlips[0] = new byte[tileCount];

		for (int t = 0; t < tileCount; t++)
		{
			tileIndices[t] = data[pos++];
			tileOffsetsX[0][t] = data[pos++];
			tileOffsetsY[0][t] = data[pos++];
			tileFlips[0][t] = data[pos++];
			// Flip values 4 and up swap width and height, so a 10x6 image stored with flip 5 gets
			// width 6 and height 10.
			if (tileFlips[0][t] < 4)
			{
				tileWidths[0][t] = (byte) tileSet.imageWidth(tileIndices[t]);
				tileHeights[0][t] = (byte) tileSet.imageHeight(tileIndices[t]);
			}
			else
			{
				tileWidths[0][t] = (byte) tileSet.imageHeight(tileIndices[t]);
				tileHeights[0][t] = (byte) tileSet.imageWidth(tileIndices[t]);
			}
		}

		int cellPartCount = data[pos++] & 0xff;
		cellParts = new byte[cellPartCount][];
		moduleIndex = new byte[cellPartCount];
		for (int c = 0; c < cellPartCount; c++)
		{
			// Each cell part is a length byte, that many tile indices, then one byte choosing its
			// collision frame in rotationFrames.
			byte len = data[pos++];
			cellParts[c] = new byte[len];
			System.arraycopy(data, pos, this.cellParts[c], 0, len);
			pos += len;

			this.moduleIndex[c] = data[pos++];
		}

		byte sequenceCount = data[pos++];
		sequences = new byte[sequenceCount][];
		for (int s = 0; s < sequenceCount; s++)
		{
			// Each sequence byte names a cell part, and advancing through a sequence steps through
			// those parts.
			byte seqLen = data[pos++];
			sequences[s] = new byte[seqLen];
			System.arraycopy(data, pos, this.sequences[s], 0, seqLen);
			pos += seqLen;
		}

		byte frameTypeCount = data[pos++];
		rotationFrames[0] = new SpriteFrame[frameTypeCount];
		for (int f = 0; f < frameTypeCount; f++)
		{
			int entryCount = data[pos++];
			rotationFrames[0][f] = new SpriteFrame();
			for (int e = 0; e < entryCount; e++)
			{
				// Each collision entry takes five bytes: a flag mask, then x, y, width and height,
				// all stored as kind 0.
				int opt = data[pos++]; // flags
				byte[] frameData = new byte[4];
				frameData[0] = data[pos++];
				frameData[1] = data[pos++];
				frameData[2] = data[pos++];
				frameData[3] = data[pos++];
				rotationFrames[0][f].addEntry(0, opt, frameData);
			}
		}

		// Bit 0 of the mask is never tested because row 0 is always filled above.
		byte rotationMask = data[pos++];
		for (int r = 1; r < 8; r++)
		{
			if (GameUtil.hasFlag(rotationMask, 1 << r))
			{
				buildRotation(r);
			}
		}

		// Needs the row 0 tables parsed above; it sets frame, tileTransforms and the first bounds.
		applyFrame(0, 0, 0);

		// One byte carries both layers: drawLayer in the low four bits and gridLayer in the high
		// four.
		this.drawLayer = (byte) (data[pos] & 0xf);
		this.gridLayer = (byte) ((data[pos++] & 0xff) >>> 4);
		variant = (byte) (data[pos++] & 0xff);

		// The last three bytes give the sizes of the per-sprite scratch arrays.
		this.scratchBytes = new byte[data[pos++]];
		this.scratchShorts = new short[data[pos++]];
		this.scratchInts = new int[data[pos]];

	}

	private final void buildRotation(int rotIndex)
	{
		int len = tileFlips[0].length;
		tileFlips[rotIndex] = new byte[len];
		tileOffsetsX[rotIndex] = new byte[len];
		tileOffsetsY[rotIndex] = new byte[len];
		tileWidths[rotIndex] = new byte[len];
		tileHeights[rotIndex] = new byte[len];

		for (int i = 0; i < len; i++)
		{
			tileFlips[rotIndex][i] = lookupRotation(tileFlips[0][i], rotIndex);
			// Each tile rectangle of row 0 is moved by GameUtil.transformRect around transformX
			// and transformY for this transform.
			int[] res = GameUtil.transformRect(tileOffsetsX[0][i], tileOffsetsY[0][i], tileWidths[0][i] & 0xff, tileHeights[0][i] & 0xff, transformX, transformY, rotIndex, true);
			tileOffsetsX[rotIndex][i] = (byte) res[0];
			tileOffsetsY[rotIndex][i] = (byte) res[1];
			tileWidths[rotIndex][i] = (byte) res[2];
			tileHeights[rotIndex][i] = (byte) res[3];
		}

		int frameCount = rotationFrames[0].length;
		rotationFrames[rotIndex] = new SpriteFrame[frameCount];
		for (int i = 0; i < frameCount; i++)
		{
			// Frames are copied before transforming because applyTransform rewrites entries in
			// place and row 0 must stay untouched.
			rotationFrames[rotIndex][i] = rotationFrames[0][i].copy();
			rotationFrames[rotIndex][i].applyTransform(rotIndex, transformX, transformY, true);
		}
	}

	public static final Sprite load(byte[] data, Image[] images, int base)
	{
		Sprite s = new Sprite();
		s.buildTileSet(data, images, base);
		s.readLayout(data);
		return s;
	}

	/**
	 * A positive count opens count null slots at insertIndex; a negative count removes -count
	 * elements from there. With 5 sprites, insertIndex 1 and count -2, src[3..4] moves to
	 * dst[1..2] and the result has 3 entries.
	 */
	public static final Sprite[] insertSlots(Sprite[] sprites, int insertIndex, int count)
	{
		int oldLen = sprites.length;
		Sprite[] src = sprites;
		Sprite[] dst = new Sprite[oldLen + count];
		System.arraycopy(src, 0, dst, 0, insertIndex);
		if (count > 0)
		{
			System.arraycopy(src, insertIndex, dst, insertIndex + count, oldLen - insertIndex);
		}
		else
		{

			System.arraycopy(src, insertIndex - count, dst, insertIndex, (oldLen + count) - insertIndex);
		}
		return dst;
	}

	public final void setSequence(int index)
	{
		setFrameAt(index, 0);
	}

	public final void setSequenceFrame(int seqIndex, int frameIndex)
	{
		setFrameAt(seqIndex, frameIndex);
	}

	/**
	 * Returns true without moving when already on the last frame, false after stepping forward.
	 */
	public final boolean advanceFrame() // next frame
	{
		if (frameIndex < sequences[sequenceIndex].length - 1)
		{
			setFrameAt(sequenceIndex, frameIndex + 1);
			return false;
		}
		return true;
	}

	public final void resetSequence() // next frame, wrapping to the first
	{
		setFrameClamped(0, Integer.MAX_VALUE);
	}

	/**
	 * With frameIndex 2 and maxFrame 2, next becomes 3, exceeds the limit and wraps to minFrame 0.
	 */
	private void setFrameClamped(int minFrame, int maxFrame) // loop frames [min, max]
	{
		int next = frameIndex + 1;
		if (next > maxFrame || next >= sequences[sequenceIndex].length)
		{
			next = (byte) minFrame;
		}
		setFrameAt(sequenceIndex, next);
	}

	private final void setFrameAt(int seqIndex, int frameIdx)
	{
		applyFrame(seqIndex, frameIdx, transform);
	}

	private final void applyFrame(int seqIndex, int frameIdx, int transformIndex)
	{
		// The previous cell part is read before the indices change, so the early return below can
		// compare old and new.
		int prevCmd = sequences[sequenceIndex][frameIndex] & 0xff;
		byte prevTransform = transform;
		int cmd = sequences[seqIndex][frameIdx] & 0xff;

		sequenceIndex = (byte) seqIndex;
		frameIndex = (byte) frameIdx;
		transform = (byte) transformIndex;

		// When the cell part and transform are unchanged, frame, tileTransforms and bounds keep
		// their earlier values.
		if (cmd == prevCmd && transform == prevTransform) return;

		frame = rotationFrames[transform][moduleIndex[cmd]];
		tileTransforms = tileFlips[transform];

		byte sequenceID = sequences[sequenceIndex][frameIndex];
		// Part 0 seeds the bounds and the loop widens them with every other part, stopping before
		// index 0; parts at x -4 width 8 and x 2 width 10 give left -4 and right 12.
		int i = cellParts[sequenceID][0] & 0xff;
		boundLeft = tileOffsetsX[transform][i];
		boundRight = (byte) (boundLeft + (tileWidths[transform][i] & 0xff));
		boundTop = tileOffsetsY[transform][i];
		boundBottom = (byte) (boundTop + (tileHeights[transform][i] & 0xff));

		for (int partIdx = cellParts[sequenceID].length - 1; partIdx > 0; partIdx--)
		{
			i = cellParts[sequenceID][partIdx] & 0xff;
			byte startX = tileOffsetsX[transform][i];
			byte endX = (byte) (startX + (tileWidths[transform][i] & 0xff));
			byte startY = tileOffsetsY[transform][i];
			byte endY = (byte) (startY + (tileHeights[transform][i] & 0xff));
			if (startX < boundLeft) boundLeft = startX;
			if (endX > boundRight) boundRight = endX;
			if (startY < boundTop) boundTop = startY;
			if (endY > boundBottom) boundBottom = endY;
		}
	}

	public final void translate(int deltaX, int deltaY)
	{
		fixedX += deltaX;
		fixedY += deltaY;
		// fixedX and fixedY stay the source of truth; screenX and screenY are recomputed from them
		// on every move.
		screenX = (short) FixedMath.toUnitIndex(fixedX);
		screenY = (short) FixedMath.toUnitIndex(fixedY);
	}

	public final void moveByVelocity()
	{
		fixedX += velocityX;
		fixedY += velocityY;
		screenX = (short) FixedMath.toUnitIndex(fixedX);
		screenY = (short) FixedMath.toUnitIndex(fixedY);
	}

	public final void setPosition(int x, int y)
	{
		fixedX = x;
		fixedY = y;
		screenX = (short) FixedMath.toUnitIndex(fixedX);
		screenY = (short) FixedMath.toUnitIndex(fixedY);
	}

	public final int getHeight()
	{
		return boundBottom - boundTop;
	}

	public final int getWidth()
	{
		return boundRight - boundLeft;
	}

	/**
	 * Composes rotIndex onto the current transform; the result must be a transform readLayout
	 * built, since applyFrame reads its tables.
	 */
	public final void rotate(int rotIndex)
	{
		if (rotIndex == 0) return;

		byte newTransform = lookupRotation(transform, rotIndex);
		if (rotIndex == 2)
		{
			// Only an applied transform of 2 advances rotation, by four steps modulo 8, so
			// rotation 6 becomes 2.
			rotation = (byte) ((rotation + 4) % 8);
		}
		applyFrame(sequenceIndex, frameIndex, newTransform);
	}

	public final void setRotation(int rotIndex)
	{
		if (rotIndex == rotation) return;

		byte newTransform = transform;
		// Rotations 0, 2, 4 and 6 select transforms 0, 5, 3 and 6; any other value keeps the
		// current transform but is still stored as rotation.
		switch (rotIndex)
		{
			case 0:
				newTransform = 0;
				break;
			case 2:
				newTransform = 5;
				break;
			case 4:
				newTransform = 3;
				break;
			case 6:
				newTransform = 6;
				break;
		}

		rotation = (byte) rotIndex;
		applyFrame(sequenceIndex, frameIndex, newTransform);
	}

	private static byte lookupRotation(int src, int dst)
	{
		return rotationMap[src][dst];
	}

	public final void draw(Graphics g, int camX, int camY)
	{
		if (visible)
		{
			int i;
			if (outlineEnabled)
			{
				// The outline rectangle surrounds collision entry 0 of the current frame, enlarged
				// by one pixel on each side.
				int outlineColor = GameUtil.blendColor(255, 255, 255, outlineR, outlineG, outlineB, 3);
				GameUtil.drawBorder(g,
						this.screenX + frame.getX(0) - 1 + camX,
						this.screenY + frame.getY(0) - 1 + camY,
						frame.getWidth(0) + 2,
						frame.getHeight(0) + 2,
						1, outlineColor);
			}
			// Parts are drawn from last to first, so part 0 lands on top; camX and camY shift
			// every tile.
			i = this.cellParts[sequences[sequenceIndex][frameIndex] & 0xff].length - 1;
			for (; i >= 0; i--)
			{
				int tileIndex = this.cellParts[sequences[sequenceIndex][frameIndex] & 0xff][i] & 0xff;
				this.tileSet.drawSprite(g, tileIndices[tileIndex] & 0xff,
						this.screenX + tileOffsetsX[transform][tileIndex] + camX,
						this.screenY + tileOffsetsY[transform][tileIndex] + camY,
						tileTransforms[tileIndex]);
			}
		}
	}

	public static final boolean collides(Sprite a, int frameA, Sprite b, int frameB, boolean checkFlags)
	{
		// frameA and frameB pick collision entries inside each sprite's current frame, placed at
		// the sprites' screen positions.
		return SpriteFrame.overlaps(a.frame, frameA, a.screenX, a.screenY, b.frame, frameB, b.screenX, b.screenY, checkFlags);
	}

	public static final boolean collidesWith(Sprite sprite, int frameA, SpriteFrame other, int frameB, int baseX, int baseY, boolean checkFlags)
	{
		return SpriteFrame.overlaps(sprite.frame, frameA, sprite.screenX, sprite.screenY, other, frameB, baseX, baseY, checkFlags);
	}

	/**
	 * All parsed tables and the current frame are shared with the copy; only the three scratch
	 * arrays are duplicated, and outline settings and savedX and savedY stay at their defaults.
	 */
	public final Sprite copy()
	{
		Sprite copy = new Sprite();
		copy.tileSet = tileSet;
		copy.variant = variant;
		copy.gridLayer = gridLayer;
		copy.drawLayer = drawLayer;
		copy.screenX = screenX;
		copy.screenY = screenY;
		copy.pivot = pivot;
		copy.fixedX = fixedX;
		copy.fixedY = fixedY;
		copy.fixedAnchor = fixedAnchor;
		copy.boundLeft = boundLeft;
		copy.boundRight = boundRight;
		copy.boundTop = boundTop;
		copy.boundBottom = boundBottom;
		copy.transform = transform;
		copy.transformX = transformX;
		copy.transformY = transformY;
		copy.visible = visible;

		copy.tileIndices = tileIndices;
		copy.tileFlips = tileFlips;
		copy.tileOffsetsX = tileOffsetsX;
		copy.tileOffsetsY = tileOffsetsY;
		copy.tileWidths = tileWidths;
		copy.tileHeights = tileHeights;
		copy.tileTransforms = tileTransforms;

		copy.rotationFrames = rotationFrames;
		copy.frame = frame;
		copy.cellParts = cellParts;
		copy.moduleIndex = moduleIndex;

		copy.sequences = sequences;
		copy.sequenceIndex = sequenceIndex;
		copy.frameIndex = frameIndex;

		if (scratchBytes != null)
		{
			copy.scratchBytes = new byte[scratchBytes.length];
			System.arraycopy(scratchBytes, 0, copy.scratchBytes, 0, scratchBytes.length);
		}

		if (scratchShorts != null)
		{
			copy.scratchShorts = new short[scratchShorts.length];
			System.arraycopy(scratchShorts, 0, copy.scratchShorts, 0, scratchShorts.length);
		}

		if (scratchInts != null)
		{
			copy.scratchInts = new int[scratchInts.length];
			System.arraycopy(scratchInts, 0, copy.scratchInts, 0, scratchInts.length);
		}

		copy.velocityX = velocityX;
		copy.velocityY = velocityY;
		copy.rotation = rotation;
		return copy;
	}
}
