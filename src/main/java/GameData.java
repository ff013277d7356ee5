// Static tables of the game's rules, indexed by difficulty, object type or stage.
public final class GameData {
	// Per difficulty, 7 values: points for a full progress, points per progress percent, per kill,
	// per bonus item, per rank level, for a full bonus gauge, and the mission score's share in percent.
	public static final int[] scoreTable = {
			5000, 40, 100, 200, 500, 2000, 80,
			6000, 50, 120, 250, 600, 2500, 100,
			8000, 60, 150, 300, 800, 3000, 120,
			10000, 80, 200, 400, 1000, 4000, 150};
	// Lives per difficulty; -1 is infinite.
	public static final int[] livesOptions = {-1, 3, 2, 1};
	// Health by object type (5 is the player).
	public static final int[] typeHealth = {
			0, 0, 0, 0, 0, 12, 0, 0, 2, 0,
			3, 4, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 6, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 5, 40, 8, 10, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 2, 0, 0};
	// Bronze, silver and gold stage totals, three per stage.
	public static final int[] medalThresholds = {
			6000, 9000, 12000,
			6500, 9500, 12500,
			7000, 10000, 13000,
			8000, 11000, 14000,
			8000, 11500, 15000,
			8500, 12000, 15500,
			9000, 12500, 16000,
			9500, 13000, 16500,
			10000, 14000, 18000};
	// By type: the index in params of a chain's link count, followed by the links' x and y offsets.
	public static final int[] paramOffsets = {
			0, 0, 0, 0, 0, 0, 0, 0, 4, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 4, 0, 0};
	// Per difficulty: every (n + 1)th link of a chain carries its item; 0 lets every link carry it.
	public static final int[] chainSpacing = {0, 1, 2, 3};
}
