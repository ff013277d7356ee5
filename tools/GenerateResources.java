import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource of the MIDlet into the folder given as the first argument: the string
 * table, the menu table, the sprites, the sounds, the images and the missions (Missions.java).
 * Art is a placeholder (flat colours per palette) and sound is silence.
 */
public class GenerateResources {
	static File out;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		writeStrings();
		writeMenu();
		writeSprites();
		writeSounds();
		writeImages();
		Missions.write();
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream file = new FileOutputStream(new File(out, name));
		file.write(data);
		file.close();
	}

	// ---- string table: ushort count, then writeUTF strings; the game drops file entry 222

	static final String[] STRINGS = new String[237];

	static void text(int index, String... values) {
		for (String value : values) {
			STRINGS[index++] = value;
		}
	}

	static void writeStrings() throws IOException {
		text(24, "/tiles.bin", "/levels.bin", "", "/menu.bin");
		text(37, "Press a key", "", "Sound on?", "Watch the tutorial?", "Quit the mission?", "Exit the game?",
				"A saved game exists. Start a new one over it?", "Skip", "Game over");
		text(48, "Continue?", "Quit?", "Lives", "Back to the campaign map", "Infinite");
		text(54, "Progress", "Full gauge", "Skill", "Items", "Kills", "Rank", "Mission", "Total", "Pause");
		text(64, "New high score!", "Enter your name", "complete", "No.", "Total");
		text(86, "Loading...");
		text(88, "Choose your aircraft", "Speed", "Power");
		text(92, "Falcon", "Raptor", "Hornet", "Phantom",
				"Falcon: a light fighter, quick to turn and steady under fire.",
				"Raptor: fast and agile, its guns are light.",
				"Hornet: slow but heavily armed, it hits hard.",
				"Phantom: the best of all, for the aces who unlocked it.",
				"", "/pilot0.png", "/pilot1.png", "/pilot2.png", "/pilot3.png",
				"Every mission is complete.", "", "The war is won! Every mission is complete.",
				"Mission");
		String[][] missions = {
				{"Coast Watch", "Dawn patrol", "Enemy scouts fly along the coast. Clear the sky and show them the way home."},
				{"Deep Water", "Hunt the submarines", "Submarines gather off the cape. Strike their escorts and their pens."},
				{"Beachhead", "Cover the landing", "Our troops land at first light. Keep the enemy planes off the beaches."},
				{"The Fortress", "Storm the castle", "The enemy command sits in an old castle. Its great gunship guards it."},
				{"Iron Rail", "Cut the supply line", "Trains bring fuel to the front. Stop them before they reach it."},
				{"Night Harbour", "Raid the docks", "Ships load weapons in the harbour by night. Sink what you can."},
				{"Mountain Pass", "Break through", "Anti-air guns hold the mountain pass. Open the way for the bombers."},
				{"Black Castle", "The last stand", "The enemy rebuilt its fortress. Take it down for good."},
				{"Final Strike", "End the war", "Their last air fleet takes off. Everything rests on this mission."}};
		for (int w = 0; w < 9; w++) {
			text(109 + w * 3, missions[w]);
		}
		text(136, "Easy", "Normal", "Hard", "Ace");
		text(149, "Debriefing", "", "Warning", "Difficulty");
		text(182, "Version ", "Air strike", "A squadron of three against an air force.",
				"Fly nine missions over sea, beaches and castles, with two wingmen at your side.",
				"Programming and design by the development team.", "Art and sound are placeholders.",
				"Thank you for playing!");
		text(189, "Arrows or 2/4/6/8: fly", "5 or select: guns", "0: missile, full power gauge",
				"*: special attack");
		text(193, "Tutorial", "Fly with the arrows or 2, 4, 6 and 8.", "Fire the guns with 5 or select.",
				"Press 0 to launch a missile.", "Press * for the special attack.", "", "Well done! The tutorial is over.");
		text(200, "More games", "New games", "", "", "On", "Off", "", "Next");
		text(212, "Continue", "New game", "Help", "More games", "Options", "High scores", "About", "Exit", "Sound",
				"Effects", "Resume", "Quit mission");
		text(224, "", "", "In a time of war...", "...three pilots take to the sky.");
		Dialogs.text();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(STRINGS.length + 1);
		for (int i = 0; i < STRINGS.length; i++) {
			if (i == 222) {
				data.writeUTF("");
			}
			data.writeUTF(STRINGS[i] == null ? "" : STRINGS[i]);
		}
		write("string.bin", bytes.toByteArray());
	}

	// ---- menu table: ushort row count, then 7 bytes a row

	static void writeMenu() throws IOException {
		int[][] rows = {
				{0, 0, 0, 0, 0, 2, 0}, // the values of a toggle: on, off
				{0, 0, 0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0, 0, 0},
				{0, 0, 0, -1, 0, 8, 0}, // 3: main menu
				{0, 0, 255, 1, 2, 7, 0}, // continue: campaign map
				{1, 0, 255, 1, 2, 1, 0}, // new game
				{2, 0, 255, 1, 2, 3, 0}, // help
				{3, 0, 255, 1, 2, 6, 0}, // more games
				{4, 0, 255, 1, 1, 12, 0}, // options
				{5, 0, 255, 1, 2, 5, 0}, // high scores
				{6, 0, 255, 1, 2, 4, 0}, // about
				{7, 0, 255, 1, 2, 2, 0}, // exit
				{0, 0, 0, 3, 0, 2, 0}, // 12: options
				{8, 0, 2, 1, 3, 0, 0}, // sound
				{9, 0, 2, 1, 3, 0, 0}, // effects
				{0, 0, 0, -1, 0, 4, 0}, // 15: pause
				{10, 0, 2, 1, 2, 255, 0}, // resume
				{4, 0, 2, 1, 1, 12, 0}, // options
				{2, 0, 2, 1, 2, 3, 0}, // help
				{11, 0, 2, 1, 2, 0, 0}}; // quit mission
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(rows.length >> 8);
		bytes.write(rows.length);
		for (int[] row : rows) {
			for (int value : row) {
				bytes.write(value);
			}
		}
		write("menu.bin", bytes.toByteArray());
	}

	// ---- sprites: see Sprite.java for the format

	static class SpriteData {
		List<int[]> frames = new ArrayList<>(); // width, height, x offset, y offset, style, colour
		List<int[]> anims = new ArrayList<>();
		int[][] palettes;

		SpriteData(int[]... palettes) {
			this.palettes = palettes;
		}

		// a frame: style 0 fills it with the colour index, 1 draws its outline, 2 leaves it blank,
		// 3 is a glyph: a 5x7 box in the top-left of its cell
		int frame(int w, int h, int x, int y, int style, int colour) {
			frames.add(new int[]{w, h, x, y, style, colour});
			return frames.size() - 1;
		}

		// an animation of n frames of one size, anchored at the centre unless x/y say otherwise
		void anim(int n, int w, int h, int x, int y, int style, int colour) {
			int[] list = new int[n];
			for (int i = 0; i < n; i++) {
				list[i] = frame(w, h, x, y, i % 2 == 1 && style == 1 ? 2 : style, colour);
			}
			anims.add(list);
		}

		void anim(int n, int w, int h, int style, int colour) {
			anim(n, w, h, -w / 2, -h / 2, style, colour);
		}

		void anims(int count, int n, int w, int h, int style, int colour) {
			for (int i = 0; i < count; i++) {
				anim(n, w, h, style, colour);
			}
		}

		void write(int id) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeShort(frames.size());
			for (int[] f : frames) {
				data.writeByte(f[0]);
				data.writeByte(f[1]);
				data.writeByte(f[2]);
				data.writeByte(f[3]);
			}
			data.writeByte(anims.size());
			for (int[] a : anims) {
				data.writeByte(a.length);
				for (int f : a) {
					data.writeByte(f);
				}
			}
			data.writeByte(palettes.length);
			data.writeByte(palettes[0].length + 1);
			for (int[] p : palettes) {
				data.writeInt(0);
				for (int c : p) {
					data.writeInt(0xff000000 | c);
				}
			}
			for (int[] f : frames) {
				for (int y = 0; y < f[1]; y++) {
					for (int x = 0; x < f[0]; x++) {
						boolean edge = x == 0 || y == 0 || x == f[0] - 1 || y == f[1] - 1;
						boolean glyph = f[4] == 3 && x < 5 && y >= 2 && y < 9;
						data.writeByte(f[4] == 0 || f[4] == 1 && edge || glyph ? f[5] : 0);
					}
				}
			}
			GenerateResources.write("sprite" + id + ".bin", bytes.toByteArray());
		}
	}

	static void writeSprites() throws IOException {
		// 20: the font; frames 0-89 are '!'..'z', 93-95 and 99 soft-key icons, 96/97 level bars
		SpriteData font = new SpriteData(new int[]{0xffffff, 0x404040}, new int[]{0xffcc00, 0x404040}, new int[]{0xff8800, 0x404040});
		for (int i = 0; i < 150; i++) {
			if (i == 93 || i == 94 || i == 95 || i == 99) {
				font.frame(10, 9, 0, 1, 0, 1);
			} else if (i == 96 || i == 97) {
				font.frame(9, 6, 0, 2, i == 96 ? 1 : 0, 1);
			} else {
				font.frame(6, 11, 0, 0, 3, 1);
			}
		}
		font.write(20);

		// 36: the title (palette 0) and menu (palette 1) backgrounds
		SpriteData back = new SpriteData(new int[]{0x102050}, new int[]{0x202830});
		back.anim(1, 134, 176, 0, 1);
		back.write(36);

		// 37: the menus' parts, one animation each
		SpriteData menu = new SpriteData(new int[]{0xffffff, 0x203060, 0x4060a0, 0xffcc00, 0x808080});
		menu.anim(1, 6, 7, -64, 2, 0, 4); // 0 cursor
		menu.anim(2, 124, 13, -62, -1, 1, 4); // 1 highlight
		menu.anim(1, 120, 13, -60, -1, 0, 2); // 2 item
		menu.anim(1, 124, 13, -62, -1, 0, 3); // 3 selected item
		menu.anim(1, 128, 48, -64, -8, 1, 1); // 4 panel
		menu.anim(1, 128, 99, -64, -4, 1, 1); // 5 main menu panel without continue
		menu.anim(1, 128, 112, -64, -4, 1, 1); // 6 main menu panel
		menu.anim(1, 1, 1, 2, 1); // 7
		menu.anim(1, 134, 176, 0, 2); // 8 aircraft screen
		menu.anim(1, 130, 172, 1, 1); // 9 aircraft frame
		menu.anim(2, 7, 9, 1, 4); // 10 right arrow
		menu.anim(2, 7, 9, 1, 4); // 11 left arrow
		menu.anim(1, 10, 10, 0, 4); // 12 gold
		menu.anim(1, 10, 10, 0, 1); // 13 silver
		menu.anim(1, 10, 10, 0, 5); // 14 bronze
		menu.anim(1, 10, 10, 1, 1); // 15 no medal
		menu.anim(2, 14, 7, -7, 0, 1, 4); // 16 "new" marker
		menu.anims(6, 1, 1, 1, 2, 1); // 17-22
		menu.anim(1, 22, 22, 1, 4); // 23 aircraft cursor
		menu.anims(5, 1, 1, 1, 2, 1); // 24-28
		menu.anim(1, 18, 18, 0, 5); // 29 locked aircraft
		menu.anim(1, 1, 1, 2, 1); // 30
		menu.anim(1, 130, 120, -65, -41, 1, 1); // 31 help frame
		menu.anim(1, 130, 73, -65, -50, 1, 1); // 32 tutorial frame
		menu.anim(1, 134, 12, -67, 15, 0, 2); // 33 description bar
		menu.write(37);

		// 53: the campaign map's parts
		SpriteData map = new SpriteData(new int[]{0x203060, 0xffcc00, 0x80ff80, 0x808080});
		map.anim(1, 134, 40, -67, 0, 0, 1); // 0 top bar
		map.anim(1, 134, 41, -67, 0, 0, 1); // 1 bottom bar
		map.anim(2, 11, 11, 1, 2); // 2 cursor
		map.anims(2, 1, 1, 1, 2, 1); // 3-4
		map.anim(1, 3, 3, 0, 2); // 5 cursor centre
		map.anim(1, 7, 7, 0, 3); // 6 open mission
		map.anim(1, 7, 7, 1, 4); // 7 locked mission
		map.write(53);

		// 56: the loading animation
		SpriteData loading = new SpriteData(new int[]{0x00ffdf});
		int[] steps = new int[8];
		for (int i = 0; i < 8; i++) {
			steps[i] = loading.frame(16 * (i + 1), 4, -64, 6, 0, 1);
		}
		loading.anims.add(steps);
		loading.write(56);

		// 57: the intro pictures (frames 1, 2)
		SpriteData intro = new SpriteData(new int[]{0x304070});
		intro.anim(1, 1, 1, 2, 1);
		intro.anim(1, 134, 80, 0, 1);
		intro.anim(1, 134, 80, 1, 1);
		intro.write(57);

		// 14: the HUD
		SpriteData hud = new SpriteData(new int[]{0x202020, 0xffcc00, 0x00ff80, 0xff4040});
		hud.anim(1, 1, 1, 2, 1); // 0
		hud.anim(1, 134, 9, -67, -9, 0, 1); // 1 bar
		hud.anim(1, 1, 1, 2, 1); // 2
		hud.anim(1, 6, 5, 0, -2, 0, 2); // 3 rank level
		hud.anim(10, 6, 5, 0, -2, 1, 2); // 4 rank change
		hud.anims(2, 1, 1, 1, 2, 1); // 5-6
		hud.anim(2, 34, 5, 0, -2, 0, 3); // 7 bonus gauge
		hud.anim(1, 1, 1, 2, 1); // 8
		hud.anim(2, 34, 5, 0, -2, 0, 4); // 9 power gauge
		hud.anim(1, 6, 6, -2, -8, 0, 2); // 10 icon
		hud.write(14);

		// 25: the letterbox bars (3 top, 4 bottom)
		SpriteData bars = new SpriteData(new int[]{0x000000});
		bars.anims(3, 1, 1, 1, 2, 1);
		bars.anim(1, 134, 16, -60, 0, 0, 1);
		bars.anim(1, 134, 16, -60, -16, 0, 1);
		bars.write(25);

		// 9: shots, items and other small effects
		SpriteData effects = new SpriteData(new int[]{0xffff80, 0xff4040, 0x80ffff, 0x40ff40, 0xffcc00, 0xff80ff, 0xffffff});
		effects.anim(1, 2, 6, 0, 1); // 0 player shot
		for (int i = 1; i <= 4; i++) {
			effects.anim(3, 8, 8, -4, -14, 0, 1); // 1-4 gun fire of each aircraft
		}
		effects.anim(1, 4, 4, 0, 2); // 5 enemy shot
		effects.anim(1, 2, 6, 0, 3); // 6 wingman shot
		effects.anim(2, 8, 8, 1, 4); // 7 power item
		effects.anim(2, 8, 8, 1, 5); // 8 bonus item
		effects.anim(2, 8, 8, 1, 6); // 9 rank item
		effects.anims(40, 1, 1, 1, 2, 1); // 10-49
		effects.anim(6, 40, 40, 1, 7); // 50 special attack
		effects.write(9);

		// 28: explosions (0 small, 1 large), 17 missile launch, 29 nothing, 30 missile
		SpriteData blasts = new SpriteData(new int[]{0xff8000, 0xffff00});
		blasts.anim(4, 12, 12, 1, 1);
		blasts.anim(6, 24, 24, 1, 1);
		blasts.anims(15, 1, 1, 1, 2, 1);
		blasts.anim(4, 4, 10, 0, 2); // 17
		blasts.anims(11, 1, 1, 1, 2, 1);
		blasts.anim(1, 1, 1, 2, 1); // 29
		blasts.anim(1, 3, 8, 0, 2); // 30
		blasts.write(28);

		// 12: the wingmen, one animation per aircraft model
		SpriteData wingmen = new SpriteData(new int[]{0x80c0ff});
		wingmen.anims(3, 1, 12, 12, 0, 1);
		wingmen.write(12);

		// the player's aircraft: 0 level, 1 left, 2 right, 3-6 hit, 7 flying up; 41 has two palettes
		int[][] aircraft = {{38, 0x40a0ff}, {39, 0x40ffa0}, {40, 0xffa040}, {41, 0xe0e0e0}};
		for (int[] a : aircraft) {
			SpriteData plane = a[0] == 41 ? new SpriteData(new int[]{a[1]}, new int[]{0xc0c0c0}) : new SpriteData(new int[]{a[1]});
			plane.anim(1, 16, 16, 0, 1);
			plane.anim(1, 12, 16, 0, 1);
			plane.anim(1, 12, 16, 0, 1);
			plane.anims(4, 2, 16, 16, 1, 1);
			plane.anim(2, 16, 16, 0, 1);
			plane.write(a[0]);
		}

		// enemies: anim 0 flying, 1 a wreck; palette 1 is the hit palette
		int[][] enemies = {{8, 12}, {10, 14}, {11, 14}, {21, 24}, {32, 18}, {35, 28}, {52, 12}};
		for (int[] e : enemies) {
			SpriteData enemy = new SpriteData(new int[]{0xc04040}, new int[]{0xffffff});
			enemy.anim(2, e[1], e[1], 0, 1);
			enemy.anim(1, e[1], e[1] / 2, 1, 1);
			enemy.write(e[0]);
		}
		// 33: stage 3's gunship (palettes 0, 1 hit, 2, 3 damaged); 34: its parts, frames 0-10
		SpriteData boss = new SpriteData(new int[]{0x806040}, new int[]{0xffffff}, new int[]{0x806040}, new int[]{0xa04020});
		boss.anim(2, 60, 40, 0, 1);
		boss.anim(1, 60, 20, 1, 1);
		boss.write(33);
		SpriteData parts = new SpriteData(new int[]{0x604020}, new int[]{0xffffff}, new int[]{0x604020}, new int[]{0xa04020});
		for (int i = 0; i < 11; i++) {
			parts.frame(12, 12, -6, -6, i < 10 ? 0 : 1, 1);
		}
		parts.anims.add(new int[]{0, 1});
		parts.anims.add(new int[]{10});
		parts.write(34);
	}

	// ---- sounds: ushort count, count ushort end offsets, then silent MIDI entries

	// a MIDI file of one track that holds only a rest of the given ticks and its end
	static byte[] silence(int ticks) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("MThd");
		data.writeInt(6);
		data.writeShort(0);
		data.writeShort(1);
		data.writeShort(96);
		data.writeBytes("MTrk");
		data.writeInt(5);
		data.writeByte(0x80 | ticks >> 7 & 0x7f);
		data.writeByte(ticks & 0x7f);
		data.writeByte(0xff);
		data.writeByte(0x2f);
		data.writeByte(0);
		return bytes.toByteArray();
	}

	static void writeSounds() throws IOException {
		writeTable("sound.bin", 5, 96);
		writeTable("sound1.bin", 1, 960);
	}

	static void writeTable(String name, int count, int ticks) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(count);
		byte[] entry = silence(ticks);
		for (int i = 1; i <= count; i++) {
			data.writeShort(entry.length * i);
		}
		for (int i = 0; i < count; i++) {
			data.write(entry);
		}
		write(name, bytes.toByteArray());
	}

	// ---- images: flat-colour PNGs; the castle's tiles are a packed PNG with two palettes

	static byte[] png(int width, int height, int[] colours, boolean tiles) throws IOException {
		byte[] r = new byte[colours.length];
		byte[] g = new byte[colours.length];
		byte[] b = new byte[colours.length];
		for (int i = 0; i < colours.length; i++) {
			r[i] = (byte) (colours[i] >> 16);
			g[i] = (byte) (colours[i] >> 8);
			b[i] = (byte) colours[i];
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, colours.length, r, g, b));
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// each 8x8 tile of a sheet is flat, in one of the sheet's colours
				image.getRaster().setSample(x, y, 0, tiles ? (x / 8 + y / 8 * (width / 8)) % colours.length : 0);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static void writeImages() throws IOException {
		write("gameloft.png", png(80, 40, new int[]{0x204080}, false));
		for (int i = 0; i < 4; i++) {
			write("pilot" + i + ".png", png(40, 40, new int[]{0x604020 + i * 0x202020}, false));
		}
		write("tile0.png", png(64, 64, new int[]{0x205080, 0x2060a0, 0x306030, 0x407040}, true));
		write("Submarine.PNG", png(64, 64, new int[]{0x103060, 0x204070, 0x505060, 0x606070}, true));
		write("Normandy.png", png(64, 64, new int[]{0xc0b080, 0xa09060, 0x306090, 0x407040}, true));
		// .hdp: LE ushorts header, body and palette lengths, the header, the body, a ushort palette
		// count, then the palettes, each a whole PLTE chunk
		int[] day = {0x606060, 0x707070, 0x405030, 0x504030};
		int[] night = {0x303050, 0x383860, 0x202840, 0x302838};
		byte[] first = png(64, 64, day, true);
		byte[] second = png(64, 64, night, true);
		int plte = indexOf(first, "PLTE") - 4;
		int length = 12 + day.length * 3;
		int idat = plte + length;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int[] header = {plte, first.length - idat, length};
		for (int value : header) {
			bytes.write(value);
			bytes.write(value >> 8);
		}
		bytes.write(first, 0, plte);
		bytes.write(first, idat, first.length - idat);
		bytes.write(2);
		bytes.write(0);
		bytes.write(first, plte, length);
		bytes.write(second, indexOf(second, "PLTE") - 4, length);
		write("German_castle.hdp", bytes.toByteArray());
	}

	static int indexOf(byte[] data, String tag) {
		for (int i = 0; i + 4 <= data.length; i++) {
			if (new String(data, i, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals(tag)) {
				return i;
			}
		}
		return -1;
	}
}
