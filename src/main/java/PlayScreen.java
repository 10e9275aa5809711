/*
 * Runs one maze level as a screen. loadLevel copies a map from levelMaps into the static board and
 * resets per-level state, placeActors scatters the Actor enemies, and paint, called once per
 * frame, drives a state machine through curtain and title, intro text and countdown, play, exit,
 * death, game over and retry. In play, each frame drawBoard draws the tiles and records where each
 * special item sits, the actors step, and then moveHero moves the player and runs the pickup and
 * collision checks, which read those recorded positions. handleKey rotates every arrow tile, pages
 * training hints, and pauses or resumes through savedState. board, covered, actorCount and
 * savedState are static, so all instances share them, and init must run before paint because all
 * drawing goes through the canvas and its images.
 */
import java.util.Vector;

public class PlayScreen extends GameScreen {

	/**
	 * Screen-state codes kept in the inherited screenState and switched on by paint and handleKey.
	 * stateStart is the opening curtain with the level title; it lasts 16 frames because both
	 * paint and drawCurtainOpen increment timer, so timer reaches 32 and passes 30 on the
	 * sixteenth call.
	 */
	static final byte stateStart = 20;

	/**
	 * Intro text on the levels that have it, then the countdown digit; pausing is allowed here as
	 * in play.
	 */
	static final byte stateText = 21;

	/**
	 * Normal play: the only state in which moveHero runs, so the clock, player movement and all
	 * pickups advance only here.
	 */
	static final byte statePlay = 22;

	/**
	 * The player sprite slides up out of the gate 2 pixels a frame for 8 frames, then the next
	 * level loads.
	 */
	static final byte stateExit = 23;

	/**
	 * Death animation; after 31 frames paint moves on to stateOver.
	 */
	static final byte stateDie = 24;

	/**
	 * Shows 游戏结束 for 21 frames, then saves progress and opens the rank screen.
	 */
	static final byte stateOver = 25;

	/**
	 * Entered from stateText or statePlay by key -6; paint only draws the closed curtain and the
	 * menu labels, so every counter freezes.
	 */
	static final byte statePause = 26;

	/**
	 * Set by loadLevel(31), after the last map; paint then saves the previous level and leaves for
	 * the rank screen.
	 */
	static final byte stateRetry = 27;

	/**
	 * Static copy of the state that was active when pause was pressed; key -7 in statePause
	 * restores it, so a paused intro or countdown resumes where it stopped.
	 */
	public static byte savedState;

	/**
	 * Items 51–54, 61, 62, 81, 91, 92 and the key each have a Visible flag, true from loadLevel
	 * until the item is taken, and a Hit flag that drawBoard sets on every frame the item is
	 * visible and found on the board. The touch checks need Hit and clear both, and once Visible
	 * is false drawBoard stops setting Hit again, so the item stops firing.
	 */
	boolean keyVisible;

	boolean item51Visible;

	boolean item52Visible;

	boolean item53Visible;

	boolean item54Visible;

	boolean item51Hit;

	boolean item52Hit;

	boolean item53Hit;

	boolean item54Hit;

	boolean item61Visible;

	boolean item62Visible;

	boolean item61Hit;

	boolean item62Hit;

	boolean item91Visible;

	boolean item92Visible;

	boolean item91Hit;

	boolean item92Hit;

	boolean item81Visible;

	boolean rewardVisible;

	boolean item81Hit;

	boolean keyHit;

	boolean item12Visible;

	boolean extraVisible;

	/**
	 * When false, an open trap tile no longer kills; updateCrystal holds it false while crystal
	 * protection lasts.
	 */
	boolean enemyEnabled;

	/**
	 * When false, touching a live actor no longer kills the player in checkPlayerHits; it is also
	 * held false while crystal protection lasts.
	 */
	boolean enemyContactEnabled;

	/**
	 * True until the level's intro text has run out in stateText; levels without text leave it
	 * true, and paint then runs the countdown just as it does when it is false.
	 */
	boolean textPending;

	/**
	 * Screen-pixel top-left of each item's tile, board offset included, written by drawBoard on
	 * each frame the item is visible. The touch checks compare these with the player position plus
	 * offsetX and offsetY; a tile at row 2, column 0 of a 5x5 board gives 0*16+48 = 48 and 2*16+48
	 * = 80.
	 */
	int item51X;

	int item51Y;

	int item52X;

	int item52Y;

	int item53X;

	int item53Y;

	int item54X;

	int item54Y;

	int item61X;

	int item61Y;

	int item62X;

	int item62Y;

	int item91X;

	int item91Y;

	int item92X;

	int item92Y;

	int item81X;

	int item81Y;

	int keyX;

	int keyY;

	int item12X;

	int item12Y;

	/**
	 * Indices into hintText for the two lines drawHint shows. Each -5 press in training adds 2 to
	 * both, and the seventh press moves them from 12 and 13 to 14 and 15, which passes the test in
	 * handleKey and ends training.
	 */
	int messageTopIndex = 0;

	int messageBottomIndex = 1;

	/**
	 * Two decimal digits, tens first, filled by dividing by digitBases in turn: 37 gives 37/10 =
	 * 3, then 37%10 = 7 and 7/1 = 7.
	 */
	int[] digitsLevel = new int[2];

	int[] digitsCounter = new int[2];

	final int[] digitBases = { 10, 1 };

