import javax.microedition.lcdui.Graphics;

/**
 * Every object of a mission, and the plane models of the menus. Positions are 8.8 fixed point;
 * an object's type is the id of its sprite, but for the camera (0), camera points (1), spawners
 * (2), the mission's controller (3), scripted scenes (4) and the player's record (5).
 *
 * A record of a stage chunk of /scene.bin (written by tools/Missions.java), after its length byte:
 * [0] type, [1] flags (1 persistent, 2 chain head, 4 linked, 8 facing left, 16 first camera
 * point), [2] mode, [3] layer, [4, 5] x and [6, 7] y in pixels (signed), [8-11] bounds in pixels
 * around x and y, [12, 13] next record (-1: none), [14] count of params, then the params.
 * Enemies: [0] flight pattern (a list of the level table), [1] item (-1: none, 0 power, 1 bonus,
 * 2 rank). Camera points: [1] speed to the next point in 1/16 px a frame, [3] jump to the next
 * point at once, [7] limitMin, [9] limitMax (player's x range, 32 px units), [11] & 0x10 hold
 * the camera while enemies are in view. Spawners: [0-3] records placed relative to the screen.
 * Scenes (type 4, mode 1): [3] the resource chunk of their script.
 */
public final class GameObject {
	public static int score;
	public static int checkpointScore;
	public static int bonusGauge;
	public static int powerGauge;
	public static boolean letterbox;
	public static GameObject lastEffect;
	public static byte[] cache;
	public static int comboCount;
	public static int comboTarget = -1;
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
	public static boolean[] scenePhaseFlags;
	public static boolean[] sceneAttackFlags;
	public static boolean sceneDone;

	// effect kinds, in the low byte of effectFlags; type 28 effects carry theirs in 0x7fff0000
	static final int PLAYER_SHOT = 1;
	static final int ENEMY_SHOT = 2;
	static final int WINGMAN_SHOT = 3;
	static final int ITEM = 4;
	static final int EXPLOSION = 0x10000;
	static final int LARGE_EXPLOSION = 0x20000;
	// out of the 0xff0000 bits: the canvas drops a missile once it leaves the view
	static final int MISSILE = 0x1000000;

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
	int anim;

	public void load(int index, byte[] buffer) {
		int at = AirStrikeCanvas.levelDataOffset + AirStrikeCanvas.levelOffsets[index] + 1;
		type = buffer[at];
		int flags = buffer[at + 1];
		persistent = (flags & 1) != 0;
		hasChain = (flags & 2) != 0;
		linked = (flags & 4) != 0;
		facingLeft = (flags & 8) != 0;
		if ((flags & 16) != 0) {
			checkpointIndex = index;
		}
		mode = buffer[at + 2];
		layer = buffer[at + 3];
		posX = (short) AirStrikeCanvas.readShort(buffer, at + 4) << 8;
		posY = (short) AirStrikeCanvas.readShort(buffer, at + 6) << 8;
		offsetX = posX;
		offsetY = posY;
		bounds = new byte[4];
		System.arraycopy(buffer, at + 8, bounds, 0, 4);
		nextIndex = (short) AirStrikeCanvas.readShort(buffer, at + 12);
		params = new byte[buffer[at + 14]];
		System.arraycopy(buffer, at + 15, params, 0, params.length);
		templateIndex = index;
		health = type < GameData.typeHealth.length ? GameData.typeHealth[type] : 0;
		itemId = isHostile() && params.length > 1 ? params[1] : -1;
		removed = false;
		parent = null;
		active = false;
		wasVisible = false;
		hit = false;
		firing = false;
		blinking = false;
		damaged = false;
		collidable = true;
		childrenSpawned = false;
		effectFlags = 0;
		targetIndex = 0;
		targetSlot = -1;
		effectTarget = -1;
		timer = 0;
		actionTimer = 0;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		anim = 0;
		animFrame = 0;
		animDone = false;
	}

	boolean isHostile() {
		return type != 5 && type < GameData.typeHealth.length && GameData.typeHealth[type] > 0;
	}

	/** Wakes the object when it comes into view; during a scene, ends the effects that are done. */
	public void activate(boolean always) {
		if (always) {
			if (animDone) {
				removed = true;
			}
			return;
		}
		if (active) {
			return;
		}
		active = true;
		setAnim(anim);
		if (parent != null) {
			offsetX = posX - parent.posX;
			offsetY = posY - parent.posY;
		}
		if (isHostile()) {
			AirStrikeCanvas.progressMax++;
			startRow();
		}
	}

