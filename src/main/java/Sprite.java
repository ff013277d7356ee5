import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of the game, read from /sprite&lt;id&gt;.bin:
 * <pre>
 * ushort frames, then per frame: ubyte width, ubyte height, byte x offset, byte y offset
 * ubyte animations, then per animation: ubyte length, length ubyte frames
 * ubyte palettes, ubyte colours, then palettes x colours ARGB ints (alpha 0 is transparent)
 * per frame, width x height ubyte colour indexes
 * </pre>
 * A frame is drawn with its top-left corner at the anchor plus its offset. The images of each
 * palette are built by {@link #load}; a frame outside the loaded range shares the image of
 * another palette.
 */
public final class Sprite {
	public static byte[] sharedBuffer = new byte[40000];
	int id;
	short[] frameBounds;
	byte[][] animations;
	int[][] palettes;
	byte[] pixels;
	int[] pixelOffsets;
	Image[][] images;
	int palette;
	int animation;

	public Sprite(int id) {
		this.id = id;
	}

	private void readData() {
		try {
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/sprite").append(id).append(".bin").toString()));
			int count = in.readUnsignedShort();
			frameBounds = new short[count * 4];
			pixelOffsets = new int[count + 1];
			for (int i = 0; i < count; i++) {
				frameBounds[i * 4] = (short) in.readUnsignedByte();
				frameBounds[i * 4 + 1] = (short) in.readUnsignedByte();
				frameBounds[i * 4 + 2] = in.readByte();
				frameBounds[i * 4 + 3] = in.readByte();
				pixelOffsets[i + 1] = pixelOffsets[i] + frameBounds[i * 4] * frameBounds[i * 4 + 1];
			}
			animations = new byte[in.readUnsignedByte()][];
			for (int i = 0; i < animations.length; i++) {
				animations[i] = new byte[in.readUnsignedByte()];
				in.readFully(animations[i]);
			}
			palettes = new int[in.readUnsignedByte()][in.readUnsignedByte()];
			for (int p = 0; p < palettes.length; p++) {
				for (int c = 0; c < palettes[p].length; c++) {
					palettes[p][c] = in.readInt();
				}
			}
			pixels = new byte[pixelOffsets[count]];
			in.readFully(pixels);
			in.close();
			if (images == null) {
				images = new Image[palettes.length][count];
			}
		} catch (Exception exception) {}
	}

	/**
	 * Builds the images of palette {@code pal} for frames first..last (-1: to the end, -2: none);
	 * the other frames share those of palette {@code base} (-1: none). {@code release} drops the
	 * raw data afterwards.
	 */
	public void load(int pal, int first, int last, int base, boolean release) {
		if (pixels == null) {
			readData();
		}
		if (pixels == null) {
			return;
		}
		int count = pixelOffsets.length - 1;
		if (last == -1) {
			last = count - 1;
		}
		for (int f = 0; f < count; f++) {
			if (f >= first && f <= last) {
				images[pal][f] = buildImage(f, palettes[pal < palettes.length ? pal : 0]);
			} else if (base >= 0 && images[pal][f] == null) {
				images[pal][f] = images[base][f];
			}
		}
		if (release) {
			pixels = null;
		}
	}

	private Image buildImage(int frame, int[] colours) {
		int width = frameBounds[frame * 4];
		int height = frameBounds[frame * 4 + 1];
		if (width == 0 || height == 0) {
			return null;
		}
		int[] argb = new int[width * height];
		for (int i = 0; i < argb.length; i++) {
			argb[i] = colours[pixels[pixelOffsets[frame] + i] & 0xff];
		}
		return Image.createRGBImage(argb, width, height, true);
	}

	/** Ends loading: palette 0 is built where nothing else was, and the raw data is dropped. */
	public void buildCache() {
		if (images != null && images[0][0] == null) {
			load(0, 0, -1, -1, true);
		}
		pixels = null;
	}

	public void unload() {
		pixels = null;
		images = null;
	}

	private Image getImage(int frame) {
		if (images == null || frame < 0 || frame >= images[0].length) {
			return null;
		}
		if (palette < images.length && images[palette][frame] != null) {
			return images[palette][frame];
		}
		for (int p = 0; p < images.length; p++) {
			if (images[p][frame] != null) {
				return images[p][frame];
			}
		}
		return null;
	}

	/** Draws a frame at its anchor; {@code transform} mirrors it with Sprite.TRANS_MIRROR (2). */
	public void drawFrame(Graphics g, int frame, int x, int y, int transform, int unusedA, int unusedB) {
		Image image = getImage(frame);
		if (image == null) {
			return;
		}
		int left = frameBounds[frame * 4 + 2];
		if ((transform & 2) != 0) {
			left = -left - frameBounds[frame * 4];
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + left, y + frameBounds[frame * 4 + 3], 20);
			return;
		}
		g.drawImage(image, x + left, y + frameBounds[frame * 4 + 3], 20);
	}

	public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int transform, int unusedA, int unusedB) {
		drawFrame(g, animations[anim][step] & 0xff, x, y, transform, unusedA, unusedB);
	}

	public int getAnimLength(int anim) {
		return animations[anim].length;
	}

	public int getAnimFrame(int anim, int step) {
		return animations[anim][step] & 0xff;
	}

	public int getFrameWidth(int frame) {
		return frameBounds[frame * 4];
	}

	public int getFrameHeight(int frame) {
		return frameBounds[frame * 4 + 1];
	}

	public int getFrameX(int frame) {
		return frameBounds[frame * 4 + 2];
	}

	public int getFrameY(int frame) {
		return frameBounds[frame * 4 + 3];
	}

	public void setPalette(int pal) {
		palette = pal;
	}

	public int getPalette() {
		return palette;
	}

	public void setAnimation(int anim) {
		animation = anim;
	}
}
