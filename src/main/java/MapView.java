/*
 * Draws a scrolling tile map through an off-screen buffer of cols by rows tiles that wraps in both
 * directions, then draws sprites and optional cover tiles over them. setViewport sizes the buffer,
 * centres maps smaller than the view and fills the buffer through computeTiles. drawTiles turns
 * buffer cells into map cells using startCol/startRow and firstCol/firstRow. redrawRange repaints
 * a changed map range. addSprite fills per-layer lists that paint walks. paint places the wrapped
 * buffer on screen in four pieces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
	private TileMap map;
	public boolean showTiles = true;
	public short originX;
	public short originY;
	private Image buffer;
	private Graphics bufferGraphics;
	private Image tileImage;
	private short bufferWidth;
	private short bufferHeight;
	private byte cols;
	private byte rows;
	public short viewWidth;
	public short viewHeight;
	public short clipWidth;
	public short clipHeight;
	public short scrollX;
	public short scrollY;
	public short offsetX;
	public short offsetY;
	public short drawX;
	public short drawY;
	private short startCol;
	private short startRow;
	public short remainX;
	public short remainY;
	private short tileOffsetX;
	private short tileOffsetY;
	private byte firstCol;
	private byte firstRow;
	public Sprite[][] layers;

	/**
	 * Five layer lists, each empty until addSprite grows it.
	 */
	public final void initLayers() { layers = new Sprite[5][0]; }

	/**
	 * Sprites outside the scroll window or not visible are dropped. Layer 2 is kept in ascending
	 * fixedY order, so later entries paint on top. A new sprite goes before the first entry with
	 * equal or greater fixedY: with [10, 30], fixedY 20 lands at index 1. Other layers just
	 * append.
	 */
	public final void addSprite(Sprite sprite) {
		if (isOutOfView(sprite)) return;
		byte mode = sprite.drawLayer;
		int insertIdx = layers[mode].length;
		if (mode == 2) {
			int i;
			for (i = 0; i < layers[mode].length; i++)
				if (sprite.fixedY <= layers[mode][i].fixedY) {
					insertIdx = i;
					break;
				}
		}
		layers[mode] = Sprite.insertSlots(layers[mode], insertIdx, 1);
		layers[mode][insertIdx] = sprite;
	}

	/**
	 * Compares the sprite's bounding box with the window scrollX..scrollX+clipWidth by
	 * scrollY..scrollY+clipHeight. A box that only touches an edge counts as outside.
	 */
	private boolean isOutOfView(Sprite sprite) {
		return !sprite.visible ||
			sprite.screenX + sprite.boundLeft >= scrollX + clipWidth ||
			sprite.screenX + sprite.boundLeft + sprite.getWidth() <= scrollX ||
			sprite.screenY + sprite.boundTop >= scrollY + clipHeight ||
			sprite.screenY + sprite.boundTop + sprite.getHeight() <= scrollY;
	}

	public MapView(TileMap map) {
		this.map = map;
		reset();
	}

	private void clearBuffers() { bufferGraphics = null; buffer = tileImage = null; }

	private final void createBuffer(int width, int height) {
		buffer = GameUtil.createImage(width, height);
		bufferGraphics = buffer.getGraphics();
		bufferWidth = (short)width;
		bufferHeight = (short)height;
	}

	public final void reset() {
		clearBuffers();
		initLayers();
		cols = 0;
		rows = 0;
		viewWidth = 0;
		viewHeight = 0;
		clipWidth = 0;
		clipHeight = 0;
		remainX = 0;
		remainY = 0;
		offsetX = 0;
		offsetY = 0;
		firstRow = 0;
		firstCol = 0;
		scrollX = 0;
		scrollY = 0;
		startCol = 0;
		startRow = 0;
		tileOffsetX = 0;
		tileOffsetY = 0;
	}

	public final void setPosition(int x, int y) {
		originX = (short)x;
		originY = (short)y;
		updateDrawPos();
	}

	public final void move(int dx, int dy) {
		originX += dx;
		originY += dy;
		updateDrawPos();
	}

	private final void updateDrawPos() {
		drawX = (short)(originX + offsetX);
		drawY = (short)(originY + offsetY);
	}

	/**
	 * Resets the buffer and sprite layers, because their sizes depend on the view size.
	 */
	public final void setViewport(int width, int height) {
		clearBuffers();
		initLayers();
		viewWidth = (short)width;
		viewHeight = (short)height;
		// A view nearly as wide as the map buffers every column. Otherwise it buffers
		// ceil(width/tileWidth)+1 columns, so a partly scrolled column still fits: width 176 with
		// 16-pixel tiles gives 11+1 = 12 columns.
		cols = (byte)(width >= map.pixelWidth - map.tileWidth
			? map.columns
			: (width + map.tileWidth - 1) / map.tileWidth + 1);
		rows = (byte)(height >= map.pixelHeight - map.tileHeight
			? map.rows
			: (height + map.tileHeight - 1) / map.tileHeight + 1);
		createBuffer(cols * map.tileWidth, rows * map.tileHeight);
		clipWidth = (short)Math.min(viewWidth, map.pixelWidth);
		clipHeight = (short)Math.min(viewHeight, map.pixelHeight);
		// remainX is the scrollable width. A negative value means the map is narrower than the
		// view, so it is centred: a 128-pixel map in a 176-pixel view gives offsetX 24 and remainX
		// 0.
		remainX = (short)(map.pixelWidth - width);
		if (remainX < 0) {
			offsetX = (short)(-remainX >> 1);
			remainX = 0;
		} else
			offsetX = 0;
		remainY = (short)(map.pixelHeight - height);
		if (remainY < 0) {
			offsetY = (short)(-remainY >> 1);
			remainY = 0;
		} else
			offsetY = 0;
		updateDrawPos();
		computeTiles();
	}

	private final void computeTiles() {
		// tileOffsetX and tileOffsetY are the scroll position wrapped into the buffer, and
		// firstCol/firstRow are the buffer cell where the view starts. drawTiles ignores empty
		// ranges, so with firstCol 0 the left-hand quadrants draw nothing.
		tileOffsetX = (short)(scrollX % bufferWidth);
		tileOffsetY = (short)(scrollY % bufferHeight);
		firstCol = (byte)(tileOffsetX / map.tileWidth);
		firstRow = (byte)(tileOffsetY / map.tileHeight);
		// draw 4 quadrants around the first tile position
		drawTiles(0, 0, firstCol - 1, firstRow - 1);
		drawTiles(firstCol, 0, cols - 1, firstRow - 1);
		drawTiles(0, firstRow, firstCol - 1, rows - 1);
		drawTiles(firstCol, firstRow, cols - 1, rows - 1);
	}

	/**
	 * Buffer cells at or after this.firstCol map to startCol plus their distance from it. Earlier
	 * cells belong to the next wrap and add cols. With cols 12, firstCol 4 and startCol 20, buffer
	 * column 4 maps to 20 and buffer column 0 maps to 0+20-4+12 = 28. End indices are clamped to
	 * the map.
	 */
	private final void drawTiles(int firstCol, int firstRow, int lastCol, int lastRow) {
		if (firstCol > lastCol || firstRow > lastRow) return;
		int bufRow = firstRow * map.tileHeight;
		int mapRow;
		int lastMapRow;
		if (firstRow >= this.firstRow) {
			mapRow = firstRow + startRow - this.firstRow;
			lastMapRow = lastRow + startRow - this.firstRow;
		} else {
			mapRow = firstRow + startRow - this.firstRow + rows;
			lastMapRow = lastRow + startRow - this.firstRow + rows;
		}
		if (lastMapRow >= map.rows) lastMapRow = map.rows - 1;
		int bufCol = firstCol * map.tileWidth;
		int mapCol;
		int lastMapCol;
		if (firstCol >= this.firstCol) {
			mapCol = firstCol + startCol - this.firstCol;
			lastMapCol = lastCol + startCol - this.firstCol;
		} else {
			mapCol = firstCol + startCol - this.firstCol + cols;
			lastMapCol = lastCol + startCol - this.firstCol + cols;
		}
		if (lastMapCol >= map.columns) lastMapCol = map.columns - 1;
		int tileY = bufRow;
		byte craterTile = map.craterTile;
		for (int row = mapRow; row <= lastMapRow; row++) {
			int tileX = bufCol;
			for (int col = mapCol; col <= lastMapCol; col++) {
				// The ground tile fills the whole cell first. Each present quarter is then drawn
				// with a half-tile clip, so a cell can be partly covered. A damaged quarter gets a
				// crater tile with a random transform from 0 to 7, which can differ on each
				// redraw.
				map.primaryGroup.drawSprite(
					bufferGraphics, map.groundTile, tileX, tileY,
					map.getCellTileTransform(col, row));
				int tileIdx = map.getCellTileIndex(col, row);
				int tileTransform = map.getCellTileTransform(col, row);
				int halfW = map.halfTileWidth;
				int halfH = map.halfTileHeight;
				int cx = tileX + halfW;
				int cy = tileY + halfH;
				if (map.hasTopLeftQuarter(col, row)) {
					bufferGraphics.setClip(tileX, tileY, halfW, halfH);
					map.primaryGroup.drawSprite(bufferGraphics, tileIdx, tileX, tileY, tileTransform);
					if (map.isTopLeftDamaged(col, row)) map.primaryGroup.drawSprite(bufferGraphics, craterTile, tileX, tileY, GameUtil.random(0, 7));
				}
				if (map.hasTopRightQuarter(col, row)) {
					bufferGraphics.setClip(cx, tileY, halfW, halfH);
					map.primaryGroup.drawSprite(bufferGraphics, tileIdx, tileX, tileY, tileTransform);
					if (map.isTopRightDamaged(col, row)) map.primaryGroup.drawSprite(bufferGraphics, craterTile, tileX, tileY, GameUtil.random(0, 7));
				}
				if (map.hasBottomLeftQuarter(col, row)) {
					bufferGraphics.setClip(tileX, cy, halfW, halfH);
					map.primaryGroup.drawSprite(bufferGraphics, tileIdx, tileX, tileY, tileTransform);
					if (map.isBottomLeftDamaged(col, row)) map.primaryGroup.drawSprite(bufferGraphics, craterTile, tileX, tileY, GameUtil.random(0, 7));
				}
				if (map.hasBottomRightQuarter(col, row)) {
					bufferGraphics.setClip(cx, cy, halfW, halfH);
					map.primaryGroup.drawSprite(bufferGraphics, tileIdx, tileX, tileY, tileTransform);
					if (map.isBottomRightDamaged(col, row)) map.primaryGroup.drawSprite(bufferGraphics, craterTile, tileX, tileY, GameUtil.random(0, 7));
				}
				// Resets the clip so the next cell's ground tile is drawn in full.
				bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
				tileX += map.tileWidth;
			}
			tileY += map.tileHeight;
		}
		// draw the layered group tiles over the redrawn area
		if (map.cellSpriteLayers != null) {
			int drawFirstCol = mapCol;
			int drawFirstRow = mapRow;
			int drawLastCol = lastMapCol;
			int drawLastRow = lastMapRow;
			// Confines cell sprites to the rectangle just repainted. Layers 0 to 2 are drawn in
			// order, each only if flagged in cellSpriteLayers, and column 2 of a cell's group slot
			// picks its layer.
			bufferGraphics.setClip(
				bufCol, bufRow, (drawLastCol - drawFirstCol + 1) * map.tileWidth,
				(drawLastRow - drawFirstRow + 1) * map.tileHeight);
			for (int layer = 0; layer < 3; layer++)
				if (map.cellSpriteLayers[layer]) {
					int destY = bufRow;
					for (int row = mapRow; row <= lastMapRow; row++) {
						int destX = bufCol;
						for (int col = mapCol; col <= lastMapCol; col++) {
							if (map.hasCellSprite(col, row)) {
								int groupIdx = map.getCellSpriteIndex(col, row);
								if (layer == map.groupSlots[groupIdx][2] && col <= drawLastCol &&
									col >= drawFirstCol && row <= drawLastRow &&
									row >= drawFirstRow)
									map.secondaryGroup.drawSpriteRegion(
										bufferGraphics, groupIdx, destX, destY, map.tileWidth,
										map.tileHeight, map.getCellSpriteTransform(col, row), 3);
							}
							destX += map.tileWidth;
						}
						destY += map.tileHeight;
					}
				}
			bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		}
	}

	/**
	 * Converts a map range to the buffer window, clamps it to cols by rows, then shifts it by
	 * firstCol/firstRow and wraps it. A range that crosses the wrap is split into two or four
	 * drawTiles calls. With cols 12 and firstCol 8, relative columns 2..6 become 10..14, wrap to
	 * 10..2, and draw as 0..2 and 10..11.
	 */
	public final void redrawRange(int startCol, int startRow, int endCol, int endRow) {
		int relFirstCol = startCol - this.startCol;
		int relFirstRow = startRow - this.startRow;
		int relLastCol = endCol - this.startCol;
		int relLastRow = endRow - this.startRow;
		if (relFirstCol < 0) relFirstCol = 0;
		if (relLastCol >= cols) relLastCol = cols - 1;
		if (relFirstRow < 0) relFirstRow = 0;
		if (relLastRow >= rows) relLastRow = rows - 1;
		if (relFirstCol > relLastCol || relFirstRow > relLastRow) return;
		int tileFirstCol = relFirstCol + firstCol;
		int tileLastCol = relLastCol + firstCol;
		if (tileLastCol >= cols) {
			tileLastCol -= cols;
			if (tileFirstCol >= cols) tileFirstCol -= cols;
		}
		int tileFirstRow = relFirstRow + firstRow;
		int tileLastRow = relLastRow + firstRow;
		if (tileLastRow >= rows) {
			tileLastRow -= rows;
			if (tileFirstRow >= rows) tileFirstRow -= rows;
		}
		if (tileFirstCol > tileLastCol) {
			if (tileFirstRow > tileLastRow) {
				drawTiles(0, 0, tileLastCol, tileLastRow);
				drawTiles(tileFirstCol, 0, cols - 1, tileLastRow);
				drawTiles(0, tileFirstRow, tileLastCol, rows - 1);
				drawTiles(tileFirstCol, tileFirstRow, cols - 1, rows - 1);
			} else {
				drawTiles(0, tileFirstRow, tileLastCol, tileLastRow);
				drawTiles(tileFirstCol, tileFirstRow, cols - 1, tileLastRow);
			}
		} else if (tileFirstRow > tileLastRow) {
			drawTiles(tileFirstCol, 0, tileLastCol, tileLastRow);
			drawTiles(tileFirstCol, tileFirstRow, tileLastCol, rows - 1);
		} else
			drawTiles(tileFirstCol, tileFirstRow, tileLastCol, tileLastRow);
	}

	public final void paint(Graphics g) {
		// Saves the caller's clip so it can be restored after clipping to the visible map area.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(drawX, drawY, clipWidth, clipHeight);
		if (showTiles) {
			// The buffer is split at (tileOffsetX, tileOffsetY), and its lower-right part is
			// placed at the top-left of the view. With a 192-pixel buffer and tileOffsetX 40,
			// columns 40..191 go at drawX and columns 0..39 go at drawX+152.
			GameUtil.drawRegion(
				g, buffer, tileOffsetX, tileOffsetY, bufferWidth - tileOffsetX,
				bufferHeight - tileOffsetY, drawX, drawY);
			GameUtil.drawRegion(
				g, buffer, tileOffsetX, 0, bufferWidth - tileOffsetX, tileOffsetY,
				drawX, drawY + bufferHeight - tileOffsetY);
			GameUtil.drawRegion(
				g, buffer, 0, 0, tileOffsetX, tileOffsetY, drawX + bufferWidth
				- tileOffsetX, drawY + bufferHeight - tileOffsetY);
			GameUtil.drawRegion(
				g, buffer, 0, tileOffsetY, tileOffsetX, bufferHeight - tileOffsetY,
				drawX + bufferWidth - tileOffsetX, drawY);
		}
		// Turns map pixel coordinates into screen coordinates.
		int offX = drawX - scrollX;
		int offY = drawY - scrollY;
		for (int layer = 0; layer <= 3; layer++) {
			boolean[] mask = map.coverMasks[layer];
			// When mask[3] is set and tiles are shown, cell-sprite tiles are redrawn over each
			// sprite. They are clipped to its bounds raised by pivot, and mask[0..2] choose which
			// cell layers take part.
			boolean needsOverlay = mask[3] && showTiles;
			Sprite[] sprites = layers[layer];
			for (int j = 0; j < sprites.length; j++) {
				Sprite sprite = sprites[j];
				sprite.draw(g, offX, offY);
				if (needsOverlay) {
					// draw overlay clipped to sprite bounds
					int oldClipX = g.getClipX();
					int oldClipY = g.getClipY();
					int oldClipW = g.getClipWidth();
					int oldClipH = g.getClipHeight();
					g.clipRect(
						sprite.screenX + sprite.boundLeft + offX,
						sprite.screenY + sprite.boundTop + offY - sprite.pivot,
						sprite.getWidth(), sprite.getHeight());
					// Map cells covered by the sprite bounds, using integer division;
					// drawLayerTiles clamps them to the map.
					int startCol2 = (sprite.screenX + sprite.boundLeft) /
						map.tileWidth;
					int startRow2 = (sprite.screenY + sprite.boundTop) /
						map.tileHeight;
					int endCol = (sprite.screenX + sprite.boundLeft +
						sprite.getWidth() - 1) / map.tileWidth;
					int endRow = (sprite.screenY + sprite.boundTop +
						sprite.getHeight() - 1) / map.tileHeight;
					if (mask[0])
						drawLayerTiles(g, offX, offY, startCol2, startRow2, endCol, endRow, 0);
					if (mask[1]) {
						// For sprite layer 2, cell layer 1 starts at screenY's row, rounded half
						// up. For example, screenY 40 with 16-pixel tiles gives row 2, remainder
						// 8, 16 >= 16, so row 3. Tiles above that row are not drawn over the
						// sprite.
						int midRow = layer != 2
							? startRow2
							: sprite.screenY / map.tileHeight +
								((sprite.screenY % map.tileHeight << 1) >=
									map.tileHeight
									? 1
									: 0);
						drawLayerTiles(g, offX, offY, startCol2, midRow, endCol, endRow, 1);
					}
					if (mask[2]) drawLayerTiles(g, offX, offY, startCol2, startRow2, endCol, endRow, 2);
					// restore the previous clip
					g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
				}
			}
		}
		// Restores the caller's clip so the border bars can draw outside the map area.
		g.setClip(clipX, clipY, clipW, clipH);
		// A centred map narrower than the view leaves side gaps. The left bar is offsetX wide and
		// the right bar starts at drawX+clipWidth.
		if (clipWidth < viewWidth) {
			g.setColor(0);
			g.fillRect(originX, drawY, offsetX, viewHeight - offsetY);
			g.fillRect(
				drawX + clipWidth, originY, viewWidth - offsetX - clipWidth, offsetY + clipHeight);
		}
		// Fills the top and bottom gaps of a centred map shorter than the view.
		if (clipHeight < viewHeight) {
			g.setColor(0);
			g.fillRect(originX, originY, offsetX + clipWidth, offsetY);
			g.fillRect(
				drawX, drawY + clipHeight, viewWidth - offsetX, viewHeight - offsetY - clipHeight);
		}
	}

	/**
	 * Clamps the loop range to the map but keeps the caller's range in firstCol..lastRow for the
	 * per-cell test. destX and destY come from the clamped start, in screen coordinates.
	 */
	private final void drawLayerTiles(Graphics g, int offX, int offY, int startCol, int startRow, int endCol, int endRow, int layer) {
		int firstCol = startCol, firstRow = startRow, lastCol = endCol, lastRow = endRow;
		if (startRow < 0) startRow = 0;
		int destY = offY + startRow * map.tileHeight;
		if (endCol >= map.columns) endCol = map.columns - 1;
		if (startCol < 0) startCol = 0;
		int destX = offX + startCol * map.tileWidth;
		if (endRow >= map.rows) endRow = map.rows - 1;
		for (int row = startRow; row <= endRow; row++) {
			int px = destX;
			for (int col = startCol; col <= endCol; col++) {
				if (map.hasCellSprite(col, row)) {
					int groupIdx = map.getCellSpriteIndex(col, row);
					if (layer == map.groupSlots[groupIdx][2] &&
						col <= lastCol && col >= firstCol && row <= lastRow && row >= firstRow)
							map.secondaryGroup.drawSpriteRegion(
								g, groupIdx, px, destY, map.tileWidth, map.tileHeight,
								map.getCellSpriteTransform(col, row), 3);
				}
				px += map.tileWidth;
			}
			destY += map.tileHeight;
		}
	}
}