	public void update() {
		if (slot == 3) {
			// the canvas drops every type 9 object during a scene, this one too: it stays
			removed = false;
			updateSpecial();
			return;
		}
		if (removed) {
			return;
		}
		if (slot == 0) {
			advance();
		} else if (this == AirStrikeCanvas.playerObject) {
			updatePlayer();
		} else if (type == 3) {
			updateController();
		} else if (type == 9 || type == 28) {
			updateEffect();
		} else if (type == 12) {
			updateWingman();
		} else if (type == 2) {
			childrenSpawned = true;
		} else if (isHostile()) {
			if (!active) {
				activate(false);
			}
			updateEnemy();
		}
	}

	public void setAnim(int animation) {
		if (animation != anim || animDone) {
			anim = animation;
			animFrame = 0;
			animDone = false;
		}
		Sprite sprite = sprite();
		if (sprite != null) {
			int frame = sprite.getAnimFrame(anim, 0);
			hitBox[0] = sprite.getFrameX(frame) << 8;
			hitBox[1] = sprite.getFrameY(frame) << 8;
			hitBox[2] = hitBox[0] + (sprite.getFrameWidth(frame) << 8);
			hitBox[3] = hitBox[1] + (sprite.getFrameHeight(frame) << 8);
		}
	}

	Sprite sprite() {
		int id = type == 5 ? AirStrikeCanvas.planeIds[AirStrikeCanvas.selectedPlane] : type;
		return id < AirStrikeCanvas.sprites.length ? AirStrikeCanvas.sprites[id] : null;
	}

	/** Draws the object (in the menus at screenX/Y), advancing its animation when asked. */
	public void draw(Graphics g, boolean advanceAnim) {
		int x = screenX >> 8;
		int y = screenY >> 8;
		if (AirStrikeCanvas.screenState != 16) {
			x = posX - AirStrikeCanvas.scrollX >> 8;
			y = posY - AirStrikeCanvas.scrollY >> 8;
			if (this == AirStrikeCanvas.playerObject) {
				drawPlayer(g, advanceAnim);
				return;
			}
		}
		drawAt(g, x, y, advanceAnim);
	}

	void drawAt(Graphics g, int x, int y, boolean advanceAnim) {
		Sprite sprite = sprite();
		if (sprite == null) {
			return;
		}
		int length = sprite.getAnimLength(anim);
		if (animFrame >= length) {
			animFrame = length - 1;
		}
		sprite.setPalette(blinking ? 1 : damaged ? 3 : 0);
		sprite.drawAnimFrame(g, anim, animFrame, x, y, facingLeft ? 2 : 0, 0, 0);
		sprite.setPalette(0);
		if (advanceAnim && ++animFrame >= length) {
			if (mode == -1) {
				animDone = true;
				animFrame = length - 1;
			} else {
				animFrame = 0;
			}
		}
		blinking = false;
	}

	// the player is drawn with its wingmen and its special attack
	void drawPlayer(Graphics g, boolean advanceAnim) {
		GameObject[] objects = AirStrikeCanvas.objects;
		GameObject special = objects[3];
		for (int i = 4; i <= 5; i++) {
			objects[i].drawAt(g, objects[i].screenX >> 8, objects[i].screenY >> 8, advanceAnim);
		}
		if (health > 0 && (timer & 2) == 0) {
			drawAt(g, screenX >> 8, screenY >> 8, advanceAnim);
		}
		if (special.active && AirStrikeCanvas.sprites[9] != null) {
			AirStrikeCanvas.sprites[9].drawAnimFrame(g, 50, special.timer % AirStrikeCanvas.sprites[9].getAnimLength(50), screenX >> 8, screenY >> 8, 0, 0, 0);
		}
	}

	/** Moves screenX/Y with the direction keys held; returns the matching animation. */
	public int controlAnim(boolean special) {
		int keys = AirStrikeCanvas.keysDown;
		int step = 1 + AirStrikeCanvas.planeLevels[AirStrikeCanvas.selectedPlane * 2] << 8;
		int animation = 0;
		if ((keys & 0x1004) != 0) {
			screenX -= step;
			animation = 1;
		} else if ((keys & 0x4008) != 0) {
			screenX += step;
			animation = 2;
		}
		if ((keys & 0x401) != 0) {
			screenY -= step;
		} else if ((keys & 0x10002) != 0) {
			screenY += step;
		}
		return special ? animation + 3 : animation;
	}

