// A plain stand-in for the publisher's in-game promotion service ("more games"). The real
// service is an advertising library that isn't part of this project: this one only opens over
// the menu, shows a plain screen and closes on the back key.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class OverlayMenu {
	static int width = 134;
	static int height = 176;
	static String loading = "";

	static void init(MIDlet midlet, Canvas canvas, int w, int h) {
		width = w;
		height = h;
	}

	static boolean isAvailable() {
		return true;
	}

	// -1: the menu shows the plain label
	static int getVariant() {
		return -1;
	}

	static void open(String loadingText, int lang) {
		loading = loadingText == null ? "" : loadingText;
	}

	static void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0x000040);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.drawString("More games", width / 2, height / 3, Graphics.TOP | Graphics.HCENTER);
		g.drawString(loading, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
	}

	// Actions: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back. True when it closes.
	static boolean handleKey(int action) {
		return action == 26;
	}
}
