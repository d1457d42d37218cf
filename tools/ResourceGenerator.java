import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource file the game reads into the directory named by the only argument
 * (the build runs: java tools/ResourceGenerator.java target/classes).
 *
 * A pack is a big-endian unsigned short N, N big-endian ints (the absolute offset of each
 * entry), then the entries. Images are flat-colour PNG placeholders at the sizes the layout
 * code uses; texts are UTF-8. The output is the same on every run.
 */
public final class ResourceGenerator {

	static File outDir;

	public static void main(String[] args) throws IOException {
		outDir = new File(args[0]);
		outDir.mkdirs();
		writeScreens();
		writeSounds();
		writeWorld();
	}

	// ------------------------------------------------------------------ bytes and files

	/** A byte buffer with big-endian writers. */
	static final class Buf extends ByteArrayOutputStream {
		Buf b(int... v) { for (int x : v) write(x); return this; }
		Buf s(int v) { return b(v >> 8, v); }
		Buf i(int v) { return b(v >> 24, v >> 16, v >> 8, v); }
		Buf a(byte[] d) { write(d, 0, d.length); return this; }
		Buf a(String ascii) { return a(ascii.getBytes(StandardCharsets.US_ASCII)); }
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(outDir, name.substring(1)))) {
			f.write(data);
		}
	}

	static byte[] pack(List<byte[]> entries) {
		Buf b = new Buf().s(entries.size());
		int offset = 2 + 4 * entries.size();
		for (byte[] e : entries) {
			b.i(offset);
			offset += e.length;
		}
		for (byte[] e : entries) b.a(e);
		return b.toByteArray();
	}

	static void writePack(String name, byte[]... entries) throws IOException {
		write(name, pack(Arrays.asList(entries)));
	}

	static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A w x h PNG of one colour; 0xRRGGBB is opaque, 0xAARRGGBB with AA > 0 translucent. */
	static byte[] png(int w, int h, int argb) {
		int alpha = argb >>> 24 == 0 ? 255 : argb >>> 24;
		byte[] raw = new byte[h * (1 + 4 * w)];
		for (int p = 0, y = 0; y < h; y++) {
			raw[p++] = 0; // filter: none
			for (int x = 0; x < w; x++) {
				raw[p++] = (byte) (argb >> 16);
				raw[p++] = (byte) (argb >> 8);
				raw[p++] = (byte) argb;
				raw[p++] = (byte) alpha;
			}
		}
		Deflater z = new Deflater(9);
		z.setInput(raw);
		z.finish();
		byte[] packed = new byte[raw.length + 64];
		int n = z.deflate(packed);
		z.end();
		Buf b = new Buf().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
		chunk(b, "IHDR", new Buf().i(w).i(h).b(8, 6, 0, 0, 0).toByteArray()); // 8-bit RGBA
		chunk(b, "IDAT", Arrays.copyOf(packed, n));
		chunk(b, "IEND", new byte[0]);
		return b.toByteArray();
	}

	static void chunk(Buf b, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		b.i(data.length).a(type).a(data).i((int) crc.getValue());
	}

	/** Ten digit images, 0-9, told apart by the resistor colour code. */
	static byte[][] digits(int w, int h) {
		int[] colour = {0x505050, 0x8B4513, 0xE02020, 0xFF8C00, 0xFFE000,
				0x20B020, 0x2060FF, 0x9040D0, 0xA0A0A0, 0xFFFFFF};
		byte[][] d = new byte[10][];
		for (int k = 0; k < 10; k++) d[k] = png(w, h, colour[k]);
		return d;
	}

	static byte[][] concat(byte[][] a, byte[]... b) {
		byte[][] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// ------------------------------------------------------------------ screens

	static void writeScreens() throws IOException {
		// LogoScreen: logos, the about text, then R, G, B of each logo's background
		writePack("/logo.pak",
				png(120, 60, 0xC03030),
				png(100, 100, 0x3060C0),
				text("坦克大战\n版本 1.0\n\n驾驶新型坦克，保护友军，\n消灭来犯的帝国军。"),
				new byte[] {(byte) 255, (byte) 255, (byte) 255, 0, 0, 0});

		// CoverScreen: background, blinking prompt, bottom overlay, lines of text
		writePack("/cover.pak",
				png(240, 320, 0x2A3A2A),
				png(120, 16, 0xE0C040),
				png(240, 40, 0x405060),
				text("坦克大战\n按任意键继续"));

		// Game.loadResources: the load bar and its fill
		writePack("/load.pak", png(8, 8, 0x404040), png(8, 6, 0x40C040));

		// menu.pak: 0-12 menu items (0 back, 1 quit battle, 2 exit, 3 start, 4 help, 5 about,
		// 6 volume, 7-10 volume off..100, 11-12 settings), 13 select, 14 back, 15 arrow,
		// 16-18 level box ends and panel, 19 next level, 20 ok, 21 menu/resume, 22 retry,
		// 23 unlocked mark, 24-33 digits, 34 help text
		int[] item = {0x707070, 0xA05050, 0xC03030, 0x30A030, 0x3070C0, 0x7050B0, 0xC0A030,
				0x604020, 0x806030, 0xA08040, 0xC0A050, 0x508080, 0x406060};
		List<byte[]> menu = new ArrayList<>();
		for (int c : item) menu.add(png(96, 16, c));
		menu.addAll(Arrays.asList(
				png(40, 20, 0x30A030), png(40, 20, 0xC03030), png(8, 16, 0xE0E0E0),
				png(10, 22, 0x8090B0), png(10, 22, 0x8090B0), png(200, 120, 0x203050),
				png(40, 20, 0x3080C0), png(40, 20, 0x30A030), png(40, 20, 0xC0A030),
				png(40, 20, 0xD07030), png(100, 50, 0xC8A030)));
		menu.addAll(Arrays.asList(digits(10, 16)));
		menu.add(text("操作说明\n"
				+ "方向键或2、4、6、8键：移动坦克\n"
				+ "5键或确认键：开火\n"
				+ "左软键：菜单\n"
				+ "右软键：暂停/返回\n"
				+ "能量槽充满后自动连射，再按开火键可停止。\n"
				+ "击毁黄框敌军会掉落道具。\n"
				+ "保护身后的友军，消灭全部敌军即可过关。"));
		write("/menu.pak", pack(menu));

		// StoryScreen: background, dialogue box, portraits of speaker 0 and speaker 1
		writePack("/EV.pak",
				png(240, 320, 0x1C2430), png(240, 42, 0x30405A),
				png(72, 96, 0x4A7A4A), png(72, 96, 0x9A5A7A));

		// BattleScreen: 0-10 bars, HUD and banners, 11-20 HUD digits, 21 text
		writePack("/main.pak", concat(new byte[][] {
				png(40, 8, 0x40D040),       // 0 player health bar
				png(240, 112, 0x202830),    // 1 HUD background
				png(40, 8, 0x4080F0),       // 2 companion health bar
				png(200, 40, 0x30A050),     // 3 level cleared banner
				png(5, 20, 0xF0D020),       // 4 charge meter
				png(16, 17, 0xFF8020),      // 5 charged fire icon
				png(40, 20, 0x3080C0),      // 6 menu button
				png(200, 40, 0xA03030),     // 7 defeat banner
				png(240, 320, 0x80000000),  // 8 pause overlay, translucent
				png(16, 16, 0x303030),      // 9 side border piece
				png(240, 106, 0x34404C)},   // 10 HUD frame
				concat(digits(7, 10), text("生命\n友军\n能量\n弹药\n敌军"))));
	}

	// ------------------------------------------------------------------ sounds

	static void writeSounds() throws IOException {
		// 0 explosion, 1 cover music (loops), 2 a short beep; all MIDI, since MicroEmulator's
		// WAV player has no VolumeControl, which SoundPlayer.setVolume uses
		writePack("/sound.pak", midi(40, 33, 28), midi(60, 64, 67, 72, 67, 64, 60, 55), midi(84));
	}

	/** A one-track MIDI file playing the notes one after another, an eighth note each. */
	static byte[] midi(int... notes) {
		Buf t = new Buf().b(0, 0xC0, 80); // program: square lead
		for (int n : notes) t.b(0, 0x90, n, 100, 48, 0x80, n, 0);
		t.b(0, 0xFF, 0x2F, 0);
		return new Buf().a("MThd").i(6).s(0).s(1).s(96)
				.a("MTrk").i(t.size()).a(t.toByteArray()).toByteArray();
	}

	// ------------------------------------------------------------------ world: tiles, sprites, levels

	/** Images of section 0 (/img0.pak: terrain) and section 1 (/img1.pak: sprites). */
	static final List<byte[]> TERRAIN = new ArrayList<>(), SPRITES = new ArrayList<>();

	/** Terrain tiles of a tile set, by tile index: ground, water, ice, brush, brick, stone, steel, crater. */
	static final int[][] TILE_COLOURS = {
			{0x7A8F4A, 0x2F6FB5, 0xBFE3F0, 0x3F6E2A, 0xA0522D, 0x808080, 0xC0C8D0, 0x904A3B2A},
			{0xE8EEF2, 0x3A6C9A, 0xA8D8EA, 0x6E8B74, 0x8E5A48, 0x7A8088, 0x4A5868, 0x90506070}};
	/** The terrain kind (0..9) of each tile: set 0 has the walls 4-6, set 1 (snow) 7-9. */
	static final int[][] TILE_KINDS = {{0, 1, 2, 3, 4, 5, 6, 0}, {0, 1, 2, 3, 7, 8, 9, 0}};
	static final int CRATER = 7, FULL = 0xF << 10;

	/** Map characters: '.' ground, '~' water, '=' ice, ',' brush, '#' brick, 'S' stone, 'X' steel. */
	static final String TILES = ".~=,#SX";

	/**
	 * Level layouts, 13 rows of 13 tiles; besides TILES: 'T' brush under a canopy (slot),
	 * 'n' / 'u' the lower / upper half of a brick, 'o' a barrel, 'w' a wall object.
	 * Columns 0, 6 and 12 of the top rows are the enemy lanes; the player starts at (6,10),
	 * the companion sits at (6,12) inside a ring of brick.
	 */
	static final String[][] MAPS = {
		{ // A: field
			".............", ".##..#.#..##.", ".##..#.#..##.", ".............",
			"#.X.##.##.X.#", ".............", "..##.S.S.##..", "..#.......#..",
			"....#...#....", ".##.......##.", ".#..#...#..#.", ".....###.....", ".....#.#....."},
		{ // B: river with two fords
			".............", ".#.#.#.#.#.#.", ".#.#.....#.#.", ".............",
			"~~~..~~~..~~~", "~~~..~~~..~~~", ".............", ".##.#...#.##.",
			"....X...X....", "~~.........~~", "~~.#.....#.~~", ".....###.....", ".....#.#....."},
		{ // C: forest; canopies hide the tanks
			".............", ".TT..#.#..TT.", ".TT..#.#..TT.", "....,,.,,....",
			"#.#.TT.TT.#.#", ".............", "TT.##...##.TT", "TT.........TT",
			"...#.TTT.#...", ".#...TTT...#.", ".#.........#.", ".,,..###..,,.", ".,,..#.#..,,."},
		{ // D: depot of barrels and walls
			".............", ".oo..w.w..oo.", ".#...w.w...#.", ".#.o.....o.#.",
			"...#.SXS.#...", "w...........w", "..##..o..##..", "..#o.....o#..",
			"....ww.ww....", ".o.........o.", "...#.....#...", "..o..###..o..", ".....#.#....."},
		{ // E: ice field
			".............", "..===...===..", ".#===.#.===#.", "......=......",
			"SS.X..=..X.SS", "...===.===...", ".#.=======.#.", "...#.....#...",
			"X..==...==..X", "..#=======#..", "....=...=....", "..#..###..#..", ".....#.#....."},
		{ // F: fortress of stone and steel
			".............", ".X.#.....#.X.", ".X.#.S.S.#.X.", "...#.S.S.#...",
			"SS.........SS", "...XX#.#XX...", "......#......", "#.SS.....SS.#",
			"#...X.#.X...#", "..#.......#..", ".S#.......#S.", ".....###.....", ".....#.#....."},
		{ // G: trenches
			".............", ".w.w.w.w.w.w.", ".............", "nnnn.nnn.nnnn",
			".............", "..www...www..", "S...........S", "uuu.uuuuu.uuu",
			".............", ".w..w...w..w.", "..#.......#..", ".....###.....", ".....#.#....."}};

	/**
	 * The 42 levels: map letter (lower case: mirrored), weather (0 none, 1 rain, 2 snow with
	 * the snow tile set), 'h' for the rolling hazard.
	 */
	static final String[] PLAN = {
			"A0", "B0", "C0", "D0", "a1", "E2", "G0",
			"f2", "B1", "c1h", "d0h", "A1h", "g0", "e2",
			"C0", "b0h", "F0", "D1", "a2", "G1", "B0",
			"c2", "F1h", "D0", "E2", "A0h", "e2", "g1",
			"B0", "C1", "f2", "d0h", "A1", "b2", "G0h",
			"c0", "F0", "D2", "E2h", "F0", "g2", "f1h"};

	static void writeWorld() throws IOException {
		// section 0: the two tile sets' images, then the two canopies (green, snowy)
		for (int[] set : TILE_COLOURS) for (int c : set) TERRAIN.add(png(16, 16, c));
		TERRAIN.add(png(16, 16, 0xC02E5A1E));
		TERRAIN.add(png(16, 16, 0xC0DDE6DD));

		byte[][] defs = spriteDefinitions(); // fills section 1

		// config.pak: levels 0-41, tile sets 42-43, slot set 44, sprite definitions 45-72
		List<byte[]> config = new ArrayList<>();
		for (int n = 0; n < PLAN.length; n++) config.add(level(n, PLAN[n]));
		for (int set = 0; set < 2; set++) {
			Buf b = new Buf().b(8, 0, 8 * set, 8); // 8 tiles: one group of section 0
			for (int t = 0; t < 8; t += 2) b.b(TILE_KINDS[set][t] << 4 | TILE_KINDS[set][t + 1]);
			config.add(b.toByteArray());
		}
		// slot set: two canopies of section 0, drawn on layer 1 (over the tanks, under shots)
		config.add(new Buf().b(2).i(16 << 19 | 1 << 5).i(17 << 19 | 1 << 5).toByteArray());
		config.addAll(Arrays.asList(defs));
		write("/config.pak", pack(config));

		// gameconfig: the collision box of each terrain kind within a half-tile quarter
		// (flag 1 stops tanks, flag 2 stops shots), the config.pak offsets, the image sections
		Buf g = new Buf().b(10);
		for (int kind = 0; kind < 10; kind++)
			g.b(0).i(kind == 1 ? 1 : kind >= 4 ? 3 : 0).b(0, 0, 8, 8);
		g.b(4, 0, 42, 44, 45);
		g.b(2, TERRAIN.size(), SPRITES.size());
		write("/gameconfig", g.toByteArray());

		write("/img0.pak", pack(TERRAIN));
		write("/img1.pak", pack(SPRITES));
	}

	/** One level of config.pak, as TileMap.loadLevel reads it. */
	static byte[] level(int n, String plan) {
		char letter = plan.charAt(0);
		boolean mirror = Character.isLowerCase(letter), hazard = plan.endsWith("h");
		String[] map = MAPS[Character.toUpperCase(letter) - 'A'];
		int weather = plan.charAt(1) - '0', set = weather == 2 ? 1 : 0;
		boolean canopy = String.join("", map).indexOf('T') >= 0;

		Buf cells = new Buf(); // last row and column first
		for (int row = 12; row >= 0; row--)
			for (int col = 12; col >= 0; col--) {
				char c = map[row].charAt(mirror ? 12 - col : col);
				switch (c) {
					case '.': cells.s(0); break;
					case 'T': cells.s(3 | FULL | 0x4000).b(set); break; // slot byte: slot, transform 0
					case 'n': cells.s(4 | 0xC << 10); break;
					case 'u': cells.s(4 | 0x3 << 10); break;
					case 'o': cells.s(0x8000).b(19, 2); break; // map object: template, facing 2 (as drawn)
					case 'w': cells.s(0x8000).b(20, 2); break;
					default:
						int tile = TILES.indexOf(c);
						if (tile <= 0) throw new IllegalArgumentException("map " + letter + ": " + c);
						cells.s(tile | FULL);
				}
			}

		// enemies: more with each level, the stronger templates joining every six levels
		int count = 6 + n / 2, kinds = Math.min(6, 2 + n / 6);
		Buf enemies = new Buf().b(count);
		for (int k = 0; k < count; k++) enemies.b(k == 0 ? 1 : 1 + (k * 7 + n * 3) % kinds);

		Buf b = new Buf().s(8 + cells.size() + 3 + enemies.size());
		b.b(set, canopy ? 0 : -1, 13, 13, 16, 16).a(cells.toByteArray());
		b.b(0, CRATER, weather).a(enemies.toByteArray());
		b.b(hazard ? 28 : 27); // the sprite definitions to load; 21 only with the hazard
		for (int id = 0; id < 28; id++) if (id != 21 || hazard) b.b(id);
		return b.toByteArray();
	}

	// ------------------------------------------------------------------ sprite definitions

	/** A sprite definition as Sprite.load reads it; its images go to section 1 in one range. */
	static final class Def {
		final int first = SPRITES.size();
		final List<int[]> sizes = new ArrayList<>();
		int tiles, parts, seqs, sets;
		final Buf tileB = new Buf(), partB = new Buf(), seqB = new Buf(), setB = new Buf();

		int image(int w, int h, int argb) {
			SPRITES.add(png(w, h, argb));
			sizes.add(new int[] {w, h});
			return sizes.size() - 1;
		}

		/** A tile: image img with its top left at (x, y), drawn with MIDP transform t. */
		int tile(int img, int x, int y, int t) {
			tileB.b(img, x, y, t);
			return tiles++;
		}

		/** A new image as a tile centred on the sprite's origin. */
		int centred(int w, int h, int argb) {
			return tile(image(w, h, argb), -w / 2, -h / 2, 0);
		}

		/** A cell part: tiles drawn together (the first on top), with box set boxSet. */
		int part(int boxSet, int... tileIds) {
			partB.b(tileIds.length).b(tileIds).b(boxSet);
			return parts++;
		}

		void seq(int... partIds) {
			seqB.b(partIds.length).b(partIds);
			seqs++;
		}

		/** A set of collision boxes, five numbers each: flags, x, y, w, h. */
		int boxes(int... v) {
			setB.b(v.length / 5).b(v);
			return sets++;
		}

		/** The definition: render layer (0-3), sprite-grid layer, variant, scratch counts. */
		byte[] bytes(int render, int grid, int variant, int nBytes, int nShorts, int nInts) {
			return new Buf().b(1, 1, first, sizes.size())
					.b(tiles).a(tileB.toByteArray()).b(parts).a(partB.toByteArray())
					.b(seqs).a(seqB.toByteArray()).b(sets).a(setB.toByteArray())
					.b(0xFE, grid << 4 | render, variant, nBytes, nShorts, nInts).toByteArray();
		}
	}

	/** Facings in the order of the sequences: up, right, down, left. */
	static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};

	static byte[][] spriteDefinitions() {
		byte[][] d = new byte[28][];
		int[] tank = {0x3C9A3C, 0xB0B0A0, 0xD08030, 0xC03030, 0x8050A0, 0xB09040, 0x802020};
		for (int v = 0; v < 7; v++) d[v] = tank(v, tank[v]);
		for (int w = 0; w < 11; w++) d[7 + w] = shot(w);

		Def c = new Def(); // 18 companion
		c.seq(c.part(c.boxes(1, -7, -7, 14, 14, 0, -7, -7, 14, 14), c.centred(14, 14, 0x3070D0)));
		d[18] = c.bytes(2, 3, 18, 0, 1, 1);

		Def b = new Def(); // 19 barrel: body, hit box, blast
		int set = b.boxes(3, -6, -6, 12, 12, 0, -6, -6, 12, 12, 0, -24, -24, 48, 48);
		b.seq(b.part(set, b.centred(12, 12, 0xB83A20)), b.part(set, b.centred(16, 16, 0xF0A020)));
		d[19] = b.bytes(1, 0, 19, 0, 2, 1);

		Def w = new Def(); // 20 wall: four damage shades, then rubble without boxes
		set = w.boxes(3, -8, -8, 16, 16, 0, -8, -8, 16, 16);
		int gone = w.boxes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		int[] shade = {0xA8A8A0, 0x909088, 0x787870, 0x606058}, frames = new int[5];
		for (int k = 0; k < 4; k++) frames[k] = w.part(set, w.centred(16, 16, shade[k]));
		frames[4] = w.part(gone, w.tile(w.image(16, 4, 0x5A4A3A), -8, 2, 0));
		w.seq(frames);
		d[20] = w.bytes(1, 0, 20, 0, 2, 1);

		Def h = new Def(); // 21 rolling hazard, three looks
		set = h.boxes(1, -6, -6, 12, 12, 0, -6, -6, 12, 12);
		for (int colour : new int[] {0x707068, 0x8A7A60, 0x5A5A64}) h.seq(h.part(set, h.centred(12, 12, colour)));
		d[21] = h.bytes(2, 7, 21, 0, 0, 0);

		d[22] = effect(22, new int[] {8, 5}, new int[] {0xFFF0A0, 0xFFFFD0}, new int[] {0, 0}, new int[] {1, 1});
		d[23] = effect(23, new int[] {6, 4}, new int[] {0xFFFFFF, 0xD0D0D0}, new int[] {0, 1});
		d[24] = effect(24, new int[] {8, 16, 24, 32}, new int[] {0xFFE060, 0xFFA030, 0xE06020, 0x803020},
				new int[] {0, 1, 0}, new int[] {1, 2, 3, 2, 1}, new int[] {1, 2, 3, 3, 2, 1});

		Def bomb = new Def(); // 25 bomb: falls for eight frames, then blasts
		int p = bomb.part(bomb.boxes(0, -3, -3, 6, 6, 0, -12, -12, 24, 24), bomb.centred(6, 6, 0x202020));
		bomb.seq(p, p, p, p, p, p, p, p);
		d[25] = bomb.bytes(3, 7, 25, 0, 0, 0);

		Def ship = new Def(); // 26 support ship: hull, then four bomb bays
		ship.seq(ship.part(ship.boxes(0, -32, -12, 64, 24, 0, -30, -4, 12, 8, 0, -16, -4, 12, 8,
				0, 4, -4, 12, 8, 0, 18, -4, 12, 8), ship.centred(64, 24, 0x8898A8)));
		d[26] = ship.bytes(3, 7, 26, 0, 1, 0);

		Def pick = new Def(); // 27 pickup, one look per item kind
		set = pick.boxes(0, -6, -6, 12, 12);
		for (int colour : new int[] {0xFF6060, 0xFF60FF, 0x60FFFF, 0xFFFF60, 0xC0C0C0,
				0x60FF60, 0x6060FF, 0xFFB040, 0xFFFFFF}) pick.seq(pick.part(set, pick.centred(12, 12, colour)));
		d[27] = pick.bytes(1, 2, 27, 0, 1, 0);
		return d;
	}

	/**
	 * A tank (0 player, 1-6 enemies): a body and a gun on the facing side; sequences 0-3 move
	 * and 4-7 fire (the gun recoils) up, right, down, left. Boxes: 0 body (stops at flag 1),
	 * 1 hit, 2 unused, 3 the gun's muzzle, where shots start.
	 */
	static byte[] tank(int variant, int colour) {
		Def d = new Def();
		int body = d.tile(d.image(14, 14, colour), -7, -7, 0), gun = d.image(4, 8, 0x303030);
		int[] move = new int[4], fire = new int[4];
		for (int dir = 0; dir < 4; dir++) {
			int dx = DX[dir], dy = DY[dir];
			int set = d.boxes(1, -7, -7, 14, 14, 0, -7, -7, 14, 14, 0, -7, -7, 14, 14,
					0, 10 * dx - 2, 10 * dy - 2, 4, 4);
			move[dir] = d.part(set, body, gun(d, gun, dx, dy, 3));
			fire[dir] = d.part(set, body, gun(d, gun, dx, dy, 1));
		}
		for (int dir = 0; dir < 4; dir++) d.seq(move[dir], move[dir]);
		for (int dir = 0; dir < 4; dir++) d.seq(fire[dir], fire[dir], move[dir]);
		return d.bytes(2, variant == 0 ? 3 : 5, variant, 2, 5, 1);
	}

	/** The gun tile, reaching from s to s + 8 pixels out of the centre towards (dx, dy). */
	static int gun(Def d, int gun, int dx, int dy, int s) {
		return dx == 0 ? d.tile(gun, -2, dy < 0 ? -s - 8 : s, 0) : d.tile(gun, dx < 0 ? -s - 8 : s, -2, 5);
	}

	static final int[] SHOT_W = {4, 4, 5, 5, 4, 4, 2, 6, 8, 10, 10}, SHOT_L = {4, 4, 5, 5, 8, 8, 12, 6, 8, 10, 10},
			BLAST = {8, 8, 10, 10, 16, 24, 24, 24, 32}, SHOT_COLOUR = {0xFFFFA0, 0xFFFF60, 0xFFC040, 0xFFA020,
					0xF06040, 0xF04080, 0x80FFFF, 0xC0A080, 0xFF4020, 0xE02020, 0xE020E0};

	/**
	 * The shot of weapon type w (definition 7 + w): sequences 0-3 by direction. Box 0 the body
	 * (stops at flag 2: walls, not water), 1 the blast; mines (9, 10) blink and blast in a cross
	 * (boxes 1 and 2). Type 7 flies for sixteen frames, then bursts.
	 */
	static byte[] shot(int w) {
		Def d = new Def();
		int wide = SHOT_W[w], len = SHOT_L[w];
		int img = d.image(wide, len, SHOT_COLOUR[w]);
		if (w >= 9) {
			int set = d.boxes(3, -5, -5, 10, 10, 0, -40, -8, 80, 16, 0, -8, -40, 16, 80);
			int on = d.part(set, d.tile(img, -5, -5, 0)), off = d.part(set, d.centred(10, 10, 0x501010));
			for (int dir = 0; dir < 4; dir++) d.seq(on, off);
		} else {
			int r = BLAST[w] / 2;
			int along = d.part(d.boxes(2, -wide / 2, -len / 2, wide, len, 0, -r, -r, 2 * r, 2 * r),
					d.tile(img, -wide / 2, -len / 2, 0));
			int across = d.part(d.boxes(2, -len / 2, -wide / 2, len, wide, 0, -r, -r, 2 * r, 2 * r),
					d.tile(img, -len / 2, -wide / 2, 5));
			int[] upDown = new int[w == 7 ? 16 : 1], side = new int[upDown.length];
			Arrays.fill(upDown, along);
			Arrays.fill(side, across);
			d.seq(upDown);
			d.seq(side);
			d.seq(upDown);
			d.seq(side);
		}
		return d.bytes(3, 4, w, 1, 0, 1);
	}

	/** An effect on grid layer 9: squares of the given sizes, played once per sequence. */
	static byte[] effect(int variant, int[] size, int[] colour, int[]... sequences) {
		Def d = new Def();
		int set = d.boxes(0, -4, -4, 8, 8);
		for (int k = 0; k < size.length; k++) d.part(set, d.centred(size[k], size[k], colour[k]));
		for (int[] s : sequences) d.seq(s);
		return d.bytes(3, 9, variant, 0, 0, 0);
	}
}