	// ---- the camera: follows the chain of camera points

	public void advance() {
		int[] points = AirStrikeCanvas.cameraPoints;
		int next = targetIndex;
		if (points[next * 2] == -1 || areaFlag && enemiesInView()) {
			return;
		}
		int speed = (AirStrikeCanvas.cameraPointData[(next - 1) * 11] << 4) * AirStrikeCanvas.cheatSpeedScale;
		posX += clamp(points[next * 2] - posX, speed);
		posY += clamp(points[next * 2 + 1] - posY, speed);
		if (posX == points[next * 2] && posY == points[next * 2 + 1]) {
			passPoint(next);
		}
		AirStrikeCanvas.scrollX = posX - 17408;
		AirStrikeCanvas.scrollY = posY - 22528;
	}

	static int clamp(int value, int limit) {
		return value > limit ? limit : value < -limit ? -limit : value;
	}

	void passPoint(int point) {
		byte[] data = AirStrikeCanvas.cameraPointData;
		limitMin = data[point * 11 + 6] << 5;
		limitMax = data[point * 11 + 8] << 5;
		areaFlag = (data[point * 11 + 10] & 0x10) != 0;
		checkpointIndex = point;
		savedCheckpoint = point;
		savedLimitMin = limitMin;
		savedLimitMax = limitMax;
		checkpointScore = score;
		AirStrikeCanvas.medalTier = AirStrikeCanvas.progressMax;
		targetIndex = point + 1;
		int[] points = AirStrikeCanvas.cameraPoints;
		if (data[point * 11 + 2] != 0 && points[targetIndex * 2] != -1) {
			// the map repeats here: the camera loops back to the next point
			posX = points[targetIndex * 2];
			posY = points[targetIndex * 2 + 1];
			cameraJumped = true;
			passPoint(targetIndex);
		}
	}

	static boolean atEnd() {
		GameObject camera = AirStrikeCanvas.cameraObject;
		return AirStrikeCanvas.cameraPoints[camera.targetIndex * 2] == -1;
	}

	static boolean enemiesInView() {
		for (int i = AirStrikeCanvas.staticCount; i < AirStrikeCanvas.objectLimit; i++) {
			if (isEnemy(i)) {
				return true;
			}
		}
		return false;
	}

	// a slot of the placed objects that holds a live enemy
	static boolean isEnemy(int slot) {
		GameObject o = AirStrikeCanvas.objects[slot];
		return (AirStrikeCanvas.objectStates[slot] & 0x80) != 0 && !o.removed && o.active && o.isHostile();
	}

	// ---- the mission's controller (slot 1): the end of the camera's path wins the mission

	void updateController() {
		GameObject player = AirStrikeCanvas.playerObject;
		if (!active) {
			if (atEnd() && player.health > 0 && AirStrikeCanvas.sceneObject == null) {
				active = true;
				timer = 0;
			}
			return;
		}
		if (timer++ < 20) {
			return;
		}
		active = false;
		AirStrikeCanvas.missionScore = Math.max(0, score - AirStrikeCanvas.savedScore);
		AirStrikeCanvas.computeScore();
		if (campaignWon()) {
			// the war is won: the final screen says so, and the Ace difficulty and the fourth aircraft open
			AirStrikeCanvas.winFlag = true;
			AirStrikeCanvas.saveBuffer[179] = 1;
			AirStrikeCanvas.skipLastPlane = false;
			AirStrikeCanvas.showNameEntry = AirStrikeCanvas.checkHighScore(false);
		}
		sound(4);
		endFlight();
	}

	static boolean campaignWon() {
		for (int i = 0; i < 9; i++) {
			if (i != AirStrikeCanvas.stageIndex && (AirStrikeCanvas.saveData[AirStrikeCanvas.slotRows[i]] & 1 << AirStrikeCanvas.slotCols[i]) == 0) {
				return false;
			}
		}
		return true;
	}

