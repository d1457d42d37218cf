/*
 * Holds a tile map whose cells are packed into ints. It loads a level's tiles, images and sprite
 * definitions from resource packs, and moves sprites against terrain and other sprites. The
 * constructor reads the terrain collision shapes and the image section table once. loadLevel then
 * decodes one level, loading only the images it needs and keeping tile groups whose set id has not
 * changed. Cell setters pack fields into cellFlags and tell the attached MapView which cell to
 * redraw, while moveSprite and the collision helpers test sprite frames against the terrain of
 * each half-tile quarter and against chosen sprite layers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Reads /gameconfig in a fixed byte order: shape records, then the pack offset table, then one
     * image count per section.
     */
    public TileMap()
    {
        byte[] data = GameUtil.readBytes("/gameconfig");
        // Each shape record is 9 bytes: a flag byte, a 4-byte int and four bytes passed as a
        // rectangle. Record n is later looked up by terrain value n in collectHitCells.
        int shapeCount = data[0] & 0xff;
        int pos = 1;
        tileInfo = new SpriteFrame();
        for(int n = 0; n < shapeCount; n++)
        {
            tileInfo.addEntry(data[pos], GameUtil.readInt(data, pos + 1), new byte[] {
                data[pos + 5], data[pos + 6], data[pos + 7], data[pos + 8]
            });
            pos += 9;
        }

        // Offsets into /config.pak as loadLevel uses them: index 1 is where tile sets begin, 2 is
        // where cell sprite slot sets begin, and 3 is where sprite definitions begin.
        int offsetCount = data[pos++] & 0xff;
        packHeaderOffsets = new short[offsetCount];
        for(int s = 0; s < packHeaderOffsets.length; s++)
            packHeaderOffsets[s] = (short) (data[pos++] & 0xff);
        // sectionStarts is a running prefix sum, so image imgIdx of pack /img<section>.pak lives
        // at tileImages[sectionStarts[section] + imgIdx]. For counts 3, 5 and 2 the starts are 0,
        // 3 and 8, and tileImages holds 10 slots.
        sectionStarts = new short[data[pos++] & 0xff];
        int imageCount = 0;
        for(int section = 0; section < sectionStarts.length; section++)
        {
            sectionStarts[section] = (short)imageCount;
            imageCount += data[pos++] & 0xff;
        }
        tileImages = new Image[imageCount];
        GameUtil.closePack();
        initSpriteGrid();
        // The probe is a one-pixel frame at its own origin; moveSprite uses it to test single
        // points on a sprite's leading edge.
        probeSprite = new Sprite();
        probeSprite.frame = new SpriteFrame();
        probeSprite.frame.addEntry(0, 0, new byte[] {
            0, 0, 1, 1
        });
    }

    /**
     * Decodes level number level from /config.pak and returns its entry records. oldprog and
     * newprog bound the loading progress, and no progress is reported when newprog is not above
     * oldprog.
     */
    public final short[][] loadLevel(int level, int oldprog, int newprog)
    {
        short entries[][] = new short[0][0];
        byte[] tileSetData = null;
        byte[] slotData = null;
        final int inc = newprog - oldprog;
        boolean showProgress;
        if(showProgress = inc > 0)
        {
            if(oldprog == 0)
                Game.startLoading();
            // Progress is added in fractions of inc (5, 10, 50 and 20 percent) and then snapped to
            // newprog at the end. With oldprog 0 and newprog 100 the steps add 5, 10, 50 and 20
            // before the final assignment covers the rest.
            GameUtil.loadTarget += (5 * inc) / 100;
        }
        // The old view, the sprite layers and the per-level arrays are dropped before the new pack
        // is read.
        releaseRenderer();
        initSpriteGrid();
        clearLevelData();
        sprites = null;
        if(showProgress)
        {
            GameUtil.loadTarget += (10 * inc) / 100;
        }
        byte[][] config = GameUtil.readPack("/config.pak");
        GameUtil.closePack();

        // Level header layout: a short offset of the sprite list, the tile set id, the cell sprite
        // set id (-1 for none), columns, rows, tile width and tile height, with cell data starting
        // at byte 8.
        sprites = new Sprite[config.length - packHeaderOffsets[3]];
        int spriteListPos = GameUtil.readShort(config[level], 0) & 0xffff;

        byte setId = config[level][2];
        // Cached tile and slot groups survive when an id matches the previous level's; only a
        // changed id clears them.
        if(cachedSetId != setId)
            clearTileSet();
        tileSetData = config[packHeaderOffsets[1] + setId];
        byte altSetId = config[level][3];
        if(cachedSetIdAlt != altSetId)
            clearCellSpriteSet();
        slotData = altSetId != -1 ? config[packHeaderOffsets[2] + altSetId] : null;
        byte[][] spriteDefs = new byte[config.length - packHeaderOffsets[3]][];
        // The sprite definitions are copied out before every entry except the level is nulled.
        // This keeps them, tileSetData and slotData reachable while the rest of the pack can be
        // collected.
        System.arraycopy(config, packHeaderOffsets[3], spriteDefs, 0, spriteDefs.length);
        for(int e = config.length - 1; e >= 0; e--)
            if(e != level)
                config[e] = null;

        if(showProgress)
        {
            GameUtil.loadTarget += (50 * inc) / 100;
        }
        // needed marks every image slot that the tile set, the slot set or a listed sprite refers
        // to. Loaded images left unmarked are released below; marked ones are kept and not decoded
        // again.
        boolean needed[] = new boolean[this.tileImages.length];
        // tileSetData starts with the total tile count, followed by triples of section, first
        // image and run length. The loop stops once that many images are marked, not after a
        // number of triples.
        int groupCount = tileSetData[0] & 0xff;
        for(int pos = 1, done = 0; done < groupCount;)
        {
            for(int n = 0; n < (tileSetData[pos + 2] & 0xff); n++)
            {
                needed[(sectionStarts[tileSetData[pos]] + (tileSetData[pos + 1] & 0xff)) + n] = true;
                done++;
            }

            pos += 3;
        }

        if(slotData != null)
            for(int count = slotData[0] & 0xff, pos = 1, n = 0; n < count; n++)
            {
                // Each slot is a 4-byte int holding the section in bits 27-30 and the image index
                // within that section in bits 19-26. Bits 5-6 hold a layer that is read later.
                int packed = GameUtil.readInt(slotData, pos);
                needed[sectionStarts[(packed & 0x78000000) >>> 27] + ((packed & 0x7f80000) >>> 19)] = true;
                pos += 4;
            }
        int listPos = spriteListPos;
        for(int count = config[level][listPos++] & 0xff, n = 0; n < count; n++)
        {
            // A sprite definition holds its section in byte 0 and a range count in byte 1,
            // followed by pairs of first image and length.
            byte spriteData[] = spriteDefs[config[level][listPos++]];
            int ranges = spriteData[1] & 0xff;
            int pos = 2;
            for(; ranges > 0; ranges--)
            {
                int first = spriteData[pos++] & 0xff;
                int length = spriteData[pos++] & 0xff;

                for(int m = 0; m < length; m++)
                    needed[sectionStarts[spriteData[0]] + first + m] = true;
            }

        }

        for(int img = 0; img < this.tileImages.length; img++)
            if(this.tileImages[img] != null && !needed[img])
                this.tileImages[img] = null;

        // Packs are opened one section at a time, and each raw entry is nulled right after use, so
        // only one pack's data is held alongside the decoded images.
        for(int packIdx = 0; packIdx < sectionStarts.length; packIdx++)
        {
            GameUtil.readPack(new StringBuffer("/img").append(packIdx).append(".pak").toString());
            for(int imgIdx = 0; imgIdx < (GameUtil.entries.length); imgIdx++)
            {
                // A slot that already holds an image from an earlier level is not decoded again.
                int slot = imgIdx + sectionStarts[packIdx];
                if(needed[slot] && this.tileImages[slot] == null)
                    this.tileImages[slot] = GameUtil.loadImage(imgIdx);
                GameUtil.entries[imgIdx] = null;
            }

            GameUtil.closePack();
        }

        listPos = spriteListPos;
        int spriteCount = config[level][listPos++];
        for(int n = 0; n < spriteCount; n++)
        {
            int slot = config[level][listPos++] & 0xff;
            // Sprites are stored at their definition index, so sprites has null gaps for
            // definitions the level does not list.
            this.sprites[slot] = Sprite.load(spriteDefs[slot], tileImages, sectionStarts[spriteDefs[slot][0]]);
        }

        // primaryGroup receives images in the same order the needed pass walked them, so its n-th
        // image and tileTerrain[n] describe the same tile.
        if(cachedSetId != setId)
        {
            int count = tileSetData[0] & 0xff;
            int pos = 1;
            primaryGroup = new SpriteSet();
            for(int done = 0; done < count;)
            {
                for(int n = 0; n < (tileSetData[pos + 2] & 0xff); n++)
                {
                    primaryGroup.addImage(tileImages[(sectionStarts[tileSetData[pos] & 0xff] + (tileSetData[pos + 1] & 0xff)) + n]);
                    done++;
                }

                pos += 3;
            }

            // two 4-bit terrain entries per byte, high nibble first
            tileTerrain = new byte[count];
            for(int n = 0; n < count; n++)
                try
                {
                    // Even n reads the high nibble without advancing; odd n reads the low nibble
                    // and moves on. With a count of 3 this reads byte 0 high, byte 0 low, then
                    // byte 1 high.
                    tileTerrain[n] = (byte)((n & 1) == 0 ? (tileSetData[pos] & 0xff) >>> 4 : tileSetData[pos++] & 0xf);
                }
                catch(Exception ex) { }

            cachedSetId = setId;
        }

        // Slot groups are rebuilt only when the set id changed and slot data exists. groupSlots[n]
        // keeps the section, the image index and the layer for setCellSprite.
        if(slotData != null && cachedSetIdAlt != altSetId)
        {
            byte slotCount = slotData[0];
            allocGroupSlots(slotCount);
            secondaryGroup = new SpriteSet();
            for(int pos = 1, n = 0; n < slotCount; n++)
            {
                int packed = GameUtil.readInt(slotData, pos);
                groupSlots[n][0] = (byte)((packed & 0x78000000) >>> 27);
                groupSlots[n][1] = (byte)((packed & 0x7f80000) >>> 19);
                groupSlots[n][2] = (byte)((packed & 0x60) >>> 5);
                secondaryGroup.addImage(tileImages[sectionStarts[groupSlots[n][0]] + groupSlots[n][1]]);
                pos += 4;
            }

        }

        // The alt id is cached even when it is -1, so a later level with a real slot set still
        // rebuilds its slots.
        cachedSetIdAlt = altSetId;
        // setupGrid must run before any cell is written because it allocates cellFlags;
        // tileTerrain was filled above because setCellAll reads it.
        setupGrid(config[level][4] & 0xff, config[level][5] & 0xff, config[level][6], config[level][7]);
        if(showProgress)
        {
            GameUtil.loadTarget += (20 * inc) / 100;
        }
        initCoverMasks();
        int cellPos = 8;
        // Cells are stored starting at the bottom-right corner and running backward, row by row.
        // Each cell is a short with bits 0-6 tile, 7-9 transform and 10-13 quarters; bit 14 means
        // a sprite byte follows, and bit 15 means a two-byte entry record follows.
        for(int rowIdx = rows - 1; rowIdx >= 0; rowIdx--)
            for(int colIdx = columns - 1; colIdx >= 0; colIdx--)
            {
                short cell = GameUtil.readShort(config[level], cellPos);
                cellPos += 2;
                setCellAll(colIdx, rowIdx, (cell & 0x7f) >>> 0, (cell & 0x380) >>> 7, (cell & 0x3c00) >>> 10);
                if((cell & 0x4000) != 0)
                {
                    // In the sprite byte, the low 5 bits are the groupSlots index and the upper
                    // bits are the transform.
                    byte cellSprite = config[level][cellPos++];
                    setCellSprite(colIdx, rowIdx, cellSprite & 0x1f, cellSprite >>> 5);
                }
                if((cell & 0x8000) != 0)
                {
                    // entry: id, column, row, low two bits and rest of the parameter byte
                    entries = GameUtil.grow(entries, entries.length, 1);
                    // Entries keep data order, so the first record belongs to the flagged cell
                    // nearest the bottom-right corner.
                    entries[entries.length - 1] = new short[5];
                    entries[entries.length - 1][0] = (short)(config[level][cellPos++] & 0xff);
                    entries[entries.length - 1][1] = (short)colIdx;
                    entries[entries.length - 1][2] = (short)rowIdx;
                    byte param = config[level][cellPos++];
                    entries[entries.length - 1][3] = (short)(param & 3); entries[entries.length - 1][4] = (short)(param >> 2);
                }
            }

        // After the cells come the ground tile index, the crater tile, the weather byte and a
        // length-prefixed spawn list.
        groundTile = config[level][cellPos++];
        craterTile = config[level][cellPos++];
        weather = config[level][cellPos++];

        spawnList = new byte[config[level][cellPos++]];
        for(int n = 0; n < spawnList.length; n++)
            spawnList[n] = config[level][cellPos++];

        if(showProgress)
            GameUtil.loadTarget = newprog;
        return entries;
    }

    public final MapView createRenderer()
    {
        // The returned view is kept, so later cell changes are forwarded to it through
        // notifyRenderer.
        return renderer = new MapView(this);
    }

    private void releaseRenderer()
    {
        if(renderer != null)
        {
            renderer.reset();
            renderer = null;
        }
    }

    public final void draw(Graphics graphics)
    {
		// Nothing is drawn until createRenderer has been called. Sprites are queued layer by
		// layer, layer 0 first, before the view paints.
		if(renderer==null) {
			return;
		} else {
			Sprite[] layer;
			renderer.initLayers();
			for(int l = 0; l < spriteGrid.length; l++) {
				layer = spriteGrid[l];
				for(int i = 0; i < layer.length; i++) {
					Sprite sprite = layer[i];
					renderer.addSprite(sprite);
				}
			}
			renderer.paint(graphics);
		}
    }

    public final int getCellDamage(int i, int j)
    {
        // Damage is the top nibble of the cell; the four corner queries below each read a single
        // bit of it.
        return (cellFlags[i][j] & 0xf0000000) >>> 28;
    }

    private void setCellDamage(int i, int j, int k)
    {
        cellFlags[i][j] = GameUtil.setBits(cellFlags[i][j], k, 0xf0000000, 28);
    }

    /**
     * Each damage bit stands for one corner: bit 28 top left, 29 top right, 30 bottom left, 31
     * bottom right.
     */
    public final boolean isTopLeftDamaged(int i, int j)
    {
        return (cellFlags[i][j] & 0x10000000) != 0;
    }

    public final boolean isTopRightDamaged(int i, int j)
    {
        return (cellFlags[i][j] & 0x20000000) != 0;
    }

    public final boolean isBottomLeftDamaged(int i, int j)
    {
        return (cellFlags[i][j] & 0x40000000) != 0;
    }

    public final boolean isBottomRightDamaged(int i, int j)
    {
        return (cellFlags[i][j] & 0x80000000) != 0;
    }

    public final int getCellTerrain(int i, int j)
    {
        // The terrain value, 0 to 15, indexes the shapes and flags held in tileInfo.
        return (cellFlags[i][j] & 0xf000000) >>> 24;
    }

    private void setCellTerrain(int i, int j, int k)
    {
        cellFlags[i][j] = GameUtil.setBits(cellFlags[i][j], k, 0xf000000, 24);
    }

    public final int getCellSpriteTransform(int i, int j)
    {
        return (cellFlags[i][j] & 0xe00000) >>> 21;
    }

    private void setCellSpriteTransform(int i, int j, int k)
    {
        cellFlags[i][j] = GameUtil.setBits(cellFlags[i][j], k, 0xe00000, 21);
    }

    public final int getCellSpriteIndex(int i, int j)
    {
        return (cellFlags[i][j] & 0x1f0000) >>> 16;
    }

    private void setCellSpriteIndex(int i, int j, int k)
    {
        cellFlags[i][j] = GameUtil.setBits(cellFlags[i][j], k, 0x1f0000, 16);
    }

    public final boolean hasCellSprite(int i, int j)
    {
        return (cellFlags[i][j] & 0x4000) != 0;
    }

    private void setHasCellSprite(int i, int j, boolean flag)
    {
        cellFlags[i][j] = GameUtil.setFlag(cellFlags[i][j], flag, 0x4000);
    }

    public final int getCellQuarters(int i, int j)
    {
        // The quarter bits are ordered as x bit plus twice the y bit, the same index
        // getQuarterTerrain computes.
        return (cellFlags[i][j] & 0x3c00) >>> 10;
    }

    private void setCellQuarters(int i, int j, int k)
    {
        cellFlags[i][j] = GameUtil.setBits(cellFlags[i][j], k, 0x3c00, 10);
    }

    public final boolean hasTopLeftQuarter(int i, int j)
    {
        return (cellFlags[i][j] & 0x400) != 0;
    }

    public final boolean hasTopRightQuarter(int i, int j)
    {
        return (cellFlags[i][j] & 0x800) != 0;
    }

    public final boolean hasBottomLeftQuarter(int i, int j)
    {
        return (cellFlags[i][j] & 0x1000) != 0;
    }

    public final boolean hasBottomRightQuarter(int i, int j)
    {
        return (cellFlags[i][j] & 0x2000) != 0;
    }

    public final int getCellTileTransform(int i, int j)
    {
        return (cellFlags[i][j] & 0x380) >>> 7;
    }

    private void setCellTileTransform(int i, int j, int k)
    {
        cellFlags[i][j] = GameUtil.setBits(cellFlags[i][j], k, 0x380, 7);
    }

    public final int getCellTileIndex(int i, int j)
    {
        return (cellFlags[i][j] & 0x7f) >>> 0;
    }

    private void setCellTileIndex(int i, int j, int k)
    {
        cellFlags[i][j] = GameUtil.setBits(cellFlags[i][j], k, 0x7f, 0);
    }

    private void clearTileSet()
    {
        primaryGroup = null;
        tileTerrain = null;
    }

    /**
     * cellSpriteLayers is left null here so that markCellSpriteLayer allocates it only if the
     * level places a cell sprite.
     */
    private void clearLevelData()
    {
        cellFlags = null;
        spawnList = null;
        cellSpriteLayers = null;
        coverMasks = null;
        columns = rows = 0;
        tileWidth = tileHeight = 0;
        pixelWidth = pixelHeight = 0;
        blockColumns = blockRows = 0;
        halfTileWidth = halfTileHeight = 0;
    }

    /**
     * Example: 20 columns of 16-pixel tiles give pixelWidth 320, blockColumns 40 and halfTileWidth
     * 8. cellFlags is indexed by column first, then row.
     */
    private void setupGrid(int columnCount, int rowCount, int width, int height)
    {
        columns = (short)columnCount;
        rows = (short)rowCount;
        tileWidth = (byte)width;
        tileHeight = (byte)height;
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
        cellFlags = new int[columns][rows];
        blockColumns = (short)(columns * 2);
        blockRows = (short)(rows * 2);
        halfTileWidth = (byte)(tileWidth >> 1);
        halfTileHeight = (byte)(tileHeight >> 1);
    }

    private void markCellSpriteLayer(int i)
    {
        if(cellSpriteLayers == null)
            cellSpriteLayers = new boolean[3];
        cellSpriteLayers[i] = true;
    }

    private void initCoverMasks()
    {
        // Initial state: mask0 marks indices 0-2, mask1 and mask2 mark 1-2, and mask3 marks 2.
        // Element 3 of each mask starts false and is set by updateCoverMasks.
        boolean mask0[] = new boolean[4];
        mask0[0] = true; mask0[1] = true; mask0[2] = true;
        boolean mask1[] = new boolean[4];
        mask1[1] = true; mask1[2] = true;
        boolean mask2[] = new boolean[4];
        mask2[1] = true; mask2[2] = true;
        boolean mask3[] = new boolean[4];
        mask3[2] = true;
        coverMasks = new boolean[][] {
            mask0, mask1, mask2, mask3, null
        };
    }

    private void updateCoverMasks(int i)
    {
        // In each of the four masks, element 3 becomes true once index i is set in that mask. With
        // i equal to 1, masks 0-2 gain it and mask3 does not; the null fifth mask is never
        // visited.
        for(int j = 0; j <= 3; j++)
        {
            boolean mask[] = coverMasks[j];
            mask[i] &= true;
            mask[3] |= mask[i];
        }

    }

    // i and j are half-tile coordinates; bits 10-13 of a cell mark which of its
    // four quarters take the cell's terrain instead of the ground tile's
    public final int getQuarterTerrain(int i, int j)
    {
        // Example: i 3 and j 2 give cell 1,1 and bit 1 + 0 = 1, which is mask 0x800, the top-right
        // quarter. If that bit is clear, the quarter uses the ground tile's terrain.
        int col = i >> 1;
        int row = j >> 1;
        return (cellFlags[col][row] & (1 << (i & 1) + ((j & 1) << 1)) << 10) != 0 ? getCellTerrain(col, row) : tileTerrain[groundTile];
    }

    public final void setCellSprite(int col, int row, int index, int transform)
    {
        // A negative index only clears the sprite bit, leaving the stored index and transform as
        // they were. A non-negative index reads groupSlots, so the level must have a slot set; the
        // slot's layer then marks cellSpriteLayers and the cover masks.
        if(index >= 0)
        {
            setHasCellSprite(col, row, true);
            setCellSpriteIndex(col, row, index);
            setCellSpriteTransform(col, row, transform);
            byte slot[] = groupSlots[index];
            markCellSpriteLayer(slot[2]);
            updateCoverMasks(slot[2]);
        } else
        {
            setHasCellSprite(col, row, false);
        }
        refreshCell(col, row);
    }

    private void setCellAll(int col, int row, int tile, int transform, int quarters)
    {
        setCellTileIndex(col, row, tile);
        setCellTileTransform(col, row, transform);
        setCellQuarters(col, row, quarters);
        // Terrain is copied from tileTerrain when the tile is set, so a cell's terrain changes
        // only when its tile is set again.
        setCellTerrain(col, row, tileTerrain[tile]);
        refreshCell(col, row);
    }

    public final void setCellQuartersRefresh(int i, int j, int k)
    {
        setCellQuarters(i, j, k);
        refreshCell(i, j);
    }

    public final void setCellDamageRefresh(int i, int j, int k)
    {
        setCellDamage(i, j, k);
        refreshCell(i, j);
    }

    private void notifyRenderer(int i, int j, int k, int l)
    {
        // Without a renderer, changes are stored without any redraw request; refreshCell passes
        // one cell as both corners of the range.
        if(renderer != null)
            renderer.redrawRange(i, j, k, l);
    }

    private void refreshCell(int i, int j)
    {
        notifyRenderer(i, j, i, j);
    }

    private void clearCellSpriteSet()
    {
        secondaryGroup = null;
        groupSlots = null;
    }

    private void allocGroupSlots(int i)
    {
        groupSlots = new byte[i][3];
    }

    public final void addSprite(int colIdx, Sprite sprite)
    {
        // Appends at the end of layer colIdx, so draw queues later additions after earlier ones in
        // the same layer.
        int k = spriteGrid[colIdx].length;
        spriteGrid[colIdx] = Sprite.insertSlots(spriteGrid[colIdx], k, 1);
        spriteGrid[colIdx][k] = sprite;
    }

    private void removeSpriteAt(int i, int j)
    {
        spriteGrid[i] = Sprite.insertSlots(spriteGrid[i], j, -1);
    }

    public final void removeSprite(int i, Sprite sprite)
    {
        // Searches from the end and removes only the first match found there; a sprite that is
        // absent leaves the layer unchanged.
        for(int j = spriteGrid[i].length - 1; j >= 0; j--)
            if(sprite == spriteGrid[i][j])
            {
                removeSpriteAt(i, j);
                return;
            }

    }

    private void initSpriteGrid()
    {
        // Ten empty layers; the layer indices passed to addSprite, removeSprite and
        // collidesWithAny must be below 10.
        spriteGrid = new Sprite[10][0];
    }

    private boolean isProbeBlocked()
    {
        // Tests the probe's single pixel against terrain whose flags share a bit with 3.
        return collidesWith(probeSprite, 0, 3, true);
    }

    /**
     * Moves sprite by its velocity in fixed point with 6 fractional bits (64 units per pixel). The
     * result has bit 1 or 2 when blocked with positive or negative x velocity, bit 4 or 8 for y,
     * and 0x10 when a sprite in layers was touched.
     */
    public final int moveSprite(Sprite sprite, int layers[], boolean stopOnHit, boolean allowSlide)
    {
        int result = 0;
        // If neither pixel coordinate would change, there is nothing to test, so the sprite simply
        // moves and 0 is returned.
        if(FixedMath.toUnitIndex(sprite.fixedX + sprite.velocityX) == sprite.screenX && FixedMath.toUnitIndex(sprite.fixedY + sprite.velocityY) == sprite.screenY)
        {
            sprite.moveByVelocity();
            return 0;
        }
        int dir = -1;
        int slideFlags = 0;
        // straight movement blocked at only one end of the leading edge: turn it into a slide along that edge
        if(allowSlide && !stopOnHit && (sprite.velocityX == 0 || sprite.velocityY == 0))
        {
            // The probe copies the frame flags because collectHitCells skips any part whose flag
            // is 0.
            probeSprite.frame.flags = sprite.frame.flags;
            if(sprite.velocityX != 0)
            {
                probeSprite.velocityX = 0;
                int topY = sprite.fixedY + (sprite.frame.getY(0) << 6);
                int bottomY = sprite.fixedY + (sprite.frame.getY(0) + sprite.frame.getHeight(0) - 1 << 6);
                // edgeX is the pixel column just outside the leading side: the frame's right edge
                // when moving right, or one pixel left of the frame when moving left, converted to
                // fixed point.
                int edgeX = sprite.screenX + sprite.frame.getX(0) + (sprite.velocityX > 0 ? sprite.frame.getWidth(0) : -1) << 6;
                probeSprite.setPosition(edgeX, topY);
                boolean topBlocked = isProbeBlocked();
                probeSprite.setPosition(edgeX, bottomY);
                boolean bottomBlocked = isProbeBlocked();
                if(topBlocked && !bottomBlocked)
                {
                    slideFlags |= sprite.velocityX > 0 ? 1 : 2;
                    dir = 1;
                    // The slide speed is scaled by the tile aspect ratio: velocityX 128 with
                    // 16-high, 32-wide tiles gives velocityY 64.
                    sprite.velocityY = (Math.abs(sprite.velocityX) * tileHeight) / tileWidth;
                    sprite.velocityX = 0;
                    // If the full slide would leave the top end clear, the probe walks back up to
                    // the blocking pixel, and the slide is cut so the top stops one pixel below
                    // it.
                    probeSprite.setPosition(edgeX, topY + sprite.velocityY);
                    if(!isProbeBlocked())
                    {
                        do
                            probeSprite.screenY--;
                        while(!isProbeBlocked());
                        sprite.velocityY = ((probeSprite.screenY + 1) << 6) - topY;
                    }
                } else
                    if(!topBlocked && bottomBlocked)
                    {
                        slideFlags |= sprite.velocityX > 0 ? 1 : 2;
                        dir = 3;
                        sprite.velocityY = (-Math.abs(sprite.velocityX) * tileHeight) / tileWidth;
                        sprite.velocityX = 0;
                        // This mirrors the case above: the slide goes up, and it is cut so the
                        // bottom end stops one pixel above the blocking pixel.
                        probeSprite.setPosition(edgeX, bottomY + sprite.velocityY);
                        if(!isProbeBlocked())
                        {
                            do
                                probeSprite.screenY++;
                            while(!isProbeBlocked());
                            sprite.velocityY = ((probeSprite.screenY - 1) << 6) - bottomY;
                        }
                    }
            } else
            {
                probeSprite.velocityY = 0;
                int leftX = sprite.fixedX + (sprite.frame.getX(0) << 6);
                int rightX = sprite.fixedX + (sprite.frame.getX(0) + sprite.frame.getWidth(0) - 1 << 6);
                int edgeY = sprite.screenY + sprite.frame.getY(0) + (sprite.velocityY > 0 ? sprite.frame.getHeight(0) : -1) << 6;
                probeSprite.setPosition(leftX, edgeY);
                boolean leftBlocked = isProbeBlocked();
                probeSprite.setPosition(rightX, edgeY);
                boolean rightBlocked = isProbeBlocked();
                if(leftBlocked && !rightBlocked)
                {
                    slideFlags |= sprite.velocityY > 0 ? 4 : 8;
                    dir = 0;
                    sprite.velocityX = (Math.abs(sprite.velocityY) * tileWidth) / tileHeight;
                    sprite.velocityY = 0;
                    // Same walk-back as the vertical case, along x: the slide is cut so the left
                    // end stops one pixel right of the blocking pixel.
                    probeSprite.setPosition(leftX + sprite.velocityX, edgeY);
                    if(!isProbeBlocked())
                    {
                        do
                            probeSprite.screenX--;
                        while(!isProbeBlocked());
                        sprite.velocityX = ((probeSprite.screenX + 1) << 6) - leftX;
                    }
                } else
                    if(!leftBlocked && rightBlocked)
                    {
                        slideFlags |= sprite.velocityY > 0 ? 4 : 8;
                        dir = 2;
                        sprite.velocityX = (-Math.abs(sprite.velocityY) * tileWidth) / tileHeight;
                        sprite.velocityY = 0;
                        probeSprite.setPosition(rightX + sprite.velocityX, edgeY);
                        if(!isProbeBlocked())
                        {
                            do
                                probeSprite.screenX++;
                            while(!isProbeBlocked());
                            sprite.velocityX = ((probeSprite.screenX - 1) << 6) - rightX;
                        }
                    }
            }
        }
        int startX = sprite.fixedX;
        int startY = sprite.fixedY;
        int velX = sprite.velocityX;
        int velY = sprite.velocityY;
        int absX = Math.abs(velX);
        int absY = Math.abs(velY);
        int maxAbs = Math.max(absX, absY);
        int unitX = FixedMath.ratioToFixed(velX, maxAbs);
        int unitY = FixedMath.ratioToFixed(velY, maxAbs);
        int steps = 1;
        int stepX = velX;
        int stepY = velY;
        // A move longer than the frame is split into equal steps so that no step can jump over an
        // obstacle. For example, velX 1000 with an 8-pixel-wide frame (512) gives 2 steps and
        // stepX 500.
        if(absX > (sprite.frame.getWidth(0) << 6) || absY > (sprite.frame.getHeight(0) << 6))
        {
            steps += Math.max(absX / (sprite.frame.getWidth(0) << 6), absY / (sprite.frame.getHeight(0) << 6));
            stepX = velX / steps;
            stepY = velY / steps;
        }
        for(int step = 0; step <= steps; step++)
        {
            // The extra pass, where step equals steps, moves the remainders velX % steps and velY
            // % steps left by the integer division; it is skipped when both are 0.
            if(step == steps)
            {
                stepX = velX % steps;
                stepY = velY % steps;
                if(stepX == 0 && stepY == 0)
                    break;
            }
            int targetX = startX + stepX;
            int targetY = startY + stepY;
            int moveX = unitX;
            int moveY = unitY;
            int pixelSteps = Math.max(Math.abs(stepX), Math.abs(stepY)) >> 6;
            boolean hit = false;
            sprite.setPosition(targetX, targetY);
            // The whole step is tried first against terrain of any flag and against the given
            // layers. Only on contact does the sprite return to the step's start and advance in
            // small moves.
            if(collidesWith(sprite, 0, -1, false) || collidesWithAny(sprite, 0, layers, 0, false))
            {
                sprite.setPosition(startX, startY);
                for(int sub = 0; sub <= pixelSteps; sub++)
                {
                    if(sub == pixelSteps)
                    {
                        // The last small move covers whatever remainder of the step the unit moves
                        // did not reach.
                        if(moveX != 0)
                            moveX = stepX % unitX;
                        if(moveY != 0)
                            moveY = stepY % unitY;
                    }
                    if(moveX == 0 && moveY == 0)
                        break;
                    short prevX = sprite.screenX;
                    short prevY = sprite.screenY;
                    sprite.translate(moveX, moveY);
                    boolean movedX = sprite.screenX != prevX;
                    boolean movedY = sprite.screenY != prevY;
                    if(movedX || movedY)
                    {
                        // Moving on an axis clears that axis's blocked bits: & -4 clears 1 and 2,
                        // and & -13 clears 4 and 8.
                        if(movedX)
                            result &= -4;
                        if(movedY)
                            result &= -13;
                        boolean hitSprite;
                        if(hitSprite = collidesWithAny(sprite, 0, layers, 0, true))
                            result |= 0x10;
                        if(hitSprite || collidesWith(sprite, 0, 3, true))
                        {
                            // On contact, undoing the x move is tried first, and if that frees the
                            // sprite only x is blocked. Otherwise x is redone, y is undone and y
                            // is blocked, and if x still collides it is undone as well. Each undo
                            // snaps the position to a whole pixel.
                            sprite.translate(-moveX, 0);
                            if(movedX && !collidesWithAny(sprite, 0, layers, 0, true) && !collidesWith(sprite, 0, 3, true))
                            {
                                result |= velX > 0 ? 1 : 2;
                                sprite.fixedX = prevX << 6;
                            } else
                            {
                                sprite.translate(moveX, -moveY);
                                sprite.fixedY = prevY << 6;
                                result |= velY > 0 ? 4 : 8;
                                if(movedX && (collidesWithAny(sprite, 0, layers, 0, true) || collidesWith(sprite, 0, 3, true)))
                                {
                                    sprite.translate(-moveX, 0);
                                    result |= velX > 0 ? 1 : 2;
                                    sprite.fixedX = prevX << 6;
                                }
                            }
                            hit = true;
                        }
                    }
                    // Blocked axes lose their velocity. The small moves stop once both axes are
                    // blocked or, with stopOnHit, after the first contact.
                    sprite.velocityX = (result & 3) == 0 ? velX : 0;
                    sprite.velocityY = (result & 0xc) == 0 ? velY : 0;
                    if(sprite.velocityX == 0 && sprite.velocityY == 0 || stopOnHit && hit)
                        break;
                }
            }
            if(stopOnHit && hit)
                break;
            startX = sprite.fixedX;
            startY = sprite.fixedY;
        }

        if(dir >= 0)
        {
            // After a slide the sprite is stopped, and slideFlags reports the original axis as
            // blocked.
            sprite.velocityX = 0;
            sprite.velocityY = 0;
            result |= slideFlags;
        }
        return result;
    }

    public final int moveSpriteDefault(Sprite sprite, int layers[], boolean stopOnHit)
    {
        return moveSprite(sprite, layers, stopOnHit, true);
    }

    public static boolean spritesOverlap(Sprite sprite, int i, Sprite sprite1, int j, boolean flag)
    {
        // Returns false, without testing, when either part index is past its frame's part count.
        return i >= sprite.frame.count || j >= sprite1.frame.count ? false : Sprite.collides(sprite, i, sprite1, j, flag);
    }

    private byte[] findCollidingSprites(Sprite sprite, int i, Sprite[] candidates, int j, boolean flag, boolean firstOnly)
    {
        // Collects indices of candidates whose part j overlaps part i of sprite, skipping sprite
        // itself. Each hit is inserted at the front, and with firstOnly the search stops at the
        // first hit, counting down from the last candidate.
        byte hits[] = new byte[0];
        if(i >= sprite.frame.count)
            return hits;
        for(byte idx = (byte)candidates.length; --idx >= 0;)
            if(sprite != candidates[idx] && spritesOverlap(sprite, i, candidates[idx], j, flag))
            {
                hits = GameUtil.grow(hits, 0, 1);
                hits[0] = idx;
                if(firstOnly)
                    break;
            }

        return hits;
    }

    public final boolean collidesWithAny(Sprite sprite, int i, int layers[], int j, boolean flag)
    {
        // A null layer list means no sprite layers are tested; otherwise layers are checked
        // starting from the last one listed.
        if(layers != null)
        {
            for(int k = layers.length - 1; k >= 0; k--)
            {
                Sprite[] layer = spriteGrid[layers[k]];
                byte hits[] = findCollidingSprites(sprite, i, layer, j, flag, true);
                if(hits.length > 0)
                    return true;
            }

            return false;
        } else
        {
            return false;
        }
    }

    private short[][] collectHitCells(Sprite sprite, int i, int mask, boolean flag, boolean firstOnly)
    {
        // Returns half-tile coordinates of quarters whose terrain flags share a bit with mask and
        // whose shape collides with part i. A missing part, or one whose flag is 0, gives an empty
        // result.
        short[][] cells = new short[0][0];
        if(i >= sprite.frame.count || sprite.frame.flags[i] == 0)
            return cells;
        int left = sprite.screenX + sprite.frame.getX(i);
        int top = sprite.screenY + sprite.frame.getY(i);
        // The part's box is turned into a half-tile range and clamped to the grid, so a box partly
        // off the map tests only the quarters inside it.
        int firstCol = left / halfTileWidth;
        int firstRow = top / halfTileHeight;
        int lastCol = (left + sprite.frame.getWidth(i) - 1) / halfTileWidth;
        int lastRow = (top + sprite.frame.getHeight(i) - 1) / halfTileHeight;
        if(firstCol < 0)
            firstCol = 0;
        if(lastCol >= blockColumns)
            lastCol = blockColumns - 1;
        if(firstRow < 0)
            firstRow = 0;
        if(lastRow >= blockRows)
            lastRow = blockRows - 1;
        int startX = firstCol * halfTileWidth;
        int cellY = firstRow * halfTileHeight;
        for(int row = firstRow; row <= lastRow; row++)
        {
            int cellX = startX;
            for(int col = firstCol; col <= lastCol; col++)
            {
                int terrain = getQuarterTerrain(col, row);
                // Terrain value n picks shape n of tileInfo, placed at the quarter's pixel origin
                // cellX, cellY; each hit is inserted at the front of cells.
                if((tileInfo.flags[terrain] & mask) != 0 && Sprite.collidesWith(sprite, i, tileInfo, terrain, cellX, cellY, flag))
                {
                    cells = GameUtil.grow(cells, 0, 1);
                    cells[0] = new short[2];
                    cells[0][0] = (short)col;
                    cells[0][1] = (short)row;
                    if(firstOnly)
                        return cells;
                }
                cellX += halfTileWidth;
            }

            cellY += halfTileHeight;
        }

        return cells;
    }

    public final boolean collidesWith(Sprite sprite, int i, int mask, boolean flag)
    {
        return collectHitCells(sprite, i, mask, flag, true).length > 0;
    }

    /**
     * Static, so the table is shared by all instances, and each constructor overwrites it.
     */
    private static short[] sectionStarts;
    private short[] packHeaderOffsets;
    /**
     * Both start at -1, so the first loadLevel sees a changed id unless the level itself uses -1.
     */
    private byte cachedSetId = -1;
    private byte cachedSetIdAlt = -1;
    private Image[] tileImages;
    public SpriteFrame tileInfo;
    public MapView renderer = null;
    /**
     * Per cell: bits 0-6 tile index, 7-9 tile transform, 10-13 quarters, 14 has-sprite, 16-20
     * sprite index, 21-23 sprite transform, 24-27 terrain, 28-31 damage.
     */
    private int[][] cellFlags;
    public SpriteSet primaryGroup;
    public byte groundTile;
    public byte craterTile;
    public byte weather;
    public byte spawnList[];
    /**
     * Terrain for each tile index of the current tile set, decoded from nibbles in loadLevel.
     */
    private byte tileTerrain[];
    public short columns;
    public short rows;
    public byte tileWidth;
    public byte tileHeight;
    public int pixelWidth;
    public int pixelHeight;
    public short blockColumns;
    public short blockRows;
    public byte halfTileWidth;
    public byte halfTileHeight;
    public boolean cellSpriteLayers[];
    public boolean coverMasks[][];
    public SpriteSet secondaryGroup;
    /**
     * Per slot: section, image index within that section, and a 2-bit layer index.
     */
    public byte groupSlots[][];
    public Sprite sprites[];
    /**
     * Sprite layers that draw queues in order; moveSprite and collidesWithAny test only the layers
     * they are given.
     */
    public Sprite spriteGrid[][];
    private Sprite probeSprite;

}