	/**
	 * Maps indexed by level: levels 0–9 are 5x5, 10–19 are 7x7 and 20–30 are 9x9, matching the
	 * sizes loadLevel picks. Each cell is a tile code: 0 is the only code an actor may start on,
	 * 1–4 are arrows whose code minus 1 becomes facing, 7 is the key, 10 a trap, 12 the bonus
	 * item, 51–54 and 61–62 items that act on actors, 81 the crystal and 91–92 trap switches.
	 * Other codes are only drawn from tilesImage.
	 */
	static final byte[][][] levelMaps = {
			{ { 1, 0, 3, 0, 0 }, { 7, 0, 0, 0, 0 }, { 2, 0, 0, 0, 1 }, { 0, 1, 0, 0, 0 }, { 0, 0, 4, 0, 2 } },
			{ { 0, 0, 3, 0, 4 }, { 1, 2, 0, 0, 0 }, { 7, 3, 0, 0, 4 }, { 3, 11, 0, 0, 51 }, { 1, 0, 1, 0, 3 } },
			{ { 0, 0, 7, 11, 0 }, { 2, 0, 0, 0, 1 }, { 61, 0, 3, 0, 4 }, { 0, 0, 10, 0, 2 }, { 1, 0, 3, 0, 0 } },
			{ { 3, 1, 2, 10, 1 }, { 0, 0, 0, 0, 91 }, { 0, 3, 0, 7, 4 }, { 11, 0, 1, 0, 3 }, { 4, 0, 0, 0, 1 } },
			{ { 11, 0, 3, 1, 11 }, { 0, 2, 10, 1, 0 }, { 0, 1, 1, 61, 4 }, { 3, 51, 10, 7, 1 }, { 2, 0, 1, 0, 0 } },
			{ { 1, 4, 0, 11, 0 }, { 0, 51, 1, 10, 2 }, { 1, 0, 4, 10, 7 }, { 11, 10, 0, 11, 0 }, { 0, 1, 0, 52, 3 } },
			{ { 1, 2, 10, 11, 0 }, { 7, 0, 0, 3, 1 }, { 1, 61, 4, 11, 1 }, { 11, 3, 10, 1, 3 }, { 0, 0, 1, 0, 2 } },
			{ { 1, 7, 3, 0, 11 }, { 10, 0, 2, 0, 1 }, { 1, 4, 0, 61, 1 }, { 0, 91, 0, 11, 0 }, { 11, 3, 0, 51, 1 } },
			{ { 11, 1, 2, 1, 11 }, { 0, 11, 7, 11, 0 }, { 3, 1, 4, 1, 3 }, { 51, 0, 10, 0, 61 }, { 1, 0, 2, 0, 3 } },
			{ { 1, 3, 10, 1, 2 }, { 11, 7, 0, 91, 11 }, { 51, 0, 4, 1, 0 }, { 0, 3, 10, 61, 1 }, { 1, 0, 3, 0, 11 } },
			{ { 11, 0, 0, 0, 0, 0, 11 }, { 0, 2, 0, 1, 0, 0, 0 }, { 0, 3, 0, 10, 0, 0, 1 }, { 0, 0, 0, 11, 3, 51, 1 },
					{ 1, 7, 4, 0, 0, 0, 61 }, { 0, 0, 3, 10, 2, 0, 1 }, { 3, 0, 0, 1, 0, 0, 0 } },
			{ { 11, 0, 0, 11, 10, 0, 2 }, { 1, 61, 3, 11, 0, 0, 91 }, { 1, 4, 0, 0, 3, 0, 1 }, { 0, 51, 0, 10, 0, 0, 11 },
					{ 0, 1, 0, 2, 1, 3, 0 }, { 0, 0, 7, 0, 0, 3, 0 }, { 11, 0, 4, 0, 0, 1, 0 } },
			{ { 1, 61, 1, 0, 4, 1, 0 }, { 0, 11, 0, 10, 51, 0, 11 }, { 1, 0, 0, 10, 0, 2, 0 }, { 10, 0, 0, 3, 0, 7, 1 },
					{ 2, 0, 0, 1, 0, 0, 0 }, { 52, 11, 0, 0, 11, 53, 0 }, { 3, 0, 1, 0, 2, 91, 0 } },
			{ { 0, 0, 0, 1, 0, 1, 0 }, { 1, 0, 11, 11, 0, 1, 0 }, { 1, 0, 3, 0, 0, 11, 0 }, { 0, 2, 0, 10, 7, 10, 1 },
					{ 0, 0, 10, 0, 0, 0, 61 }, { 0, 51, 0, 4, 9, 0, 1 }, { 11, 1, 3, 0, 0, 11, 0 } },
			{ { 0, 0, 11, 10, 11, 0, 0 }, { 0, 1, 2, 10, 1, 3, 0 }, { 11, 0, 61, 7, 91, 0, 11 },
					{ 3, 4, 0, 10, 0, 2, 1 }, { 1, 51, 10, 0, 10, 52, 1 }, { 0, 11, 3, 1, 2, 11, 0 },
					{ 0, 0, 0, 0, 0, 0, 0 } },
			{ { 11, 0, 0, 11, 0, 0, 11 }, { 0, 1, 51, 0, 10, 3, 0 }, { 0, 0, 11, 0, 0, 91, 0 }, { 0, 2, 7, 4, 10, 3, 1 },
					{ 3, 52, 1, 10, 0, 0, 61 }, { 0, 0, 1, 10, 0, 0, 3 }, { 1, 62, 0, 2, 0, 11, 0 } },
			{ { 11, 0, 0, 3, 1, 0, 11 }, { 0, 0, 1, 10, 2, 0, 0 }, { 11, 0, 1, 0, 10, 3, 11 }, { 0, 3, 0, 0, 10, 1, 0 },
					{ 11, 1, 52, 10, 0, 53, 4 }, { 2, 0, 61, 10, 7, 0, 1 }, { 1, 81, 0, 4, 0, 0, 11 } },
			{ { 11, 0, 1, 3, 0, 2, 1 }, { 0, 0, 0, 10, 0, 11, 0 }, { 0, 11, 61, 4, 1, 51, 0 }, { 0, 1, 3, 0, 0, 0, 11 },
					{ 1, 10, 0, 10, 62, 10, 1 }, { 0, 7, 11, 52, 0, 11, 0 }, { 1, 4, 10, 0, 3, 1, 0 } },
			{ { 11, 0, 0, 1, 0, 0, 1 }, { 3, 1, 0, 10, 11, 0, 61 }, { 10, 0, 11, 1, 4, 0, 0 }, { 7, 1, 2, 51, 0, 11, 0 },
					{ 10, 0, 3, 4, 62, 0, 81 }, { 3, 91, 0, 2, 4, 0, 1 }, { 11, 0, 11, 0, 0, 11, 0 } },
			{ { 11, 0, 11, 0, 11, 0, 7 }, { 0, 0, 0, 3, 0, 2, 0 }, { 11, 1, 61, 0, 51, 4, 11 }, { 1, 0, 3, 10, 4, 10, 1 },
					{ 0, 11, 62, 10, 91, 10, 0 }, { 52, 2, 3, 10, 1, 4, 3 }, { 1, 1, 10, 3, 53, 2, 11 } },
			{ { 11, 0, 0, 0, 0, 0, 0, 0, 11 }, { 0, 0, 0, 0, 3, 0, 1, 0, 0 }, { 0, 2, 0, 4, 10, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 3, 0, 61, 0 }, { 11, 0, 0, 1, 10, 0, 3, 0, 11 }, { 0, 62, 2, 0, 51, 0, 10, 3, 0 },
					{ 0, 0, 7, 0, 10, 0, 10, 0, 0 }, { 0, 1, 4, 0, 1, 0, 2, 91, 0 }, { 11, 0, 0, 0, 0, 0, 4, 1, 11 } },
			{ { 0, 10, 0, 0, 0, 0, 0, 11, 0 }, { 3, 7, 0, 0, 10, 1, 0, 0, 0 }, { 0, 1, 4, 0, 3, 10, 91, 0, 1 },
					{ 0, 0, 61, 0, 11, 0, 0, 0, 0 }, { 4, 0, 2, 0, 10, 1, 0, 10, 1 }, { 0, 0, 10, 0, 0, 0, 11, 0, 0 },
					{ 0, 51, 1, 0, 2, 0, 0, 0, 11 }, { 0, 1, 3, 0, 0, 11, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 11, 0 } },
			{ { 0, 0, 0, 0, 3, 0, 0, 10, 1 }, { 111, 0, 2, 0, 10, 0, 1, 112, 10 }, { 0, 0, 0, 1, 10, 4, 0, 10, 91 },
					{ 1, 51, 2, 0, 0, 0, 0, 0, 10 }, { 0, 0, 0, 0, 113, 52, 1, 7, 4 }, { 3, 2, 0, 61, 3, 0, 0, 1, 0 },
					{ 0, 2, 114, 0, 0, 0, 0, 62, 0 }, { 0, 1, 0, 3, 10, 1, 0, 4, 0 }, { 0, 0, 0, 0, 0, 0, 115, 0, 0 } },
			{ { 0, 11, 0, 11, 0, 11, 0, 11, 0 }, { 0, 0, 0, 0, 4, 0, 1, 0, 0 }, { 1, 51, 10, 61, 10, 91, 10, 7, 4 },
					{ 0, 0, 11, 0, 0, 1, 10, 2, 0 }, { 1, 0, 0, 4, 0, 0, 0, 0, 10 }, { 0, 1, 3, 10, 10, 62, 1, 4, 10 },
					{ 0, 0, 2, 1, 0, 0, 11, 0, 0 }, { 0, 52, 0, 0, 0, 1, 0, 53, 1 }, { 0, 1, 0, 0, 4, 0, 0, 0, 0 } },
			{ { 0, 0, 0, 11, 7, 11, 0, 0, 0 }, { 4, 10, 1, 0, 2, 0, 3, 10, 1 }, { 51, 11, 61, 11, 10, 11, 62, 11, 52 },
					{ 1, 0, 4, 10, 3, 10, 3, 0, 2 }, { 0, 0, 0, 0, 1, 0, 0, 0, 0 }, { 0, 1, 0, 1, 4, 1, 10, 3, 0 },
					{ 0, 53, 11, 0, 10, 0, 11, 54, 0 }, { 0, 1, 10, 3, 1, 2, 0, 4, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
			{ { 11, 0, 0, 0, 1, 0, 51, 0, 1 }, { 7, 10, 0, 61, 10, 4, 0, 1, 0 }, { 11, 0, 0, 0, 0, 3, 0, 10, 4 },
					{ 10, 0, 0, 11, 0, 2, 0, 0, 0 }, { 52, 0, 1, 91, 10, 4, 0, 62, 0 }, { 10, 0, 0, 0, 0, 11, 0, 10, 0 },
					{ 0, 11, 2, 0, 1, 53, 0, 0, 0 }, { 1, 0, 10, 0, 0, 0, 0, 0, 11 }, { 0, 0, 0, 0, 0, 4, 0, 1, 0 } },
			{ { 0, 0, 0, 11, 0, 0, 0, 0, 0 }, { 0, 11, 0, 0, 1, 10, 10, 3, 0 }, { 0, 2, 10, 61, 10, 62, 10, 1, 0 },
					{ 0, 1, 0, 7, 91, 0, 0, 0, 3 }, { 0, 10, 0, 11, 0, 0, 11, 0, 51 }, { 0, 0, 1, 0, 4, 10, 1, 2, 0 },
					{ 0, 0, 11, 0, 0, 0, 10, 4, 1 }, { 0, 10, 4, 52, 0, 11, 1, 0, 0 }, { 0, 81, 0, 0, 0, 0, 0, 0, 0 } },
			{ { 0, 1, 10, 0, 2, 10, 0, 7, 0 }, { 0, 10, 0, 11, 0, 11, 0, 10, 0 }, { 0, 3, 10, 61, 0, 81, 1, 10, 11 },
					{ 11, 0, 1, 0, 3, 0, 2, 4, 0 }, { 0, 0, 0, 11, 0, 11, 0, 0, 0 }, { 1, 91, 10, 51, 10, 0, 1, 52, 0 },
					{ 0, 11, 0, 0, 0, 4, 1, 0, 11 }, { 1, 10, 2, 0, 0, 62, 11, 0, 0 }, { 0, 0, 0, 0, 0, 1, 0, 2, 0 } },
			{ { 0, 0, 0, 11, 1, 2, 0, 11, 0 }, { 0, 11, 0, 0, 0, 0, 3, 1, 0 }, { 1, 0, 51, 0, 10, 10, 10, 10, 1 },
					{ 0, 1, 10, 4, 0, 0, 11, 0, 0 }, { 10, 7, 0, 0, 52, 61, 53, 62, 0 }, { 0, 1, 0, 0, 0, 11, 0, 0, 0 },
					{ 1, 0, 10, 3, 2, 10, 10, 1, 2 }, { 81, 11, 0, 0, 0, 4, 1, 11, 0 }, { 1, 0, 0, 11, 0, 0, 0, 0, 0 } },
			{ { 1, 0, 11, 10, 7, 10, 11, 0, 1 }, { 0, 1, 0, 0, 10, 0, 51, 1, 0 }, { 11, 0, 4, 11, 10, 11, 2, 0, 11 },
					{ 0, 61, 11, 1, 10, 31, 11, 0, 0 }, { 0, 0, 0, 0, 1, 4, 0, 0, 0 }, { 0, 0, 11, 1, 10, 62, 3, 0, 91 },
					{ 11, 0, 2, 11, 10, 11, 92, 1, 11 }, { 0, 1, 0, 0, 10, 0, 0, 0, 3 },
					{ 1, 0, 52, 0, 4, 0, 11, 0, 0 } },
			{ { 0, 0, 0, 0, 7, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 12, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 } } };

	static final byte digitTen = 10;

	static final byte sixteenValue = 16;

	static final byte twentyValue = 20;

	/**
	 * Size of the active map, set by loadLevel; every loop over board uses these, not the array
	 * lengths.
	 */
	byte gridCols = 5;

	byte gridRows = 5;

	static final byte zeroValue = 0;

	static final byte zeroValueAlt = 0;

	/**
	 * Screen position of the board's top-left tile, which centres the map in the 176-pixel-wide
	 * background: (176 − 5·16)/2 = 48, (176 − 7·16)/2 = 32 and (176 − 9·16)/2 = 16.
	 */
	byte offsetX = 48;

	byte offsetY = 48;

	static final byte tileSmall = 8;

	static final byte tileLarge = 8;

	static final byte heightSmall = 38;

	static final byte widthSmall = 7;

	static final byte heightMedium = 42;

	static final byte heightLarge = 42;

	static final byte widthMedium = 30;

	static final byte widthLarge = 30;

	/**
	 * Pixels the player moves per frame; loadLevel sets 2 for every level and drawPlayer forces 0
	 * during training. moveHero only notices a tile boundary when a coordinate lands exactly on a
	 * multiple of 16, so the step has to divide 16; at 2 the player crosses one tile every 8
	 * frames.
	 */
	private byte moveSpeed;

	/**
	 * Tile codes of the current level, indexed [row][column]; it is static and allocated by the
	 * constructor, and loadLevel overwrites only the active gridRows × gridCols corner.
	 */
	public static byte[][] board;

	/**
	 * Marks cells already taken as an actor's start, so placeActor does not put two actors on
	 * them; loadLevel clears the active corner.
	 */
	public static byte[][] covered;

	/**
	 * Intro lines drawn two at a time in stateText, only on levels 0, 5, 10, 15, 20, 25 and 30;
	 * paint picks each level's index range by hand.
	 */
	String[] introText = {
			"这里果然不简单呢 ,",
			"地上的这些箭头,应",
			"该是要指引我按照箭",
			"头的方向去走吧。",
			"这里的牛头怪真多，",
			"还是不要招惹它们好。",
			"这里真是个大迷宫呢，",
			"走不完的房间,到处",
			"都是机关陷阱和怪兽",
			"，什么时候才能找到", "迷之宝物呢?",
			"到处都是这样，有些",
			"让人害怕呢，真希望",
			"这时候能有一个人在", "我的身边啊。",
			"我已经走了很深了，",
			"回头也不可能了，还",
			"是一鼓作气继续向前",
			"吧，胜利不会遥远的",
			"我感觉到了，一种神",
			"秘的力量正在召唤我，",
			"这力量一定是迷之宝",
			"物，我已经离它不远了。",
			"啊，那个紫水晶，它",
			"便是传说中的迷之宝",
			"物吗？获得它就有可",
			"能解开我的身世之迷",
			"了，恩，快点把它带",
			"回去交给大贤者吧。" };

	/**
	 * Training hints, shown in pairs by drawHint through messageTopIndex and messageBottomIndex.
	 */
	String[] hintText = { "请按确定键改变箭头的",
			"方向以引导小魔女前进。",
			"前进并接触道具就可以", "获得它。",
			"在游戏中获得的道具都",
			"有着各种的效果。",
			"每关只有获得钥匙才可",
			"以打开最后的大门。",
			"机关是不断开关的，等",
			"待机关关闭的时候冲过",
			"去就可以了。只要在之",
			"前获得钥匙的话就可以",
			"通过大门过关。注意要",
			"在规定的时间内完成哦！" };

	/**
	 * Zero-based level; it indexes levelMaps, and the title and header show level + 1.
	 */
	public int level;

	/**
	 * Player position in board-relative pixels, where the board's top-left tile is 0,0; drawing
	 * and item checks add offsetX and offsetY. It goes negative above the board on the way out
	 * through the gate.
	 */
	int playerX;

	int playerY;

	/**
	 * Tile under the player, set to pixels / 16 only on frames when moveHero lands on a tile
	 * boundary.
	 */
	int playerRow;

	int playerCol;

	/**
	 * Direction 0 up, 1 right, 2 down, 3 left, as moveHero applies it; it also picks the pair of
	 * sprite columns in playerImage.
	 */
	int facing;

	/**
	 * Steps left before play starts. drawArrow shows it as a single digit, and paint lowers it
	 * every 16 frames in stateText, so from 2 the wait is 32 frames after the text.
	 */
	int countdown;

	/**
	 * Frame counter shared by every state and by drawCurtainOpen; each state transition resets it
	 * to 0 before the next state uses it.
	 */
	int timer;

	/**
	 * Flips between 0 and 1 each frame in play and exit to alternate the two walking frames.
	 */
	int frameToggle;

	/**
	 * Trap cycle counter, increased once per drawBoard call. Traps are closed below 100 and open
	 * from 100 to 149, and the first trap drawn at 150 or more resets it to 0; switches 91 and 92
	 * also reset it.
	 */
	int enemyTimer;

	/**
	 * topFlash, set to 1 when play starts, makes drawFlashes draw its larger sprite at 75,157 for
	 * six frames; sideFlash does the same at the top edge when the player leaves through the gate.
	 */
	int topFlash;

	int topFlashTimer;

	int sideFlash;

	int sideFlashTimer;

	/**
	 * Flipped by drawMarkers to alternate the two marker images every frame.
	 */
	int animFrame;

	/**
	 * Frames since the crystal was taken; protection holds while it is under 100, and only
	 * loadLevel resets it, so protection is given at most once per level.
	 */
	int invulnTimer;

	int spareCounterC;

	/**
	 * Step of the four-frame glow animation drawn by updateCrystal.
	 */
	int blinkStep;

	/**
	 * Set when the key is touched; the gate at the top of the board lets the player out only while
	 * it is true.
	 */
	boolean hasKey;

	/**
	 * Sparkle clock shared by all visible items: at 0–9 they show the first image, at 10–11 the
	 * second and at 12–13 the third, and an item drawn at 13 sets it back to 0.
	 */
	int blinkTimer;

	/**
	 * Frames spent in statePlay since loadLevel; updateTimer takes one second off every 10 of
	 * them.
	 */
	int totalTimer;

	/**
	 * Number of times the clock may refill to 60 when it runs out: 0 on 5x5 levels and 1 on the
	 * larger ones.
	 */
	int livesLeft;

	/**
	 * Time left on the clock, shown by drawTimers as two digits.
	 */
	int secondsLeft;

	/**
	 * Sprite sheets cached by init from canvas.imageBank, except curtainImage and floorImage,
	 * which come from canvas.gameManager; all are null before init.
	 */
	private GameImage tilesImage = null;

	private GameImage playerImage = null;

	private GameImage numberImage = null;

	private GameImage actorImage = null;

	private GameImage curtainImage = null;

	private GameImage floorImage = null;

	private GameImage backgroundImage = null;

	private GameImage flashImage = null;

	private GameImage markerImage = null;

	private GameImage markerImageAlt = null;

	private GameImage leftWallImage = null;

	private GameImage decorImage = null;

	private GameImage wallImage = null;

	private GameImage topWallImage = null;

	private GameImage keyImage = null;

	private GameImage menuIconImage = null;

	private GameImage hudImage = null;

	private GameImage sparkleImage = null;

	private GameImage gemImage = null;

	private GameImage switchImage = null;

	private GameImage enemyImage = null;

	private GameImage actorGfxImage = null;

	private GameImage crystalImage = null;

	private GameImage glowImage = null;

	private GameImage sparkImage = null;

	private GameImage digitsImage = null;

	private GameImage itemImage = null;

	private GameImage actorShadowImage = null;

	/**
	 * Created by loadLevel with actorCount entries; placeActors positions them during stateStart.
	 */
	public Actor[] actors;

	public boolean[] actorDone;

	/**
	 * Number of actors on the current level, chosen by loadLevel from the level number; it is
	 * static, so every PlayScreen shares it.
	 */
	public static int actorCount = 1;

	/**
	 * When true, level 0 has no actors, the clock and header are skipped, and reaching the 5x5
	 * gate with the key opens the menu instead of starting the exit.
	 */
	boolean demoMode = false;

	/**
	 * Allocates the static board and covered arrays at gridRows + 4 by gridCols + 4 while both
	 * sizes are still 5, giving 9x9, which holds the largest map; each new PlayScreen replaces the
	 * arrays that all instances share.
	 */
	public PlayScreen() {
		this.resourcePaths = new Vector<>();

		board = new byte[this.gridRows + 4][this.gridCols + 4];

		covered = new byte[this.gridRows + 4][this.gridCols + 4];
	}

	/**
	 * Stores the canvas and its graphics and copies image references out of it; paint and every
	 * draw helper rely on these.
	 */
	public void init(GameCanvas canvas) {
		this.canvas = canvas;

		graphics = this.canvas.graphics;

		tilesImage = this.canvas.imageBank.tilesImage;

		playerImage = this.canvas.imageBank.playerImage;

		numberImage = this.canvas.imageBank.numberImage;

		actorImage = this.canvas.imageBank.actorImage;

		backgroundImage = this.canvas.imageBank.backgroundImage;

		flashImage = this.canvas.imageBank.flashImage;

		markerImage = this.canvas.imageBank.markerImage;

		markerImageAlt = this.canvas.imageBank.markerImageAlt;

		keyImage = this.canvas.imageBank.keyImage;

		menuIconImage = this.canvas.imageBank.menuIconImage;

		hudImage = this.canvas.imageBank.hudImage;

		sparkleImage = this.canvas.imageBank.sparkleImage;

		gemImage = this.canvas.imageBank.gemImage;

		switchImage = this.canvas.imageBank.switchImage;

		enemyImage = this.canvas.imageBank.enemyImage;

		actorGfxImage = this.canvas.imageBank.actorGfxImage;

		crystalImage = this.canvas.imageBank.crystalImage;

		glowImage = this.canvas.imageBank.glowImage;

		sparkImage = this.canvas.imageBank.sparkImage;

		digitsImage = this.canvas.imageBank.digitsImage;

		itemImage = this.canvas.imageBank.itemImage;

		actorShadowImage = this.canvas.imageBank.actorShadowImage;

		curtainImage = this.canvas.gameManager.curtainImage;

		floorImage = this.canvas.gameManager.floorImage;

		wallImage = this.canvas.imageBank.wallImage;

		topWallImage = this.canvas.imageBank.topWallImage;

		leftWallImage = this.canvas.imageBank.leftWallImage;

		decorImage = this.canvas.imageBank.decorImage;
	}

	/**
	 * Sets grid size, board offset, actor count, player start, clock and spare refills from the
	 * level's band, copies the map, and resets every per-level counter and flag. For level 12 this
	 * gives a 7x7 board, offset 32, actorCount 3, 30 seconds and 1 refill. Level 31 only switches
	 * to stateRetry and returns, leaving board and actors as they were.
	 */
	public void loadLevel(int level) {
		this.level = level;

		// On 5x5 levels actorCount rises from 1 to 3 as the level grows; level 0 has none in demo
		// mode.
		if (level < 10) {
			this.gridCols = 5;

			this.gridRows = 5;

			this.offsetX = 48;

			this.offsetY = 48;

			if (level == 0) {
				if (this.demoMode)
					actorCount = 0;

				else
					actorCount = 1;

			} else if (level < 3) {
				actorCount = 1;

			} else if (level < 6) {
				actorCount = 2;

			} else
				actorCount = 3;

			this.moveSpeed = 2;

			// 32,112 is column 2, the 5x5 gate column, at row 7, below the five-row map, so the
			// player walks up into the board.
			this.playerX = 32;

			this.playerY = 112;

			this.secondsLeft = 60;

			this.livesLeft = 0;

		} else if (level < 20) {
			this.gridCols = 7;

			this.gridRows = 7;

			this.offsetX = 32;

			this.offsetY = 32;

			this.moveSpeed = 2;

			if (level < 14) {
				actorCount = 3;

			} else if (level < 17) {
				actorCount = 4;

			} else
				actorCount = 5;

			// 48,128 is column 3, the 7x7 gate column, at row 8, just below the seven-row map.
			this.playerX = 48;

			this.playerY = 128;

			this.secondsLeft = 30;

			this.livesLeft = 1;

		} else if (level < 31) {
			this.gridCols = 9;

			this.gridRows = 9;

			this.offsetX = 16;

			this.offsetY = 16;

			this.moveSpeed = 2;

			if (level < 23) {
				actorCount = 5;

			} else if (level < 27) {
				actorCount = 6;

			} else if (level < 30) {
				actorCount = 7;

			} else
				actorCount = 0;

			// 64,144 is column 4, the 9x9 gate column, at row 9, just below the nine-row map.
			this.playerX = 64;

			this.playerY = 144;

			// Level 30 has no actors, and updateTimer never counts it down.
			this.secondsLeft = 60;

			this.livesLeft = 1;

		} else if (level == 31) {
			this.screenState = stateRetry;

			this.timer = 0;

			return;

		}

		// Only the active corner is copied; cells outside it keep values from earlier levels, and
		// covered is cleared over the same area.
		for (int i = 0; i < this.gridRows; i++) {
			for (int j = 0; j < this.gridCols; j++) {
				board[i][j] = levelMaps[level][i][j];

				covered[i][j] = 0;
			}
		}

		this.facing = 0;

		this.countdown = 2;

		this.timer = 0;

		this.frameToggle = 0;

		this.topFlash = 0;

		this.topFlashTimer = 0;

		this.sideFlash = 0;

		this.animFrame = 0;

		this.enemyTimer = 0;

		this.sideFlashTimer = 0;

		this.invulnTimer = 0;

		this.spareCounterC = 0;

		this.blinkTimer = 0;

		this.totalTimer = 0;

		this.blinkStep = 0;

		this.hasKey = false;

		// stateStart makes the next paint call open the curtain and then place the actors.
		this.screenState = stateStart;

		// All items start visible; drawBoard sets their Hit flags again once it finds them on the
		// board.
		this.keyVisible = true;

		this.item51Visible = true;

		this.item52Visible = true;

		this.item53Visible = true;

		this.item54Visible = true;

		this.item61Visible = true;

		this.item62Visible = true;

		this.item81Visible = true;

		this.item91Visible = true;

		this.item92Visible = true;

		this.item12Visible = true;

		this.rewardVisible = true;

		this.extraVisible = true;

		this.enemyEnabled = true;

		this.enemyContactEnabled = true;

		this.textPending = true;

		this.item51Hit = false;

		this.item52Hit = false;

		this.item53Hit = false;

		this.item54Hit = false;

		this.item61Hit = false;

		this.item62Hit = false;

		this.item81Hit = false;

		this.keyHit = false;

		// Actors are rebuilt for every level, so states from the previous level never carry over.
		this.actors = new Actor[actorCount];

		this.actorDone = new boolean[actorCount];

		for (int i = 0; i < actorCount; i++) {
			this.actorDone[i] = false;

			this.actors[i] = new Actor();
		}
	}

	/**
	 * Acts only in stateText, statePlay and statePause, and only on key codes -5, -6 and -7.
	 */
	public void handleKey(int key) {
		int i;

		switch (this.screenState) {
		case stateText:
		case statePlay:
			switch (key) {
			// Outside training, -5 turns every arrow on the active board at once (codes
			// 1→2→3→4→1), and the player's facing changes only when moveHero next lands on an
			// arrow tile. In training the same key pages the hints instead.
			case -5:
				if (!this.canvas.gameManager.training) {
					// rotate every arrow tile (1..4) one step clockwise
					for (i = 0; i < this.gridRows; i++) {
						for (int j = 0; j < this.gridCols; j++) {
							if (board[i][j] <= 0 || board[i][j] >= 5)
								continue;

							board[i][j]++;

							if (board[i][j] > 4)
								board[i][j] = 1;

						}
					}

				} else {
					// Pages forward two hint lines. When both indices pass the last pair, training
					// ends and moveSpeed goes back to 2, because drawPlayer held it at 0 while
					// training lasted.
					this.messageTopIndex += 2;

					this.messageBottomIndex += 2;

					if (this.messageTopIndex > 12 && this.messageBottomIndex > 13) {
						this.canvas.gameManager.training = false;

						this.moveSpeed = 2;
					}
				}

				return;

			case -6:
				// -6 pauses from either stateText or statePlay; savedState remembers which one to
				// return to.
				savedState = this.screenState;

				this.screenState = statePause;

				return;

			default:
				return;
			}

		case statePause:
			switch (key) {
			// In statePause, -6 is 退出, drawn at the left by drawPauseMenu, and leaves for the
			// menu; -7 is 继续, drawn at the right, and resumes.
			case -6:
				// 退出 keeps a paused game, not the training level, for 继续游戏.
				if (!this.demoMode)
					this.canvas.gameManager.pendingFlag = 1;

				openMenu();

				return;

			case -7:
				this.screenState = savedState;

				return;

			default:
				return;
			}

		default:
			return;
		}
	}

	public void handleKeyRelease(int key) {
	}

	/**
	 * Training hint panel: fills a black strip at 10,175, 155 by 31 pixels, and writes the current
	 * pair of hintText lines in white.
	 */
	private void drawHint() {
		this.canvas.graphics.setColor(0, 0, 0);

		this.canvas.graphics.setClip(10, 175, 155, 31);

		this.canvas.graphics.fillRect(10, 175, 155, 31);

		this.canvas.graphics.setColor(255, 255, 255);

		this.canvas.graphics.setFont(this.canvas.mediumFont);

		this.canvas.graphics.drawString(this.hintText[this.messageTopIndex], 30, 189, 36);

		this.canvas.graphics.drawString(this.hintText[this.messageBottomIndex], 30, 205, 36);
	}

	/**
	 * Called once per frame. Each case draws the whole frame for its state and advances that
	 * state's counters, so the order of calls within a case decides what is drawn on top.
	 */
	public void paint() {
		switch (this.screenState) {
		case stateStart:
			this.timer++;

			drawCurtainOpen();

			if (this.canvas.gameManager.training)
				drawTrainingGate();

			else
				drawLevelNumber();

			// Training goes straight to statePlay without the text and countdown, so its actors
			// are placed but not set to STATE_WALK here.
			if (this.timer > 30) {
				if (this.canvas.gameManager.training) {
					placeActors();

					this.screenState = statePlay;

				} else {
					this.screenState = stateText;

					placeActors();
				}

				this.timer = 0;
			}

			break;

		// Actors are stepped and updated while the intro text and the countdown digit are shown.
		// drawBoard runs here too, so an open trap can already kill.
		case stateText:
			clearScreen();

			drawBoard();

			drawWalls();

			drawMarkers();

			drawFlashes();

			int i;

			for (i = 0; i < actorCount; i++) {
				this.actors[i].stepForward();

				this.actors[i].update();
			}

			drawPlayer();

			this.timer++;

			// On each intro level, the lines are shown in pairs for 20 frames each, then nothing
			// until the level's limit, when timer resets and textPending clears. Level 0 shows
			// pairs 0–1 and 2–3 for frames 1–19 and 20–39, nothing for 40–49, and ends at 50.
			if (this.textPending) {
				this.canvas.graphics.setColor(255, 255, 255);

				this.canvas.graphics.setFont(this.canvas.mediumFont);

				if (this.level == 0) {
					if (this.timer < 50) {
						String line1 = this.introText[0];

						String line2 = this.introText[1];

						String line3 = this.introText[2];

						String line4 = this.introText[3];

						if (this.timer < 20) {
							this.canvas.graphics.drawString(line1, 43, 190, 36);

							this.canvas.graphics.drawString(line2, 43, 206, 36);

						} else if (this.timer < 40) {
							this.canvas.graphics.drawString(line3, 43, 190, 36);

							this.canvas.graphics.drawString(line4, 43, 206, 36);
						}

					} else {
						this.timer = 0;

						this.textPending = false;
					}

				} else if (this.level == 5) {
					if (this.timer < 30) {
						String line1 = this.introText[4];

						String line2 = this.introText[5];

						if (this.timer < 20) {
							this.canvas.graphics.drawString(line1, 43, 190, 36);

							this.canvas.graphics.drawString(line2, 43, 206, 36);
						}

					} else {
						this.timer = 0;

						this.textPending = false;
					}

				} else if (this.level == 10) {
					if (this.timer < 55) {
						String line1 = this.introText[6];

						String line2 = this.introText[7];

						String line3 = this.introText[8];

						String line4 = this.introText[9];

						String line5 = this.introText[10];

						if (this.timer < 20) {
							this.canvas.graphics.drawString(line1, 43, 190, 36);

							this.canvas.graphics.drawString(line2, 43, 206, 36);

						} else if (this.timer < 40) {
							this.canvas.graphics.drawString(line3, 43, 190, 36);

							this.canvas.graphics.drawString(line4, 43, 206, 36);

						} else if (this.timer < 50) {
							this.canvas.graphics.drawString(line5, 43, 190, 36);
						}

					} else {
						this.timer = 0;

						this.textPending = false;
					}

				} else if (this.level == 15) {
					if (this.timer < 45) {
						String line1 = this.introText[11];

						String line2 = this.introText[12];

						String line3 = this.introText[13];

						String line4 = this.introText[14];

						if (this.timer < 20) {
							this.canvas.graphics.drawString(line1, 43, 190, 36);

							this.canvas.graphics.drawString(line2, 43, 206, 36);

						} else if (this.timer < 40) {
							this.canvas.graphics.drawString(line3, 43, 190, 36);

							this.canvas.graphics.drawString(line4, 43, 206, 36);
						}

					} else {
						this.timer = 0;

						this.textPending = false;
					}

				} else if (this.level == 20) {
					if (this.timer < 45) {
						String line1 = this.introText[15];

						String line2 = this.introText[16];

						String line3 = this.introText[17];

						String line4 = this.introText[18];

						if (this.timer < 20) {
							this.canvas.graphics.drawString(line1, 43, 190, 36);

							this.canvas.graphics.drawString(line2, 43, 206, 36);

						} else if (this.timer < 40) {
							this.canvas.graphics.drawString(line3, 43, 190, 36);

							this.canvas.graphics.drawString(line4, 43, 206, 36);
						}

					} else {
						this.timer = 0;

						this.textPending = false;
					}

				} else if (this.level == 25) {
					if (this.timer < 45) {
						String line1 = this.introText[19];

						String line2 = this.introText[20];

						String line3 = this.introText[21];

						String line4 = this.introText[22];

						if (this.timer < 20) {
							this.canvas.graphics.drawString(line1, 43, 190, 36);

							this.canvas.graphics.drawString(line2, 43, 206, 36);

						} else if (this.timer < 40) {
							this.canvas.graphics.drawString(line3, 43, 190, 36);

							this.canvas.graphics.drawString(line4, 43, 206, 36);
						}

					} else {
						this.timer = 0;

						this.textPending = false;
					}

				} else if (this.level == 30) {
					if (this.timer < 65) {
						String line1 = this.introText[23];

						String line2 = this.introText[24];

						String line3 = this.introText[25];

						String line4 = this.introText[26];

						String line5 = this.introText[27];

						String line6 = this.introText[28];

						if (this.timer < 20) {
							this.canvas.graphics.drawString(line1, 43, 190, 36);

							this.canvas.graphics.drawString(line2, 43, 206, 36);

						} else if (this.timer < 40) {
							this.canvas.graphics.drawString(line3, 43, 190, 36);

							this.canvas.graphics.drawString(line4, 43, 206, 36);

						} else if (this.timer < 60) {
							this.canvas.graphics.drawString(line5, 43, 190, 36);

							this.canvas.graphics.drawString(line6, 43, 206, 36);
						}

					} else {
						this.timer = 0;

						this.textPending = false;
					}

				} else {
					// Levels without intro text run the countdown while textPending stays true,
					// exactly like the branch below.
					if (this.level != 30)
						drawArrow();

					if (this.timer > 15) {
						this.timer = 0;

						this.countdown--;
					}
				}

			} else {
				// Level 30 skips the countdown digit, but countdown still falls every 16 frames.
				if (this.level != 30)
					drawArrow();

				if (this.timer > 15) {
					this.timer = 0;

					this.countdown--;
				}
			}

			// Actors only start moving (STATE_WALK) here. Except on level 30, the header and timers
			// are also drawn on this frame.
			if (this.countdown == 0) {
				this.timer = 0;

				// topFlash makes drawFlashes show its larger sprite for the first six play frames.
				this.topFlash = 1;

				if (this.level != 30) {
					drawLevelHeader();

					drawTimers();
				}

				this.screenState = statePlay;

				for (i = 0; i < actorCount; i++)
					this.actors[i].state = Actor.STATE_WALK;
			}

			break;

		case statePlay:
			// totalTimer counts only play frames, so the clock stops while paused or in any other
			// state.
			this.totalTimer++;

			clearScreen();

			drawBoard();

			drawWalls();

			drawMarkers();

			drawFlashes();

			// Training draws the hint panel and never the level header.
			if (this.canvas.gameManager.training)
				drawHint();

			if (!this.canvas.gameManager.training && this.level != 30 && !this.demoMode)
				drawLevelHeader();

			for (i = 0; i < actorCount; i++) {
				this.actors[i].stepForward();

				this.actors[i].update();
			}

			this.frameToggle = (this.frameToggle == 0) ? 1 : 0;

			drawPlayer();

			drawOverlay();

			// moveHero runs last, so its checks use the item positions drawBoard recorded this
			// frame, and the glow from updateCrystal and the clock from updateTimer land above the
			// player. A trap death set by drawBoard earlier in the frame still lets the rest of
			// this frame run, including moveHero.
			moveHero();

			break;

		// moveHero does not run here, so no pickups or actor hits are checked. Instead timer grows
		// by moveSpeed and the sprite is drawn that many pixels higher.
		case stateExit:
			clearScreen();

			drawBoard();

			drawWalls();

			drawMarkers();

			drawFlashes();

			if (this.level != 30 && !this.demoMode)
				drawLevelHeader();

			for (i = 0; i < actorCount; i++) {
				this.actors[i].stepForward();

				this.actors[i].update();
			}

			drawOverlay();

			this.timer += this.moveSpeed;

			this.frameToggle = (this.frameToggle == 0) ? 1 : 0;

			this.canvas.drawSprite(this.playerX + 0 + this.offsetX - 2, this.playerY + 0 + this.offsetY - this.timer - 4,

					20, 20, (this.facing * 2 + this.frameToggle) * 20, 0, this.playerImage);

			// With moveSpeed 2, timer reaches exactly 16 on the eighth frame, one tile above the
			// gate. loadLevel then sets the new level (stateStart, or stateRetry after level 30),
			// and saveProgress receives the new level number.
			if (this.timer == 16) {
				loadLevel(this.level + 1);

				this.canvas.gameManager.saveProgress(this.level);
			}

			break;

		// Redraws the scene with the player standing still and overlays two death frames from
		// playerImage at source x 160 and 180, switching every two frames.
		case stateDie:
			clearScreen();

			drawBoard();

			drawWalls();

			drawMarkers();

			drawFlashes();

			if (!this.demoMode) {
				drawLevelHeader();

				drawTimers();
			}

			for (i = 0; i < actorCount; i++) {
				this.actors[i].stepForward();

				this.actors[i].update();
			}

			drawPlayer();

			drawOverlay();

			if (this.timer % 4 < 2) {
				this.canvas.drawSprite(this.playerX + 0 + this.offsetX - 2, this.playerY + 0 + this.offsetY - 4,

						20, 20, 160, 0, this.playerImage);

			} else if (this.timer % 4 < 4) {
				this.canvas.drawSprite(this.playerX + 0 + this.offsetX - 2, this.playerY + 0 + this.offsetY - 4,

						20, 20, 180, 0, this.playerImage);
			}

			this.timer++;

			// Coming from statePlay, where timer stays 0, the animation lasts 31 frames before
			// stateOver.
			if (this.timer > 30) {
				this.timer = 0;

				this.screenState = stateOver;
			}

			break;

		// Saves the current level, not the next one, so both the save and the rank screen's
		// checkScore get the level that was lost.
		case stateOver:
			clearScreen();

			drawGameOver();

			this.timer++;

			if (this.timer > 20) {
				this.timer = 0;

				this.canvas.gameManager.saveProgress(this.level);

				showLevelSelect();
			}

			break;

		case statePause:
			drawCurtainClose();

			drawPauseMenu();

			break;

		// Reached after the final map. timer rises twice per frame here too, since drawCurtainOpen
		// also increments it, so on the sixth frame it is 12 and passes 10. Progress is saved as
		// level − 1 = 30, the last map index, and level is then lowered to match.
		case stateRetry:
			drawCurtainOpen();

			this.timer++;

			if (this.timer > 10) {
				this.timer = 0;

				this.canvas.gameManager.saveProgress(this.level - 1);

				showLevelSelect();

				this.level--;
			}

			break;

		default:
			break;
		}
	}

	public void placeActors() {
		// Positions are kept as startRow and startCol and passed to setup as
		// board-relative pixels: x = column*16, y = row*16.
		for (int i = 0; i < actorCount; i++) {
			placeActor(i);

			// chooseDirection must run after placeActor, since it reads the startRow and startCol
			// just chosen.
			int direction = chooseDirection(i);

			this.actors[i].setup(this.actors[i].startCol * 16, this.actors[i].startRow * 16,

					direction, this.canvas, this.actorImage, this.actorGfxImage,

					this.actorShadowImage, this.moveSpeed, this.level);
		}
	}

	/**
	 * After the random pick, the cell is reserved in covered unless it is one of six cells in the
	 * bottom two rows around the gate column: columns 1–3, 2–4 or 3–5 for 5x5, 7x7 and 9x9.
	 */
	private void placeActor(int idx) {
		// pick a random empty, unused cell; the rows near the bottom entrance stay free
		do {
			if (this.gridCols == 5 && this.gridRows == 5) {
				this.actors[idx].startRow = this.canvas.randomRange(0,

						this.gridRows - 2);

				this.actors[idx].startCol = this.canvas.randomRange(0,

						this.gridCols - 1);

			} else if (this.gridCols == 7 && this.gridRows == 7) {
				this.actors[idx].startRow = this.canvas.randomRange(0,

						this.gridRows - 3);

				this.actors[idx].startCol = this.canvas.randomRange(0,

						this.gridCols - 1);

			} else {
				this.actors[idx].startRow = this.canvas.randomRange(0,

						this.gridRows - 4);

				this.actors[idx].startCol = this.canvas.randomRange(0,

						this.gridCols - 1);
			}

		} while (board[this.actors[idx].startRow][this.actors[idx].startCol] != 0 ||

				covered[this.actors[idx].startRow][this.actors[idx].startCol] != 0);

		// A reserved cell is rejected by later picks; the six cells left out here can be shared by
		// several actors.
		if (this.gridCols == 5 && this.gridRows == 5) {
			if ((this.actors[idx].startRow != this.gridRows - 1

					|| this.actors[idx].startCol != 1))
				if ((this.actors[idx].startRow != this.gridRows - 1

						|| this.actors[idx].startCol != 2))
					if ((this.actors[idx].startRow != this.gridRows - 1

							|| this.actors[idx].startCol != 3))
						if ((this.actors[idx].startRow != this.gridRows - 2

								|| this.actors[idx].startCol != 1))
							if ((this.actors[idx].startRow != this.gridRows - 2

									|| this.actors[idx].startCol != 2))
								if ((this.actors[idx].startRow != this.gridRows - 2

										|| this.actors[idx].startCol != 3))
									covered[this.actors[idx].startRow][this.actors[idx].startCol] = 1;

		} else if (this.gridCols == 7 && this.gridRows == 7) {
			if ((this.actors[idx].startRow != this.gridRows - 1

					|| this.actors[idx].startCol != 2))
				if ((this.actors[idx].startRow != this.gridRows - 1

						|| this.actors[idx].startCol != 3))
					if ((this.actors[idx].startRow != this.gridRows - 1

							|| this.actors[idx].startCol != 4))
						if ((this.actors[idx].startRow != this.gridRows - 2

								|| this.actors[idx].startCol != 2))
							if ((this.actors[idx].startRow != this.gridRows - 2

									|| this.actors[idx].startCol != 3))
								if ((this.actors[idx].startRow != this.gridRows - 2

										|| this.actors[idx].startCol != 4))
									covered[this.actors[idx].startRow][this.actors[idx].startCol] = 1;

		} else if (this.gridCols == 9 && this.gridRows == 9) {
			if ((this.actors[idx].startRow != this.gridRows - 1

					|| this.actors[idx].startCol != 3))
				if ((this.actors[idx].startRow != this.gridRows - 1

						|| this.actors[idx].startCol != 4))
					if ((this.actors[idx].startRow != this.gridRows - 1

							|| this.actors[idx].startCol != 5))
						if ((this.actors[idx].startRow != this.gridRows - 2

								|| this.actors[idx].startCol != 3))
							if ((this.actors[idx].startRow != this.gridRows - 2

									|| this.actors[idx].startCol != 4))
								if ((this.actors[idx].startRow != this.gridRows - 2

										|| this.actors[idx].startCol != 5))
									covered[this.actors[idx].startRow][this.actors[idx].startCol] = 1;

		}
	}

	/**
	 * Picks the actor's first direction, 0–3. Read in the order facing uses (0 up, 1 right, 2
	 * down, 3 left), each edge branch leaves out the directions that point off the board, so a
	 * top-left actor gets 1 or 2 and a bottom-right one 0 or 3. Interior cells take any of the
	 * four.
	 */
	private int chooseDirection(int idx) {
		if (this.actors[idx].startRow == 0) {
			if (this.actors[idx].startCol == 0) {
				if (this.canvas.randomRange(0, 1) == 0)
					return 1;

				return 2;
			}

			if (this.actors[idx].startCol == this.gridCols - 1) {
				if (this.canvas.randomRange(0, 1) == 0)
					return 3;

				return 2;
			}

			int roll = this.canvas.randomRange(0, 2);

			if (roll == 0)
				return 1;

			if (roll == 1)
				return 2;

			return 3;
		}

		if (this.actors[idx].startRow == this.gridRows - 1) {
			if (this.actors[idx].startCol == 0) {
				if (this.canvas.randomRange(0, 1) == 0)
					return 0;

				return 1;
			}

			if (this.actors[idx].startCol == this.gridCols - 1) {
				if (this.canvas.randomRange(0, 1) == 0)
					return 0;

				return 3;
			}

			int roll = this.canvas.randomRange(0, 2);

			if (roll == 0)
				return 1;

			if (roll == 1)
				return 0;

			return 3;
		}

		if (this.actors[idx].startCol == 0) {
			int roll = this.canvas.randomRange(0, 2);

			if (roll == 0)
				return 1;

			if (roll == 1)
				return 0;

			return 2;
		}

		if (this.actors[idx].startCol == this.gridCols - 1) {
			int roll = this.canvas.randomRange(0, 2);

			if (roll == 0)
				return 2;

			if (roll == 1)
				return 0;

			return 3;
		}

		return this.canvas.randomRange(0, 3);
	}

	/**
	 * Passes the level to the rank screen's checkScore before switching to that screen.
	 */
	public void showLevelSelect() {
		this.canvas.rankScreen.checkScore(this.level);

		this.canvas.screenManager.switchScreen(this, this.canvas.rankScreen);
	}

	/**
	 * Draws the 20×20 player sprite 2 px left and 4 px up of its tile position so it sits over its
	 * 16-pixel cell. The source column is (facing*2 + frameToggle)*20: facing 3 with frameToggle 1
	 * gives 140, and the death frames at 160 and 180 follow these eight.
	 */
	private void drawPlayer() {
		// Because this zeroing runs on every frame that draws the player, the player stands still
		// until handleKey ends training.
		if (this.canvas.gameManager.training)
			this.moveSpeed = 0;

		this.canvas.drawSprite(this.playerX + 0 + this.offsetX - 2, this.playerY + 0 + this.offsetY - 4,

				20, 20, (this.facing * 2 + this.frameToggle) * 20, 0, this.playerImage);
	}

	/**
	 * topFlash and sideFlash each choose between a small idle sprite and a larger one; the larger
	 * one stays until its timer passes 5, six frames, and then the flag returns to 0.
	 */
	private void drawFlashes() {
		if (this.topFlash == 0) {
			this.canvas.drawSprite(80, 157, 16, 18, 0, 0, this.flashImage);

			this.topFlashTimer = 0;

		} else {
			this.topFlashTimer++;

			this.canvas.drawSprite(75, 157, 28, 28, 18, 0, this.flashImage);

			if (this.topFlashTimer > 5)
				this.topFlash = 0;

		}

		if (this.sideFlash == 0) {
			this.canvas.drawSprite(81, 0, 15, 17, 0, 0, this.flashImage);

			this.sideFlashTimer = 0;

		} else {
			this.sideFlashTimer++;

			this.canvas.drawSprite(74, 0, 28, 17, 16, 1, this.flashImage);

			if (this.sideFlashTimer > 5)
				this.sideFlash = 0;

		}
	}

	/**
	 * Eight fixed markers around the board, switched between markerImage and markerImageAlt on
	 * every call.
	 */
	private void drawMarkers() {
		this.animFrame = (this.animFrame == 0) ? 1 : 0;

		if (this.animFrame == 0) {
			this.canvas.drawSprite(45, 4, 9, 10, 0, 0, this.markerImage);

			this.canvas.drawSprite(125, 4, 9, 10, 0, 0, this.markerImage);

			this.canvas.drawSprite(9, 46, 9, 10, 0, 0, this.markerImage);

			this.canvas.drawSprite(159, 45, 9, 10, 0, 0, this.markerImage);

			this.canvas.drawSprite(8, 110, 9, 10, 0, 0, this.markerImage);

			this.canvas.drawSprite(159, 108, 9, 10, 0, 0, this.markerImage);

			this.canvas.drawSprite(44, 164, 9, 10, 0, 0, this.markerImage);

			this.canvas.drawSprite(125, 164, 9, 10, 0, 0, this.markerImage);

		} else {
			this.canvas.drawSprite(45, 4, 9, 10, 0, 0, this.markerImageAlt);

			this.canvas.drawSprite(125, 4, 9, 10, 0, 0, this.markerImageAlt);

			this.canvas.drawSprite(9, 46, 9, 10, 0, 0, this.markerImageAlt);

			this.canvas.drawSprite(159, 45, 9, 10, 0, 0, this.markerImageAlt);

			this.canvas.drawSprite(8, 110, 9, 10, 0, 0, this.markerImageAlt);

			this.canvas.drawSprite(159, 108, 9, 10, 0, 0, this.markerImageAlt);

			this.canvas.drawSprite(44, 164, 9, 10, 0, 0, this.markerImageAlt);

			this.canvas.drawSprite(125, 164, 9, 10, 0, 0, this.markerImageAlt);
		}
	}

	/**
	 * Wall pieces drawn over the board edges: twelve for 5x5, six for 7x7, and on 9x9 maps only
	 * for level 30, which reuses the 5x5 set.
	 */
	private void drawWalls() {
		if (this.gridCols == 5 && this.gridRows == 5) {
			this.canvas.drawSprite(16, 15, 16, 147, 0, 0, this.wallImage);

			this.canvas.drawSprite(146, 15, 16, 147, 16, 0, this.wallImage);

			this.canvas.drawSprite(31, 15, 48, 19, 0, 0, this.topWallImage);

			this.canvas.drawSprite(99, 15, 48, 19, 48, 0, this.topWallImage);

			this.canvas.drawSprite(30, 145, 48, 17, 0, 19, this.topWallImage);

			this.canvas.drawSprite(100, 145, 48, 17, 48, 19, this.topWallImage);

			this.canvas.drawSprite(30, 31, 17, 116, 0, 0, this.leftWallImage);

			this.canvas.drawSprite(131, 31, 17, 116, 17, 0, this.leftWallImage);

			this.canvas.drawSprite(47, 30, 32, 19, 0, 0, this.decorImage);

			this.canvas.drawSprite(46, 131, 32, 17, 0, 19, this.decorImage);

			this.canvas.drawSprite(99, 30, 32, 19, 32, 0, this.decorImage);

			this.canvas.drawSprite(100, 131, 32, 17, 32, 19, this.decorImage);
		}

		if (this.gridCols == 7 && this.gridRows == 7) {
			this.canvas.drawSprite(16, 15, 16, 147, 0, 0, this.wallImage);

			this.canvas.drawSprite(146, 15, 16, 147, 16, 0, this.wallImage);

			this.canvas.drawSprite(31, 15, 48, 19, 0, 0, this.topWallImage);

			this.canvas.drawSprite(98, 15, 48, 19, 48, 0, this.topWallImage);

			this.canvas.drawSprite(31, 145, 48, 17, 0, 19, this.topWallImage);

			this.canvas.drawSprite(98, 145, 48, 17, 48, 19, this.topWallImage);
		}

		if (this.gridCols == 9 && this.gridRows == 9 && this.level == 30) {
			this.canvas.drawSprite(16, 15, 16, 147, 0, 0, this.wallImage);

			this.canvas.drawSprite(146, 15, 16, 147, 16, 0, this.wallImage);

			this.canvas.drawSprite(31, 15, 48, 19, 0, 0, this.topWallImage);

			this.canvas.drawSprite(99, 15, 48, 19, 48, 0, this.topWallImage);

			this.canvas.drawSprite(30, 145, 48, 17, 0, 19, this.topWallImage);

			this.canvas.drawSprite(100, 145, 48, 17, 48, 19, this.topWallImage);

			this.canvas.drawSprite(30, 31, 17, 116, 0, 0, this.leftWallImage);

			this.canvas.drawSprite(131, 31, 17, 116, 17, 0, this.leftWallImage);

			this.canvas.drawSprite(47, 30, 32, 19, 0, 0, this.decorImage);

			this.canvas.drawSprite(46, 131, 32, 17, 0, 19, this.decorImage);

			this.canvas.drawSprite(99, 30, 32, 19, 32, 0, this.decorImage);

			this.canvas.drawSprite(100, 131, 32, 17, 32, 19, this.decorImage);
		}
	}

	/**
	 * Draws only the labels; handleKey maps -6 to the left label and -7 to the right one.
	 */
	private void drawPauseMenu() {
		this.canvas.graphics.setColor(255, 255, 255);

		this.canvas.graphics.setFont(this.canvas.mediumFont);

		this.graphics.drawString("退出", 8, GameScreen.screenHeight - 12 - 12, 20);

		this.graphics.drawString("继续",

				GameScreen.screenWidth - this.canvas.mediumFont.stringWidth("退出") - 6,

				GameScreen.screenHeight - 12 - 12, 20);

		this.canvas.graphics.setFont(this.canvas.mediumFont);

		this.graphics.drawString("暂     停",

				GameScreen.centerX - this.canvas.mediumFont.stringWidth("暂     停") / 2, GameScreen.centerY - 12,

				20);
	}

	private void drawGameOver() {
		this.graphics.setColor(255, 255, 255);

		this.graphics.drawString("游戏结束",

				GameScreen.centerX - 1 - this.canvas.largeFont.stringWidth("游戏结束") / 2, 104,

				20);
	}

	private void drawOverlay() {
	}

	/**
	 * Shows countdown as one digit from numberImage, whose digits are 7 px wide, so countdown 2
	 * reads source x 14.
	 */
	private void drawArrow() {
		this.canvas.drawSprite(86, 153, 7, 7, this.countdown * 7, 0, this.numberImage);
	}

	/**
	 * Draws the level label and level + 1 as two digits from hudImage, where digits 1–9 start at x
	 * 33, 6 px each, and 0 follows 9 at x 87. Level 11 shows 12, from source x 33 and 39; level 3
	 * shows 04, with the 0 from x 87 and the 4 from x 51.
	 */
	private void drawLevelHeader() {
		this.canvas.drawSprite(119, 191, 33, 11, 0, 0, this.hudImage);

		int value = this.level + 1;

		for (int i = 0; i < this.digitsLevel.length; i++) {
			this.digitsLevel[i] = value / this.digitBases[i];

			value %= this.digitBases[i];
		}

		for (int i = 0; i < this.digitsLevel.length; i++) {
			if (this.digitsLevel[i] >= 1)
				this.canvas.drawSprite(152 + i * 8, 191, 6, 11,

						(this.digitsLevel[i] - 1) * 6 + 33, 0, this.hudImage);

			else
				this.canvas.drawSprite(152 + i * 8, 191, 6, 11, 87, 0, this.hudImage);

		}
	}

	/**
	 * Draws the frame's background and every tile. For each special item that is still visible it
	 * overlays the animated sprite and records the item's screen position and Hit flag for the
	 * touch checks in moveHero. It also advances the trap and sparkle clocks and can set stateDie
	 * through an open trap, so it must run before moveHero each frame.
	 */
	private void drawBoard() {
		this.enemyTimer++;

		this.blinkTimer++;

		// The 176×208 background is drawn first, under everything else.
		this.canvas.drawSprite(0, 0, 176, 208, 0, 0, this.backgroundImage);

		if (!this.canvas.gameManager.training)
			this.canvas.drawSprite(2, 178, 30, 30, 0, 0, this.menuIconImage);

		for (int i = 0; i < this.gridRows; i++) {
			for (int j = 0; j < this.gridCols; j++) {
				// Each tile is cut from tilesImage at code × 16, so code 7 reads source x 112.
				this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 16, 16,

						board[i][j] * 16, 0, this.tilesImage);

				if (board[i][j] == 61 && this.item61Visible) {
					if (this.blinkTimer < 10) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 0,

								this.sparkleImage);

					} else if (this.blinkTimer < 12) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 12,

								this.sparkleImage);

					} else if (this.blinkTimer < 14) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 24,

								this.sparkleImage);