	static void endFlight() {
		AirStrikeCanvas.screenState = 6;
		AirStrikeCanvas.menuStep = 0;
		AirStrikeCanvas.needRedraw = true;
	}

	// ---- the player

	public void resetPlayer() {
		health = GameData.typeHealth[5];
		screenX = 67 << 8;
		screenY = 140 << 8;
		posX = AirStrikeCanvas.scrollX + screenX;
		posY = AirStrikeCanvas.scrollY + screenY;
		timer = 30;
		actionTimer = 0;
		blinking = false;
		setAnim(0);
	}

	void updatePlayer() {
		if (health <= 0) {
			if (actionTimer++ == 15) {
				AirStrikeCanvas.livesLeft--;
				if (AirStrikeCanvas.livesLeft == 0) {
					AirStrikeCanvas.showNameEntry = AirStrikeCanvas.checkHighScore(false);
				}
				endFlight();
			}
			return;
		}
		setAnim(controlAnim(powerGauge >= 250));
		int left = 8 << 8;
		int right = 126 << 8;
		if (limitMax > limitMin) {
			left = Math.max(left, (limitMin + 6 << 8) - AirStrikeCanvas.scrollX);
			right = Math.min(right, (limitMax - 6 << 8) - AirStrikeCanvas.scrollX);
		}
		screenX = Math.max(left, Math.min(right, screenX));
		screenY = Math.max(24 << 8, Math.min(158 << 8, screenY));
		posX = AirStrikeCanvas.scrollX + screenX;
		posY = AirStrikeCanvas.scrollY + screenY;
		if (timer > 0) {
			timer--;
		}
		if ((AirStrikeCanvas.keysDown & 0x2010) != 0 && actionTimer++ % 3 == 0) {
			shoot(slot, PLAYER_SHOT, 0, -1536);
		}
		if (AirStrikeCanvas.isKeyHeld(256) && powerGauge >= 50) {
			powerGauge -= 50;
			AirStrikeCanvas.spawnEffect(slot, MISSILE);
			place(lastEffect, posX, posY - 2048, 0, -768, 30);
			lastEffect.effectTarget = nearestEnemy();
		}
		if (AirStrikeCanvas.isKeyHeld(262144) && powerGauge >= 250) {
			powerGauge = 0;
			GameObject special = AirStrikeCanvas.objects[3];
			special.active = true;
			special.timer = 18;
			AirStrikeCanvas.flashFrames = 6;
			if (AirStrikeCanvas.tileImage1 != null) {
				AirStrikeCanvas.tileFlicker = true;
				AirStrikeCanvas.flickerCount = 8;
			}
		}
	}

	static void hurtPlayer(int amount) {
		GameObject player = AirStrikeCanvas.playerObject;
		if (invincible || player.timer > 0 || player.health <= 0) {
			return;
		}
		player.health -= amount;
		player.timer = 20;
		AirStrikeCanvas.shakeFrames = 6;
		if (AirStrikeCanvas.rankLevel > 0) {
			AirStrikeCanvas.rankLevel--;
		}
		if (player.health <= 0) {
			player.actionTimer = 0;
			explode(player, LARGE_EXPLOSION);
			sound(1);
		}
	}

	// slot 3: the special attack strikes every enemy in view
	void updateSpecial() {
		if (!active) {
			return;
		}
		if (--timer <= 0) {
			active = false;
		} else if (timer % 3 == 0) {
			for (int i = AirStrikeCanvas.staticCount; i < AirStrikeCanvas.objectLimit; i++) {
				if (isEnemy(i)) {
					AirStrikeCanvas.objects[i].damage(2 * AirStrikeCanvas.cheatDamageScale);
				}
			}
		}
	}

	// ---- the wingmen fly beside the player and shoot at a target of their own

	void updateWingman() {
		GameObject player = AirStrikeCanvas.playerObject;
		screenX += ((player.screenX + (isLeft ? -5120 : 5120)) - screenX) / 4;
		screenY += ((player.screenY + 3072) - screenY) / 4;
		posX = AirStrikeCanvas.scrollX + screenX;
		posY = AirStrikeCanvas.scrollY + screenY;
		if (AirStrikeCanvas.sceneObject != null || player.health <= 0) {
			return;
		}
		if (targetSlot < 0 || !isEnemy(targetSlot)) {
			targetSlot = nearestEnemy();
		}
		GameObject target = targetSlot >= 0 ? AirStrikeCanvas.objects[targetSlot] : null;
		AirStrikeCanvas.targetObject = target;
		if (target != null && ++actionTimer % 10 == 0) {
			fireAt(WINGMAN_SHOT, target.posX - posX, target.posY - posY, 1536);
		}
	}

