/*
 * Runs one battle level on a TileMap. layout loads the level, sprites, images and touch
 * rectangles, update advances the game by one tick, and paint draws the map, weather, HUD and
 * overlays. Positions and velocities are fixed point with 64 units per pixel, and most per-sprite
 * state lives in each sprite's scratch arrays: health, hit timer, invulnerability, current action
 * and fire counter. Sprites are grouped by grid layer: 0 barrels and walls, 2 the pickup, 3 player
 * and companion, 4 player shots, 5 enemies, 6 enemy shots, 7 the support ship with its bombs and
 * rolling hazards. update dispatches on gameState (1 playing, 2 cleared, 3 defeated) and calls the
 * per-layer updaters in a fixed order; they set needsRedraw when HUD values change, so paint only
 * rebuilds the HUD back buffer then. layout must run before update or paint, because it creates
 * the sprites, arrays and images they use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game battle screen. Runs one mission: player, companion, enemies,
 * shots, pickups, weather effects and the HUD.
 */
public final class BattleScreen implements Screen {

    /**
     * The tile map and sprite layers the battle plays on.
     */
    public TileMap stage = new TileMap();

    /**
     * Screen x of the battle panel.
     */
    public int panelX = Game.viewX;

    /**
     * Screen y of the battle panel.
     */
    public int panelY = Game.viewY;

    /**
     * Width of the battle panel.
     */
    public int panelWidth = Game.viewWidth;

    /**
     * Height of the battle panel.
     */
    public int panelHeight = Game.viewHeight;

    /**
     * Raised by 10 for every hit taken by a sprite.
     */
    private int score = 0;

    /**
     * Set by the story: the level has an epilogue, played once it is cleared.
     */
    public static boolean hasEpilogue = false;

    /**
     * The player-controlled sprite (template slot 0).
     */
    public Sprite player;

    /**
     * The companion sprite that must be protected (template slot 18).
     */
    public Sprite companion;

    /**
     * The pickup sprite (template slot 27).
     */
    public Sprite pickup;

    /**
     * Maximum number of plain player shots in flight.
     */
    public short ammoLimit = 1;

    /**
     * Number of player projectiles currently in flight.
     */
    public short activeShots = 0;

    /**
     * Maximum simultaneous enemies; 5 or 8 depending on the level number.
     */
    private static short maxEnemies = 6;

    /**
     * Live enemy count for this stage.
     */
    public short enemyCount = 0;

    /**
     * Spawn lane to use next (1 left, 2 right, 3 center).
     */
    public byte spawnPhase = 1;

    /**
     * Index of the next entry in the stage's enemy spawn list.
     */
    public byte spawnIndex = 0;

    /**
     * Percent chance that a spawned enemy carries a pickup.
     */
    public int spawnChance;

    /**
     * Whether the left spawn lane is free.
     */
    public boolean leftPending = true;

    /**
     * Whether the right spawn lane is free.
     */
    public boolean rightPending = true;

    /**
     * Whether the center spawn lane is free.
     */
    public boolean centerPending = true;

    /**
     * Sprite layers that stop player shots.
     */
    public int[] playerShotLayers;

    /**
     * Sprite layers that stop enemy shots.
     */
    public int[] enemyShotLayers;

    /**
     * Sprite layers that block tank movement.
     */
    public int[] tankLayers;

    /**
     * Acceleration factor per terrain kind.
     */
    private final int[] moveSpeed = {32, 16, 2, 64, 32, 32, 32, 32, 32, 32};

    /**
     * Base acceleration per sprite variant.
     */
    private final int[] baseAcceleration = {128, 256, 192, 128, 128, 256, 128};

    /**
     * Base top speed per sprite variant.
     */
    private final int[] baseTopSpeed = {256, 320, 256, 128, 128, 320, 128};

    /**
     * Top speed factor per terrain kind.
     */
    private final int[] moveScale = {64, 32, 64, 32, 64, 64, 64, 64, 64, 64};

    /**
     * Damage a tile kind withstands; more than twice this destroys it.
     */
    public final int[] tileHardness = {0, 0, 0, 0, 10, 20, 40, 10, 20, 40};

    /**
     * Damage mask bits a tile kind reacts to.
     */
    public final int[] tileFlags = {0, 128, 64, 0, 7, 6, 4, 7, 6, 4};

    /**
     * Shot speed per weapon type.
     */
    private final int[] projectileSpeed = {448, 448, 448, 448, 288, 288, 512, 288, 384, 0, 0};

    /**
     * Sprite template slot per weapon type.
     */
    private final int[] projectileSprites = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

    /**
     * Per weapon type: damage dealt, tile damage mask, and knockback.
     */
    private short[] damageValues = {15, 15, 25, 25, 35, 35, 50, 25, 41, 20, 20};
    /**
     * Bit masks matched against tileFlags by applyDamageTiles, indexed by weapon type; bit 8 also
     * clears cell sprites. Example: type 7 has 11 = 8|2|1, so it reaches tile kinds whose flags
     * hold bit 1 or 2 and clears cell sprites, while types 0 and 1 (mask 1) only reach kinds 4 and
     * 7.
     */
    private short[] tileDamageMasks = {1, 1, 3, 3, 15, 15, 15, 11, 15, 9, 9};
    /**
     * Knockback per weapon type. applyDamage divides it, shifted left by 6, by the target's mass;
     * playerAttack and shootWeapon use a quarter of that as recoil. Example: 40 against mass 12
     * gives 2560 / 12 = 213 velocity units, about 3 pixels per tick. Type 6 has 0, so its hits
     * never push.
     */
    private short[] knockbackValues = {40, 40, 60, 60, 80, 80, 0, 30, 100, 40, 40};

    /**
     * Default weapon type per sprite variant.
     */
    private final byte[] defaultWeapon = {1, 0, 0, 1, 7, 9, 8};

    /**
     * Value of the fire counter at which a shot leaves the barrel, per variant.
     */
    private final byte[] reloadThreshold = {-1, -1, -1, -1, -5, -3, -1};

    /**
     * Maximum health per sprite variant.
     */
    private short[] maxHealth = {100, 10, 20, 40, 70, 20, 100};

    /**
     * Mass per sprite variant; divides knockback and recoil.
     */
    private short[] massValues = {12, 5, 10, 12, 15, 5, 18};

    /**
     * Weight of the "fire" choice in the enemy AI roll.
     */
    private int fireChance = 40;

    /**
     * Companion maximum health.
     */
    private short partnerMaxHealth = 150;

    /**
     * Current level index.
     */
    public int levelNumber = 0;

    /**
     * True if the map has the rolling hazard template (slot 21).
     */
    public boolean hasHazards = false;

    /**
     * Digit font for the HUD counters.
     */
    public SpriteSet digits;

    /**
     * Main battle images (HUD, bars, overlays).
     */
    public SpriteSet spriteSheet;

    /**
     * Menu button images.
     */
    public SpriteSet menuSheet;

    // HUD position inside the back buffer.
    private int hudX;
    /**
     * drawHud places every HUD element relative to (hudX, hudY) inside backBuffer, and hudBounds
     * is built from the same offsets so a tap on the charge icon lands where the icon is drawn.
     */
    private int hudY = 3;

    // Horizontal offset of the menu button.
    private int panelOffset;

    // Touch rectangles of the menu and soft-key buttons.
    public short[] hudLeftRect;
    /**
     * Resume button: paint draws menuSheet image 0 at this rectangle while paused, and update only
     * tests it in the paused branch.
     */
    public short[] hudRightRect;
    /**
     * End-of-level button that, in the cleared state, unlocks the level and moves on through
     * advanceLevel; layout puts it on the left or the right edge depending on a setting flag.
     */
    public short[] hudBottomLeft;
    /**
     * End-of-level button that, in the cleared state, stores the next level number and requests
     * screen 2 once the closing bars have finished.
     */
    public short[] hudBottomRight;

    // Tile size in fixed-point units.
    private int tileSize;

    // 1 = playing, 2 = level cleared, 3 = defeated.
    private int gameState = 1;

    // Ticks before the end-of-level overlay appears.
    private int countdown = 20;

    /**
     * Text box for the level-clear message.
     */
    public TextBox messageBox = null;

    /**
     * Level-clear messages, one picked at random.
     */
    public String[] hintMessages = {"莉纱：干的不错，快去休息吧，明天还有更困难的战等着你呢。",
            "莉纱：这次任务完成的很好。",
            "莉纱：被你解救的人民很感谢你。",
            "莉纱：任务完成的真漂亮，再接再厉啊。",
            "盖亚你是人民的英雄。",
            "任务完成的干净利落，估计帝国军有一段时间不会来骚扰我们了。"};

    // Current player weapon type.
    private byte weaponType = 1;
    // Ammo left for the current weapon.
    private short ammo = 0;
    // Charge meter, 0..100.
    private short energy = 0;
    // Ticks left of the four-way fire power-up.
    private int specialTimer = 0;
    // Direction buffered while the player is busy.
    private byte pendingDirection = 10;
    // Countdowns for launching rolling hazards from the left and right.
    public short spawnTimerA = 30;
    /**
     * Starts 10 ticks later than spawnTimerA, so the two sides do not launch their first hazards
     * on the same tick; after that both reload to 30.
     */
    public short spawnTimerB = 40;
    // True while the support ship is crossing the map.
    private boolean supportShipActive = false;
    // True while the charged rapid fire is active.
    public boolean chargingShot = false;
    // Ticks left of the charged rapid fire.
    private byte chargeTime = 29;
    // Screen-shake state.
    public int shakeFrames = 0;
    /**
     * Offset the renderer currently carries from the shake. paint moves the renderer by the
     * difference to the new offset and subtracts it when the shake ends, so the map returns to
     * where layout placed it.
     */
    public int shakeX = 0;
    public int shakeY = 0;
    // Weather mode: 0 none, 1 rain, 2 snow.
    public byte effectMode = 1;
    // Weather particle arrays.
    public short[] effectX;
    /**
     * For rain, the screen y of the drop; for snow, the flake's size in pixels, which is also how
     * many pixels it falls per tick.
     */
    public short[] effectY;
    /**
     * Per-slot counter. Rain: remaining 12-pixel fall steps, then 0 down to -6 while the splash
     * shows, and free below -6. Snow: the flake's map y in pixels, free when negative.
     * setEffectMode fills it with -1.
     */
    public short[] effectSlots;
    /**
     * Ticks until the next particle is started; rain resets it to 0, so it tries every tick, and
     * snow resets it to 2, so a flake starts every third tick.
     */
    public short effectTimer;
    // Height of the black bars of the end-of-level overlay.
    private int transitionY = 0;

    /**
     * HUD image drawn under the map view; layout sizes it to the panel width by the panel height
     * left below the view, and drawHud repaints it only when needsRedraw is set.
     */
    public Image backBuffer;
    /**
     * Side border drawn at both panel edges during play; stays null when the panel is not wider
     * than the map, and drawHud only draws it in that wider case.
     */
    public Image bannerImage;

    // True when the HUD back buffer must be redrawn.
    public boolean needsRedraw = true;

    // Direction or action derived from the current touch.
    private byte touchDirection = 0;

    /**
     * Touch rectangle around the player, 2 pixels larger than frame box 0 on every side; created
     * on the first touch, after which only its x and y follow the player.
     */
    public short[] playerBounds;
    /**
     * Touch rectangle of the charge icon, built once on the first touch from hudX, hudY and the
     * map view height, because the HUD sits under the map.
     */
    public short[] hudBounds;