						// Every visible item shares blinkTimer, so the first one drawn at 13
						// resets it, and items drawn later in the same frame show their first
						// image.
						if (this.blinkTimer == 13)
							this.blinkTimer = 0;

					}

					this.item61X = j * 16 + 0 + this.offsetX;

					this.item61Y = i * 16 + 0 + this.offsetY;

					this.item61Hit = true;
				}

				if (board[i][j] == 62 && this.item62Visible) {
					if (this.blinkTimer < 10) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 0,

								this.sparkleImage);

					} else if (this.blinkTimer < 12) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 12,

								this.sparkleImage);

					} else if (this.blinkTimer < 14) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 24,

								this.sparkleImage);

						if (this.blinkTimer == 13)
							this.blinkTimer = 0;

					}

					this.item62X = j * 16 + 0 + this.offsetX;

					this.item62Y = i * 16 + 0 + this.offsetY;

					this.item62Hit = true;
				}

				if (board[i][j] == 51 && this.item51Visible) {
					if (this.blinkTimer < 10) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 0,

								this.gemImage);

					} else if (this.blinkTimer < 12) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 12,

								this.gemImage);

					} else if (this.blinkTimer < 14) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 24,

								this.gemImage);

						if (this.blinkTimer == 13)
							this.blinkTimer = 0;
					}

					this.item51X = j * 16 + 0 + this.offsetX;

					this.item51Y = i * 16 + 0 + this.offsetY;

					this.item51Hit = true;
				}

				if (board[i][j] == 52 && this.item52Visible) {
					if (this.blinkTimer < 10) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 0,

								this.gemImage);

					} else if (this.blinkTimer < 12) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 12,

								this.gemImage);

					} else if (this.blinkTimer < 14) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 24,

								this.gemImage);

						if (this.blinkTimer == 13)
							this.blinkTimer = 0;
					}

					this.item52X = j * 16 + 0 + this.offsetX;

					this.item52Y = i * 16 + 0 + this.offsetY;

					this.item52Hit = true;
				}

				if (board[i][j] == 53 && this.item53Visible) {
					if (this.blinkTimer < 10) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 0,

								this.gemImage);

					} else if (this.blinkTimer < 12) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 12,

								this.gemImage);

					} else if (this.blinkTimer < 14) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 24,

								this.gemImage);

						if (this.blinkTimer == 13)
							this.blinkTimer = 0;
					}

					this.item53X = j * 16 + 0 + this.offsetX;

					this.item53Y = i * 16 + 0 + this.offsetY;

					this.item53Hit = true;
				}

				if (board[i][j] == 54 && this.item54Visible) {
					if (this.blinkTimer < 10) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 0,

								this.gemImage);

					} else if (this.blinkTimer < 12) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 12,

								this.gemImage);

					} else if (this.blinkTimer < 14) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 24,

								this.gemImage);

						if (this.blinkTimer == 13)
							this.blinkTimer = 0;
					}

					this.item54X = j * 16 + 0 + this.offsetX;

					this.item54Y = i * 16 + 0 + this.offsetY;

					this.item54Hit = true;
				}

				if (board[i][j] == 91 && this.item91Visible) {
					if (this.blinkTimer < 10) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 0,

								this.switchImage);

					} else if (this.blinkTimer < 12) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 12,

								this.switchImage);

					} else if (this.blinkTimer < 14) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 24,

								this.switchImage);

						if (this.blinkTimer == 13)
							this.blinkTimer = 0;
					}

					this.item91X = j * 16 + 0 + this.offsetX;

					this.item91Y = i * 16 + 0 + this.offsetY;

					this.item91Hit = true;
				}

				if (board[i][j] == 92 && this.item92Visible) {
					if (this.blinkTimer < 10) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 0,

								this.switchImage);

					} else if (this.blinkTimer < 12) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 12,

								this.switchImage);

					} else if (this.blinkTimer < 14) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 24,

								this.switchImage);

						if (this.blinkTimer == 13)
							this.blinkTimer = 0;
					}

					this.item92X = j * 16 + 0 + this.offsetX;

					this.item92Y = i * 16 + 0 + this.offsetY;

					this.item92Hit = true;
				}

				if (board[i][j] == 81 && this.item81Visible) {
					if (this.blinkTimer < 10) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 0,

								this.crystalImage);

					} else if (this.blinkTimer < 12) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 12,

								this.crystalImage);

					} else if (this.blinkTimer < 14) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 24,

								this.crystalImage);

						if (this.blinkTimer == 13)
							this.blinkTimer = 0;
					}

					this.item81X = j * 16 + 0 + this.offsetX;

					this.item81Y = i * 16 + 0 + this.offsetY;

					this.item81Hit = true;
				}

				if (board[i][j] == 7 && this.keyVisible) {
					if (this.blinkTimer < 10) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 0,

								this.keyImage);

					} else if (this.blinkTimer < 12) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 12,

								this.keyImage);

					} else if (this.blinkTimer < 14) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 12, 12, 0, 24,

								this.keyImage);

						if (this.blinkTimer == 13)
							this.blinkTimer = 0;
					}

					this.keyX = j * 16 + 0 + this.offsetX;

					this.keyY = i * 16 + 0 + this.offsetY;

					this.keyHit = true;
				}

				// Tile 12 always draws its 22×21 base sprite, shifted 4 left and 2 up; once
				// checkBonusPickup clears item12Visible, only the sparkle stops.
				if (board[i][j] == 12) {
					this.canvas.drawSprite(j * 16 + 0 + this.offsetX - 4, i * 16 + 0 + this.offsetY - 2, 22, 21, 0, 0,

							this.itemImage);

					if (this.item12Visible) {
						if (this.blinkTimer < 10) {
							this.canvas.drawSprite(j * 16 + 0 + this.offsetX,

									i * 16 + 0 + this.offsetY, 15, 15, 0, 0, this.sparkImage);

						} else if (this.blinkTimer < 12) {
							this.canvas.drawSprite(j * 16 + 0 + this.offsetX,

									i * 16 + 0 + this.offsetY, 15, 15, 0, 15, this.sparkImage);

						} else if (this.blinkTimer < 14) {
							this.canvas.drawSprite(j * 16 + 0 + this.offsetX,

									i * 16 + 0 + this.offsetY, 15, 15, 0, 30, this.sparkImage);

							if (this.blinkTimer == 13)
								this.blinkTimer = 0;
						}

						this.item12X = j * 16 + 0 + this.offsetX;

						this.item12Y = i * 16 + 0 + this.offsetY;
					}
				}

				// trap tile: harmless while closed, deadly while open
				if (board[i][j] == 10) {
					// enemyTimer 0–99 shows the closed image; 100–104 and 105–149 show two open
					// images, each checked against the player; the first trap reached at 150 or
					// more resets the cycle, and traps drawn later in that frame then show closed.
					if (this.enemyTimer < 100) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 16, 16, 0, 0,

								this.enemyImage);

					} else if (this.enemyTimer < 105) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 16, 16, 16, 0,

								this.enemyImage);

						// Both the trap tile and the player are in screen pixels here, and
						// enemyEnabled lets crystal protection skip the kill.
						if (this.canvas.collides(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY,

								this.playerX + this.offsetX, this.playerY + this.offsetY,

								8, 8) && this.enemyEnabled)

							this.screenState = stateDie;

					} else if (this.enemyTimer < 150) {
						this.canvas.drawSprite(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY, 16, 16, 32, 0,

								this.enemyImage);

						if (this.canvas.collides(j * 16 + 0 + this.offsetX, i * 16 + 0 + this.offsetY,

								this.playerX + this.offsetX, this.playerY + this.offsetY,

								8, 8) && this.enemyEnabled)

							this.screenState = stateDie;

					} else
						this.enemyTimer = 0;

				}
			}
		}
	}

	/**
	 * Title for the training level, at the same height drawLevelNumber uses.
	 */
	private void drawTrainingGate() {
		int y = 94;

		this.canvas.graphics.setColor(255, 255, 255);

		this.canvas.graphics.setFont(this.canvas.mediumFont);

		this.canvas.graphics.drawString("训  练  关", 60, y + 10, 36);
	}

	/**
	 * Writes 第 and 关 around level + 1 drawn with 7-pixel digits: one digit at x 85, two at 75 and
	 * 95, three at 78, 85 and 92. Level 9 shows 10, with the 1 at 75 and the 0 at 95.
	 */
	private void drawLevelNumber() {
		int y = 94;

		this.canvas.graphics.setColor(255, 255, 255);

		this.canvas.graphics.setFont(this.canvas.mediumFont);

		this.canvas.graphics.drawString("第", 45, y + 10, 36);

		this.canvas.graphics.drawString("关", 115, y + 10, 36);

		if (this.level >= 99) {
			this.canvas.drawSprite(78, y, 7, 7, (this.level + 1) / 100 * 7, 0, this.numberImage);

			this.canvas.drawSprite(85, y, 7, 7, (this.level + 1) % 100 / 10 * 7, 0, this.numberImage);

			this.canvas.drawSprite(92, y, 7, 7, (this.level + 1) % 10 * 7, 0, this.numberImage);

		} else if (this.level >= 9) {
			this.canvas.drawSprite(75, y, 7, 7, (this.level + 1) / 10 * 7, 0, this.numberImage);

			this.canvas.drawSprite(95, y, 7, 7, (this.level + 1) % 10 * 7, 0, this.numberImage);

		} else {
			this.canvas.drawSprite(85, y, 7, 7, (this.level + 1) * 7, 0, this.numberImage);
		}
	}

	/**
	 * Each call advances timer by one and narrows both curtain halves by 3 px. The left half draws
	 * from source x timer×3, so it slides left, and the right half starts at x 88 + timer×3; at
	 * timer 10 each half is 58 px wide, while the floor strip at y 175 stays whole.
	 */
	private void drawCurtainOpen() {
		this.graphics.setColor(0);

		this.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		this.timer++;

		this.canvas.drawSprite(0, 0, 88 - this.timer * 3, 175, 0 + this.timer * 3, 0, this.curtainImage);

		this.canvas.drawSprite(88 + this.timer * 3, 0, 88 - this.timer * 3, 175, 88, 0, this.curtainImage);

		this.canvas.drawSprite(0, 175, 176, 32, 0, 0, this.floorImage);
	}

	/**
	 * Draws the full curtain and floor over a black fill; used while paused.
	 */
	private void drawCurtainClose() {
		this.canvas.graphics.setColor(0, 0, 0);

		this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		this.canvas.drawSprite(0, 0, this.curtainImage.width,

				this.curtainImage.height, 0, 0, this.curtainImage);

		this.canvas.drawSprite(0, 175, this.floorImage.width,

				this.floorImage.height, 0, 0, this.floorImage);
	}

	/**
	 * Fills the screen black; each playing state calls it before drawing the board.
	 */
	private void clearScreen() {
		this.canvas.graphics.setColor(0, 0, 0);

		this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Moves the player moveSpeed pixels in the facing direction. Only on a frame where the moved
	 * coordinate lands on a multiple of 16 does it read the tile, turn on arrows and apply the
	 * edge and gate rules; the clock and every touch check then run on each call. On level 0 the
	 * player moves up column 2 (x 32) and reaches y 64, row 4, where levelMaps[0][4][2] is 4, so
	 * facing becomes 3 and the player heads left.
	 */
	private void moveHero() {
		boolean snap = false;

		switch (this.facing) {
		case 0:
			this.playerY -= this.moveSpeed;

			if (this.playerY % 16 == 0)
				snap = true;

			break;

		case 1:
			this.playerX += this.moveSpeed;

			if (this.playerX % 16 == 0)
				snap = true;

			break;

		case 2:
			this.playerY += this.moveSpeed;

			if (this.playerY % 16 == 0)
				snap = true;

			break;

		case 3:
			this.playerX -= this.moveSpeed;

			if (this.playerX % 16 == 0)
				snap = true;

			break;

		default:
			break;
		}

		// Row and column are pixels / 16, which divides exactly on these frames; y −48 gives row
		// −3.
		if (snap) {
			this.playerRow = this.playerY / 16;

			this.playerCol = this.playerX / 16;

			// The playerRow ≥ 0 test keeps the read inside board while the player is above the map
			// heading for the gate.
			if (this.playerRow >= 0 && board[this.playerRow][this.playerCol] > 0

					&& board[this.playerRow][this.playerCol] < 5)

				this.facing = board[this.playerRow][this.playerCol] - 1;

			// Edge rules for the new facing: at the right or left column the player reverses, at
			// the bottom it turns back up, and moving up it can only go past row 0 in the gate
			// column.
			switch (this.facing) {
			case 0:
				// On 5x5 the gate column is 2 and the exit is checked at row −3, y −48, which with
				// offsetY 48 is screen y 0; 7x7 uses column 3 at row −2 and 9x9 column 4 at row
				// −1, both also screen y 0. Without the key the player turns back down there.
				if (this.gridCols == 5 && this.gridCols == 5) {
					if (this.playerRow == -3) {
						if (this.playerCol == 2)
							if (this.hasKey) {
								if (!this.demoMode)
									this.screenState = stateExit;
								else
									openMenu();

								this.sideFlash = 1;

							} else
								this.facing = 2;

					} else if (this.playerRow == 0 && this.playerCol != 2)
						this.facing = 2;

				}

				if (this.gridCols == 7 && this.gridRows == 7) {
					if (this.playerRow == -2) {
						if (this.playerCol == 3)
							if (this.hasKey) {
								this.screenState = stateExit;

								this.sideFlash = 1;

							} else
								this.facing = 2;

					} else if (this.playerRow == 0 && this.playerCol != 3)
						this.facing = 2;

				}

				if (this.gridCols == 9 && this.gridRows == 9) {
					if (this.playerRow == -1) {
						if (this.playerCol == 4)
							if (this.hasKey) {
								this.screenState = stateExit;

								this.sideFlash = 1;

							} else
								this.facing = 2;

					} else if (this.playerRow == 0 && this.playerCol != 4)
						this.facing = 2;

				}
				break;

			case 1:
				if (this.playerCol == this.gridCols - 1)
					this.facing = 3;

				break;

			// Moving down, the player turns up on the bottom row except in the entrance column (2
			// on 5x5, 3 on 7x7), where it may go on to row 6 or 7 before turning back; on 9x9 the
			// bottom row always turns it.
			case 2:
				if (this.gridCols == 5 && this.gridCols == 5) {
					if ((this.playerRow == this.gridRows - 1

							&& this.playerCol != 2)

							|| this.playerRow == 6)

						this.facing = 0;
				}

				if (this.gridCols == 7 && this.gridCols == 7) {
					if ((this.playerRow == this.gridRows - 1

							&& this.playerCol != 3)

							|| this.playerRow == 7)

						this.facing = 0;
				}

				if (this.gridCols == 9 && this.gridCols == 9) {
					if (this.playerRow == this.gridRows - 1)
						this.facing = 0;
				}

				break;

			case 3:
				if (this.playerCol == 0)
					this.facing = 1;

				break;

			default:
				break;
			}
		}

		// The clock and the touch checks run after movement, so they see this frame's new
		// position.
		if (!this.canvas.gameManager.training && !this.demoMode)
			updateTimer();

		checkPlayerHits();

		checkActorCollisions();

		checkGemTouches();

		checkItem6Touches();

		checkSwitchTouches();

		// Protection set here takes effect from the next frame, since checkPlayerHits and
		// drawBoard's traps have already run this frame.
		updateCrystal();

		checkKeyPickup();

		checkBonusPickup();
	}

	void updateTimer() {
		if (this.level < 30) {
			// One second falls each time totalTimer hits a multiple of 10. On a 7x7 level the 30
			// seconds last 300 frames; the single refill then sets 60, which runs out at frame 900
			// and ends the game through stateOver, skipping the death animation.
			if (this.totalTimer % 10 == 0)
				this.secondsLeft--;

			if (this.secondsLeft == 0)
				if (this.livesLeft != 0) {
					this.livesLeft--;

					this.secondsLeft = 60;

				} else
					this.screenState = stateOver;

		}

		// Called from moveHero, this redraws the clock on every play frame.
		if (this.level != 30 && !this.demoMode)
			drawTimers();
	}

	/**
	 * Draws secondsLeft at x 95 and livesLeft at x 60 as two 10×15 digits each, where digit d
	 * comes from source x d×10 (0 at x 0), plus a separator sprite at x 85. For 47 seconds the
	 * tens come from x 40 and the ones from x 70.
	 */
	void drawTimers() {
		int seconds = this.secondsLeft;

		for (int i = 0; i < this.digitsCounter.length; i++) {
			this.digitsCounter[i] = seconds / this.digitBases[i];

			seconds %= this.digitBases[i];
		}

		for (int i = 0; i < this.digitsCounter.length; i++) {
			if (this.digitsCounter[i] >= 1)
				this.canvas.drawSprite(95 + i * 12, 186, 10, 15,

						(this.digitsCounter[i] - 1) * 10 + 10, 0, this.digitsImage);

			else
				this.canvas.drawSprite(95 + i * 12, 186, 10, 15, 0, 0, this.digitsImage);

		}

		int live = this.livesLeft;

		for (int i = 0; i < this.digitsCounter.length; i++) {
			this.digitsCounter[i] = live / this.digitBases[i];

			live %= this.digitBases[i];
		}

		for (int i = 0; i < this.digitsCounter.length; i++) {
			if (this.digitsCounter[i] >= 1)
				this.canvas.drawSprite(60 + i * 12, 186, 10, 15,

						(this.digitsCounter[i] - 1) * 10 + 10, 0, this.digitsImage);

			else
				this.canvas.drawSprite(60 + i * 12, 186, 10, 15, 0, 0, this.digitsImage);

		}

		this.canvas.drawSprite(85, 188, 5, 11, 101, 4, this.digitsImage);
	}

	/**
	 * Both sides use board-relative coordinates, unlike the pickup checks, because actors were set
	 * up at column*16 and row*16. Dead or burnt actors are ignored. Touching a frozen one only
	 * moves it to DEAD. Any other state kills the player unless crystal protection is active, and the
	 * actor goes to DEAD either way.
	 */
	void checkPlayerHits() {
		for (int i = 0; i < actorCount; i++) {
			if (this.canvas.collides(this.actors[i].posX, this.actors[i].posY,

					this.playerX, this.playerY,

					8, 8)

					&& this.actors[i].state != Actor.STATE_DEAD

					&& this.actors[i].state != Actor.STATE_BURNT) {

				if (this.actors[i].state == Actor.STATE_FROZEN) {
					this.actors[i].state = Actor.STATE_DEAD;

				} else {
					if (this.enemyContactEnabled)
						this.screenState = stateDie;

					this.actors[i].state = Actor.STATE_DEAD;
				}
			}
		}
	}

	/**
	 * Each pair is tested once, since j starts at i + 1. For a touching pair with neither actor in
	 * DEAD or BURNT, both go to CLASH and then i goes to DEAD, so i ends DEAD and j CLASH.
	 */
	void checkActorCollisions() {
		for (int i = 0; i < actorCount; i++) {
			for (int j = i + 1; j < actorCount; j++) {
				if (this.canvas.collides(this.actors[i].posX, this.actors[i].posY,

						this.actors[j].posX, this.actors[j].posY,

						8, 8)

						&& this.actors[i].state != Actor.STATE_DEAD

						&& this.actors[j].state != Actor.STATE_DEAD

						&& this.actors[i].state != Actor.STATE_BURNT

						&& this.actors[j].state != Actor.STATE_BURNT) {

					this.actors[i].state = Actor.STATE_CLASH;

					this.actors[j].state = Actor.STATE_CLASH;

					this.actors[i].state = Actor.STATE_DEAD;
				}
			}
		}
	}

	/**
	 * Taking 61 or 62 puts every actor not dead or burnt into STATE_FROZEN. The flags are cleared
	 * only inside the loop, so with actorCount 0 the pickup stays on the board.
	 */
	void checkGemTouches() {
		if (this.item61Hit && this.canvas.collides(this.item61X, this.item61Y,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8)) {

			for (int i = 0; i < actorCount; i++) {
				if (this.actors[i].state != Actor.STATE_DEAD

						&& this.actors[i].state != Actor.STATE_BURNT) {

					this.actors[i].state = Actor.STATE_FROZEN;

					this.item61Visible = false;

					this.item61Hit = false;

				} else {
					this.item61Visible = false;

					this.item61Hit = false;
				}
			}
		}

		if (this.item62Hit && this.canvas.collides(this.item62X, this.item62Y,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8)) {

			for (int i = 0; i < actorCount; i++) {
				if (this.actors[i].state != Actor.STATE_DEAD

						&& this.actors[i].state != Actor.STATE_BURNT) {

					this.actors[i].state = Actor.STATE_FROZEN;

					this.item62Visible = false;

					this.item62Hit = false;

				} else {
					this.item62Visible = false;

					this.item62Hit = false;
				}
			}
		}
	}

	/**
	 * Each of 51..54 puts only the first actor not dead or burnt into STATE_BURNT and then stops.
	 * Actors passed over before it just clear the flags again. With no actors the pickup is not
	 * consumed.
	 */
	void checkItem6Touches() {
		if (this.item51Hit && this.canvas.collides(this.item51X, this.item51Y,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8)) {

			for (int i = 0; i < actorCount; i++) {
				if (this.actors[i].state != Actor.STATE_DEAD

						&& this.actors[i].state != Actor.STATE_BURNT) {

					this.actors[i].state = Actor.STATE_BURNT;

					this.item51Visible = false;

					this.item51Hit = false;
					break;
				}
				this.item51Visible = false;

				this.item51Hit = false;
			}

		}

		if (this.item52Hit && this.canvas.collides(this.item52X, this.item52Y,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8)) {

			for (int i = 0; i < actorCount; i++) {
				if (this.actors[i].state != Actor.STATE_DEAD

						&& this.actors[i].state != Actor.STATE_BURNT) {

					this.actors[i].state = Actor.STATE_BURNT;

					this.item52Visible = false;

					this.item52Hit = false;
					break;
				}
				this.item52Visible = false;

				this.item52Hit = false;
			}

		}

		if (this.item53Hit && this.canvas.collides(this.item53X, this.item53Y,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8)) {

			for (int i = 0; i < actorCount; i++) {
				if (this.actors[i].state != Actor.STATE_DEAD

						&& this.actors[i].state != Actor.STATE_BURNT) {

					this.actors[i].state = Actor.STATE_BURNT;

					this.item53Visible = false;

					this.item53Hit = false;
					break;
				}
				this.item53Visible = false;

				this.item53Hit = false;
			}

		}

		if (this.item54Hit && this.canvas.collides(this.item54X, this.item54Y,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8)) {

			for (int i = 0; i < actorCount; i++) {
				if (this.actors[i].state != Actor.STATE_DEAD

						&& this.actors[i].state != Actor.STATE_BURNT) {

					this.actors[i].state = Actor.STATE_BURNT;

					this.item54Visible = false;

					this.item54Hit = false;
					break;
				}
				this.item54Visible = false;

				this.item54Hit = false;
			}
		}
	}

	/**
	 * Touching switch 91 or 92 removes it and sets enemyTimer to 0, so every trap shows closed for
	 * the next 100 frames.
	 */
	void checkSwitchTouches() {
		if (this.item91Hit && this.canvas.collides(this.item91X, this.item91Y,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8)) {

			this.item91Visible = false;

			this.item91Hit = false;

			this.enemyTimer = 0;
		}

		if (this.item92Hit && this.canvas.collides(this.item92X, this.item92Y,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8)) {

			this.item92Visible = false;

			this.item92Hit = false;

			this.enemyTimer = 0;
		}
	}

	/**
	 * Taking the key sets hasKey, which moveHero requires at the gate; the key's sprite and check
	 * stop, though board still holds code 7 and tilesImage still draws that tile.
	 */
	void checkKeyPickup() {
		if (this.keyHit && this.canvas.collides(this.keyX, this.keyY,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8)) {

			this.keyVisible = false;

			this.keyHit = false;

			this.hasKey = true;
		}
	}

	/**
	 * Handles the crystal, code 81. Touching it hides it, and from then on each call counts
	 * invulnTimer: for its first 99 frames the glow is drawn over the player and enemyEnabled and
	 * enemyContactEnabled are held false, and from frame 100 both are set true on every call.
	 * blinkStep runs 1, 2, 3, 4 and back, drawing glow frames 0, 19, 19 and 38. On a level without
	 * the crystal item81Visible stays true and none of this runs.
	 */
	void updateCrystal() {
		if (this.item81Hit && this.canvas.collides(this.item81X, this.item81Y,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8)) {

			this.item81Visible = false;

			this.item81Hit = false;
		}

		// after the crystal is taken the player is protected for a while
		if (!this.item81Visible) {
			this.invulnTimer++;

			this.blinkStep++;

			if (this.invulnTimer < 100) {
				if (this.blinkStep < 2) {
					this.canvas.drawSprite(this.playerX + 0 + this.offsetX - 4,

							this.playerY + 0 + this.offsetY - 3, 19, 22, 0, 0,

							this.glowImage);

				} else if (this.blinkStep < 4) {
					this.canvas.drawSprite(this.playerX + 0 + this.offsetX - 4,

							this.playerY + 0 + this.offsetY - 3, 19, 22, 19, 0,

							this.glowImage);

				} else if (this.blinkStep < 6) {
					this.canvas.drawSprite(this.playerX + 0 + this.offsetX - 4,

							this.playerY + 0 + this.offsetY - 3, 19, 22, 38, 0,

							this.glowImage);

					this.blinkStep = 0;
				}

				this.enemyEnabled = false;

				this.enemyContactEnabled = false;

			} else {
				this.enemyEnabled = true;

				this.enemyContactEnabled = true;

				this.blinkStep = 0;
			}
		}
	}

	/**
	 * Unlike the other checks it has no Hit flag, so it tests whatever item12X and item12Y last
	 * held, left over from an earlier level or 0 until drawBoard finds a tile 12; touching only
	 * clears item12Visible, which stops the sparkle.
	 */
	void checkBonusPickup() {
		if (this.canvas.collides(this.item12X, this.item12Y,

				this.playerX + this.offsetX, this.playerY + this.offsetY,

				8, 8))

			this.item12Visible = false;

	}

	/**
	 * Prepares the game manager's menu and switches to it; both the pause exit and demo mode at
	 * the gate end up here.
	 */
	public void openMenu() {
		this.canvas.gameManager.prepareMenu();

		this.canvas.screenManager.switchScreen(this, this.canvas.gameManager);
	}
}