	int nearestEnemy() {
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = AirStrikeCanvas.staticCount; i < AirStrikeCanvas.objectLimit; i++) {
			GameObject o = AirStrikeCanvas.objects[i];
			if (isEnemy(i)) {
				int distance = Math.abs(o.posX - posX) + Math.abs(o.posY - posY);
				if (distance < bestDistance) {
					best = i;
					bestDistance = distance;
				}
			}
		}
		return best;
	}

	// the part of a speed that points along d, of a direction d, other
	static int toward(int d, int other, int speed) {
		return (int) ((long) d * speed / Math.max(1, Math.max(Math.abs(d), Math.abs(other))));
	}

	void fireAt(int kind, int dx, int dy, int speed) {
		shoot(slot, kind, toward(dx, dy, speed), toward(dy, dx, speed));
	}

	void shoot(int source, int kind, int vx, int vy) {
		AirStrikeCanvas.spawnEffect(source, kind);
		place(lastEffect, posX, posY, vx, vy, kind == ENEMY_SHOT ? 5 : kind == WINGMAN_SHOT ? 6 : 0);
	}

	static void place(GameObject effect, int x, int y, int vx, int vy, int animation) {
		effect.posX = x;
		effect.posY = y;
		effect.velX = vx;
		effect.velY = vy;
		effect.anim = -1;
		effect.setAnim(animation);
	}

	static void explode(GameObject source, int size) {
		AirStrikeCanvas.spawnEffect(source.slot, size);
		place(lastEffect, source.posX, source.posY, 0, 0, size == LARGE_EXPLOSION ? 1 : 0);
	}

	// ---- shots, missiles, explosions and items

	void updateEffect() {
		posX += velX;
		posY += velY;
		if (type == 28) {
			if ((effectFlags & MISSILE) == 0) {
				if (animDone) {
					removed = true;
				}
				return;
			}
			GameObject target = effectTarget >= 0 ? AirStrikeCanvas.objects[effectTarget] : null;
			if (target != null && !target.removed && target.isHostile()) {
				velX = toward(target.posX - posX, target.posY - posY, 1024);
				velY = toward(target.posY - posY, target.posX - posX, 1024);
			}
			if (hitEnemy(5)) {
				removed = true;
				explode(this, EXPLOSION);
			}
			return;
		}
		int kind = effectFlags & 0xff;
		GameObject player = AirStrikeCanvas.playerObject;
		if (kind == PLAYER_SHOT || kind == WINGMAN_SHOT) {
			if (hitEnemy(kind == PLAYER_SHOT ? AirStrikeCanvas.planeLevels[AirStrikeCanvas.selectedPlane * 2 + 1] : 1)) {
				removed = true;
			}
		} else if (kind == ENEMY_SHOT) {
			if (player.health > 0 && overlaps(player)) {
				removed = true;
				hurtPlayer(1);
			}
		} else if (kind >= ITEM && player.health > 0 && overlaps(player)) {
			removed = true;
			pickUp(kind - ITEM);
		}
	}

	boolean hitEnemy(int strength) {
		for (int i = AirStrikeCanvas.staticCount; i < AirStrikeCanvas.objectLimit; i++) {
			GameObject o = AirStrikeCanvas.objects[i];
			if (isEnemy(i) && !o.shielded() && overlaps(o)) {
				o.damage(strength * AirStrikeCanvas.cheatDamageScale);
				return true;
			}
		}
		return false;
	}

	boolean overlaps(GameObject o) {
		return posX + hitBox[0] < o.posX + o.hitBox[2] && o.posX + o.hitBox[0] < posX + hitBox[2] && posY + hitBox[1] < o.posY + o.hitBox[3]
				&& o.posY + o.hitBox[1] < posY + hitBox[3];
	}

	static void pickUp(int item) {
		if (item == 0) {
			powerGauge = Math.min(250, powerGauge + 50);
		} else if (item == 1) {
			bonusGauge = Math.min(260, bonusGauge + 52);
		} else if (AirStrikeCanvas.rankLevel < 5) {
			AirStrikeCanvas.rankLevel++;
		}
		AirStrikeCanvas.bonusScore++;
		AirStrikeCanvas.hudRedrawTimer = 3;
		sound(2);
	}

	static void sound(int id) {
		if (AirStrikeCanvas.soundEnabled) {
			AirStrikeCanvas.playSound(id);
		}
	}

	// ---- enemies: they fly the rows of their pattern in the level table

	// the row of its pattern that the enemy flies; null past the pattern's end
	byte[] row() {
		byte[][] rows = AirStrikeCanvas.levelTable[params.length > 0 ? params[0] : 0];
		return rows != null && targetIndex < rows.length ? rows[targetIndex] : null;
	}

	void startRow() {
		byte[] row = row();
		if (row == null) {
			return;
		}
		velX = row[1] << 4;
		velY = row[2] << 4;
		accelX = row[3];
		accelY = row[4];
		timer = 0;
	}

	void updateEnemy() {
		if (parent != null && (type == 34 || parent.type == 35)) {
			if (parent.removed) {
				damage(health);
				return;
			}
			posX = parent.posX + offsetX;
			posY = parent.posY + offsetY;
		} else {
			velX += accelX;
			velY += accelY;
			if (type == 11 && AirStrikeCanvas.isSolidTile(posX + velX, posY + velY)) {
				// ground units keep off the walls
				velX = 0;
				velY = 0;
			}
			posX += velX;
			posY += velY;
		}
		byte[] row = row();
		timer++;
		if (row == null) {
			return;
		}
		GameObject player = AirStrikeCanvas.playerObject;
		if (row[5] > 0 && timer % row[5] == 0 && player.health > 0) {
			fireAt(ENEMY_SHOT, player.posX - posX, player.posY - posY, 512);
		}
		if (row[0] != 0 && timer >= row[0]) {
			targetIndex++;
			if (row() == null && row[7] != 0) {
				targetIndex = 0;
			}
			startRow();
		}
		if (layer > 1 && type != 33 && type != 34 && player.health > 0 && overlaps(player)) {
			hurtPlayer(2);
			damage(2);
		}
	}

	// the gunship's body is shielded while one of its parts stands: shots pass it by
	boolean shielded() {
		if (type == 33) {
			for (int i = 1; i < params.length; i++) {
				if (params[i] != -1) {
					return true;
				}
			}
		}
		return false;
	}

	void damage(int amount) {
		if (shielded()) {
			return;
		}
		health -= amount;
		blinking = true;
		damaged = health * 2 < GameData.typeHealth[type];
		if (health <= 0) {
			kill();
		}
	}

	void kill() {
		removed = true;
		boolean large = type == 33 || type == 34 || type == 35 || type == 21;
		explode(this, large ? LARGE_EXPLOSION : EXPLOSION);
		if (large) {
			sound(1);
		}
		score += GameData.typeHealth[type] * 50;
		AirStrikeCanvas.killScore++;
		AirStrikeCanvas.progressValue++;
		if (itemId >= 0) {
			AirStrikeCanvas.spawnEffect(slot, ITEM + itemId);
			place(lastEffect, posX, posY, 0, 0, 7 + itemId);
		}
		if (layer <= 1) {
			// a ground target leaves its wreck in the background
			AirStrikeCanvas.drawSpriteWrapped(type, 1, 0L, posX - AirStrikeCanvas.scrollX >> 8, posY - AirStrikeCanvas.scrollY >> 8);
		}
		if (parent != null && parent.type == 33) {
			for (int i = 1; i < parent.params.length; i++) {
				if (parent.params[i] == slot) {
					parent.params[i] = -1;
				}
			}
		}
		if (hasChain) {
			if (comboTarget != templateIndex) {
				comboTarget = templateIndex;
				comboCount = 0;
				comboActive = true;
			}
			if (comboActive && ++comboCount == params[GameData.paramOffsets[type]] + 1) {
				// the whole chain is down: a combo
				comboActive = false;
				score += 1000;
				AirStrikeCanvas.bonusScore++;
			}
		}
		if (type == 33) {
			AirStrikeCanvas.flashFrames = 6;
		}
	}

	public GameObject createLinked(int index) {
		GameObject next = AirStrikeCanvas.objects[index];
		next.load(templateIndex, AirStrikeCanvas.levelBuffer);
		next.parent = this;
		return next;
	}

	// ---- the level: (re)start at the checkpoint

	public static void initLevel() {
		GameObject[] objects = AirStrikeCanvas.objects;
		AirStrikeCanvas.cameraObject.targetIndex = checkpointIndex + 1;
		GameObject player = AirStrikeCanvas.playerObject;
		player.resetPlayer();
		for (int i = 4; i <= 5; i++) {
			objects[i].screenX = player.screenX;
			objects[i].screenY = player.screenY + 3072;
			objects[i].targetSlot = -1;
		}
		objects[1].active = false;
		objects[3].active = false;
		scenePhaseFlags = new boolean[1];
		sceneAttackFlags = new boolean[1];
		sceneDone = false;
		cameraJumped = false;
		if (!AirStrikeCanvas.objectsReset) {
			AirStrikeCanvas.killScore = 0;
			AirStrikeCanvas.bonusScore = 0;
			AirStrikeCanvas.progressValue = 0;
			bonusGauge = 0;
			powerGauge = 0;
		}
	}

	// ---- scripted scenes: 1 n wait n frames, 2 hi lo n hint a dialog of n lines from string
	// hi*256+lo (hint: the boss's sprites load at its end), 3 v hold the other objects, 4 id a
	// sound, 0 the end

	public void startScene() {
		letterbox = true;
		sceneDone = false;
		timer = 0;
		actionTimer = 0;
		if (scenePhaseFlags == null) {
			scenePhaseFlags = new boolean[1];
			sceneAttackFlags = new boolean[1];
		}
	}

	/** Runs the scene's steps; a skipped scene runs them all at once, frame by frame. */
	public static void updateScene() {
		GameObject scene = AirStrikeCanvas.sceneObject;
		while (true) {
			scene.runScript();
			if (sceneDone || !AirStrikeCanvas.sceneSkipped || AirStrikeCanvas.screenState != 5) {
				return;
			}
			AirStrikeCanvas.cameraObject.advance();
		}
	}

	void runScript() {
		if (timer > 0) {
			timer--;
			return;
		}
		byte[] script = AirStrikeCanvas.resourceChunks[params[3]];
		while (!sceneDone && timer == 0 && AirStrikeCanvas.screenState == 5) {
			int step = script[actionTimer++];
			if (step == 0) {
				sceneDone = true;
			} else if (step == 1) {
				timer = script[actionTimer++];
			} else if (step == 2) {
				startDialog((script[actionTimer] & 0xff) << 8 | script[actionTimer + 1] & 0xff, script[actionTimer + 2], script[actionTimer + 3] != 0);
				actionTimer += 4;
			} else if (step == 3) {
				scenePhaseFlags[0] = script[actionTimer] != 0;
				sceneAttackFlags[0] = script[actionTimer++] != 0;
			} else if (step == 4) {
				sound(script[actionTimer++]);
			}
		}
	}

	static void startDialog(int base, int count, boolean hint) {
		AirStrikeCanvas.screenState = 10;
		AirStrikeCanvas.dialogStringBase = base;
		AirStrikeCanvas.dialogLineCount = count;
		AirStrikeCanvas.dialogLineIndex = 0;
		AirStrikeCanvas.leftSpeakerTurn = true;
		AirStrikeCanvas.leftTyping = false;
		AirStrikeCanvas.rightTyping = false;
		AirStrikeCanvas.loadAfterDialog = hint;
		AirStrikeCanvas.inputDelay = 0;
		AirStrikeCanvas.leftPortraitX = 134;
		AirStrikeCanvas.rightPortraitX = -54;
		AirStrikeCanvas.textSegStart = 0;
		AirStrikeCanvas.textSegEnd = 0;
		AirStrikeCanvas.textSegDone = false;
		AirStrikeCanvas.stateTick = 0;
		AirStrikeCanvas.needRedraw = true;
		// a skipped scene goes straight to the dialog's end, which still loads what follows
		AirStrikeCanvas.dialogShowing = !AirStrikeCanvas.sceneSkipped;
		AirStrikeCanvas.dialogClosing = AirStrikeCanvas.sceneSkipped;
	}

	public static void endScene() {
		letterbox = false;
		scenePhaseFlags[0] = false;
		sceneAttackFlags[0] = false;
	}
}