    /**
     * Loads the current level: map, sprites, player and companion, resources
     * and HUD rectangles.
     */
    public final void layout() {
        // Drops images from an earlier layout before new ones are made; bannerImage stays null
        // unless the panel is wider than the map.
        backBuffer = null;
        bannerImage = null;
        // Level index from settings slot 3, the same slot advanceLevel and the cleared-state back
        // button write.
        levelNumber = Game.getSettingByte(3);
        // Maps repeat every 42 levels, so levels 42 to 83 reuse maps 0 to 41. The returned rows
        // are object placements [template slot, tileX, tileY, facing] for placeSprite.
        short[][] placementsA = stage.loadLevel(levelNumber % 42, 0, 100);
        Game.setActive(false);
        // Must follow loadLevel, since placeSprite copies templates out of stage.sprites.
        placeSprites(placementsA);
        // Example: level 50 loads map 8 and allows 8 enemies at once, while level 8 loads the same
        // map with a limit of 5.
        maxEnemies = levelNumber > 41 ? (short) 8 : (short) 5;

        // Pickup template, outlined in blue.
        pickup = stage.sprites[27];
        pickup.outlineEnabled = true;
        pickup.outlineR = 0;
        pickup.outlineG = 0;
        pickup.outlineB = 255;

        // The player is template slot 0 itself; variant 0 picks acceleration 128, top speed 256,
        // health 100, mass 12 and default weapon 1 from the per-variant tables.
        player = stage.sprites[0];
        player.variant = 0;
        // 0 means free to steer; 1 means a firing animation or charged burst is running and new
        // directions are only buffered.
        player.scratchShorts[0] = 0;
        // Health lives in scratchShorts[3], as for enemies; applyDamage subtracts from it and
        // update ends the level once it is 0 or less.
        player.scratchShorts[3] = maxHealth[player.variant];
        // Invulnerability counter: updatePlayer lowers it each tick, applyDamage ignores hits
        // while it is positive, and paint outlines the player meanwhile, giving 100 ticks of
        // protection at the start.
        player.scratchShorts[4] = 100;
        // The + binds before <<, so this is the pixel center of tile (6, 10) converted to fixed
        // point; with 16-pixel tiles, 6 * 16 + 8 = 104 pixels, or 6656 units.
        player.setPosition(6 * stage.tileWidth + stage.halfTileWidth << 6, 10 * stage.tileHeight + stage.halfTileHeight << 6);
        player.visible = true;
        player.outlineEnabled = true;
        player.outlineR = 0;
        player.outlineG = 255;
        player.outlineB = 0;
        // Layer 3 is in tankLayers and enemyShotLayers, so the player blocks tanks and stops enemy
        // shots.
        stage.addSprite(3, player);

        // Companion two tiles below the player.
        companion = stage.sprites[18];
        // The companion keeps health in scratchShorts[0], not [3]; enemy shots subtract from it
        // directly without applyDamage, so it has no invulnerability and takes no knockback.
        companion.scratchShorts[0] = partnerMaxHealth;
        companion.visible = true;
        companion.setPosition(6 * stage.tileWidth + stage.halfTileWidth << 6, 12 * stage.tileHeight + stage.halfTileHeight << 6);
        // Enemy-shot code skips the companion while it is outlined, so it must start with the
        // outline off to be vulnerable.
        companion.outlineEnabled = false;
        companion.outlineR = 0;
        companion.outlineG = 255;
        companion.outlineB = 0;
        stage.addSprite(3, companion);

        // Resets spawn and shot state so a new layout starts from the first spawn entry with every
        // lane free and no shots counted.
        enemyCount = 0;
        activeShots = 0;
        chargingShot = false;
        spawnPhase = 1;
        spawnIndex = 0;
        leftPending = true;
        rightPending = true;
        centerPending = true;
        // Index 1 of each layer list stays 0, the array default, so every list also includes layer
        // 0 with the barrels and walls. Enemy shots therefore stop at layers 3, 0 and 7.
        enemyShotLayers = new int[3];
        enemyShotLayers[0] = 3;
        enemyShotLayers[2] = 7;
        // Player shots stop at enemies (5), barrels and walls (0) and layer 7.
        playerShotLayers = new int[3];
        playerShotLayers[0] = 5;
        playerShotLayers[2] = 7;
        // Tanks are blocked by the player and companion (3), other enemies (5) and barrels and
        // walls (0).
        tankLayers = new int[3];
        tankLayers[0] = 3;
        tankLayers[1] = 5;
        gameState = 1;

        // updateHazards only runs on maps that define the rolling hazard template.
        hasHazards = stage.sprites[21] != null;

        // One tile width in fixed units, used to snap mines to a tile center and to space the
        // cross-shaped blasts; with 16-pixel tiles it is 1024.
        tileSize = stage.tileWidth << 6;

        // Support ship waits below the map until called in.
        Sprite ship = stage.sprites[26];
        ship.velocityX = 0;
        ship.velocityY = -256;
        ship.setPosition(stage.pixelWidth << 5, stage.pixelHeight + 44 << 6);
        stage.addSprite(7, ship);
        supportShipActive = false;

        // Weather comes from the level data; setEffectMode allocates the particle arrays for it.
        setEffectMode(stage.weather);

        // Percent chance for each spawned enemy to carry the pickup, compared against a random
        // roll in spawnCreature.
        spawnChance = 20;

        // Restore the saved weapon and ammo.
        weaponType = Game.getSettingByte(0);
        ammo = Game.getSettingByte(1);
        if (ammo <= 0) {
            weaponType = defaultWeapon[player.variant];
        }

        // Images come from two packs in turn and each loadImage index refers to the pack that is
        // open at that moment, so the open and close order must stay as it is.
        GameUtil.openPack("/main.pak");

        // Ten digit images, pack entries 11 to 20; drawHud passes '0' to drawDigits as the
        // character of the first image.
        digits = new SpriteSet();
        for (int i = 11; i <= 20; i++) {
            digits.addImage(GameUtil.loadImage(i));
        }

        // spriteSheet images 0 to 10: drawHud and paint use 0 and 2 for the health bars, 1 as HUD
        // background, 3 and 7 as end overlays, 4 for the charge meter, 5 for the charge icon, 6
        // for the menu button, 8 for the pause overlay, 9 for the side border and 10 for the HUD
        // frame.
        spriteSheet = new SpriteSet();
        for (int i = 0; i <= 10; i++) {
            spriteSheet.addImage(GameUtil.loadImage(i));
        }

        GameUtil.split(GameUtil.readText(GameUtil.readResource(21)), '\n');

        GameUtil.closePack();
        GameUtil.openPack("/menu.pak");

        // menuSheet images 0 to 3 are pack entries 21, 22, 14 and 19 in that order; paint uses 0
        // for the resume button and 1 to 3 for the end-of-level buttons.
        menuSheet = new SpriteSet();
        menuSheet.addImage(GameUtil.loadImage(21));
        menuSheet.addImage(GameUtil.loadImage(22));
        menuSheet.addImage(GameUtil.loadImage(14));
        menuSheet.addImage(GameUtil.loadImage(19));
        GameUtil.closePack();
        // The renderer must exist before it is positioned and before the HUD rectangles read its
        // view size.
        stage.createRenderer();

        // Horizontally center the map inside the panel.
        stage.renderer.setPosition(panelX + (panelWidth - stage.pixelWidth >> 1), panelY);
        stage.renderer.setViewport(stage.pixelWidth, stage.pixelHeight);
        // The back buffer covers only the strip under the map view.
        backBuffer = GameUtil.createImage(panelWidth, panelHeight - stage.renderer.viewHeight);
        hudLeftRect = new short[4];
        hudRightRect = new short[4];

        hudBottomLeft = new short[4];
        hudBottomRight = new short[4];

        hudX = 0;
        panelOffset = 0;
        // The menu button on the left uses spriteSheet image 6 one pixel above the panel bottom;
        // the resume button on the right uses menuSheet image 0 in the bottom right corner.
        hudRightRect[0] = (short) (panelX + panelWidth - menuSheet.imageWidth(0));
        hudLeftRect[0] = (short) (panelX + panelOffset);
        hudLeftRect[1] = (short) (panelY + panelHeight - spriteSheet.imageHeight(6) - 1);
        hudLeftRect[2] = (short) spriteSheet.imageWidth(6);
        hudLeftRect[3] = (short) spriteSheet.imageHeight(6);
        hudRightRect[1] = (short) (panelY + panelHeight - menuSheet.imageHeight(0));
        hudRightRect[2] = (short) menuSheet.imageWidth(0);
        hudRightRect[3] = (short) menuSheet.imageHeight(0);

        // Side border image when the panel is wider than the map.
        int bannerWidth;
        // Half of the spare width goes to each side. Example: 32 spare pixels give two 16-pixel
        // borders drawn from image 9; zero or less means no border image.
        if ((bannerWidth = panelWidth - stage.renderer.viewWidth >> 1) > 0) {
            bannerImage = GameUtil.createImage(bannerWidth, stage.renderer.viewHeight);
            spriteSheet.drawSpriteTransformed(bannerImage.getGraphics(), 9, 0, 0, bannerImage.getWidth(), bannerImage.getHeight(), 0);
        }

        // Soft-key buttons; the flag swaps their sides.
        if (GameUtil.hasFlag(36, 4)) {
            hudBottomLeft[0] = (short) panelX;
            hudBottomLeft[1] = (short) (panelY + panelHeight - menuSheet.imageHeight(3));
            hudBottomLeft[2] = (short) menuSheet.imageWidth(3);
            hudBottomLeft[3] = (short) menuSheet.imageHeight(3);
            hudBottomRight[0] = (short) (panelX + panelWidth - hudBottomLeft[2]);
            hudBottomRight[1] = hudBottomLeft[1];
            hudBottomRight[2] = hudBottomLeft[2];
            hudBottomRight[3] = hudBottomLeft[3];
        } else {
            hudBottomRight[0] = (short) panelX;
            hudBottomRight[1] = (short) (panelY + panelHeight - menuSheet.imageHeight(2));
            hudBottomRight[2] = (short) menuSheet.imageWidth(2);
            hudBottomRight[3] = (short) menuSheet.imageHeight(2);
            hudBottomLeft[0] = (short) (panelX + panelWidth - hudBottomRight[2]);
            hudBottomLeft[1] = hudBottomRight[1];
            hudBottomLeft[2] = hudBottomRight[2];
            hudBottomLeft[3] = hudBottomRight[3];
        }
    }

    /**
     * Places one map object.
     *
     * @param spawnData [template slot, tileX, tileY, facing]
     */
    private void placeSprite(short[] spawnData) {
        // Each placement is a copy, so the template in stage.sprites stays unchanged for later
        // copies and spawns.
        Sprite sprite = stage.sprites[spawnData[0]].copy();

        // Facing codes 0 to 3 map to rotations 4, 2, 0 and 6; any other code keeps the template's
        // rotation.
        switch (spawnData[3]) {
            case 0:
                sprite.setRotation(4);
                break;
            case 1:
                sprite.setRotation(2);
                break;
            case 2:
                sprite.setRotation(0);
                break;
            case 3:
                sprite.setRotation(6);
                break;
            default:
                break;
        }

        int tileX = spawnData[1] * stage.tileWidth;
        int tileY = spawnData[2] * stage.tileHeight;

        // Center small sprites in their tile; larger ones sit on the tile corner.
        if (sprite.frame.getWidth(0) <= stage.tileWidth) {
            tileX += stage.tileWidth >> 1;
        } else {
            tileX += stage.tileWidth;
        }
        if (sprite.frame.getHeight(0) <= stage.tileHeight) {
            tileY += stage.tileHeight >> 1;
        } else {
            tileY += stage.tileHeight;
        }
        // Pixel position converted to fixed point.
        sprite.setPosition(tileX << 6, tileY << 6);

        // Barrels and walls get 100 hit points.
        switch (sprite.variant) {
            // For barrels and walls scratchShorts[0] holds maximum health, which is also a
            // barrel's blast strength, and scratchShorts[1] holds current health, which knockBack
            // lowers and updateObstacles tests; both start at 100.
            case 19:
                sprite.scratchShorts[0] = 100;
                sprite.scratchShorts[1] = sprite.scratchShorts[0];
                break;
            case 20:
                sprite.scratchShorts[0] = 100;
                sprite.scratchShorts[1] = sprite.scratchShorts[0];
                break;
            default:
                break;
        }
        // Each object goes on the layer its template names.
        stage.addSprite(sprite.gridLayer, sprite);
    }

    /**
     * Places all map objects, last entry first.
     */
    private void placeSprites(short[][] spawnList) {
        for (int i = spawnList.length - 1; i >= 0; i--) {
            placeSprite(spawnList[i]);
        }
    }

    /**
     * Spawns the next enemy of the spawn list into the next free lane
     * (left, right, center in turn) while fewer than maxEnemies are alive.
     */
    private void spawnNextEnemy() {
        // All spawn entries used: nothing more to spawn, and update's level-clear test uses the
        // same condition together with enemyCount.
        if (this.spawnIndex >= this.stage.spawnList.length) {
            return;
        }
        // Example: with a limit of 5 and 5 alive, nothing spawns until updateEnemies removes a
        // dead enemy and lowers enemyCount.
        if (this.enemyCount < maxEnemies) {
            // Lanes are tried in a fixed left, right, center order. If the lane of the current
            // phase is still held by an enemy that has not fully entered the map, the method
            // returns without trying the others, so spawning waits on that lane.
            switch (this.spawnPhase) {
                case 1:
                    if (this.leftPending) {
                        // Left lane 9 pixels from the left edge and 18 pixels above the top;
                        // spawnCreature clamps the position further.
                        spawnCreature(this.stage.spawnList[this.spawnIndex], 9, -18);
                        this.leftPending = false;
                        this.spawnPhase++;
                        break;
                    }
                    return;
                case 2:
                    if (this.rightPending) {
                        spawnCreature(this.stage.spawnList[this.spawnIndex],
                                this.stage.renderer.viewWidth - 9, -18);
                        this.rightPending = false;
                        this.spawnPhase++;
                        break;
                    }
                    return;
                case 3:
                    if (this.centerPending) {
                        spawnCreature(this.stage.spawnList[this.spawnIndex],
                                this.stage.renderer.viewWidth >> 1, -18);
                        this.centerPending = false;
                        this.spawnPhase = 1;
                        break;
                    }
                    return;
                default:
                    return;
            }
            // Reached only through a break, that is after a spawn actually happened.
            this.spawnIndex++;
            this.enemyCount++;
        }
    }

    /**
     * Spawns an enemy above the top edge, clamped horizontally to the map.
     * With spawnChance percent it carries a pickup and is outlined in yellow.
     */
    private boolean spawnCreature(byte enemyType, int x, int y) {
        // The spawn entry is both the template slot and the variant, which indexes the per-variant
        // tables, so only values 0 to 6 fit those tables.
        Sprite enemy = this.stage.sprites[enemyType].copy();
        enemy.variant = enemyType;
        enemy.velocityX = 0;
        enemy.velocityY = 0;
        // Faces down, the direction it drives while entering from above.
        setSpriteDirection(enemy, 4);

        // Keeps frame box 0 inside the map horizontally. Example: box x offset -12, width 24,
        // requested x 9 gives 9 - 12 = -3, so x becomes 12.
        if (x + enemy.frame.getX(0) < 0) {
            x = -enemy.frame.getX(0);
        } else if (x + enemy.frame.getX(0) + enemy.frame.getWidth(0) > this.stage.tileWidth * this.stage.columns) {
            x = this.stage.tileWidth * this.stage.columns - enemy.frame.getX(0) - enemy.frame.getWidth(0);
        }
        // Keeps the whole box above the top edge. Example: box y offset -12, height 24 at y -18
        // gives a bottom of -6, which is not above 0, so y stays -18.
        if (y + enemy.frame.getY(0) + enemy.frame.getHeight(0) > 0) {
            y = 0 - enemy.frame.getY(0) - enemy.frame.getHeight(0);
        }
        enemy.setPosition(x << 6, y << 6);
        // scratchShorts[0] = 1 marks the enemy as entering, and scratchShorts[4] = 1 makes
        // applyDamage ignore hits until updateEnemies clears it when the enemy is fully on the
        // map.
        enemy.scratchShorts[0] = 1;
        enemy.scratchShorts[3] = maxHealth[enemyType];
        enemy.scratchShorts[4] = 1;

        // Carriers get scratchBytes[0] = 1; updateEnemies calls respawnPickup when such an enemy
        // dies.
        if (GameUtil.random(0, 99) <= this.spawnChance) {
            enemy.scratchBytes[0] = 1;
            enemy.outlineEnabled = true;
            enemy.outlineR = 255;
            enemy.outlineG = 255;
            enemy.outlineB = 0;
        }
        this.stage.addSprite(5, enemy);
        // The HUD shows how many enemies are still to come, so it must be redrawn.
        this.needsRedraw = true;
        // spawnNextEnemy ignores the result.
        return true;
    }

    /**
     * Spawns a shot. Friendly shots go on layer 4 and count as active shots;
     * enemy shots go on layer 6 at three quarters speed. Straight shots of
     * most weapon types also get a muzzle flash.
     *
     * @return always true
     */
    private boolean fireProjectile(int weaponType, int direction, int spawnX, int spawnY, int velocityOffset, boolean friendly) {
        // The weapon type, 0 to 10, picks both the sprite template and the speed.
        Sprite projectile = this.stage.sprites[projectileSprites[weaponType]].copy();

        // The weapon's speed runs along the firing direction and velocityOffset becomes sideways
        // drift; other direction values leave the template's velocity.
        switch (direction) {
            case 0:
                projectile.velocityX = velocityOffset;
                projectile.velocityY = -projectileSpeed[weaponType];
                break;
            case 2:
                projectile.velocityX = projectileSpeed[weaponType];
                projectile.velocityY = velocityOffset;
                break;
            case 4:
                projectile.velocityX = velocityOffset;
                projectile.velocityY = projectileSpeed[weaponType];
                break;
            case 6:
                projectile.velocityX = -projectileSpeed[weaponType];
                projectile.velocityY = velocityOffset;
                break;
            default:
                break;
        }
        // Also picks the up, right, down or left animation sequence.
        setSpriteDirection(projectile, direction);

        // Weapon 9 is placed at the center of its tile and lives 60 ticks.
        if (weaponType == 9) {
            // Fuse of 60 ticks, counted down by updateEnemyShots.
            projectile.scratchInts[0] = 60;
            spawnX = spawnX / this.tileSize * this.tileSize + this.tileSize / 2;
            spawnY = spawnY / this.tileSize * this.tileSize + this.tileSize / 2;
        }
        projectile.setPosition(spawnX, spawnY);
        projectile.visible = true;

        // Friendly shots count toward activeShots, which limits plain shots; updatePlayerShots
        // lowers the count when a shot is removed, and a four-way volley adds 4 at once.
        if (friendly) {
            this.stage.addSprite(4, projectile);
            this.activeShots++;
        } else {
            projectile.gridLayer = 6;
            this.stage.addSprite(6, projectile);
            // Enemy shots fly at three quarters speed. Example: type 1 at 448 becomes 336, 5.25
            // pixels per tick.
            projectile.velocityX = projectile.velocityX * 3 >> 2;
            projectile.velocityY = projectile.velocityY * 3 >> 2;
        }
        // The weapon type is stored as the variant so the shot updaters can look up damage, tile
        // masks, knockback and burst kind.
        projectile.variant = (byte) weaponType;

        // Only straight shots get a muzzle flash, and never mines (9) or type 6; charged spread
        // shots with a nonzero random offset get none.
        if (weaponType != 9 && weaponType != 6 && velocityOffset == 0) {
            Sprite overlay = this.stage.sprites[22].copy();
            // Types 4 and up use flash sequence 0, lighter types sequence 1.
            if (weaponType >= 4) {
                overlay.setSequenceFrame(0, 0);
            } else {
                overlay.setSequenceFrame(1, 0);
            }
            overlay.setPosition(spawnX, spawnY);
            this.stage.addSprite(overlay.gridLayer, overlay);
            return true;
        }
        return true;
    }

