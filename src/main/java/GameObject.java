import javax.microedition.lcdui.Graphics;

public final class GameObject {
	public static int score;
	public static int checkpointScore;
	public static int bonusGauge;
	public static int powerGauge;
	public static boolean letterbox;
	public static GameObject lastEffect;
	public static int[] cache;
	public static int comboCount;
	public static int comboTarget;
	public static boolean comboActive;
	public static boolean resetPending;
	public static int checkpointIndex;
	public static int limitMin;
	public static int limitMax;
	public static int savedCheckpoint;
	public static int savedLimitMin;
	public static int savedLimitMax;
	public static boolean areaFlag;
	public static boolean cameraJumped;
	public static boolean invincible;
	public static boolean[] bossPhaseFlags;
	public static boolean[] bossAttackFlags;
	public static boolean bossDefeated;

	public int type;
	public int layer;
	public boolean removed;
	public boolean hasChain;
	public GameObject parent;
	public int nextIndex;
	public int health;
	public int templateIndex;
	public boolean persistent;
	public boolean linked;
	public boolean wasVisible;
	public int effectFlags;
	public int slot;
	public int screenX;
	public int screenY;
	public int[] hitBox = new int[4];
	public boolean animDone;
	public int mode;
	public int actionTimer;
	public int posX;
	public int posY;
	public byte[] bounds = new byte[4];
	public byte[] params = new byte[12];
	public int offsetX;
	public int offsetY;
	public boolean hit;
	public boolean firing;
	public boolean facingLeft;
	public boolean blinking;
	public boolean damaged;
	public boolean collidable;
	public boolean childrenSpawned;
	public int targetIndex;
	public int timer;
	public int itemId;
	public int animFrame;
	public int accelX;
	public int accelY;
	public int velX;
	public int velY;
	public int effectTarget;
	public boolean isLeft;
	public int targetSlot;
	public boolean active;

	public void load(int index, byte[] buffer) {}
	public void activate(boolean always) {}
	public void update() {}
	public void advance() {}
	public void setAnim(int anim) {}
	public void draw(Graphics g, boolean advanceAnim) {}
	public int controlAnim(boolean special) { return 0; }
	public void startBoss() {}
	public GameObject createLinked(int slot) { return null; }
	public void resetPlayer() {}
	public static void initLevel() {}
	public static void updateBoss() {}
	public static void endBoss() {}
}
