import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the nine missions: /scene.bin (object records, see GameObject.java, and the scripts of
 * the scenes), the maps /0.bin../8.bin, the tile data (/tiles.bin: no blocks, nothing reads them)
 * and the level table (/levels.bin: the enemies' flight patterns). The stages come from one loop
 * over a table of their differences; the canvas's levelSpawns lists the sprites each one uses.
 */
class Missions {
	// rows of the map, air enemy, chain head, ground unit, a parent with a child (1), a scene
	// (chunk + 1, 0: none), the gunship at the end (1), a loop in the map (1)
	static final int[][] STAGES = {
			{64, 10, 8, 11, 0, 0, 0, 0},
			{72, 10, 52, 32, 0, 1, 0, 1},
			{72, 21, 8, 11, 1, 0, 0, 0},
			{120, 21, 52, 32, 1, 2, 1, 0},
			{80, 10, 8, 11, 1, 0, 0, 0},
			{88, 21, 52, 32, 0, 3, 0, 1},
			{88, 10, 8, 11, 1, 0, 0, 0},
			{96, 21, 52, 32, 1, 4, 0, 0},
			{104, 10, 8, 11, 1, 0, 0, 1}};
	// the scripts of the scenes: 4 sound, 3 hold, 1 wait, 2 dialog (string hi, lo, lines, hint), 0 end
	static final int[][] SCRIPTS = {
			{4, 3, 1, 8, 2, 0, 228, 2, 0, 1, 8, 0},
			{4, 3, 3, 1, 1, 10, 2, 0, 230, 3, 1, 1, 10, 3, 0, 0},
			{4, 3, 1, 8, 2, 0, 233, 2, 0, 1, 8, 0},
			{4, 3, 1, 8, 2, 0, 235, 2, 0, 1, 8, 0}};
	// flight patterns, rows of: frames (0: for ever), vx, vy (1/16 px a frame), ax, ay, shot
	// interval, unused, loop to the first row at the end
	static final int[][][] PATTERNS = {
			{{0, 0, 0, 0, 0, 30, 0, 0}},
			{{0, 0, 20, 0, 0, 45, 0, 0}},
			{{25, 0, 24, 0, 0, 0, 0, 0}, {30, 20, 8, 0, 0, 20, 0, 0}, {0, 8, -48, 0, 0, 0, 0, 0}},
			{{20, 16, 10, 0, 0, 30, 0, 0}, {20, -16, 10, 0, 0, 0, 0, 1}},
			{{40, 12, 0, 0, 0, 25, 0, 0}, {40, -12, 0, 0, 0, 0, 0, 1}},
			{{0, 0, 6, 0, 0, 25, 0, 0}},
			{{30, 0, 20, 0, 0, 0, 0, 0}, {30, 20, 12, 0, 0, 0, 0, 0}, {0, -8, 24, 0, 0, 0, 0, 0}},
			{{0, 8, 0, 0, 0, 40, 0, 0}},
			{{0, 0, 0, 0, 0, 35, 0, 0}}};
	static final int COLS = 20;

	static List<byte[]> records;

	static void write() throws IOException {
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		int[] ends = new int[9];
		for (int s = 0; s < 9; s++) {
			chunks.write(stage(s, STAGES[s]));
			ends[s] = chunks.size();
			GenerateResources.write(s + ".bin", map(STAGES[s]));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(9);
		for (int end : ends) {
			data.writeShort(end);
		}
		data.write(chunks.toByteArray());
		data.writeShort(SCRIPTS.length);
		for (int[] script : SCRIPTS) {
			data.writeShort(script.length);
			for (int b : script) {
				data.writeByte(b);
			}
		}
		GenerateResources.write("scene.bin", bytes.toByteArray());
		GenerateResources.write("tiles.bin", new byte[2]);
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		table.write(0);
		table.write(0);
		for (int i = 0; i < 99; i++) {
			int[][] rows = i < PATTERNS.length ? PATTERNS[i] : new int[0][];
			table.write(rows.length);
			for (int[] row : rows) {
				for (int j = 0; j < 13; j++) {
					table.write(j < row.length ? row[j] : 0);
				}
			}
		}
		GenerateResources.write("levels.bin", table.toByteArray());
	}

	// a record: see GameObject's comment for the layout
	static int record(int type, int flags, int mode, int layer, int x, int y, int size, int next, int... params) {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(type);
		r.write(flags);
		r.write(mode);
		r.write(layer);
		r.write(x >> 8);
		r.write(x);
		r.write(y >> 8);
		r.write(y);
		r.write(-size);
		r.write(-size);
		r.write(size);
		r.write(size);
		r.write(next >> 8);
		r.write(next);
		r.write(params.length);
		for (int p : params) {
			r.write(p);
		}
		records.add(r.toByteArray());
		return records.size() - 1;
	}

	static void setNext(int index, int next) {
		records.get(index)[12] = (byte) (next >> 8);
		records.get(index)[13] = (byte) next;
	}

	static byte[] stage(int s, int[] d) throws IOException {
		records = new ArrayList<>();
		int height = d[0] * 8;
		int start = height - 88;
		record(0, 1, 0, -1, 80, start, 8, -1);
		record(3, 1, 0, -1, 80, start, 8, -1);
		record(5, 1, 0, 4, 80, start, 8, -1);
		record(9, 1, 0, -1, 80, start, 8, -1);
		record(12, 1, 0, -1, 80, start, 8, -1);
		record(12, 1, 0, -1, 80, start, 8, -1);
		// camera points: the start, a loop back by one period of the map, the gunship's hold, the end
		List<int[]> points = new ArrayList<>();
		points.add(new int[]{start, 0, 0});
		if (d[7] == 1) {
			points.add(new int[]{start - 256, 1, 0});
			points.add(new int[]{start - 128, 0, 0});
		}
		points.add(new int[]{height / 2, 0, 0});
		if (d[6] == 1) {
			points.add(new int[]{160, 0, 0x10});
		}
		points.add(new int[]{88, 0, 0});
		int previous = -1;
		for (int i = 0; i < points.size(); i++) {
			int[] p = points.get(i);
			int index = record(1, i == 0 ? 17 : 1, 0, -1, 80, p[0], 8, -1, 0, 16, 0, p[1], 0, 0, 0, 0, 0, COLS * 8 >> 5, 0, p[2]);
			if (previous != -1) {
				setNext(previous, index);
			}
			previous = index;
		}
		// the enemies, every 50 px up to the scene or the end; before the gunship's scene they are
		// all gone, since its dialog unloads their sprites
		int last = d[6] == 1 ? 500 : d[5] != 0 ? 300 : 160;
		int n = 0;
		for (int y = start - 110; y > last; y -= 50, n++) {
			int x = 40 + 40 * (n % 3);
			int item = n % 3 == 2 ? n / 3 % 3 : -1;
			if (n % 4 == 1) {
				record(d[3], 0, 0, 1, 24 + n * 13 % 100, y, 8, -1, n % 2 == 0 ? 0 : 7, item);
			}
			if (n == 2) {
				record(d[2], 2, 0, 2, x, y, 8, -1, 6, 0, 0, 0, 3, 0, -16);
			} else if (n == 3 && d[4] == 1) {
				int child = records.size() + 1;
				record(35, 0, 0, 2, x, y, 16, child, 5, item);
				record(10, 4, 0, 3, x, y + 8, 8, -1, 8, -1);
			} else {
				record(d[1], 0, 0, 2, x, y, 10, -1, 1 + n % 3, item);
			}
		}
		if (d[5] != 0) {
			int scene = records.size() + 1;
			record(2, 0, 0, -1, 80, 300, 8, -1, scene, -1, -1, -1);
			record(4, 4, 1, -1, 67, 20, 120, -1, 0, 0, 0, d[5] - 1);
		}
		if (d[6] == 1) {
			int part = records.size() + 1;
			record(33, 0, 0, 2, 80, 110, 30, -1, 4, -1, part, part + 1, part + 2, part + 3, -1, -1);
			record(34, 4, 0, 3, 60, 110, 8, -1, 8, -1);
			record(34, 4, 0, 3, 100, 110, 8, -1, 8, -1);
			record(34, 4, 0, 3, 70, 125, 8, -1, 8, 0);
			record(34, 4, 0, 3, 90, 125, 8, -1, 8, 1);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(records.size() >> 8);
		bytes.write(records.size());
		for (byte[] r : records) {
			bytes.write(r.length);
			bytes.write(r);
		}
		return bytes.toByteArray();
	}

	// 4 ushorts (2 unused, cols, rows), then 2 bytes a cell: flags (0x80 mirror, 0x40 rotate,
	// 0x20 second sheet, 0x1f solid) and the tile; the rows repeat every 16, so loops are seamless
	static byte[] map(int[] d) {
		int rows = d[0];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int[] header = {0, 0, COLS, rows};
		for (int value : header) {
			bytes.write(value >> 8);
			bytes.write(value);
		}
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < COLS; col++) {
				int r = row % 16;
				boolean wall = col == 0 || col == COLS - 1;
				int flags = (wall ? 1 : 0) | ((col + r) % 5 == 0 ? 0x20 : 0) | (r % 7 == 3 ? 0x80 : 0);
				bytes.write(flags);
				bytes.write(wall ? 63 : (col / 3 + r / 2 * 5) % 48);
			}
		}
		return bytes.toByteArray();
	}
}