    /**
     * Spawns a shot impact effect at (x, y) facing the given way.
     */
    private void spawnEffect(int rotation, int x, int y) {
        // Used where a shot hits a wall, the map edge or another shot; the shot's own rotation
        // makes the effect face along its travel.
        Sprite effect = this.stage.sprites[23].copy();
        effect.setRotation(rotation);
        effect.setPosition(x, y);
        effect.visible = true;
        this.stage.addSprite(effect.gridLayer, effect);
    }

    /**
     * Spawns an explosion of the given kind: 0..2 single blasts, 3 a cross of
     * nine blasts, 4 a center blast with four diagonal ones. Plays the
     * explosion sound.
     */
    private void spawnBurst(int x, int y, int kind) {
        Sprite burst;
        // Kinds 0 to 2 pick sequences 0 to 2 of template 24; they are also the death explosions
        // chosen per enemy variant in updateEnemies.
        switch (kind) {
            case 0:
                burst = this.stage.sprites[24].copy();
                burst.setSequenceFrame(0, 0);
                burst.setPosition(x, y);
                this.stage.addSprite(burst.gridLayer, burst);
                break;
            case 1:
                burst = this.stage.sprites[24].copy();
                burst.setSequenceFrame(1, 0);
                burst.setPosition(x, y);
                this.stage.addSprite(burst.gridLayer, burst);
                break;
            case 2:
                burst = this.stage.sprites[24].copy();
                burst.setSequenceFrame(2, 0);
                burst.setPosition(x, y);
                this.stage.addSprite(burst.gridLayer, burst);
                break;
            // Cross: the center and its four neighbours one tileSize away use frame 2 of sequence
            // 1, and the four blasts two tiles away use frame 3. With tileSize 1024 they sit at x
            // plus or minus 1024 and 2048, and the same in y.
            case 3: {
                Sprite sp1 = this.stage.sprites[24].copy();
                sp1.setPosition(x, y);
                this.stage.addSprite(sp1.gridLayer, sp1);
                sp1.setSequenceFrame(1, 2);

                Sprite sp2 = this.stage.sprites[24].copy();
                sp2.setPosition(x - this.tileSize, y);
                this.stage.addSprite(sp2.gridLayer, sp2);
                sp2.setSequenceFrame(1, 2);

                Sprite sp3 = this.stage.sprites[24].copy();
                sp3.setPosition(x + this.tileSize, y);
                this.stage.addSprite(sp3.gridLayer, sp3);
                sp3.setSequenceFrame(1, 2);

                Sprite sp4 = this.stage.sprites[24].copy();
                sp4.setPosition(x, y - this.tileSize);
                this.stage.addSprite(sp4.gridLayer, sp4);
                sp4.setSequenceFrame(1, 2);

                Sprite sp5 = this.stage.sprites[24].copy();
                sp5.setPosition(x, y + this.tileSize);
                this.stage.addSprite(sp5.gridLayer, sp5);
                sp5.setSequenceFrame(1, 2);

                Sprite sp6 = this.stage.sprites[24].copy();
                sp6.setPosition(x - this.tileSize * 2, y);
                this.stage.addSprite(sp6.gridLayer, sp6);
                sp6.setSequenceFrame(1, 3);

                Sprite sp7 = this.stage.sprites[24].copy();
                sp7.setPosition(x + this.tileSize * 2, y);
                this.stage.addSprite(sp7.gridLayer, sp7);
                sp7.setSequenceFrame(1, 3);

                Sprite sp8 = this.stage.sprites[24].copy();
                sp8.setPosition(x, y - this.tileSize * 2);
                this.stage.addSprite(sp8.gridLayer, sp8);
                sp8.setSequenceFrame(1, 3);

                Sprite sp9 = this.stage.sprites[24].copy();
                sp9.setPosition(x, y + this.tileSize * 2);
                this.stage.addSprite(sp9.gridLayer, sp9);
                sp9.setSequenceFrame(1, 3);
                break;
            }
            // Used for barrels: a center blast at frame 2 and four diagonal ones at frame 3, one
            // tile out on both axes.
            case 4: {
                Sprite sp1e = this.stage.sprites[24].copy();
                sp1e.setSequenceFrame(1, 2);
                sp1e.setPosition(x, y);
                this.stage.addSprite(sp1e.gridLayer, sp1e);

                Sprite sp2e = this.stage.sprites[24].copy();
                sp2e.setSequenceFrame(1, 3);
                sp2e.setPosition(x - this.tileSize, y - this.tileSize);
                this.stage.addSprite(sp2e.gridLayer, sp2e);

                Sprite sp3e = this.stage.sprites[24].copy();
                sp3e.setSequenceFrame(1, 3);
                sp3e.setPosition(x + this.tileSize, y - this.tileSize);
                this.stage.addSprite(sp3e.gridLayer, sp3e);

                Sprite sp4e = this.stage.sprites[24].copy();
                sp4e.setSequenceFrame(1, 3);
                sp4e.setPosition(x - this.tileSize, y + this.tileSize);
                this.stage.addSprite(sp4e.gridLayer, sp4e);

                burst = this.stage.sprites[24].copy();
                burst.setSequenceFrame(1, 3);
                burst.setPosition(x + this.tileSize, y + this.tileSize);
                this.stage.addSprite(burst.gridLayer, burst);
                break;
            }
            default:
                break;
        }
        // The sound plays on every call, including kinds that spawn no sprite.
        SoundPlayer.play(0);
    }

    /**
     * Places the pickup with a random item type (0..8, never 6) on a random
     * cell whose kind is below 4 and not 1.
     */
    private void respawnPickup() {
        // Only one pickup object exists; it is re-added to layer 2 each time.
        this.pickup = this.stage.sprites[27];

        // Masking with 7 gives 0 to 7, and 6 is moved to 7, so item 7 comes up twice as often and
        // item 6 (full charge) is never placed here. Item 8 only appears in place of 7 while the
        // ship is flying.
        this.pickup.scratchShorts[0] = (short) (GameUtil.random(0, 255) & 7);
        if (this.pickup.scratchShorts[0] == 6) {
            this.pickup.scratchShorts[0]++;
        }
        // Only one support ship call at a time.
        if (this.pickup.scratchShorts[0] == 7 && this.supportShipActive) {
            this.pickup.scratchShorts[0] = 8;
        }
        this.pickup.setSequenceFrame(this.pickup.scratchShorts[0], 0);
        this.pickup.visible = true;

        // Rejection sampling over quarter-cell coordinates 2 to 24 until the cell kind is below 4
        // and not 1; kinds 4 to 9 are the destructible tiles from tileHardness. The loop only ends
        // once such a cell is found.
        int tileX, tileY;
        int cellFlags;
        do {
            tileX = GameUtil.random(2, 24);
            tileY = GameUtil.random(2, 24);
        } while ((cellFlags = this.stage.getQuarterTerrain(tileX, tileY)) >= 4 || cellFlags == 1);

        // Quarter coordinates times half a tile give the top-left corner of that quarter cell;
        // with 16-pixel tiles quarter (5, 7) becomes (40, 56) pixels.
        int worldX = tileX * this.stage.halfTileWidth;
        int worldY = tileY * this.stage.halfTileHeight;
        this.pickup.setPosition(worldX << 6, worldY << 6);
        this.stage.addSprite(2, this.pickup);
    }

    /**
     * Collects the pickup when the player touches it and applies its effect.
     */
    private void collectItem() {
        // Layer 2 only ever receives the pickup, so its first entry is the pickup.
        if (this.stage.spriteGrid[2].length != 0) {
            this.pickup = this.stage.spriteGrid[2][0];
            // Body boxes (box 0) of pickup and player are compared.
            if (TileMap.spritesOverlap(this.pickup, 0, this.player, 0, false)) {
                this.pickup.visible = false;
                this.stage.removeSprite(2, this.pickup);

                // Item codes: 0, 1 and 2 give weapon types 3, 5 and 6 with 50 ammo; 3 starts 100
                // ticks of four-way fire; 4 refills ammo; 5 heals; 6 fills the charge meter; 7
                // calls the support ship; 8 restarts 100 ticks of invulnerability.
                switch (this.pickup.scratchShorts[0]) {
                    case 0:
                        this.weaponType = 3;
                        this.ammo = 50;
                        break;
                    case 1:
                        this.weaponType = 5;
                        this.ammo = 50;
                        break;
                    case 2:
                        this.weaponType = 6;
                        this.ammo = 50;
                        break;
                    case 3:
                        this.specialTimer = 100;
                        break;
                    case 4:
                        // The weapon is only upgraded while holding the default; a better weapon
                        // that was picked up keeps its type and only gets ammo.
                        if (this.weaponType == this.defaultWeapon[this.player.variant]) {
                            this.weaponType = 3;
                        }
                        this.ammo = 50;
                        break;
                    case 5:
                        // Example: 30 health plus 100 is 130, capped to 100 for variant 0.
                        this.player.scratchShorts[3] += 100;
                        if (this.player.scratchShorts[3] > this.maxHealth[this.player.variant]) {
                            this.player.scratchShorts[3] = this.maxHealth[this.player.variant];
                        }
                        break;
                    case 6:
                        this.energy = 100;
                        break;
                    case 7:
                        // Calling while the ship is flying would move it back below the map and
                        // restart its run.
                        if (!this.supportShipActive) {
                            callSupportShip();
                        }
                        break;
                    case 8:
                        this.player.scratchShorts[4] = 100;
                        break;
                    default:
                        break;
                }
                // Ammo, health and charge are all shown on the HUD.
                this.needsRedraw = true;
            }
        }
    }

    /**
     * Turns a sprite to the given direction (0 up, 2 right, 4 down, 6 left)
     * and picks the matching animation.
     */
    private static void setSpriteDirection(Sprite sprite, int direction) {
        // Facing the same way leaves the running animation alone. Values other than 0, 2, 4 and 6
        // change the stored rotation without changing the sequence.
        if (direction == sprite.rotation) {
            return;
        }
        switch (direction) {
            case 0:
                sprite.setSequence(0);
                break;
            case 2:
                sprite.setSequence(1);
                break;
            case 4:
                sprite.setSequence(2);
                break;
            case 6:
                sprite.setSequence(3);
                break;
            default:
                break;
        }
        sprite.rotation = (byte) direction;
    }

    public final void update() {
        // While the menu is open the battle does not advance. Result -2 closes it and resumes, 1
        // saves and leaves for screen 2, anything else keeps the menu open.
        if (Game.menuTable != null) {
            Game.setActive(false);
            switch (Game.updateMenu()) {
                case -2:
                    Game.closeMenu();
                    this.needsRedraw = true;
                    return;
                case 1:
                    Game.closeMenu();
                    Game.saveSlots(1);
                    Game.requestScreen(2);
                    break;
                default:
                    break;
            }
            return;
        }
        // While paused nothing moves; needsRedraw keeps the HUD fresh under the overlay, and the
        // key mask or the resume rectangle calls Game.setActive(false).
        if (GameUtil.paused) {
            this.needsRedraw = true;
            if (Game.isPressed(131072) || boundsHit(this.hudRightRect)) {
                Game.setActive(false);
                return;
            }
            return;
        }

        // In play the order matters: a shot fired this tick moves and can hit in the same tick, a
        // pickup dropped by a dying enemy can be collected at once, and barrels hit this tick
        // explode in updateObstacles before the tick ends.
        switch (this.gameState) {
            case 1:
                updatePlayer();
                updatePlayerShots();
                updateSupportShip();
                spawnNextEnemy();
                updateHazards();
                updateEnemies();
                collectItem();
                updateEnemyShots();
                updateObstacles();
                updateEffects();
                updateWeather();

                // Player destroyed.
                if (this.player.scratchShorts[3] <= 0) {
                    spawnBurst(this.player.fixedX, this.player.fixedY, 1);
                    this.player.visible = false;
                    this.player.scratchInts[0] = 0;
                    this.player.scratchShorts[4] = 1000;
                    this.stage.removeSprite(3, this.player);
                    setShakeFrames(20);
                    this.gameState = 3;
                    this.transitionY = 0;
                    this.countdown = 20;
                }

                // Companion destroyed.
                if (this.companion.scratchShorts[0] <= 0) {
                    spawnBurst(this.companion.fixedX, this.companion.fixedY, 2);
                    this.companion.visible = false;
                    this.companion.scratchInts[0] = 0;
                    setShakeFrames(20);
                    this.gameState = 3;
                    this.transitionY = 0;
                    this.countdown = 20;
                }

                // Level cleared: no enemies left and the spawn list is used up.
                if (this.enemyCount <= 0 && this.spawnIndex >= this.stage.spawnList.length) {
                    // Weapon and ammo go into slots 0 and 1, which layout reads back for the next
                    // level.
                    Game.setSettingByte(0, this.weaponType);
                    Game.setSettingByte(1, this.ammo);
                    Game.saveSlots(1);
                    this.gameState = 2;
                    // The message box is built once per screen object and reused; its height is
                    // half the panel minus the heights of overlay image 3 and menu image 0, and a
                    // random hint is picked then.
                    if (this.messageBox == null) {
                        this.messageBox = new TextBox(2, this.panelWidth, this.panelHeight / 2 - this.spriteSheet.imageHeight(3) - this.menuSheet.imageHeight(0), -1, -16777216, 0, 0);
                        this.messageBox.setText(hintMessages[GameUtil.random(0, hintMessages.length - 1)], false);
                    }
                    // Invulnerability of 1000 ticks keeps leftover shots and hazards from hurting
                    // the player during the victory phase.
                    this.player.scratchShorts[4] = 1000;
                    this.transitionY = 0;
                    this.countdown = 20;
                }

                // Opens the menu; from the next tick on, the menu branch at the top of update
                // handles input.
                if (Game.isPressed(65536) || boundsHit(this.hudLeftRect)) {
                    Game.openMenu(2, 0, 0);
                    return;
                }
                // The key mask calls Game.setActive(true), the counterpart of the paused branch
                // above.
                if (Game.isPressed(131072)) {
                    Game.setActive(true);
                    return;
                }
                return;

            // After victory no enemies move or spawn, the player can still drive, and the pickup
            // is taken off layer 2 each tick so it cannot be collected anymore.
            case 2:
                updateSupportShip();
                updateHazards();
                updatePlayer();
                if (this.stage.spriteGrid[2].length != 0) {
                    this.pickup = this.stage.spriteGrid[2][0];
                    this.stage.removeSprite(2, this.pickup);
                }
                updatePlayerShots();
                updateEnemyShots();
                updateObstacles();
                updateEffects();
                updateWeather();
                // The test uses the value before the decrement, so 20 gives 21 ticks before input
                // is accepted; afterwards the counter stays negative and paint also treats it as
                // done.
                if (this.countdown-- <= 0) {
                    // Next-level button: unlocks this level, saves, and lets advanceLevel store
                    // the next number and switch screens.
                    if (Game.isPressed(327712) || boundsHit(this.hudBottomLeft)) {
                        LevelSelectScreen.unlock(this.levelNumber);
                        Game.saveSlots(1);
                        advanceLevel();
                        return;
                    }
                    // The back button only works once the closing bars have reached their final
                    // height, the same condition paint uses before drawing the message, and the
                    // message box only updates from then on.
                    if (this.transitionY + this.spriteSheet.imageHeight(3) >= this.panelHeight / 2) {
                        this.messageBox.update();
                        // Stores the next level number in slot 3 so the following layout loads it,
                        // then requests screen 2.
                        if (Game.isPressed(131072) || boundsHit(this.hudBottomRight)) {
                            LevelSelectScreen.unlock(this.levelNumber);
                            this.levelNumber++;
                            Game.setSettingByte(3, this.levelNumber);
                            Game.saveSlots(1);
                            Game.requestScreen(2);
                        }
                    }
                }
                return;

            // After a defeat enemies keep moving and firing while the player is no longer updated.
            case 3:
                updateSupportShip();
                updateEnemies();
                updateHazards();
                updatePlayerShots();
                updateEnemyShots();
                updateObstacles();
                updateEffects();
                updateWeather();
                if (this.countdown-- <= 0) {
                    // The first key mask retries through retryLevel; the other key requests screen
                    // 11.
                    if (Game.isPressed(134545440)) {
                        retryLevel();
                        return;
                    }
                    if (Game.isPressed(131072)) {
                        Game.requestScreen(11);
                    }
                }
                return;

            default:
                return;
        }
    }

