import java.io.IOException;

/** Writes the missions: scene.bin, the maps 0.bin..8.bin, the tile data and the level table. */
class Missions {
	static void write() throws IOException {
	}
}