    /**
     * Per-tick player step: reads keys and touch, steers, fires, and fills
     * the charge meter. While firing (scratchShorts[0] == 1) a new direction
     * is only buffered.
     */
    private void updatePlayer() {
        // Terrain kind in the tile under the player, used by steerSprite to index moveSpeed and
        // moveScale. Example for variant 0: kind 1 gives acceleration 32 and top speed 128, kind 2
        // gives acceleration 4 with top speed 256.
        int stateFlags = this.stage.getCellTerrain(this.player.screenX / this.stage.tileWidth, this.player.screenY / this.stage.tileHeight);
        // Must run before the key tests below, which read touchDirection.
        updateTouchDirection();

        // Counts down every tick and goes negative; only a positive value enables four-way fire.
        this.specialTimer--;
        if (this.player.scratchShorts[0] == 1) {
            // During a charged burst playerAttack fires every tick; the fire key or a tap code 6
            // stops it early.
            if (this.chargingShot) {
                playerAttack();
                if (Game.isPressed(262176) || this.touchDirection == 6) {
                    this.chargingShot = false;
                }
            } else if (this.player.advanceFrame()) {
                this.player.scratchShorts[0] = 0;
                switch (this.player.rotation) {
                    case 0:
                        this.player.setSequence(0);
                        break;
                    case 2:
                        this.player.setSequence(1);
                        break;
                    case 4:
                        this.player.setSequence(2);
                        break;
                    case 6:
                        this.player.setSequence(3);
                        break;
                    default:
                        break;
                }
                if (this.pendingDirection != 10) {
                    steerSprite(this.player, this.pendingDirection, stateFlags);
                    this.pendingDirection = 10;
                }
            }
        }
        if (this.player.scratchShorts[0] == 0) {
            // Directions are tested up, down, left, right and the first match wins, so two held
            // directions resolve to the earlier one; no direction steers with 10, which only
            // brakes.
            if (Game.isHeldOrPressed(4100) || this.touchDirection == 1) {
                steerSprite(this.player, 0, stateFlags);
                this.player.resetSequence();
            } else if (Game.isHeldOrPressed(8448) || this.touchDirection == 2) {
                steerSprite(this.player, 4, stateFlags);
                this.player.resetSequence();
            } else if (Game.isHeldOrPressed(16400) || this.touchDirection == 3) {
                steerSprite(this.player, 6, stateFlags);
                this.player.resetSequence();
            } else if (Game.isHeldOrPressed(32832) || this.touchDirection == 4) {
                steerSprite(this.player, 2, stateFlags);
                this.player.resetSequence();
            } else {
                steerSprite(this.player, 10, stateFlags);
            }

            if (this.chargingShot) {
                // Charged fire armed: a fire input resets the fire counter, keeps at least 47
                // ticks of invulnerability, spends 5 charge and starts the burst, during which
                // playerAttack takes another 10 per call.
                if (Game.isPressed(262176) || this.touchDirection == 6 || this.touchDirection == 5) {
                    this.player.scratchBytes[1] = 0;
                    this.player.scratchShorts[4] = this.player.scratchShorts[4] > 47 ? this.player.scratchShorts[4] : (short) 47;
                    this.energy -= 5;
                    playerAttack();
                    this.player.scratchShorts[0] = 1;
                }
            } else if (Game.isHeldOrPressed(262176) || this.touchDirection == 5) {
                // Four-way fire while the power-up lasts, else a plain shot.
                if (this.specialTimer > 0) {
                    fireWeapon(this.player, this.weaponType);
                    this.player.scratchShorts[0] = 1;
                } else if (this.activeShots < this.ammoLimit || this.energy > 20) {
                    this.player.scratchBytes[1] = 0;
                    if (this.energy > 20) {
                        this.energy -= 20;
                    }
                    playerAttack();
                    this.player.scratchShorts[0] = 1;
                }
            }
        } else {
            // While firing, a new direction is only buffered and the player brakes, so it slides
            // to a stop.
            if (Game.isHeldOrPressed(4100) || this.touchDirection == 1) {
                this.pendingDirection = 0;
            } else if (Game.isHeldOrPressed(8448) || this.touchDirection == 2) {
                this.pendingDirection = 4;
            } else if (Game.isHeldOrPressed(16400) || this.touchDirection == 3) {
                this.pendingDirection = 6;
            } else if (Game.isHeldOrPressed(32832) || this.touchDirection == 4) {
                this.pendingDirection = 2;
            }
            steerSprite(this.player, 10, stateFlags);
        }

        // Fill the charge meter; when full, start the charged rapid fire.
        this.player.scratchShorts[4]--;
        // Outside a charged burst the charge rises by one per tick and the HUD is redrawn only
        // when the old value is a multiple of 10; at 100 the charged fire is armed with 30 ticks.
        if (!this.chargingShot) {
            if (this.energy < 100) {
                if (this.energy++ % 10 != 0) {
                    return;
                }
            } else {
                this.chargingShot = true;
                this.chargeTime = 30;
            }
            this.needsRedraw = true;
        }
    }

    /**
     * Per-tick update of player shots (layer 4): moves them, lets them cancel
     * enemy shots, and on impact applies damage, knockback and tile damage.
     */
    private void updatePlayerShots() {
        for (int i = this.stage.spriteGrid[4].length - 1; i >= 0; i--) {
            Sprite projectile;

            // scratchBytes[0] is 0 for a live shot and 1 for a spent one that explodes this tick.
            if ((projectile = this.stage.spriteGrid[4][i]).scratchBytes[0] == 0) {
                // A shot that meets an enemy shot destroys both.
                for (int j = this.stage.spriteGrid[6].length - 1; j >= 0; j--) {
                    Sprite enemyShot = this.stage.spriteGrid[6][j];
                    if (TileMap.spritesOverlap(projectile, 0, enemyShot, 0, true)) {
                        spawnEffect(projectile.rotation, projectile.fixedX, projectile.fixedY);
                        enemyShot.scratchBytes[0] = 1;
                        this.stage.addSprite(4, enemyShot);
                        this.stage.removeSprite(6, enemyShot);
                        projectile.scratchBytes[0] = 1;
                        break;
                    }
                }
                // Moves even if just cancelled; then a hit on blocking tiles, on a sprite of
                // playerShotLayers or on the map edge marks the shot spent.
                projectile.moveByVelocity();
                if (this.stage.collidesWith(projectile, 0, -1, true) ||
                        this.stage.collidesWithAny(projectile, 0, playerShotLayers, 0, false) ||
                        clampToBounds(projectile)) {
                    spawnEffect(projectile.rotation, projectile.fixedX, projectile.fixedY);
                    projectile.scratchBytes[0] = 1;
                } else {
                    // Weapon types 4 and 5 speed up until their speed limit.
                    if (projectile.variant == 4 || projectile.variant == 5) {
                        switch (projectile.rotation) {
                            case 0:
                                if (projectile.velocityY >> 6 >= -projectile.frame.getHeight(0)) {
                                    projectile.velocityY -= 64;
                                }
                                break;
                            case 2:
                                if (projectile.velocityX >> 6 <= projectile.frame.getWidth(0)) {
                                    projectile.velocityX += 64;
                                }
                                break;
                            case 4:
                                if (projectile.velocityY >> 6 <= projectile.frame.getHeight(0)) {
                                    projectile.velocityY += 64;
                                }
                                break;
                            case 6:
                                if (projectile.velocityX >> 6 >= -projectile.frame.getWidth(0)) {
                                    projectile.velocityX -= 64;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    projectile.resetSequence();
                }
            }
            // Spent shots explode by weapon type: 4 a small blast, 5 to 7 medium, 8 large, 9 and
            // 10 the cross; types 0 to 3 leave only the impact effect.
            if (projectile.scratchBytes[0] == 1) {
                switch (projectile.variant) {
                    case 4:
                        spawnBurst(projectile.fixedX, projectile.fixedY, 0);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        spawnBurst(projectile.fixedX, projectile.fixedY, 1);
                        break;
                    case 8:
                        spawnBurst(projectile.fixedX, projectile.fixedY, 2);
                        break;
                    case 9:
                    case 10:
                        spawnBurst(projectile.fixedX, projectile.fixedY, 3);
                        break;
                    default:
                        break;
                }

                // Damage enemies in the blast.
                for (int k = this.stage.spriteGrid[5].length - 1; k >= 0; k--) {
                    Sprite target = this.stage.spriteGrid[5][k];
                    if (TileMap.spritesOverlap(projectile, 1, target, 1, false)) {
                        applyDamage(target, projectile.rotation, damageValues[projectile.variant],
                                knockbackValues[projectile.variant]);
                    }

                    // Types 9 and 10 have a second blast area.
                    if ((projectile.variant == 9 || projectile.variant == 10) &&
                            TileMap.spritesOverlap(projectile, 2, target, 1, false)) {
                        applyDamage(target, projectile.rotation, damageValues[projectile.variant],
                                knockbackValues[projectile.variant]);
                    }
                }

                // Damage barrels and walls.
                for (int k = this.stage.spriteGrid[0].length - 1; k >= 0; k--) {
                    Sprite obstacle = this.stage.spriteGrid[0][k];
                    if (TileMap.spritesOverlap(projectile, 1, obstacle, 1, false)) {
                        knockBack(obstacle, damageValues[projectile.variant],
                                projectile.rotation);
                    }
                }

                // Destroy rolling hazards.
                for (int k = this.stage.spriteGrid[7].length - 1; k > 0; k--) {
                    Sprite rock;
                    if ((rock = this.stage.spriteGrid[7][k]).variant == 21 && TileMap.spritesOverlap(projectile, 1, rock, 1, false)) {
                        destroySprite(rock);
                    }
                }

                // Quarter cells under the blast box take tile damage by mask and strength.
                applyDamageTiles(projectile, 1, tileDamageMasks[projectile.variant],
                        damageValues[projectile.variant]);
                if (projectile.variant == 9 || projectile.variant == 10) {
                    for (int k = this.stage.spriteGrid[0].length - 1; k >= 0; k--) {
                        Sprite obstacle = this.stage.spriteGrid[0][k];
                        if (TileMap.spritesOverlap(projectile, 2, obstacle, 1, false)) {
                            knockBack(obstacle, damageValues[projectile.variant],
                                    projectile.rotation);
                        }
                    }
                    for (int k = this.stage.spriteGrid[7].length - 1; k > 0; k--) {
                        Sprite rock;
                        if ((rock = this.stage.spriteGrid[7][k]).variant == 21 && TileMap.spritesOverlap(projectile, 2, rock, 1, false)) {
                            destroySprite(rock);
                        }
                    }
                    applyDamageTiles(projectile, 2, tileDamageMasks[projectile.variant],
                            damageValues[projectile.variant]);
                }
                // The active-shot count never drops below 0.
                this.stage.removeSprite(4, projectile);
                if (this.activeShots > 0) {
                    this.activeShots--;
                }
            }
        }
    }

    /**
     * Per-tick update of enemy shots (layer 6): moves them, and on impact
     * damages the player, the companion, barrels, hazards and tiles.
     */
    private void updateEnemyShots() {
        for (int i = this.stage.spriteGrid[6].length - 1; i >= 0; i--) {
            Sprite bullet;

            // Same spent flag as for player shots.
            if ((bullet = this.stage.spriteGrid[6][i]).scratchBytes[0] == 0) {
                // Mine: explodes when its body overlaps the player's or its fuse runs out. It
                // blinks faster as the fuse runs down: with 59 ticks left the sequence restarts
                // every 4th frame, below 15 ticks every frame.
                if (bullet.variant == 9) {
                    // Mine: explodes on the player or when its timer runs out.
                    bullet.scratchInts[0]--;
                    if (TileMap.spritesOverlap(bullet, 0, this.player, 0, true)) {
                        bullet.scratchBytes[0] = 1;
                    } else if (bullet.scratchInts[0] <= 0) {
                        bullet.scratchBytes[0] = 1;
                    } else if (GameUtil.frameCount % (bullet.scratchInts[0] / 15 + 1) == 0) {
                        bullet.resetSequence();
                    }
                } else if (bullet.variant == 7) {
                    // Type 7 moves with no blocking layers, is spent when its animation ends, and
                    // is removed without exploding if it reaches the map edge.
                    this.stage.moveSprite(bullet, null, false, false);
                    if (bullet.advanceFrame()) {
                        bullet.scratchBytes[0] = 1;
                    }
                    if (clampToBounds(bullet)) {
                        this.stage.removeSprite(6, bullet);
                    }
                } else {
                    bullet.moveByVelocity();
                    if (this.stage.collidesWith(bullet, 0, -1, true) ||
                            this.stage.collidesWithAny(bullet, 0, enemyShotLayers, 0, false) ||
                            clampToBounds(bullet)) {
                        spawnEffect(bullet.rotation, bullet.fixedX, bullet.fixedY);
                        bullet.scratchBytes[0] = 1;
                    } else {
                        // Types 4 and 5 speed up by a quarter each tick.
                        if (bullet.variant == 4 || bullet.variant == 5) {
                            bullet.velocityX = bullet.velocityX * 5 >> 2;
                            bullet.velocityY = bullet.velocityY * 5 >> 2;
                        }
                        bullet.resetSequence();
                    }
                }
            }
            // Same burst table as for player shots.
            if (bullet.scratchBytes[0] == 1) {
                switch (bullet.variant) {
                    case 4:
                        spawnBurst(bullet.fixedX, bullet.fixedY, 0);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        spawnBurst(bullet.fixedX, bullet.fixedY, 1);
                        break;
                    case 8:
                        spawnBurst(bullet.fixedX, bullet.fixedY, 2);
                        break;
                    case 9:
                    case 10:
                        spawnBurst(bullet.fixedX, bullet.fixedY, 3);
                        break;
                    default:
                        break;
                }
                // The player takes damage only through applyDamage, so invulnerability protects it
                // here too.
                if (TileMap.spritesOverlap(bullet, 1, this.player, 1, false)) {
                    applyDamage(this.player, bullet.rotation,
                            damageValues[bullet.variant], knockbackValues[bullet.variant]);
                }
                // The companion only takes damage during play and when not outlined.
                if (this.gameState == 1 && TileMap.spritesOverlap(bullet, 1, this.companion, 1, false) && !this.companion.outlineEnabled) {
                    this.companion.scratchShorts[0] -= damageValues[bullet.variant];
                    this.companion.scratchInts[0] = 60;
                    setShakeFrames(6);
                    this.needsRedraw = true;
                }
                // Barrels and walls, hazards (index 0 of layer 7 skipped) and tiles are hit as
                // with player shots.
                for (int k = this.stage.spriteGrid[0].length - 1; k >= 0; k--) {
                    Sprite groundSprite = this.stage.spriteGrid[0][k];
                    if (TileMap.spritesOverlap(bullet, 1, groundSprite, 1, false)) {
                        knockBack(groundSprite, damageValues[bullet.variant],
                                bullet.rotation);
                    }
                }
                for (int k = this.stage.spriteGrid[7].length - 1; k > 0; k--) {
                    Sprite hazard;
                    if ((hazard = this.stage.spriteGrid[7][k]).variant == 21 && TileMap.spritesOverlap(bullet, 1, hazard, 1, false)) {
                        destroySprite(hazard);
                    }
                }
                applyDamageTiles(bullet, 1, tileDamageMasks[bullet.variant],
                        damageValues[bullet.variant]);

                // Mines have a second blast area.
                if (bullet.variant == 9) {
                    if (TileMap.spritesOverlap(bullet, 2, this.player, 1, false)) {
                        applyDamage(this.player, bullet.rotation,
                                damageValues[bullet.variant], knockbackValues[bullet.variant]);
                    }
                    if (this.gameState == 1 && TileMap.spritesOverlap(bullet, 2, this.companion, 1, false)
                            && !this.companion.outlineEnabled) {
                        this.companion.scratchShorts[0] -= damageValues[bullet.variant];
                        this.companion.scratchInts[0] = 60;
                        setShakeFrames(6);
                        this.needsRedraw = true;
                    }
                    for (int k = this.stage.spriteGrid[0].length - 1; k >= 0; k--) {
                        Sprite groundSprite = this.stage.spriteGrid[0][k];
                        if (TileMap.spritesOverlap(bullet, 2, groundSprite, 1, false)) {
                            knockBack(groundSprite, damageValues[bullet.variant],
                                    bullet.rotation);
                        }
                    }
                    for (int k = this.stage.spriteGrid[7].length - 1; k > 0; k--) {
                        Sprite hazard;
                        if ((hazard = this.stage.spriteGrid[7][k]).variant == 21 && TileMap.spritesOverlap(bullet, 2, hazard, 1, false)) {
                            destroySprite(hazard);
                        }
                    }
                    applyDamageTiles(bullet, 2, tileDamageMasks[bullet.variant],
                            damageValues[bullet.variant]);
                }
                this.stage.removeSprite(6, bullet);
            }
        }
    }

    /**
     * Moves the rolling hazards (variant 21) on layer 7; they explode on
     * enemies or the player. New ones are launched from both sides every 30
     * ticks. Only runs on maps that have the hazard template.
     */
    private void updateHazards() {
        if (!this.hasHazards) {
            return;
        }

        // Labelled so a hazard that hit an enemy goes straight to the next hazard instead of also
        // testing the player.
        hazards:
        for (int i = this.stage.spriteGrid[7].length - 1; i > 0; i--) {
            Sprite hazard;
            if ((hazard = this.stage.spriteGrid[7][i]).variant == 21) {
                hazard.moveByVelocity();
                // Gone once past the far side, as far out as they start.
                if (hazard.screenX < -9 || hazard.screenX > this.stage.pixelWidth + 9) {
                    this.stage.removeSprite(7, hazard);
                    continue;
                }
                // The first overlapping enemy takes 40 damage with knockback 20 along the hazard's
                // rotation, and the hazard is gone.
                for (int j = this.stage.spriteGrid[5].length - 1; j >= 0; j--) {
                    Sprite enemy = this.stage.spriteGrid[5][j];
                    if (TileMap.spritesOverlap(hazard, 0, enemy, 0, false)) {
                        spawnBurst(hazard.fixedX, hazard.fixedY, 0);
                        applyDamage(enemy, hazard.rotation, (short) 40, (short) 20);
                        this.stage.removeSprite(7, hazard);
                        continue hazards;
                    }
                }
                // The player is hit the same way.
                if (TileMap.spritesOverlap(hazard, 0, this.player, 0, false)) {
                    spawnBurst(hazard.fixedX, hazard.fixedY, 0);
                    applyDamage(this.player, hazard.rotation, (short) 40, (short) 20);
                    this.stage.removeSprite(7, hazard);
                }
            }
        }

        // The test uses the value before the decrement, so after a reset to 30 a new hazard comes
        // every 31 ticks.
        if (this.spawnTimerA-- <= 0) {
            this.spawnTimerA = 30;
            Sprite hazard = this.stage.sprites[21].copy();
            // -576 is -9 pixels in fixed point; 19 * tileSize >> 1 puts it 9.5 tiles down. Speed
            // 288 is 4.5 pixels per tick, and a random sequence 0 to 2 varies the look.
            hazard.setPosition(-576, 19 * this.tileSize >> 1);
            hazard.setSequence(GameUtil.random(0, 2));
            hazard.velocityX = 288;
            hazard.rotate(5);
            this.stage.addSprite(7, hazard);
        }
        if (this.spawnTimerB-- <= 0) {
            this.spawnTimerB = 30;
            Sprite hazard = this.stage.sprites[21].copy();
            // From the right edge at 8.5 tiles down, moving left at the same speed.
            hazard.setPosition(this.stage.pixelWidth + 9 << 6, 17 * this.tileSize >> 1);
            hazard.setSequence(GameUtil.random(0, 2));
            hazard.velocityX = -288;
            hazard.rotate(6);
            this.stage.addSprite(7, hazard);
        }
    }

    /**
     * Damages the map cells under one collision box of a sprite.
     *
     * @param sprite      the damaging sprite
     * @param frameIndex  collision box to use
     * @param damageType  damage mask matched against tileFlags; bit 8 also clears cell sprites
     * @param damageStage damage strength compared with tileHardness
     */
    private void applyDamageTiles(Sprite sprite, int frameIndex, int damageType, int damageStage) {
        // The box is converted to pixels and then to quarter-cell columns and rows, clipped to the
        // map. Example with 16-pixel tiles: box x 20 to 35 covers columns 2 to 4; a box starting
        // left of the map starts at column 0.
        int startX = sprite.screenX + sprite.frame.getX(frameIndex);
        int endX = startX + sprite.frame.getWidth(frameIndex) - 1;
        int startCol = startX > 0 ? startX / this.stage.halfTileWidth : 0;
        int endCol = endX < this.stage.pixelWidth ? endX / this.stage.halfTileWidth : this.stage.blockColumns - 1;

        int startY = sprite.screenY + sprite.frame.getY(frameIndex);
        int endY = startY + sprite.frame.getHeight(frameIndex) - 1;
        int startRow = startY > 0 ? startY / this.stage.halfTileHeight : 0;
        int endRow = endY < this.stage.pixelHeight ? endY / this.stage.halfTileHeight : this.stage.blockRows - 1;

        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                int tileValue = this.stage.getQuarterTerrain(col, row);
                // Only tile kinds whose flags share a bit with the mask are damaged; kinds 0 and 3
                // have no flags and never are.
                if ((tileFlags[tileValue] & damageType) != 0) {
                    // Each tile holds four quarter cells; the mask picks this one.
                    if (damageStage > tileHardness[tileValue] * 2) {
                        int tileKind = this.stage.getCellQuarters(col >> 1, row >> 1);
                        // Precedence makes this 1 << ((row % 2) * 2 + col % 2): bit 1 top left, 2
                        // top right, 4 bottom left, 8 bottom right. Example: column 5, row 3 gives
                        // bit 8 of cell (2, 1).
                        int mask = 1 << row % 2 * 2 + col % 2;
                        if ((tileKind & mask) != 0) {
                            // Clears only this quarter's bit; example quarters 15 with mask 8
                            // leaves 7.
                            this.stage.setCellQuartersRefresh(col >> 1, row >> 1, (mask ^ 0xf) & tileKind);
                        }
                    } else if (damageStage > tileHardness[tileValue]) {
                        // The expression works out to the current quarters with this bit cleared,
                        // applied only if the quarter was already marked; the mark is set in
                        // either case.
                        int tileCounter = this.stage.getCellDamage(col >> 1, row >> 1);
                        int invMask = this.stage.getCellQuarters(col >> 1, row >> 1) ^ 0xf;
                        int mask = 1 << row % 2 * 2 + col % 2;
                        if ((tileCounter & mask) != 0) {
                            this.stage.setCellQuartersRefresh(col >> 1, row >> 1, (tileCounter & mask | invMask) ^ 0xf);
                        }
                        this.stage.setCellDamageRefresh(col >> 1, row >> 1, tileCounter | mask);
                    }
                }
                // Mask bit 8 clears the cell sprite of each covered cell whatever the tile kind.
                if ((damageType & 8) != 0 && this.stage.hasCellSprite(col >> 1, row >> 1)) {
                    this.stage.setCellSprite(col >> 1, row >> 1, -1, 0);
                }
            }
        }
    }

    /**
     * Advances the explosion sprites on layer 9 and removes finished ones.
     */
    private void updateEffects() {
        // advanceFrame returns true when the animation has ended, and the sprite is then removed
        // from its own layer.
        for (int i = this.stage.spriteGrid[9].length - 1; i >= 0; i--) {
            Sprite effect;
            if ((effect = this.stage.spriteGrid[9][i]).advanceFrame()) {
                this.stage.removeSprite(effect.gridLayer, effect);
            }
        }
    }

    /**
     * Per-tick enemy update (layer 5): removes dead enemies (dropping the
     * pickup if they carried it), drives new enemies onto the map, and runs
     * the random move/fire AI for the rest.
     */
    private void updateEnemies() {
        for (int i = this.stage.spriteGrid[5].length - 1; i >= 0; i--) {
            Sprite enemy;

            // Dead enemies explode by variant: 1, 2 and 5 small, 0 and 3 medium, 4 and 6 large.
            if ((enemy = this.stage.spriteGrid[5][i]).scratchShorts[3] <= 0) {
                switch (enemy.variant) {
                    case 0:
                        spawnBurst(enemy.fixedX, enemy.fixedY, 1);
                        break;
                    case 1:
                        spawnBurst(enemy.fixedX, enemy.fixedY, 0);
                        break;
                    case 2:
                        spawnBurst(enemy.fixedX, enemy.fixedY, 0);
                        break;
                    case 3:
                        spawnBurst(enemy.fixedX, enemy.fixedY, 1);
                        break;
                    case 4:
                        spawnBurst(enemy.fixedX, enemy.fixedY, 2);
                        break;
                    case 5:
                        spawnBurst(enemy.fixedX, enemy.fixedY, 0);
                        break;
                    case 6:
                        spawnBurst(enemy.fixedX, enemy.fixedY, 2);
                        break;
                    default:
                        break;
                }
                if (this.enemyCount > 0) {
                    this.enemyCount--;
                }
                // A carrier's death places the pickup at a random free cell, not where the enemy
                // died.
                if (enemy.scratchBytes[0] == 1) {
                    respawnPickup();
                }
                this.stage.removeSprite(5, enemy);
            } else if (enemy.scratchShorts[0] == 1) {
                // Entering: drive down until fully on the map, then free the lane.
                applyFriction(enemy);
                enemy.resetSequence();
                if (isInsideBounds(enemy)) {
                    enemy.scratchShorts[0] = 0;
                    enemy.scratchShorts[4] = 0;
                    if (enemy.screenX < this.stage.renderer.viewWidth >> 1) {
                        this.leftPending = true;
                    } else if (enemy.screenX > this.stage.renderer.viewWidth >> 1) {
                        this.rightPending = true;
                    } else {
                        this.centerPending = true;
                    }
                }
            } else {
                // Stuck since last tick: pick a new action now.
                if (enemy.savedX == enemy.fixedX && enemy.savedY == enemy.fixedY &&
                        enemy.scratchShorts[1] != 5 && enemy.variant != 4) {
                    enemy.scratchShorts[2] = 0;
                }
                if (enemy.scratchShorts[2] <= 0) {
                    // Each action lasts 5 to 10 ticks.
                    enemy.scratchShorts[2] = (short) GameUtil.random(5, 10);
                    // Weighted roll: lower enemies prefer up, enemies on one side prefer the other side.
                    int upWeight = enemy.screenY / this.stage.tileHeight * 2;
                    int downWeight = 96 - enemy.screenY / this.stage.tileHeight * 4;
                    int rightWeight = enemy.screenX / this.stage.tileWidth > 6 ? 16 : 48;
                    int leftWeight = enemy.screenX / this.stage.tileWidth > 6 ? 48 : 16;
                    int total;
                    int fireWeight = (total = (upWeight + downWeight + rightWeight + leftWeight) * 5 >> 2) * fireChance / 80;
                    int roll;
                    if ((roll = GameUtil.random(0, total + fireWeight)) < upWeight) {
                        enemy.scratchShorts[1] = 1;
                    } else if (roll < upWeight + rightWeight) {
                        enemy.scratchShorts[1] = 2;
                    } else if (roll < upWeight + rightWeight + downWeight) {
                        enemy.scratchShorts[1] = 3;
                    } else if (roll < upWeight + rightWeight + downWeight + leftWeight) {
                        enemy.scratchShorts[1] = 4;
                    } else if (roll < upWeight + rightWeight + downWeight + leftWeight + fireWeight) {
                        // Fire.
                        enemy.scratchShorts[1] = 5;
                    } else {
                        // Stand still, ready to fire.
                        enemy.scratchShorts[1] = 6;
                        enemy.scratchBytes[1] = 0;
                    }
                }
                // Saved for next tick's stuck test.
                enemy.savedX = enemy.fixedX;
                enemy.savedY = enemy.fixedY;
                // Terrain under the enemy, as for the player.
                int steerFlags = this.stage.getCellTerrain(enemy.screenX / this.stage.tileWidth, enemy.screenY / this.stage.tileHeight);
                switch (enemy.scratchShorts[1]) {
                    case 1:
                        steerSprite(enemy, 0, steerFlags);
                        enemy.resetSequence();
                        break;
                    case 2:
                        steerSprite(enemy, 2, steerFlags);
                        enemy.resetSequence();
                        break;
                    case 3:
                        steerSprite(enemy, 4, steerFlags);
                        enemy.resetSequence();
                        break;
                    case 4:
                        steerSprite(enemy, 6, steerFlags);
                        enemy.resetSequence();
                        break;
                    // Fires its variant's default weapon through shootWeapon while braking.
                    case 5:
                        shootWeapon(enemy, this.defaultWeapon[enemy.variant]);
                        steerSprite(enemy, 10, steerFlags);
                        break;
                    // Standing still brakes and keeps animating.
                    default:
                        steerSprite(enemy, 10, steerFlags);
                        enemy.advanceFrame();
                        break;
                }
                enemy.scratchShorts[2]--;
            }
        }
    }

    /**
     * Calls in the support ship: moves it just below the map and starts its run.
     */
    private void callSupportShip() {
        // Reads the ship from index 0 of layer 7; x stays, y goes 26 pixels below the map, and the
        // upward velocity set by layout moves it in.
        Sprite ship = this.stage.spriteGrid[7][0];
        ship.setPosition(ship.fixedX, this.stage.pixelHeight + 26 << 6);
        this.supportShipActive = true;
    }

    /**
     * Moves the support ship up across the map. While it is in view it drops
     * bombs (variant 25) from its four bay boxes; a bomb explodes when its
     * animation ends and damages enemies in range.
     */
    private void updateSupportShip() {
        if (!this.supportShipActive) {
            return;
        }
        // Moves every tick while active; the run ends once the ship is fully above the map.
        Sprite ship = this.stage.spriteGrid[7][0];
        ship.moveByVelocity();
        if (ship.screenY < -ship.frame.getHeight(0)) {
            this.supportShipActive = false;
        }

        // Bombs explode when their animation ends, giving 30 damage without knockback to every
        // enemy whose box 1 overlaps theirs; the player is not tested.
        for (int i = this.stage.spriteGrid[7].length - 1; i > 0; i--) {
            Sprite bomb;
            if ((bomb = this.stage.spriteGrid[7][i]).variant == 25 && bomb.advanceFrame()) {
                spawnBurst(bomb.fixedX, bomb.fixedY, 1);
                setShakeFrames(3);

                for (int j = this.stage.spriteGrid[5].length - 1; j >= 0; j--) {
                    Sprite victim = this.stage.spriteGrid[5][j];
                    if (TileMap.spritesOverlap(bomb, 1, victim, 1, false)) {
                        applyDamage(victim, bomb.rotation, (short) 30, (short) 0);
                    }
                }
                this.stage.removeSprite(7, bomb);
            }
        }

        // The drop timer is reset to 1 and tested before its decrement, so bombs fall every second
        // tick while the ship is between 6 pixels above and 27 pixels before the bottom of the
        // map; each drop puts one bomb at a random point in each of bay boxes 1 to 4.
        if (ship.scratchShorts[0]-- <= 0 && ship.screenY > -6 &&
                ship.screenY < this.stage.pixelHeight - 27) {
            for (int i = 1; i < 5; i++) {
                Sprite bomb = this.stage.sprites[25].copy();
                int bayLeft = ship.screenX + ship.frame.getX(i);
                int bayRight = bayLeft + ship.frame.getWidth(i) - 1;
                int bayTop = ship.screenY + ship.frame.getY(i);
                int bayBottom = bayTop + ship.frame.getHeight(i) - 1;
                bomb.setPosition(GameUtil.random(bayLeft, bayRight) << 6,
                        GameUtil.random(bayTop, bayBottom) << 6);
                this.stage.addSprite(7, bomb);
            }
            ship.scratchShorts[0] = 1;
            return;
        }
    }

    /**
     * Moves on to the next level (wrapping to 0 after level 83) and switches screen.
     */
    private void advanceLevel() {
        // Levels run 0 to 83; after 83 the number wraps to 0 without being saved to slot 3. The
        // screen switch gets 1 when the level has an epilogue.
        if (levelNumber < 83) {
            levelNumber++;
            Game.setSettingByte(3, levelNumber);
            Game.saveSlots(1);
        } else {
            levelNumber = 0;
        }
        Game.switchScreen(4, hasEpilogue ? 1 : 0);
    }

    /**
     * Retries the level: refills the charge meter and lays the level out again behind an effect.
     */
    private void retryLevel() {
        // Ends any charged burst and fills the charge meter before asking Game for screen 0.
        this.chargingShot = false;
        this.energy = 100;
        Game.queueScreenNow(0);
    }

    /**
     * Steers a sprite: accelerates along the given direction up to the
     * variant's and terrain's top speed and brakes the other axis. Direction
     * 10 (or a turn) only brakes. Then moves it and keeps it on the map.
     *
     * @param sprite        the sprite to steer
     * @param actionIndex   direction 0, 2, 4, 6, or 10 for none
     * @param materialFlags terrain kind under the sprite
     */
    private void steerSprite(Sprite sprite, int actionIndex, int materialFlags) {
        // Example: variant 0 on terrain 0 gets acceleration 128 * 32 >> 6 = 64 and top speed 256,
        // 4 pixels per tick; variant 1 on terrain 3 gets 256 and 160.
        int acceleration = this.baseAcceleration[sprite.variant] * this.moveSpeed[materialFlags] >> 6;
        int maxVelocity = this.baseTopSpeed[sprite.variant] * this.moveScale[materialFlags] >> 6;

        // Acceleration only happens when already facing the direction; a new direction turns and
        // brakes this tick and speeds up from the next.
        if (sprite.rotation == actionIndex) {
            switch (actionIndex) {
                case 0:
                    // The cross axis brakes by one step and snaps to 0 when within one step.
                    if (Math.abs(sprite.velocityX) <= acceleration) {
                        sprite.velocityX = 0;
                    } else if (sprite.velocityX < 0) {
                        sprite.velocityX += acceleration;
                    } else {
                        sprite.velocityX -= acceleration;
                    }
                    // Reversing brakes twice as hard.
                    if (sprite.velocityY > 0) {
                        acceleration *= 2;
                    }
                    // Above the limit, for example after knockback, it slows by one step;
                    // otherwise it adds a step if that stays within the limit, or snaps to the
                    // limit. When the step exceeds the limit, as with variant 1 on terrain 3,
                    // speed jumps straight to 160.
                    if (sprite.velocityY < -maxVelocity) {
                        sprite.velocityY += acceleration;
                    } else if (maxVelocity >= acceleration && Math.abs(sprite.velocityY - acceleration) <= maxVelocity) {
                        sprite.velocityY -= acceleration;
                    } else {
                        sprite.velocityY = -maxVelocity;
                    }
                    // Sequences 0 to 3 match up, right, down and left as in setSpriteDirection.
                    if (sprite.sequenceIndex != 0) {
                        sprite.setSequence(0);
                    }
                    break;
                case 2:
                    if (Math.abs(sprite.velocityY) <= acceleration) {
                        sprite.velocityY = 0;
                    } else if (sprite.velocityY < 0) {
                        sprite.velocityY += acceleration;
                    } else {
                        sprite.velocityY -= acceleration;
                    }
                    if (sprite.velocityX < 0) {
                        acceleration *= 2;
                    }
                    if (sprite.velocityX > maxVelocity) {
                        sprite.velocityX -= acceleration;
                    } else if (maxVelocity >= acceleration && Math.abs(sprite.velocityX + acceleration) <= maxVelocity) {
                        sprite.velocityX += acceleration;
                    } else {
                        sprite.velocityX = maxVelocity;
                    }
                    if (sprite.sequenceIndex != 1) {
                        sprite.setSequence(1);
                    }
                    break;
                case 4:
                    if (Math.abs(sprite.velocityX) <= acceleration) {
                        sprite.velocityX = 0;
                    } else if (sprite.velocityX < 0) {
                        sprite.velocityX += acceleration;
                    } else {
                        sprite.velocityX -= acceleration;
                    }
                    if (sprite.velocityY < 0) {
                        acceleration *= 2;
                    }
                    if (sprite.velocityY > maxVelocity) {
                        sprite.velocityY -= acceleration;
                    } else if (maxVelocity >= acceleration && Math.abs(sprite.velocityY + acceleration) <= maxVelocity) {
                        sprite.velocityY += acceleration;
                    } else {
                        sprite.velocityY = maxVelocity;
                    }
                    if (sprite.sequenceIndex != 2) {
                        sprite.setSequence(2);
                    }
                    break;
                case 6:
                    if (Math.abs(sprite.velocityY) <= acceleration) {
                        sprite.velocityY = 0;
                    } else if (sprite.velocityY < 0) {
                        sprite.velocityY += acceleration;
                    } else {
                        sprite.velocityY -= acceleration;
                    }
                    if (sprite.velocityX > 0) {
                        acceleration *= 2;
                    }
                    if (sprite.velocityX < -maxVelocity) {
                        sprite.velocityX += acceleration;
                    } else if (maxVelocity >= acceleration && Math.abs(sprite.velocityX - acceleration) <= maxVelocity) {
                        sprite.velocityX -= acceleration;
                    } else {
                        sprite.velocityX = -maxVelocity;
                    }
                    if (sprite.sequenceIndex != 3) {
                        sprite.setSequence(3);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Turning or idling: both axes brake by one step.
            if (actionIndex != 10) {
                setSpriteDirection(sprite, actionIndex);
            }
            if (Math.abs(sprite.velocityX) <= acceleration) {
                sprite.velocityX = 0;
            } else if (sprite.velocityX < 0) {
                sprite.velocityX += acceleration;
            } else {
                sprite.velocityX -= acceleration;
            }

            if (Math.abs(sprite.velocityY) <= acceleration) {
                sprite.velocityY = 0;
            } else if (sprite.velocityY < 0) {
                sprite.velocityY += acceleration;
            } else {
                sprite.velocityY -= acceleration;
            }
        }
        // Moves with tankLayers blocking, then keeps the sprite inside the map.
        this.stage.moveSpriteDefault(sprite, tankLayers, false);
        clampToBounds(sprite);
    }

    /**
     * Accelerates a sprite downward (with the plain-terrain limits) and moves
     * it; used while enemies drive onto the map.
     */
    private void applyFriction(Sprite sprite) {
        // Always uses terrain 0 limits and only drives downward. Example for variant 2: step 96
        // and limit 256, giving 96, 192, then 256.
        int acceleration = this.baseAcceleration[sprite.variant] * this.moveSpeed[0] >> 6;
        int maxVelocity = this.baseTopSpeed[sprite.variant] * this.moveScale[0] >> 6;

        if (sprite.velocityY > maxVelocity) {
            sprite.velocityY -= acceleration;
        } else if (maxVelocity >= acceleration && Math.abs(sprite.velocityY + acceleration) <= maxVelocity) {
            sprite.velocityY += acceleration;
        } else {
            sprite.velocityY = maxVelocity;
        }
        this.stage.moveSprite(sprite, this.tankLayers, false, false);
    }

    /**
     * Damages a tank and pushes it along the hit direction. Does nothing
     * while the tank is invulnerable (scratchShorts[4] > 0).
     *
     * @param sprite    the tank hit
     * @param rotation  direction of the hit
     * @param damage    health to subtract
     * @param knockback push strength, divided by the tank's mass
     */
    private void applyDamage(Sprite sprite, int rotation, short damage, short knockback) {
        // Skips entering enemies and the player while invulnerable.
        if (sprite.scratchShorts[4] > 0) {
            return;
        }

        // Pushes along the hit direction; rotation 10, used by barrel blasts, pushes nothing.
        // Example: knockback 40 on mass 5 gives 512, 8 pixels per tick.
        switch (rotation) {
            case 0:
                sprite.velocityY -= (knockback << 6) / massValues[sprite.variant];
                break;
            case 2:
                sprite.velocityX += (knockback << 6) / massValues[sprite.variant];
                break;
            case 4:
                sprite.velocityY += (knockback << 6) / massValues[sprite.variant];
                break;
            case 6:
                sprite.velocityX -= (knockback << 6) / massValues[sprite.variant];
                break;
            default:
                break;
        }
        // Health in scratchShorts[3]; a 60-frame hit timer shows the health bar, and the score
        // grows by 10 for every hit whatever the target.
        sprite.scratchShorts[3] -= damage;
        sprite.scratchInts[0] = 60;
        this.score += 10;

        // Only hits on the player shake the screen and refresh the HUD.
        if (sprite == this.player) {
            setShakeFrames(6);
            this.needsRedraw = true;
        }
    }

    /**
     * Updates barrels (variant 19) and walls (variant 20) on layer 0. A
     * destroyed barrel explodes and damages everything around it; a wall
     * shows more damage as its health drops.
     */
    private void updateObstacles() {
        for (int i = this.stage.spriteGrid[0].length - 1; i >= 0; i--) {
            Sprite object;
            // Undo the hit shove one tick after the hit.
            if ((object = this.stage.spriteGrid[0][i]).scratchInts[0] == 59) {
                object.setPosition(object.savedX, object.savedY);
            }
            switch (object.variant) {
                case 19:
                    // A barrel at no health blasts box 2 with its maximum health (100) as damage
                    // to enemies, the player and other barrels and walls, with no push; a barrel
                    // hit this way explodes when it is reached in a pass.
                    if (object.scratchShorts[1] <= 0) {
                        object.scratchInts[0] = 0;
                        object.advanceFrame();
                        spawnBurst(object.fixedX, object.fixedY, 4);
                        for (int j = this.stage.spriteGrid[5].length - 1; j >= 0; j--) {
                            Sprite target = this.stage.spriteGrid[5][j];
                            if (TileMap.spritesOverlap(object, 2, target, 1, false)) {
                                applyDamage(target, 10, object.scratchShorts[0], (short) 20);
                            }
                        }
                        if (TileMap.spritesOverlap(object, 2, this.player, 1, false)) {
                            applyDamage(this.player, 10, object.scratchShorts[0], (short) 20);
                        }
                        for (int j = this.stage.spriteGrid[0].length - 1; j >= 0; j--) {
                            Sprite other = this.stage.spriteGrid[0][j];
                            if (TileMap.spritesOverlap(object, 2, other, 1, false)) {
                                knockBack(other, object.scratchShorts[0], (byte) 10);
                            }
                        }
                        // Strength 100 beats twice the highest hardness, 80, so every quarter of
                        // kinds 4 to 9 under the blast is removed at once.
                        applyDamageTiles(object, 2, 7, object.scratchShorts[0]);
                        this.stage.removeSprite(0, object);
                    }
                    break;
                case 20:
                    // A wall at no health shows frame 4, hides its bar and stays on layer 0.
                    if (object.scratchShorts[1] <= 0) {
                        object.setSequenceFrame(0, 4);
                        object.scratchInts[0] = 0;
                        break;
                    }
                    // Frame by remaining share: with maximum 100, health 80 shows frame 0, 40
                    // frame 2 and 20 frame 3.
                    if (object.scratchShorts[1] <= object.scratchShorts[0] >> 2) {
                        object.setSequenceFrame(0, 3);
                    } else if (object.scratchShorts[1] <= object.scratchShorts[0] >> 1) {
                        object.setSequenceFrame(0, 2);
                    } else if (object.scratchShorts[1] <= object.scratchShorts[0] * 3 >> 2) {
                        object.setSequenceFrame(0, 1);
                    } else {
                        object.setSequenceFrame(0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Damages a barrel or wall and shoves it one pixel along the hit
     * direction, remembering its position so it can be put back.
     *
     * @param sprite      the object hit
     * @param damageStage health to subtract
     * @param rotation    direction of the hit; other values do not shove
     */
    private static void knockBack(Sprite sprite, short damageStage, byte rotation) {
        // Lowers current health, starts the 60-frame hit timer and saves the position so
        // updateObstacles can undo the shove.
        sprite.scratchShorts[1] -= damageStage;
        sprite.scratchInts[0] = 60;
        sprite.savedX = sprite.fixedX;
        sprite.savedY = sprite.fixedY;
        // 64 units is a one-pixel shove; rotation 10 returns without moving, so the later restore
        // changes nothing.
        switch (rotation) {
            case 0:
                sprite.translate(0, -64);
                break;
            case 2:
                sprite.translate(64, 0);
                break;
            case 4:
                sprite.translate(0, 64);
                break;
            case 6:
                sprite.translate(-64, 0);
                break;
            default:
                return;
        }
    }

    /**
     * Blows up a layer-7 sprite.
     */
    private void destroySprite(Sprite sprite) {
        // Small burst, then removal from layer 7.
        spawnBurst(sprite.fixedX, sprite.fixedY, 0);
        stage.removeSprite(7, sprite);
    }

    /**
     * Pushes a sprite back inside the map.
     *
     * @return true if it had to be moved
     */
    private boolean clampToBounds(Sprite sprite) {
        // Keeps box 0 inside the map; only the corrected axis changes. Example: box x offset -8,
        // width 16 at x 2 gives -6, so x becomes 8 pixels, 512 units.
        int x = sprite.fixedX;
        boolean adjustX = false;
        int y = sprite.fixedY;
        boolean adjustY = false;

        if (sprite.screenX + sprite.frame.getX(0) < 0) {
            x = -sprite.frame.getX(0) << 6;
            adjustX = true;
        } else if (sprite.screenX + sprite.frame.getX(0) + sprite.frame.getWidth(0) > stage.tileWidth * stage.columns) {
            x = stage.tileWidth * stage.columns - sprite.frame.getX(0) - sprite.frame.getWidth(0) << 6;
            adjustX = true;
        }

        if (sprite.screenY + sprite.frame.getY(0) < 0) {
            y = -sprite.frame.getY(0) << 6;
            adjustY = true;
        } else if (sprite.screenY + sprite.frame.getY(0) + sprite.frame.getHeight(0) > stage.tileHeight * stage.rows) {
            y = stage.tileHeight * stage.rows - sprite.frame.getY(0) - sprite.frame.getHeight(0) << 6;
            adjustY = true;
        }

        // Shots use a true result as a hit on the map edge.
        if (!adjustX && !adjustY) {
            return false;
        }

        sprite.setPosition(x, y);
        return true;
    }

    /**
     * Returns true if the sprite lies fully inside the map.
     */
    private boolean isInsideBounds(Sprite sprite) {
        // Same tests as clampToBounds without moving, so an entering enemy only counts as arrived
        // once its whole box is on the map.
        if (sprite.screenX + sprite.frame.getX(0) < 0) {
            return false;
        }
        if (sprite.screenX + sprite.frame.getX(0) + sprite.frame.getWidth(0) > stage.tileWidth * stage.columns) {
            return false;
        }
        if (sprite.screenY + sprite.frame.getY(0) < 0) {
            return false;
        }
        if (sprite.screenY + sprite.frame.getY(0) + sprite.frame.getHeight(0) > stage.tileHeight * stage.rows) {
            return false;
        }
        return true;
    }

    /**
     * Enemy fire: plays the firing animation with recoil, and fires once the
     * fire counter reaches the variant's reload threshold.
     *
     * @param sprite  the firing enemy
     * @param variant weapon type
     */
    private void shootWeapon(Sprite sprite, int variant) {
        int x = sprite.fixedX;
        int y = sprite.fixedY;

        // First call of a volley, counter 0: fire pose for the facing and recoil of a quarter of
        // knockback over mass against the facing. Example: variant 4 with weapon 7 gets (30 << 6)
        // / 15 >> 2 = 32.
        if (sprite.scratchBytes[1] == 0) {
            switch (sprite.rotation) {
                case 0:
                    sprite.setSequenceFrame(4, 0);
                    sprite.velocityY += (knockbackValues[variant] << 6) / massValues[sprite.variant] >> 2;
                    break;
                case 2:
                    sprite.setSequenceFrame(5, 0);
                    sprite.velocityX -= (knockbackValues[variant] << 6) / massValues[sprite.variant] >> 2;
                    break;
                case 4:
                    sprite.setSequenceFrame(6, 0);
                    sprite.velocityY -= (knockbackValues[variant] << 6) / massValues[sprite.variant] >> 2;
                    break;
                case 6:
                    sprite.setSequenceFrame(7, 0);
                    sprite.velocityX += (knockbackValues[variant] << 6) / massValues[sprite.variant] >> 2;
                    break;
                default:
                    break;
            }
        }

        // The counter falls by one per call and the shot leaves exactly when it equals the
        // variant's threshold: variant 4 fires on the fifth call, variant 5 on the third, the rest
        // on the first.
        sprite.scratchBytes[1]--;
        if (sprite.scratchBytes[1] != reloadThreshold[sprite.variant]) {
            sprite.advanceFrame();
            return;
        }

        // Mines are laid at the tank's center, snapped to a tile by fireProjectile; the enemy then
        // switches to standing still.
        if (variant == 9) {
            // Mines are laid at the tank's own position.
            fireProjectile(variant, sprite.rotation, x, y, 0, false);
            sprite.scratchShorts[1] = 6;
            return;
        }
        // Shots leave from the center of the barrel box (box 3).
        switch (sprite.rotation) {
            case 0:
                y = FixedMath.toFixed(sprite.screenY + sprite.frame.getY(3) + (sprite.frame.getHeight(3) >> 1));
                break;
            case 2:
                x = FixedMath.toFixed(sprite.screenX + sprite.frame.getX(3) + (sprite.frame.getWidth(3) >> 1));
                break;
            case 4:
                y = FixedMath.toFixed(sprite.screenY + sprite.frame.getY(3) + (sprite.frame.getHeight(3) >> 1));
                break;
            case 6:
                x = FixedMath.toFixed(sprite.screenX + sprite.frame.getX(3) + (sprite.frame.getWidth(3) >> 1));
                break;
            default:
                break;
        }
        fireProjectile(variant, sprite.rotation, x, y, 0, false);
        sprite.scratchShorts[1] = 6;
    }

    /**
     * Fires the given weapon in all four directions from a sprite, using up
     * one ammo (or falling back to the default weapon), and plays the firing
     * animation.
     */
    private void fireWeapon(Sprite sprite, int type) {
        int x = sprite.fixedX;
        int y = sprite.fixedY;
        // Half the sprite's width in fixed units: a 24-pixel sprite gives 768, 12 pixels out from
        // the center.
        int offset = sprite.frame.getWidth(0) << 5;

        fireProjectile(type, 0, x, y - offset, 0, true);
        fireProjectile(type, 2, x + offset, y, 0, true);
        fireProjectile(type, 4, x, y + offset, 0, true);
        fireProjectile(type, 6, x - offset, y, 0, true);

        // One ammo per four-shot volley; at 0 the volley still used the current weapon and the
        // default takes over afterwards.
        if (ammo > 0) {
            ammo--;
            this.needsRedraw = true;
        } else {
            this.weaponType = this.defaultWeapon[this.player.variant];
        }

        // Fire pose only; this path has no recoil.
        switch (sprite.rotation) {
            case 0:
                sprite.setSequenceFrame(4, 0);
                break;
            case 2:
                sprite.setSequenceFrame(5, 0);
                break;
            case 4:
                sprite.setSequenceFrame(6, 0);
                break;
            case 6:
                sprite.setSequenceFrame(7, 0);
                break;
            default:
                return;
        }
    }

    /**
     * Player fire. In charged mode, fires a spread shot every tick (four ways
     * while the power-up lasts); otherwise plays the firing animation with
     * recoil and fires once the fire counter reaches the reload threshold.
     */
    private void playerAttack() {
        int shotX = this.player.fixedX;
        int shotY = this.player.fixedY;
        // Every call takes 10 charge when at least 10 remain, including each tick of a charged
        // burst.
        if (this.energy >= 10) {
            this.energy -= 10;
            this.needsRedraw = true;
        }
        if (this.chargingShot) {
            // Cancels the per-tick decrement in updatePlayer, so invulnerability holds during the
            // burst.
            this.player.scratchShorts[4]++;
            // Tested before the decrement, so 30 lasts 31 calls; with four-way fire it is
            // decremented twice per call and runs out in about half the time.
            if (this.chargeTime-- <= 0) {
                this.chargingShot = false;
            }
            switch (this.player.rotation) {
                case 0:
                    this.player.setSequence(4);
                    break;
                case 2:
                    this.player.setSequence(5);
                    break;
                case 4:
                    this.player.setSequence(6);
                    break;
                case 6:
                    this.player.setSequence(7);
                    break;
                default:
                    break;
            }
            this.player.resetSequence();
            if (this.specialTimer > 0) {
                if (this.chargeTime-- <= 0) {
                    this.chargingShot = false;
                }
                int offset = this.player.frame.getWidth(0) << 5;
                // Random drift of up to 64 units, one pixel per tick, sideways on each shot.
                fireProjectile(this.weaponType, 0, shotX, shotY - offset, GameUtil.random(-64, 64), true);
                fireProjectile(this.weaponType, 2, shotX + offset, shotY, GameUtil.random(-64, 64), true);
                fireProjectile(this.weaponType, 4, shotX, shotY + offset, GameUtil.random(-64, 64), true);
                fireProjectile(this.weaponType, 6, shotX - offset, shotY, GameUtil.random(-64, 64), true);
            } else {
                switch (this.player.rotation) {
                    case 0:
                        shotY = FixedMath.toFixed(this.player.screenY + this.player.frame.getY(3) + (this.player.frame.getHeight(3) >> 1));
                        break;
                    case 2:
                        shotX = FixedMath.toFixed(this.player.screenX + this.player.frame.getX(3) + (this.player.frame.getWidth(3) >> 1));
                        break;
                    case 4:
                        shotY = FixedMath.toFixed(this.player.screenY + this.player.frame.getY(3) + (this.player.frame.getHeight(3) >> 1));
                        break;
                    case 6:
                        shotX = FixedMath.toFixed(this.player.screenX + this.player.frame.getX(3) + (this.player.frame.getWidth(3) >> 1));
                        break;
                    default:
                        break;
                }
                fireProjectile(this.weaponType, this.player.rotation, shotX, shotY, GameUtil.random(-64, 64), true);
            }
            // Ammo falls after each burst shot; once it is 0 the default weapon is used from the
            // next call.
            if (this.ammo > 0) {
                this.ammo--;
                this.needsRedraw = true;
                return;
            }
            this.weaponType = this.defaultWeapon[this.player.variant];
            return;
        }
        // Normal shot, as in shootWeapon: the first call sets the pose and recoil. Example:
        // variant 0 with weapon 1 gets 213 >> 2 = 53.
        if (this.player.scratchBytes[1] == 0) {
            switch (this.player.rotation) {
                case 0:
                    this.player.setSequenceFrame(4, 0);
                    this.player.velocityY += (knockbackValues[this.weaponType] << 6) / massValues[this.player.variant] >> 2;
                    break;
                case 2:
                    this.player.setSequenceFrame(5, 0);
                    this.player.velocityX -= (knockbackValues[this.weaponType] << 6) / massValues[this.player.variant] >> 2;
                    break;
                case 4:
                    this.player.setSequenceFrame(6, 0);
                    this.player.velocityY -= (knockbackValues[this.weaponType] << 6) / massValues[this.player.variant] >> 2;
                    break;
                case 6:
                    this.player.setSequenceFrame(7, 0);
                    this.player.velocityX += (knockbackValues[this.weaponType] << 6) / massValues[this.player.variant] >> 2;
                    break;
                default:
                    break;
            }
        }
        this.player.scratchBytes[1]--;
        // Variant 0's threshold of -1 means the shot leaves on the first call.
        if (this.player.scratchBytes[1] != reloadThreshold[this.player.variant]) {
            this.player.advanceFrame();
            return;
        }
        switch (this.player.rotation) {
            case 0:
                shotY = FixedMath.toFixed(this.player.screenY + this.player.frame.getY(3) + (this.player.frame.getHeight(3) >> 1));
                break;
            case 2:
                shotX = FixedMath.toFixed(this.player.screenX + this.player.frame.getX(3) + (this.player.frame.getWidth(3) >> 1));
                break;
            case 4:
                shotY = FixedMath.toFixed(this.player.screenY + this.player.frame.getY(3) + (this.player.frame.getHeight(3) >> 1));
                break;
            case 6:
                shotX = FixedMath.toFixed(this.player.screenX + this.player.frame.getX(3) + (this.player.frame.getWidth(3) >> 1));
                break;
            default:
                break;
        }
        // Ammo is taken before the shot, so when it has run out the weapon reverts first and this
        // shot already uses the default.
        if (this.ammo > 0) {
            this.ammo--;
            this.needsRedraw = true;
        } else {
            this.weaponType = this.defaultWeapon[this.player.variant];
        }
        fireProjectile(this.weaponType, this.player.rotation, shotX, shotY, 0, true);
    }

    /**
     * Requests a screen shake; a longer running shake is kept.
     *
     * @param frames number of frames to shake
     */
    private void setShakeFrames(int frames) {
        // Example: with 20 frames left, a request for 6 keeps 20.
        this.shakeFrames = this.shakeFrames > frames ? this.shakeFrames : frames;
    }

    /**
     * Switches the weather effect and allocates its particle arrays.
     *
     * @param mode 1 rain, 2 snow, anything else none
     */
    private void setEffectMode(byte mode) {
        // Arrays are dropped first; any mode other than 1 or 2 leaves them null, and only mode 0
        // makes updateWeather return early.
        this.effectMode = mode;
        this.effectSlots = null;
        this.effectX = null;
        this.effectY = null;

        switch (this.effectMode) {
            case 1:
                this.effectTimer = 0;
                // Rain: 10 slots, a spawn attempt every tick.
                this.effectSlots = new short[10];
                break;
            case 2:
                // Snow: 40 slots, first flake on the fourth tick.
                this.effectTimer = 3;
                this.effectSlots = new short[40];
                break;
            default:
                this.effectTimer = 0;
                break;
        }

        // -1 marks free for snow; rain needs below -6, which updateWeather reaches after six more
        // ticks.
        if (this.effectSlots != null) {
            // -1 marks a free slot.
            for (int i = this.effectSlots.length - 1; i >= 0; i--) {
                this.effectSlots[i] = -1;
            }
            this.effectX = new short[this.effectSlots.length];
            this.effectY = new short[this.effectSlots.length];
            return;
        }
    }

    /**
     * Starts one rain drop in a free slot at a random position above the view.
     */
    private void spawnRainDrop() {
        for (int i = this.effectSlots.length - 1; i >= 0; i--) {
            // A rain slot is free once its splash has finished.
            if (this.effectSlots[i] < -6) {
                // Fall steps of 12 pixels, so the drop lands at a random height; a 208-pixel map
                // allows up to 17 steps.
                this.effectSlots[i] = (short) (GameUtil.random(1, this.stage.pixelHeight - 1) / 12);
                // x in screen coordinates, with 10 spare pixels on the right because drops drift 4
                // pixels left per step.
                this.effectX[i] = (short) (GameUtil.random(0, this.stage.pixelWidth + 10) -
                        this.stage.renderer.scrollX + this.stage.renderer.drawX);
                this.effectY[i] = (short) GameUtil.random(-24, -36);
                // One drop per call.
                return;
            }
        }
    }

    /**
     * Starts one snowflake in a free slot; its size (1, 2 or 4) is also its
     * falling speed.
     */
    private void spawnSnowflake() {
        // Value 7 gives size 4, values 2, 8 and 13 size 2, anything else size 1, so most flakes
        // are small.
        int i = GameUtil.random(0, 14);
        int appearance;
        if (i == 7) {
            appearance = 4;
        } else if (i != 2 && i != 8 && i != 13) {
            appearance = 1;
        } else {
            appearance = 2;
        }

        for (int j = this.effectSlots.length - 1; j >= 0; j--) {
            // A free slot gets y 0, the top of the map.
            if (this.effectSlots[j] < 0) {
                this.effectSlots[j] = 0;
                this.effectX[j] = (short) (GameUtil.random(0, this.stage.pixelWidth - 1) -
                        this.stage.renderer.scrollX + this.stage.renderer.drawX);
                // Size doubles as fall speed.
                this.effectY[j] = (short) appearance;
                return;
            }
        }
    }

    /**
     * Advances the weather particles by one tick and starts new ones.
     */
    private void updateWeather() {
        if (this.effectMode == 0) {
            return;
        }

        switch (this.effectMode) {
            case 1:
                if (this.effectTimer-- <= 0) {
                    spawnRainDrop();
                    this.effectTimer = 0;
                }

                // Positive counters fall; from 0 down to -6 the drop shows as a splash.
                for (int i = this.effectSlots.length - 1; i >= 0; i--) {
                    // Every slot is decremented every tick; a drop moves 12 down and 4 left while
                    // the new value is above 0. Example: counter 3 moves on two ticks, stops at 0,
                    // then splashes down to -6.
                    if (this.effectSlots[i]-- >= -6 && this.effectSlots[i] > 0) {
                        this.effectX[i] -= 4;
                        this.effectY[i] += 12;
                    }
                }
                return;
            case 2:
                if (this.effectTimer-- <= 0) {
                    spawnSnowflake();
                    this.effectTimer = 2;
                }

                for (int j = this.effectSlots.length - 1; j >= 0; j--) {
                    // Flakes fall by their size each tick and are freed as -3 once below the map.
                    if (this.effectSlots[j] >= 0) {
                        this.effectSlots[j] += this.effectY[j];
                        if (this.effectSlots[j] > this.stage.pixelHeight) {
                            this.effectSlots[j] = -3;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the battle: screen shake, map, health bars, weather, HUD, the
     * dialog or pause overlay, and the end-of-level overlay.
     *
     * @param g the graphics context to draw into
     */
    public final void paint(Graphics g) {
        if (this.shakeFrames > 0) {
            int dx;
            int dy;
            // Pick an offset that does not continue in the same direction on both axes.
            do {
                dx = GameUtil.random(-3, 3);
                dy = GameUtil.random(-3, 3);
            } while (dx * shakeX > 0 && dy * shakeY > 0);

            // Moves by the difference, so the renderer's net offset equals the new (dx, dy).
            // Example: from (2, -1) to (-3, 0) moves by (-5, 1).
            this.stage.renderer.move(dx - shakeX, dy - shakeY);

            shakeX = dx;
            shakeY = dy;
            shakeFrames--;
        } else if (shakeX != 0 || shakeY != 0) {
            this.stage.renderer.move(-shakeX, -shakeY);

            shakeX = 0;
            shakeY = 0;
        }

        // Clip to the map area, centered as in layout.
        g.setClip(this.panelX + (this.panelWidth - this.stage.pixelWidth >> 1),
                this.panelY, this.stage.pixelWidth, this.stage.renderer.viewHeight);
        this.stage.draw(g);
        // Bars appear for enemies, the player, the companion and barrels and walls, each only
        // while its hit timer is positive; drawing counts that timer down.
        for (int i = this.stage.spriteGrid[5].length - 1; i >= 0; i--) {
            Sprite block = this.stage.spriteGrid[5][i];
            drawHealthBar(g, block, block.scratchShorts[3], this.maxHealth[block.variant]);
        }

        // Outline the player while invulnerable.
        this.player.outlineEnabled = this.player.scratchShorts[4] > 0;
        drawHealthBar(g, this.player, this.player.scratchShorts[3], this.maxHealth[this.player.variant]);

        drawHealthBar(g, this.companion, this.companion.scratchShorts[0], this.partnerMaxHealth);
        for (int i = this.stage.spriteGrid[0].length - 1; i >= 0; i--) {
            Sprite debris = this.stage.spriteGrid[0][i];
            drawHealthBar(g, debris, debris.scratchShorts[1], debris.scratchShorts[0]);
        }
        switch (this.effectMode) {
            case 1:
                for (int j = this.effectSlots.length - 1; j >= 0; j--) {
                    if (this.effectSlots[j] >= -6) {
                        if (this.effectSlots[j] >= 0) {
                            // Falling drop.
                            short rainX = this.effectX[j];
                            short rainY = this.effectY[j];
                            // White streak with the same 1 to 3 slope as the drop's motion of 4
                            // left per 12 down.
                            GameUtil.drawLine(g, rainX, rainY, rainX - 15, rainY + 45, -1);
                        } else {
                            // Growing splash.
                            int ripplePx = this.effectX[j];
                            int rippleDepth = this.effectY[j];
                            ripplePx -= 15;
                            rippleDepth += 45;
                            GameUtil.drawArc(g, ripplePx, rippleDepth,
                                    -this.effectSlots[j] << 1, -this.effectSlots[j],
                                    0, 360, -1);
                        }
                    }
                }
                break;
            case 2:
                for (int k = this.effectSlots.length - 1; k >= 0; k--) {
                    short snowX = this.effectX[k];
                    // Snow y is converted from map to screen; x was stored in screen coordinates.
                    int snowY = this.effectSlots[k] - this.stage.renderer.scrollY + this.stage.renderer.drawY;
                    if (this.effectY[k] == 4) {
                        GameUtil.fillArc(g, snowX, snowY, this.effectY[k],
                                this.effectY[k], 0, 360, -1);
                    } else {
                        GameUtil.fillRect(g, snowX, snowY, this.effectY[k],
                                this.effectY[k], -1);
                    }
                }
                break;
            default:
                break;
        }
        // Clip widened to the whole panel for the HUD and overlays.
        g.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        drawHud(g);
        if (Game.menuTable != null) {
            // Dialog band across the panel.
            int trimRect = this.spriteSheet.imageHeight(3) * 2 / 3;
            GameUtil.fillRect(g, this.panelX, Game.menuCenterY - trimRect,
                    this.panelWidth, trimRect << 1, -1123650);
            GameUtil.drawLine(g, this.panelX, Game.menuCenterY - trimRect - 1, this.panelX + this.panelWidth,
                    Game.menuCenterY - trimRect - 1, 0xFF000000);
            GameUtil.drawLine(g, this.panelX, Game.menuCenterY + trimRect, this.panelX + this.panelWidth,
                    Game.menuCenterY + trimRect, 0xFF000000);
            Game.drawMenu(g);
        } else if (GameUtil.paused) {
            // Pause overlay and the resume button.
            this.spriteSheet.drawSpriteRegion(g, 8, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0, 3);
            this.menuSheet.drawSprite(g, 0, this.hudRightRect[0], this.hudRightRect[1]);
            return;
        }
        switch (this.gameState) {
            case 1:
                return;
            case 2:
                // Level cleared: black bars close in, then the message and buttons.
                GameUtil.fillRect(g, this.panelX, this.panelY, this.panelWidth, this.transitionY, 0xFF000000);
                GameUtil.fillRect(g, this.panelX, this.panelY + this.panelHeight - this.transitionY, this.panelWidth, this.transitionY, 0xFF000000);
                if (this.countdown <= 0) {
                    this.spriteSheet.drawSpriteRegion(g, 3, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0, 3);
                    if (this.transitionY + this.spriteSheet.imageHeight(3) < this.panelHeight / 2) {
                        this.transitionY += 5;
                        return;
                    }
                    // The message is drawn at the top edge of the lower bar.
                    this.messageBox.paint(g, this.panelX, this.panelY + this.panelHeight - this.transitionY);
                    this.menuSheet.drawSpriteRegion(g, 3, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0, 36);
                    this.menuSheet.drawSpriteRegion(g, 2, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0, 40);
                }
                return;
            case 3:
                // Defeat: black bars close in, then the buttons.
                GameUtil.fillRect(g, this.panelX, this.panelY, this.panelWidth, this.transitionY, 0xFF000000);
                GameUtil.fillRect(g, this.panelX, this.panelY + this.panelHeight - this.transitionY, this.panelWidth, this.transitionY, 0xFF000000);
                if (this.countdown <= 0) {
                    // Defeat uses overlay image 7 and buttons 1 and 2.
                    this.spriteSheet.drawSpriteRegion(g, 7, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0, 3);
                    if (this.transitionY + this.spriteSheet.imageHeight(3) < this.panelHeight / 2) {
                        this.transitionY += 5;
                        return;
                    }
                    this.menuSheet.drawSpriteRegion(g, 1, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0, 36);
                    this.menuSheet.drawSpriteRegion(g, 2, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 0, 40);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws a 30-pixel health bar (yellow left, red right) above a sprite for
     * a while after it was hit.
     */
    private void drawHealthBar(Graphics graphics, Sprite sprite, short currentHealth, short maxHealth) {
        // The bar shows for 60 painted frames after a hit.
        if (sprite.scratchInts[0] <= 0) {
            return;
        }
        sprite.scratchInts[0]--;

        // Centers the 30-pixel bar over box 0 and places it above the sprite, 4 pixels high.
        int barX = sprite.screenX + sprite.frame.getX(0) + sprite.frame.getWidth(0) / 2 -
                this.stage.renderer.scrollX + this.stage.renderer.drawX - 15;
        int barY = sprite.screenY - this.stage.renderer.scrollY + this.stage.renderer.drawY -
                sprite.frame.getHeight(0) / 2 - 4;

        // Negative health draws an empty bar.
        if (currentHealth <= 0) {
            currentHealth = 0;
        }
        // Example: 35 of 70 gives 15 yellow and 15 red pixels.
        int barWidth = currentHealth * 30 / maxHealth;

        GameUtil.fillRect(graphics, barX, barY, barWidth, 4, -256);
        GameUtil.fillRect(graphics, barX + barWidth, barY,
                30 - barWidth, 4, -65536);
    }

    /**
     * Draws the HUD below the map (redrawing its back buffer when needed),
     * the menu button, and the side borders.
     */
    private void drawHud(Graphics g) {
        Graphics bg;
        int healthWidth;

        // Rebuilt only when flagged; otherwise the cached image is drawn.
        if (this.needsRedraw) {
            bg = this.backBuffer.getGraphics();
            // Background image 1, frame image 10, and image 5 as the charge icon while charged
            // fire is armed or running.
            this.spriteSheet.drawSpriteRegion(bg, 1, 0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight(), 0, 17);
            this.spriteSheet.drawSprite(bg, 10, this.hudX, this.hudY);
            if (this.chargingShot) {
                this.spriteSheet.drawSprite(bg, 5, this.hudX + 113, this.hudY + 23);
            }

            // Player and companion health bars.
            healthWidth = this.player.scratchShorts[3] * 40 / this.maxHealth[this.player.variant];
            GameUtil.drawRegion(bg, this.spriteSheet.images[0], 0, 0, healthWidth, 8,
                    this.hudX + 48, this.hudY + 14);
            healthWidth = this.companion.scratchShorts[0] * 40 / this.partnerMaxHealth;
            GameUtil.drawRegion(bg, this.spriteSheet.images[2], 0, 0, healthWidth, 8,
                    this.hudX + 48, this.hudY + 48);

            // Charge meter, filling upward.
            healthWidth = this.energy * 20 / 100 - 1;
            GameUtil.drawRegion(bg, this.spriteSheet.images[4], 0, 19 - healthWidth, 5, healthWidth,
                    this.hudX + 133, this.hudY + 41 - healthWidth);

            // Ammo counter.
            GameUtil.drawDigits(bg, digits, '0', 1, new StringBuffer().append(this.ammo).toString(),
                    this.hudX + 153, this.hudY + 30, 17, 10, 3);

            // Enemies still to be spawned.
            GameUtil.drawDigits(bg, digits, '0', 1,
                    new StringBuffer().append(this.stage.spawnList.length - this.spawnIndex).toString(),
                    this.hudX + 193, this.hudY + 36, 27, 14, 3);
            this.needsRedraw = false;
        }
        // Blitted directly under the map view.
        GameUtil.drawImage(g, this.backBuffer, this.panelX, this.panelY + this.stage.renderer.viewHeight, 0);

        // The menu button is hidden while the pause overlay shows the resume button.
        if (!GameUtil.paused) {
            this.spriteSheet.drawSprite(g, 6, this.panelX + this.panelOffset,
                    this.panelY + this.panelHeight - this.spriteSheet.imageHeight(6) - 1);
        }
        if (this.panelWidth > this.stage.renderer.viewWidth && this.gameState == 1) {
            GameUtil.drawImage(g, this.bannerImage, this.panelX, this.panelY, 0);
            GameUtil.drawImage(g, this.bannerImage,
                    this.panelX + this.panelWidth - this.bannerImage.getWidth(), this.panelY, 2);
        }
    }

    /**
     * Returns true when the current touch lies inside the rectangle {x, y, w, h}.
     */
    private static boolean boundsHit(short[] rect) {
        // Delegates to Game.isTapped with the rectangle's x, y, width and height.
        return Game.isTapped(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Turns the current touch into a direction (1 up, 2 down, 3 left,
     * 4 right), 5 for a tap on the player, or 6 for a tap on the player or
     * the charge icon while charged fire is active.
     *
     * @return true if the screen is touched
     */
    private boolean updateTouchDirection() {
        // Game.frameX and frameY give the touch point while the touch key mask is held.
        if (Game.isHeldOrPressed(134217728)) {
            int touchX = Game.frameX;
            int touchY = Game.frameY;

            // Player position on screen.
            int playerX = this.player.screenX - this.stage.renderer.scrollX + this.stage.renderer.drawX;
            int playerY = this.player.screenY - this.stage.renderer.scrollY + this.stage.renderer.drawY;

            if (this.playerBounds == null) {
                this.playerBounds = new short[]{(short) (playerX - this.player.frame.getWidth(0) / 2 - 2),
                        (short) (playerY - this.player.frame.getHeight(0) / 2 - 2),
                        (short) (this.player.frame.getWidth(0) + 4), (short) (this.player.frame.getHeight(0) + 4)};
            } else {
                this.playerBounds[0] = (short) (playerX - this.player.frame.getWidth(0) / 2 - 2);
                this.playerBounds[1] = (short) (playerY - this.player.frame.getHeight(0) / 2 - 2);
            }

            if (this.hudBounds == null) {
                this.hudBounds = new short[]{(short) (this.panelX + this.hudX + 113),
                        (short) (this.panelY + this.hudY + 23 + this.stage.renderer.viewHeight), 16, 17};
            }

            // While charged fire is armed or running, a tap on the player or the charge icon gives
            // code 6, which starts or stops the burst.
            if (this.chargingShot && (boundsHit(this.hudBounds) || boundsHit(this.playerBounds))) {
                this.touchDirection = 6;
                return true;
            }

            // Taps within 7 pixels of the player count as fire.
            int dx = touchX - playerX;
            int dy = touchY - playerY;
            if (Math.abs(dx) <= 7 && Math.abs(dy) <= 7) {
                this.touchDirection = 5;
            } else if (Math.abs(dx) > Math.abs(dy)) {
                this.touchDirection = dx > 0 ? (byte) 4 : (byte) 3;
            } else {
                this.touchDirection = dy > 0 ? (byte) 2 : (byte) 1;
            }
            return true;
        }
        // No touch resets the code so touch steering and firing stop.
        this.touchDirection = 0;
        return false;
    }
}
