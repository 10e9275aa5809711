/*
 * Runs one maze level: the player walks by itself one 16-pixel cell at a time and turns on arrow
 * tiles that the select key rotates. It must take the key and leave by the top door before time
 * runs out. setLevel copies a layout into the static board and resets all counters and flags. Each
 * paint call then advances a state machine of curtain intro, countdown with story text, play, win
 * slide, death, game over, pause and final fade. During play, movePlayer moves the player and then
 * runs every pickup and collision check; init must run before paint, and setLevel before the first
 * frame.
 */
import java.util.Vector;

/**
 * The canvas, graphics, state and imagePaths used here are not declared in this class, so they
 * come from BaseScreen. state holds one of the STATE_ constants below, and both paint and
 * handleKey switch on it.
 */
public class MazeScene extends BaseScreen {

    /**
     * Scene states, numbered 20 to 27. paint has one case per state. setLevel enters STATE_INTRO,
     * or STATE_FADE for level 31; the other states are reached from paint, movePlayer, drawBoard,
     * the collision checks and handleKey.
     */
    static final byte STATE_INTRO = 20;
    static final byte STATE_COUNTDOWN = 21;
    static final byte STATE_PLAY = 22;
    static final byte STATE_WIN = 23;
    static final byte STATE_DIE = 24;
    static final byte STATE_OVER = 25;
    static final byte STATE_PAUSE = 26;
    static final byte STATE_FADE = 27;
    /**
     * Holds the countdown or play state while paused. It is static, so it is shared by all instances.
     */
    public static byte savedState;

    /* Item flags: "Active" means not yet collected, "Shown" means drawn this frame and collidable. */
    boolean keyActive;
    /**
     * The number in each item name is the tile code it belongs to, as drawBoard tests it: 51 to 54
     * use the red sprite, 61 and 62 the blue one, 91 and 92 the grey one and 81 the feather
     * sprite.
     */
    boolean item51Active;
    boolean item52Active;
    boolean item53Active;
    boolean item54Active;
    boolean item51Shown;
    boolean item52Shown;
    boolean item53Shown;
    boolean item54Shown;
    boolean item61Active;
    boolean item62Active;
    boolean item61Shown;
    boolean item62Shown;
    boolean item91Active;
    boolean item92Active;
    boolean item91Shown;
    boolean item92Shown;
    boolean item81Active;
    boolean reserveFlag;
    boolean item81Shown;
    boolean keyShown;
    boolean crystalActive;
    boolean spareFlag;
    /**
     * Both start true and are cleared by updateStar while the star effect lasts. drawBoard's trap
     * test and checkCharacterCrash kill the player only while the matching flag is true.
     */
    boolean trapLethal;
    boolean enemiesLethal;
    /**
     * Set by setLevel. On levels 0, 5, 10, 15, 20, 25 and 30 the countdown shows story text first
     * and clears this flag when the text is done; until then the countdown holds at its start
     * value.
     */
    boolean introPending;

    /* Screen positions of the items found while drawing the board. */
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
    int spareX;
    int spareY;
    int keyX;
    int keyY;
    int crystalX;
    int crystalY;

    /**
     * Indexes of the two hintLines rows shown by drawHint in training mode. Each select press adds
     * 2 to both, so 0/1 becomes 2/3, then 4/5, and so on.
     */
    int hintLineA = 0;
    int hintLineB = 1;
    /**
     * Scratch buffers for splitting a number into tens and units with digitBase: for 47, 47 / 10 =
     * 4, then 47 % 10 = 7 and 7 / 1 = 7, giving {4, 7}.
     */
    int[] levelDigits = new int[2];
    int[] timerDigits = new int[2];
    final int[] digitBase = {10, 1};

    /**
     * Level layouts. Values 1-4 are arrows that turn the player to facing value - 1
     * (0 = up, 1 = right, 2 = down, 3 = left); 7 is the key, 10 a trap and 12 the crystal.
     */
    static final byte[][][] levelLayouts = {
            { // L0
                    {1, 0, 3, 0, 0},
                    {7, 0, 0, 0, 0},
                    {2, 0, 0, 0, 1},
                    {0, 1, 0, 0, 0},
                    {0, 0, 4, 0, 2}
            },

            { // L1
                    {0, 0, 3, 0, 4},
                    {1, 2, 0, 0, 0},
                    {7, 3, 0, 0, 4},
                    {3, 11, 0, 0, 51},
                    {1, 0, 1, 0, 3}
            },

            { // L2
                    {0, 0, 7, 11, 0},
                    {2, 0, 0, 0, 1},
                    {61, 0, 3, 0, 4},
                    {0, 0, 10, 0, 2},
                    {1, 0, 3, 0, 0}
            },

            { // L3
                    {3, 1, 2, 10, 1},
                    {0, 0, 0, 0, 91},
                    {0, 3, 0, 7, 4},
                    {11, 0, 1, 0, 3},
                    {4, 0, 0, 0, 1}
            },

            { // L4
                    {11, 0, 3, 1, 11},
                    {0, 2, 10, 1, 0},
                    {0, 1, 1, 61, 4},
                    {3, 51, 10, 7, 1},
                    {2, 0, 1, 0, 0}
            },

            { // L5
                    {1, 4, 0, 11, 0},
                    {0, 51, 1, 10, 2},
                    {1, 0, 4, 10, 7},
                    {11, 10, 0, 11, 0},
                    {0, 1, 0, 52, 3}
            },

            { // L6
                    {1, 2, 10, 11, 0},
                    {7, 0, 0, 3, 1},
                    {1, 61, 4, 11, 1},
                    {11, 3, 10, 1, 3},
                    {0, 0, 1, 0, 2}
            },
            { // L7
                    {1, 7, 3, 0, 11},
                    {10, 0, 2, 0, 1},
                    {1, 4, 0, 61, 1},
                    {0, 91, 0, 11, 0},
                    {11, 3, 0, 51, 1}
            },

            { // L8
                    {11, 1, 2, 1, 11},
                    {0, 11, 7, 11, 0},
                    {3, 1, 4, 1, 3},
                    {51, 0, 10, 0, 61},
                    {1, 0, 2, 0, 3}
            },

            { // L9
                    {1, 3, 10, 1, 2},
                    {11, 7, 0, 91, 11},
                    {51, 0, 4, 1, 0},
                    {0, 3, 10, 61, 1},
                    {1, 0, 3, 0, 11}
            },

            { // L10
                    {11, 0, 0, 0, 0, 0, 11},
                    {0, 2, 0, 1, 0, 0, 0},
                    {0, 3, 0, 10, 0, 0, 1},
                    {0, 0, 0, 11, 3, 51, 1},
                    {1, 7, 4, 0, 0, 0, 61},
                    {0, 0, 3, 10, 2, 0, 1},
                    {3, 0, 0, 1, 0, 0, 0}
            },

            { // L11
                    {11, 0, 0, 11, 10, 0, 2},
                    {1, 61, 3, 11, 0, 0, 91},
                    {1, 4, 0, 0, 3, 0, 1},
                    {0, 51, 0, 10, 0, 0, 11},
                    {0, 1, 0, 2, 1, 3, 0},
                    {0, 0, 7, 0, 0, 3, 0},
                    {11, 0, 4, 0, 0, 1, 0}
            },

            { // L12
                    {1, 61, 1, 0, 4, 1, 0},
                    {0, 11, 0, 10, 51, 0, 11},
                    {1, 0, 0, 10, 0, 2, 0},
                    {10, 0, 0, 3, 0, 7, 1},
                    {2, 0, 0, 1, 0, 0, 0},
                    {52, 11, 0, 0, 11, 53, 0},
                    {3, 0, 1, 0, 2, 91, 0}
            },

            { // L13
                    {0, 0, 0, 1, 0, 1, 0},
                    {1, 0, 11, 11, 0, 1, 0},
                    {1, 0, 3, 0, 0, 11, 0},
                    {0, 2, 0, 10, 7, 10, 1},
                    {0, 0, 10, 0, 0, 0, 61},
                    {0, 51, 0, 4, 9, 0, 1},
                    {11, 1, 3, 0, 0, 11, 0}
            },

            { // L14
                    {0, 0, 11, 10, 11, 0, 0},
                    {0, 1, 2, 10, 1, 3, 0},
                    {11, 0, 61, 7, 91, 0, 11},
                    {3, 4, 0, 10, 0, 2, 1},
                    {1, 51, 10, 0, 10, 52, 1},
                    {0, 11, 3, 1, 2, 11, 0},
                    {0, 0, 0, 0, 0, 0, 0}
            },

            { // L15
                    {11, 0, 0, 11, 0, 0, 11},
                    {0, 1, 51, 0, 10, 3, 0},
                    {0, 0, 11, 0, 0, 91, 0},
                    {0, 2, 7, 4, 10, 3, 1},
                    {3, 52, 1, 10, 0, 0, 61},
                    {0, 0, 1, 10, 0, 0, 3},
                    {1, 62, 0, 2, 0, 11, 0}
            },
            { // L16
                    {11, 0, 0, 3, 1, 0, 11},
                    {0, 0, 1, 10, 2, 0, 0},
                    {11, 0, 1, 0, 10, 3, 11},
                    {0, 3, 0, 0, 10, 1, 0},
                    {11, 1, 52, 10, 0, 53, 4},
                    {2, 0, 61, 10, 7, 0, 1},
                    {1, 81, 0, 4, 0, 0, 11}
            },

            { // L17
                    {11, 0, 1, 3, 0, 2, 1},
                    {0, 0, 0, 10, 0, 11, 0},
                    {0, 11, 61, 4, 1, 51, 0},
                    {0, 1, 3, 0, 0, 0, 11},
                    {1, 10, 0, 10, 62, 10, 1},
                    {0, 7, 11, 52, 0, 11, 0},
                    {1, 4, 10, 0, 3, 1, 0}
            },

            { // L18
                    {11, 0, 0, 1, 0, 0, 1},
                    {3, 1, 0, 10, 11, 0, 61},
                    {10, 0, 11, 1, 4, 0, 0},
                    {7, 1, 2, 51, 0, 11, 0},
                    {10, 0, 3, 4, 62, 0, 81},
                    {3, 91, 0, 2, 4, 0, 1},
                    {11, 0, 11, 0, 0, 11, 0}
            },

            { // L19
                    {11, 0, 11, 0, 11, 0, 7},
                    {0, 0, 0, 3, 0, 2, 0},
                    {11, 1, 61, 0, 51, 4, 11},
                    {1, 0, 3, 10, 4, 10, 1},
                    {0, 11, 62, 10, 91, 10, 0},
                    {52, 2, 3, 10, 1, 4, 3},
                    {1, 1, 10, 3, 53, 2, 11}
            },

            { // L20
                    {11, 0, 0, 0, 0, 0, 0, 0, 11},
                    {0, 0, 0, 0, 3, 0, 1, 0, 0},
                    {0, 2, 0, 4, 10, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 3, 0, 61, 0},
                    {11, 0, 0, 1, 10, 0, 3, 0, 11},
                    {0, 62, 2, 0, 51, 0, 10, 3, 0},
                    {0, 0, 7, 0, 10, 0, 10, 0, 0},
                    {0, 1, 4, 0, 1, 0, 2, 91, 0},
                    {11, 0, 0, 0, 0, 0, 4, 1, 11}
            },

            { // L21
                    {0, 10, 0, 0, 0, 0, 0, 11, 0},
                    {3, 7, 0, 0, 10, 1, 0, 0, 0},
                    {0, 1, 4, 0, 3, 10, 91, 0, 1},
                    {0, 0, 61, 0, 11, 0, 0, 0, 0},
                    {4, 0, 2, 0, 10, 1, 0, 10, 1},
                    {0, 0, 10, 0, 0, 0, 11, 0, 0},
                    {0, 51, 1, 0, 2, 0, 0, 0, 11},
                    {0, 1, 3, 0, 0, 11, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 11, 0}
            },

            { // L22
                    {0, 0, 0, 0, 3, 0, 0, 10, 1},
                    {111, 0, 2, 0, 10, 0, 1, 112, 10},
                    {0, 0, 0, 1, 10, 4, 0, 10, 91},
                    {1, 51, 2, 0, 0, 0, 0, 0, 10},
                    {0, 0, 0, 0, 113, 52, 1, 7, 4},
                    {3, 2, 0, 61, 3, 0, 0, 1, 0},
                    {0, 2, 114, 0, 0, 0, 0, 62, 0},
                    {0, 1, 0, 3, 10, 1, 0, 4, 0},
                    {0, 0, 0, 0, 0, 0, 115, 0, 0}
            },

            { // L23
                    {0, 11, 0, 11, 0, 11, 0, 11, 0},
                    {0, 0, 0, 0, 4, 0, 1, 0, 0},
                    {1, 51, 10, 61, 10, 91, 10, 7, 4},
                    {0, 0, 11, 0, 0, 1, 10, 2, 0},
                    {1, 0, 0, 4, 0, 0, 0, 0, 10},
                    {0, 1, 3, 10, 10, 62, 1, 4, 10},
                    {0, 0, 2, 1, 0, 0, 11, 0, 0},
                    {0, 52, 0, 0, 0, 1, 0, 53, 1},
                    {0, 1, 0, 0, 4, 0, 0, 0, 0}
            },

            { // L24
                    {0, 0, 0, 11, 7, 11, 0, 0, 0},
                    {4, 10, 1, 0, 2, 0, 3, 10, 1},
                    {51, 11, 61, 11, 10, 11, 62, 11, 52},
                    {1, 0, 4, 10, 3, 10, 3, 0, 2},
                    {0, 0, 0, 0, 1, 0, 0, 0, 0},
                    {0, 1, 0, 1, 4, 1, 10, 3, 0},
                    {0, 53, 11, 0, 10, 0, 11, 54, 0},
                    {0, 1, 10, 3, 1, 2, 0, 4, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0}
            },

            { // L25
                    {11, 0, 0, 0, 1, 0, 51, 0, 1},
                    {7, 10, 0, 61, 10, 4, 0, 1, 0},
                    {11, 0, 0, 0, 0, 3, 0, 10, 4},
                    {10, 0, 0, 11, 0, 2, 0, 0, 0},
                    {52, 0, 1, 91, 10, 4, 0, 62, 0},
                    {10, 0, 0, 0, 0, 11, 0, 10, 0},
                    {0, 11, 2, 0, 1, 53, 0, 0, 0},
                    {1, 0, 10, 0, 0, 0, 0, 0, 11},
                    {0, 0, 0, 0, 0, 4, 0, 1, 0}
            },

            { // L26
                    {0, 0, 0, 11, 0, 0, 0, 0, 0},
                    {0, 11, 0, 0, 1, 10, 10, 3, 0},
                    {0, 2, 10, 61, 10, 62, 10, 1, 0},
                    {0, 1, 0, 7, 91, 0, 0, 0, 3},
                    {0, 10, 0, 11, 0, 0, 11, 0, 51},
                    {0, 0, 1, 0, 4, 10, 1, 2, 0},
                    {0, 0, 11, 0, 0, 0, 10, 4, 1},
                    {0, 10, 4, 52, 0, 11, 1, 0, 0},
                    {0, 81, 0, 0, 0, 0, 0, 0, 0}
            },

            { // L27
                    {0, 1, 10, 0, 2, 10, 0, 7, 0},
                    {0, 10, 0, 11, 0, 11, 0, 10, 0},
                    {0, 3, 10, 61, 0, 81, 1, 10, 11},
                    {11, 0, 1, 0, 3, 0, 2, 4, 0},
                    {0, 0, 0, 11, 0, 11, 0, 0, 0},
                    {1, 91, 10, 51, 10, 0, 1, 52, 0},
                    {0, 11, 0, 0, 0, 4, 1, 0, 11},
                    {1, 10, 2, 0, 0, 62, 11, 0, 0},
                    {0, 0, 0, 0, 0, 1, 0, 2, 0}
            },

            { // L28
                    {0, 0, 0, 11, 1, 2, 0, 11, 0},
                    {0, 11, 0, 0, 0, 0, 3, 1, 0},
                    {1, 0, 51, 0, 10, 10, 10, 10, 1},
                    {0, 1, 10, 4, 0, 0, 11, 0, 0},
                    {10, 7, 0, 0, 52, 61, 53, 62, 0},
                    {0, 1, 0, 0, 0, 11, 0, 0, 0},
                    {1, 0, 10, 3, 2, 10, 10, 1, 2},
                    {81, 11, 0, 0, 0, 4, 1, 11, 0},
                    {1, 0, 0, 11, 0, 0, 0, 0, 0}
            },

            { // L29
                    {1, 0, 11, 10, 7, 10, 11, 0, 1},
                    {0, 1, 0, 0, 10, 0, 51, 1, 0},
                    {11, 0, 4, 11, 10, 11, 2, 0, 11},
                    {0, 61, 11, 1, 10, 31, 11, 0, 0},
                    {0, 0, 0, 0, 1, 4, 0, 0, 0},
                    {0, 0, 11, 1, 10, 62, 3, 0, 91},
                    {11, 0, 2, 11, 10, 11, 92, 1, 11},
                    {0, 1, 0, 0, 10, 0, 0, 0, 3},
                    {1, 0, 52, 0, 4, 0, 11, 0, 0}
            },

            { // L30
                    {0, 0, 0, 0, 7, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 12, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0}
            }
    };

    static final byte TILE_BONUS = 10;
    /**
     * Cell size in pixels. Positions are kept in pixels, and a position that is a multiple of 16
     * is exactly on a cell, which is when movePlayer reads the tile there.
     */
    static final byte TILE_SIZE = 16;
    static final byte SPRITE_SIZE = 20;
    /* Current board dimensions, set per level tier */
    byte cols = 5;
    byte rows = 5;
    static final byte ORIGIN_X = 0;
    static final byte ORIGIN_Y = 0;
    /* Board top-left corner on screen */
    byte boardX = 48;
    byte boardY = 48;
    /**
     * Width and height passed to every isNear test, whether for player, characters, items or
     * traps.
     */
    static final byte HITBOX = 8;
    static final byte HITBOX_OFFSET = 8;
    static final byte HUD_Y = 38;
    static final byte HUD_X = 7;
    static final byte HINT_Y = 42;
    static final byte HINT_X = 42;
    static final byte SCORE_Y = 30;
    static final byte SCORE_X = 30;

    /**
     * Pixels moved per frame by the player; it is also passed to each character. setLevel sets 2,
     * drawPlayer forces 0 in training mode and handleKey sets 2 again when training ends. With 2
     * the player reaches the next cell edge in 8 frames.
     */
    private byte spd;
    /**
     * Static, so one board and one occupancy grid are shared by all instances. board is the
     * working copy of the current layout, which handleKey rotates in place. visited marks cells
     * already taken by a character during placement.
     */
    public static byte[][] board;
    public static byte[][] visited;
    /**
     * Story text, two lines per screen, shown in the countdown: entries 0 to 3 on level 0, 4 and 5
     * on level 5, 6 to 10 on level 10, 11 to 14 on level 15, 15 to 18 on level 20, 19 to 22 on
     * level 25 and 23 to 28 on level 30.
     */
    String[] storyLines = {"这里果然不简单呢 ,", "地上的这些箭头,应", "该是要指引我按照箭", "头的方向去走吧。", "这里的牛头怪真多，", "还是不要招惹它们好。", "这里真是个大迷宫呢，", "走不完的房间,到处", "都是机关陷阱和怪兽",
            "，什么时候才能找到", "迷之宝物呢?", "到处都是这样，有些", "让人害怕呢，真希望", "这时候能有一个人在", "我的身边啊。", "我已经走了很深了，",
            "回头也不可能了，还", "是一鼓作气继续向前", "吧，胜利不会遥远的", "我感觉到了，一种神", "秘的力量正在召唤我，", "这力量一定是迷之宝", "物，我已经离它不远了。",
            "啊，那个紫水晶，它", "便是传说中的迷之宝", "物吗？获得它就有可", "能解开我的身世之迷", "了，恩，快点把它带", "回去交给大贤者吧。"};
    /**
     * Fourteen tutorial lines, shown two at a time by drawHint in training mode. hintLineA and
     * hintLineB pick the pair.
     */
    String[] hintLines = {"请按确定键改变箭头的", "方向以引导小魔女前进。", "前进并接触道具就可以", "获得它。", "在游戏中获得的道具都", "有着各种的效果。", "每关只有获得钥匙才可", "以打开最后的大门。", "机关是不断开关的，等",
            "待机关关闭的时候冲过", "去就可以了。只要在之", "前获得钥匙的话就可以", "通过大门过关。注意要", "在规定的时间内完成哦！"};

    /**
     * Current level index (0-based).
     */
    public int level;
    /** Player position in board pixels. */
    int playerX;
    int playerY;
    /** Grid cell of the player, derived from its pixel position. */
    int gridY;
    int gridX;
    /** Player facing direction: 0 = up, 1 = right, 2 = down, 3 = left. */
    int facing;
    /** Countdown digit shown before play starts. */
    int countdown;
    /**
     * Shared frame timer. Each state uses it for its own timing, and most transitions reset it to
     * 0 so the next state starts counting from zero.
     */
    int frameCounter;
    /**
     * Toggles between 0 and 1 each frame in play and in the win slide. It picks one of the two
     * walking frames for the current facing.
     */
    int blinkPhase;
    /** Cycle timer of the trap tiles. */
    int trapTimer;
    /**
     * entranceFlashOn and gateFlashOn switch the bottom and top doors to their open image. The
     * matching timers end each flash after six frames in drawFlashes.
     */
    int entranceFlashOn;
    int entranceFlashTimer;
    int gateFlashOn;
    /**
     * Toggled on each drawTorches call, so the torch images alternate every frame.
     */
    int torchPhase;
    int gateFlashTimer;
    /**
     * Counts frames since item 81 was taken. The star effect lasts while it is below 100, and only
     * setLevel resets it.
     */
    int starTimer;
    int spareCounter;
    int starFrame;
    /**
     * Set by checkKeyPickup. movePlayer lets the player out of the top door only when this is
     * true; otherwise the player turns back down.
     */
    boolean hasKey;
    /**
     * Animation tick shared by every item on the board. drawBoard advances it once per call, and
     * the item blocks wrap it after 13.
     */
    int animTick;
    /**
     * Frames spent in STATE_PLAY this level. updateTimer takes one time unit off on every tenth
     * frame.
     */
    int playTicks;
    /** Extra time rounds left once the timer reaches zero. */
    int stage;
    /**
     * Time units left in the current round. Together with stage it is drawn by drawTimer and
     * counted down by updateTimer.
     */
    int timeLeft;

    /**
     * All sprite fields stay null until init takes them from the canvas.
     */
    private Sprite tileSheet = null;
    private Sprite playerSprite = null;
    private Sprite digitSprite = null;
    private Sprite npcSprite = null;
    private Sprite curtainSprite = null;
    private Sprite backgroundSprite = null;
    private Sprite doorSprite = null;
    private Sprite torchSpriteA = null;
    private Sprite torchSpriteB = null;
    private Sprite innerSideWall = null;
    private Sprite innerTopWall = null;
    private Sprite outerSideWall = null;
    private Sprite outerTopWall = null;
    private Sprite keySprite = null;
    private Sprite headSprite = null;
    private Sprite levelLabelSprite = null;
    private Sprite blueItemSprite = null;
    private Sprite redItemSprite = null;
    private Sprite greyItemSprite = null;
    private Sprite trapSprite = null;
    private Sprite fireSprite = null;
    private Sprite featherSprite = null;
    private Sprite starSprite = null;
    private Sprite crystalSprite = null;
    private Sprite timerDigitSprite = null;
    private Sprite deskSprite = null;
    private Sprite bitSprite = null;
    /**
     * One Actor per character, rebuilt by setLevel with characterCount entries. charDone is filled
     * with false alongside it.
     */
    public Actor[] characters;
    public boolean[] charDone;
    /**
     * Static count of characters for the current level, set by setLevel from the level number. It
     * bounds every character loop, so it must match the length of characters.
     */
    public static int characterCount = 1;
    /**
     * In demo play, level 0 has no characters and no timer or counters are drawn. Reaching the 5x5
     * door returns to the menu instead of winning.
     */
    boolean demoMode = false;

    /**
     * Registers 27 image paths in imagePaths and allocates the shared grids. init later takes one
     * sprite per path.
     */
    public MazeScene() {
        imagePaths = new Vector();
        imagePaths.addElement("/bigroad.png");
        imagePaths.addElement("/png_LittleHag.png");
        imagePaths.addElement("/digits.png");
        imagePaths.addElement("/NPC.png");
        imagePaths.addElement("/png_bground.png");
        imagePaths.addElement("/png_door.png");
        imagePaths.addElement("/png_fire1.png");
        imagePaths.addElement("/png_fire2.png");
        imagePaths.addElement("/png_7x71.png");
        imagePaths.addElement("/png_7x72.png");
        imagePaths.addElement("/png_9x91.png");
        imagePaths.addElement("/png_9x92.png");
        imagePaths.addElement("/png_key.png");
        imagePaths.addElement("/png_head.png");
        imagePaths.addElement("/png_num1.png");
        imagePaths.addElement("/png_blue.png");
        imagePaths.addElement("/png_red.png");
        imagePaths.addElement("/png_grey.png");
        imagePaths.addElement("/png_trap.png");
        imagePaths.addElement("/png_fire.png");
        imagePaths.addElement("/png_feather.png");
        imagePaths.addElement("/png_star.png");
        imagePaths.addElement("/png_crystal.png");
        imagePaths.addElement("/png_Num3.png");
        imagePaths.addElement("/png_desk.png");
        imagePaths.addElement("/bit.png");
        imagePaths.addElement("/bgground.png");
        // rows and cols still hold their initial 5 here, so both grids are 9 by 9, the size of the
        // largest layouts (levels 20 to 30). Smaller levels use only the top-left corner.
        board = new byte[rows + 4][cols + 4];
        visited = new byte[rows + 4][cols + 4];
    }

    /**
     * Takes one sprite from the canvas per field. The order matches the image paths in the
     * constructor position by position, from tileSheet with /bigroad.png to curtainSprite with
     * /bgground.png, so both lists must change together.
     */
    public void init(GameCanvas canvas) {
        this.canvas = canvas;
        this.graphics = this.canvas.graphics;
        this.tileSheet = this.canvas.nextSprite();
        this.playerSprite = this.canvas.nextSprite();
        this.digitSprite = this.canvas.nextSprite();
        this.npcSprite = this.canvas.nextSprite();
        this.backgroundSprite = this.canvas.nextSprite();
        this.doorSprite = this.canvas.nextSprite();
        this.torchSpriteA = this.canvas.nextSprite();
        this.torchSpriteB = this.canvas.nextSprite();
        this.innerSideWall = this.canvas.nextSprite();
        this.innerTopWall = this.canvas.nextSprite();
        this.outerSideWall = this.canvas.nextSprite();
        this.outerTopWall = this.canvas.nextSprite();
        this.keySprite = this.canvas.nextSprite();
        this.headSprite = this.canvas.nextSprite();
        this.levelLabelSprite = this.canvas.nextSprite();
        this.blueItemSprite = this.canvas.nextSprite();
        this.redItemSprite = this.canvas.nextSprite();
        this.greyItemSprite = this.canvas.nextSprite();
        this.trapSprite = this.canvas.nextSprite();
        this.fireSprite = this.canvas.nextSprite();
        this.featherSprite = this.canvas.nextSprite();
        this.starSprite = this.canvas.nextSprite();
        this.crystalSprite = this.canvas.nextSprite();
        this.timerDigitSprite = this.canvas.nextSprite();
        this.deskSprite = this.canvas.nextSprite();
        this.bitSprite = this.canvas.nextSprite();
        this.curtainSprite = this.canvas.nextSprite();
    }

    public void refresh() {
        // The canvas is null until init runs.
        if (this.canvas != null) {
            this.canvas.resetSprites();
        }
    }

    /**
     * Sets up the board size, player start, time limit, characters and item states
     * for the given level; level 31 ends the game.
     */
    public void setLevel(int level) {
        // The index is kept for the intro number, the HUD, character setup and the win step, which
        // calls setLevel(level + 1).
        this.level = level;

        // Levels 0-9 use the 5x5 board at offset 48, levels 10-19 the 7x7 board at 32, and levels
        // 20-30 the 9x9 board at 16. Every board is then centered on x = 88: 48 to 128, 32 to 144
        // and 16 to 160.
        if (level < 10) {
            cols = 5;
            rows = 5;
            boardX = 48;
            boardY = 48;
            // Characters per level: none on demo level 0, then 1 up to level 2, 2 for levels 3-5
            // and 3 for levels 6-9.
            if (level == 0) {
                if (demoMode) {
                    characterCount = 0;
                } else {
                    characterCount = 1;
                }
            } else if (level < 3) {
                characterCount = 1;
            } else if (level < 6) {
                characterCount = 2;
            } else {
                characterCount = 3;
            }
            spd = 2;
            // The start is below the board: (32, 112) is column 2, row 7, which is screen (80,
            // 160) once boardX and boardY are added. Facing 0, the player walks up into the
            // entrance column.
            playerX = 32;
            playerY = 112;
            // 60 units at one unit per 10 play frames is 600 frames. Stage 0 allows no extra
            // round.
            timeLeft = 60;
            stage = 0;

        } else if (level < 20) {
            cols = 7;
            rows = 7;
            boardX = 32;
            boardY = 32;
            spd = 2;

            // 3 characters for levels 10-13, 4 for 14-16 and 5 for 17-19.
            if (level < 14) {
                characterCount = 3;
            } else if (level < 17) {
                characterCount = 4;
            } else {
                characterCount = 5;
            }

            // (48, 128) is column 3, row 8, again screen (80, 160). The three tiers start at the
            // same screen spot because each entrance column sits at x = 80.
            playerX = 48;
            playerY = 128;
            // 30 units plus one extra round of 60 gives 90 units, which is 900 play frames.
            timeLeft = 30;
            stage = 1;

        } else if (level < 31) {
            cols = 9;
            rows = 9;
            boardX = 16;
            boardY = 16;
            spd = 2;

            // 5 characters for levels 20-22, 6 for 23-26, 7 for 27-29 and none on level 30.
            if (level < 23) {
                characterCount = 5;
            } else if (level < 27) {
                characterCount = 6;
            } else if (level < 30) {
                characterCount = 7;
            } else {
                characterCount = 0;
            }

            // (64, 144) is column 4, row 9, which is screen (80, 160).
            playerX = 64;
            playerY = 144;
            // 60 units plus one extra round of 60 gives 120 units in all.
            timeLeft = 60;
            stage = 1;

        } else if (level == 31) {
            // All levels cleared
            state = STATE_FADE;
            // levelLayouts has entries 0 to 30 only, so returning here before the copy loop keeps
            // index 31 from being read.
            frameCounter = 0;
            return;
        }

        // Copy the level layout into the working board and clear the occupied marks.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Only rows by cols cells are written, so cells outside the current size keep
                // whatever an earlier, larger level left there.
                board[row][col] = levelLayouts[level][row][col];
                visited[row][col] = 0;
            }
        }

        // The player faces up. The countdown starts at 2 and reaches 0 after two 16-frame steps.
        facing = 0;
        countdown = 2;
        frameCounter = 0;
        blinkPhase = 0;
        entranceFlashOn = 0;
        gateFlashOn = 0;
        torchPhase = 0;
        entranceFlashTimer = 0;
        gateFlashTimer = 0;
        trapTimer = 0;
        starTimer = 0;
        spareCounter = 0;
        animTick = 0;
        playTicks = 0;
        starFrame = 0;
        hasKey = false;
        // Every level starts with the curtain intro. paint then moves on to the countdown, or
        // straight to play in training mode.
        state = STATE_INTRO;

        // Reset all items to their not yet collected state.
        item61Active = true;
        item62Active = true;
        item51Active = true;
        item52Active = true;
        item53Active = true;
        item54Active = true;
        item91Active = true;
        item92Active = true;
        keyActive = true;
        spareFlag = true;
        item81Active = true;
        reserveFlag = true;
        trapLethal = true;
        enemiesLethal = true;
        introPending = true;
        crystalActive = true;

        // drawBoard sets the Shown flags again on the first frame that draws an active item, so
        // item pickups cannot fire before the board is drawn.
        item51Shown = false;
        item52Shown = false;
        item53Shown = false;
        item54Shown = false;
        item61Shown = false;
        item62Shown = false;
        item91Shown = false;
        item92Shown = false;
        item81Shown = false;
        keyShown = false;

        // With characterCount 0 (demo on level 0, and level 30) both arrays are empty and all
        // character loops are skipped.
        characters = new Actor[characterCount];
        charDone = new boolean[characterCount];

        // Each level gets fresh Actor objects. Their positions and directions are set later, by
        // placeCharacters when the intro ends.
        for (int n = 0; n < characterCount; n++) {
            charDone[n] = false;
            characters[n] = new Actor();
        }

    }

    /**
     * Only the countdown, play and pause states react to keys; every other state ignores them.
     */
    public void handleKey(int key) {
        switch (state) {
            case STATE_COUNTDOWN:
            case STATE_PLAY:
                switch (key) {
                    case GameCanvas.KEY_BACK:
                    case GameCanvas.KEY_SOFT_LEFT:
                        // The state is saved so that 继续 in the pause screen can return to the
                        // countdown or to play, whichever was active.
                        savedState = state;
                        state = STATE_PAUSE;
                        break;
                    case GameCanvas.KEY_SELECT:
                        // Outside training, select rotates the arrows; in training it pages the
                        // hint text instead.
                        if (!this.canvas.menu.trainingMode) {
                            // Rotate every arrow tile one step clockwise.
                            for (int row = 0; row < rows; row++) {
                                for (int col = 0; col < cols; col++) {
                                    // Only codes 1 to 4 are arrows, so items, traps and other
                                    // tiles stay unchanged. 1 becomes 2, 3 becomes 4 and 4 wraps
                                    // to 1, which turns every arrow 90 degrees clockwise.
                                    if (board[row][col] > 0 && board[row][col] < 5) {
                                        board[row][col]++;
                                        if (board[row][col] > 4) {
                                            board[row][col] = 1;
                                        }
                                    }
                                }
                            }
                        } else {
                            hintLineA += 2;
                            hintLineB += 2;
                            // The seventh press moves the pair to 14 and 15, past the last index
                            // 13, and ends training. drawHint is only called in training, so it
                            // never reads those indexes.
                            if (hintLineA > 12 && hintLineB > 13) {
                                this.canvas.menu.trainingMode = false;
                                // The player has stood still with spd 0 during training; setting 2
                                // starts it walking.
                                spd = 2;
                            }
                        }
                        break;
                }
                break;
            case STATE_PAUSE:
                switch (key) {
                    case GameCanvas.KEY_BACK:
                    case GameCanvas.KEY_SOFT_LEFT:
                        // 退出 keeps a paused game, not the training level, for 继续游戏.
                        if (!demoMode) {
                            this.canvas.menu.pendingAction = 1;
                        }
                        this.showMenu();
                        break;
                    // Resume returns to the state saved when pausing.
                    case GameCanvas.KEY_SOFT_RIGHT:
                        state = savedState;
                }
        }

    }

    /**
     * Empty; key handling is done in handleKey.
     */
    public void onKey(int key) {
    }

    /**
     * Clears a black strip in the lower screen and writes the current hint pair on two lines.
     */
    private void drawHint() {
        this.canvas.graphics.setColor(0, 0, 0);
        this.canvas.graphics.setClip(8, 125, 160, 37);
        this.canvas.graphics.fillRect(8, 125, 160, 37);
        this.canvas.graphics.setColor(255, 255, 255);
        this.canvas.graphics.setFont(this.canvas.tinyFont);
        this.canvas.graphics.drawString(hintLines[hintLineA], 9, 145, 36);
        this.canvas.graphics.drawString(hintLines[hintLineB], 9, 163, 36);
    }

    /**
     * Each call draws one frame for the current state and advances its timers. States change at
     * the end of their timed phases or from the checks run during play.
     */
    public void paint() {
        switch (state) {
            case STATE_INTRO:
                // drawTransitionOpen also increments frameCounter, so it rises by 2 per call, and
                // the intro lasts 16 calls before the counter passes 30.
                ++frameCounter;
                drawTransitionOpen();
                if (this.canvas.menu.trainingMode) {
                    drawTrainingLabel();
                } else {
                    drawLevelNumber();
                }
                if (frameCounter > 30) {
                    // Training skips the countdown and goes straight to play. Both paths place the
                    // characters first, so they exist before any frame draws them.
                    if (this.canvas.menu.trainingMode) {
                        placeCharacters();
                        state = STATE_PLAY;
                    } else {
                        state = STATE_COUNTDOWN;
                        placeCharacters();
                    }
                    frameCounter = 0;
                }
                break;
            case STATE_COUNTDOWN:
                // After clearing, the board, walls, torches and doors are drawn fresh each frame,
                // back to front, before the characters and the player.
                this.canvas.setSoftKeys(GameCanvas.PAUSE_LABEL, GameCanvas.BLANK_LABEL);
                clearScreen();
                drawBoard();
                drawWalls();
                drawTorches();
                drawFlashes();
                // Characters are stepped and drawn during the countdown too. They start walking
                // only when the countdown ends.
                for (int n = 0; n < characterCount; ++n) {
                    characters[n].stepForward();
                    characters[n].update();
                }
                drawPlayer();
                ++frameCounter;
                // While story text is pending, the countdown digit is not drawn and countdown does
                // not change. The text runs on frameCounter, and when it is done it clears
                // introPending and resets the counter for the countdown.
                if (introPending) {
                    String line1;
                    String line2;
                    String line3;
                    String line4;
                    String line5;
                    String line6;
                    if (level == 0) {
                        this.canvas.drawSprite(0, 6, 30, 30, 0, 0, headSprite);
                        this.canvas.graphics.setColor(255, 255, 0);
                        this.canvas.graphics.drawLine(0, 42, 182, 42);
                        this.canvas.graphics.setColor(255, 255, 255);
                        this.canvas.graphics.setFont(this.canvas.tinyFont);
                        if (frameCounter < 40) {
                            line1 = storyLines[0];
                            line2 = storyLines[1];
                            line3 = storyLines[2];
                            line4 = storyLines[3];
                            if (frameCounter < 20) {
                                this.canvas.graphics.drawString(line1, 34, 20, 36);
                                this.canvas.graphics.drawString(line2, 34, 40, 36);
                            } else if (frameCounter < 40) {
                                this.canvas.graphics.drawString(line3, 33, 20, 36);
                                this.canvas.graphics.drawString(line4, 33, 40, 36);
                            }
                        } else {
                            frameCounter = 0;
                            introPending = false;
                        }
                    } else if (level == 5) {
                        this.canvas.drawSprite(0, 6, 30, 30, 0, 0, headSprite);
                        this.canvas.graphics.setColor(255, 255, 0);
                        this.canvas.graphics.drawLine(0, 42, 182, 42);
                        this.canvas.graphics.setColor(255, 255, 255);
                        this.canvas.graphics.setFont(this.canvas.tinyFont);
                        if (frameCounter < 20) {
                            line1 = storyLines[4];
                            line2 = storyLines[5];
                            if (frameCounter < 20) {
                                this.canvas.graphics.drawString(line1, 34, 20, 36);
                                this.canvas.graphics.drawString(line2, 34, 40, 36);
                            }
                        } else {
                            frameCounter = 0;
                            introPending = false;
                        }
                    } else if (level == 10) {
                        this.canvas.drawSprite(0, 6, 30, 30, 0, 0, headSprite);
                        this.canvas.graphics.setColor(255, 255, 0);
                        this.canvas.graphics.drawLine(0, 42, 182, 42);
                        this.canvas.graphics.setColor(255, 255, 255);
                        this.canvas.graphics.setFont(this.canvas.tinyFont);
                        if (frameCounter < 50) {
                            line1 = storyLines[6];
                            line2 = storyLines[7];
                            line3 = storyLines[8];
                            line4 = storyLines[9];
                            line5 = storyLines[10];
                            if (frameCounter < 20) {
                                this.canvas.graphics.drawString(line1, 34, 20, 36);
                                this.canvas.graphics.drawString(line2, 34, 40, 36);
                            } else if (frameCounter < 40) {
                                this.canvas.graphics.drawString(line3, 34, 20, 36);
                                this.canvas.graphics.drawString(line4, 34, 40, 36);
                            } else if (frameCounter < 50) {
                                this.canvas.graphics.drawString(line5, 34, 20, 36);
                            }
                        } else {
                            frameCounter = 0;
                            introPending = false;
                        }
                    } else if (level == 15) {
                        this.canvas.drawSprite(0, 6, 30, 30, 0, 0, headSprite);
                        this.canvas.graphics.setColor(255, 255, 0);
                        this.canvas.graphics.drawLine(0, 42, 182, 42);
                        this.canvas.graphics.setColor(255, 255, 255);
                        this.canvas.graphics.setFont(this.canvas.tinyFont);
                        if (frameCounter < 40) {
                            line1 = storyLines[11];
                            line2 = storyLines[12];
                            line3 = storyLines[13];
                            line4 = storyLines[14];
                            if (frameCounter < 20) {
                                this.canvas.graphics.drawString(line1, 33, 20, 36);
                                this.canvas.graphics.drawString(line2, 34, 40, 36);
                            } else if (frameCounter < 40) {
                                this.canvas.graphics.drawString(line3, 34, 20, 36);
                                this.canvas.graphics.drawString(line4, 34, 40, 36);
                            }
                        } else {
                            frameCounter = 0;
                            introPending = false;
                        }
                    } else if (level == 20) {
                        this.canvas.drawSprite(0, 6, 30, 30, 0, 0, headSprite);
                        this.canvas.graphics.setColor(255, 255, 0);
                        this.canvas.graphics.drawLine(0, 42, 182, 42);
                        this.canvas.graphics.setColor(255, 255, 255);
                        this.canvas.graphics.setFont(this.canvas.tinyFont);
                        if (frameCounter < 40) {
                            line1 = storyLines[15];
                            line2 = storyLines[16];
                            line3 = storyLines[17];
                            line4 = storyLines[18];
                            if (frameCounter < 20) {
                                this.canvas.graphics.drawString(line1, 34, 20, 36);
                                this.canvas.graphics.drawString(line2, 34, 40, 36);
                            } else if (frameCounter < 40) {
                                this.canvas.graphics.drawString(line3, 34, 20, 36);
                                this.canvas.graphics.drawString(line4, 34, 40, 36);
                            }
                        } else {
                            frameCounter = 0;
                            introPending = false;
                        }
                    } else if (level == 25) {
                        this.canvas.drawSprite(0, 6, 30, 30, 0, 0, headSprite);
                        this.canvas.graphics.setColor(255, 255, 0);
                        this.canvas.graphics.drawLine(0, 42, 182, 42);
                        this.canvas.graphics.setColor(255, 255, 255);
                        this.canvas.graphics.setFont(this.canvas.tinyFont);
                        if (frameCounter < 40) {
                            line1 = storyLines[19];
                            line2 = storyLines[20];
                            line3 = storyLines[21];
                            line4 = storyLines[22];
                            if (frameCounter < 20) {
                                this.canvas.graphics.drawString(line1, 34, 20, 36);
                                this.canvas.graphics.drawString(line2, 34, 40, 36);
                            } else if (frameCounter < 40) {
                                this.canvas.graphics.drawString(line3, 34, 20, 36);
                                this.canvas.graphics.drawString(line4, 34, 40, 36);
                            }
                        } else {
                            frameCounter = 0;
                            introPending = false;
                        }
                    } else if (level == 30) {
                        // Level 30 shows three screens of two lines, 23 to 28, over 60 frames.
                        this.canvas.drawSprite(0, 6, 30, 30, 0, 0, headSprite);
                        this.canvas.graphics.setColor(255, 255, 0);
                        this.canvas.graphics.drawLine(0, 42, 182, 42);
                        this.canvas.graphics.setColor(255, 255, 255);
                        this.canvas.graphics.setFont(this.canvas.tinyFont);
                        if (frameCounter < 60) {
                            line1 = storyLines[23];
                            line2 = storyLines[24];
                            line3 = storyLines[25];
                            line4 = storyLines[26];
                            line5 = storyLines[27];
                            line6 = storyLines[28];
                            if (frameCounter < 20) {
                                this.canvas.graphics.drawString(line1, 34, 20, 36);
                                this.canvas.graphics.drawString(line2, 34, 40, 36);
                            } else if (frameCounter < 40) {
                                this.canvas.graphics.drawString(line3, 34, 20, 36);
                                this.canvas.graphics.drawString(line4, 34, 40, 36);
                            } else if (frameCounter < 60) {
                                this.canvas.graphics.drawString(line5, 34, 20, 36);
                                this.canvas.graphics.drawString(line6, 34, 40, 36);
                            }
                        } else {
                            frameCounter = 0;
                            introPending = false;
                        }
                    } else {
                        if (level != 30) {
                            drawCountdown();
                        }
                        // One countdown step every 16 frames, so it goes 2, 1, 0 in 32 frames.
                        if (frameCounter > 15) {
                            frameCounter = 0;
                            --countdown;
                        }
                    }
                } else {
                    if (level != 30) {
                        drawCountdown();
                    }
                    if (frameCounter > 15) {
                        frameCounter = 0;
                        --countdown;
                    }
                }
                // At 0, play begins: the entrance door flashes open and every Actor is switched to
                // walking.
                if (countdown == 0) {
                    frameCounter = 0;
                    entranceFlashOn = 1;
                    // The level and timer HUD are drawn on this frame only; during play,
                    // drawLevelCounter and updateTimer redraw them each frame.
                    if (level != 30 && !demoMode) {
                        drawLevelCounter();
                        drawTimer();
                    }

                    state = STATE_PLAY;

                    for (int n = 0; n < characterCount; ++n) {
                        // Characters start walking only when play begins.
                        characters[n].state = Actor.STATE_WALK;
                    }
                }
                break;
            case STATE_PLAY:
                this.canvas.setSoftKeys(GameCanvas.PAUSE_LABEL, GameCanvas.BLANK_LABEL);
                // playTicks counts only play frames, so pausing and the countdown do not use up
                // time.
                ++playTicks;
                clearScreen();
                drawBoard();
                drawWalls();
                drawTorches();
                drawFlashes();
                // In training, the hint strip is drawn over the lower part of the screen each
                // frame.
                if (this.canvas.menu.trainingMode) {
                    drawHint();
                }

                if (!this.canvas.menu.trainingMode && level != 30 && !demoMode) {
                    drawLevelCounter();
                }

                // Characters step and redraw after the board and before the player, so the player
                // is drawn on top of them.
                for (int n = 0; n < characterCount; ++n) {
                    characters[n].stepForward();
                    characters[n].update();
                }

                blinkPhase = blinkPhase == 0 ? 1 : 0;
                // The player is drawn before movePlayer, so a state change there shows from the
                // next frame. The star overlay is drawn inside movePlayer, so it lands on top of
                // the player.
                drawPlayer();
                idleDraw();
                movePlayer();
                break;
            case STATE_WIN:
                clearScreen();
                drawBoard();
                drawWalls();
                drawTorches();
                drawFlashes();
                if (level != 30 && !demoMode) {
                    drawLevelCounter();
                }

                for (int n = 0; n < characterCount; ++n) {
                    characters[n].stepForward();
                    characters[n].update();
                }

                idleDraw();
                // frameCounter was 0 on entering play, and play does not change it. With spd 2 it
                // reaches exactly 16 in 8 frames; the == test needs spd to divide 16.
                frameCounter += spd;
                blinkPhase = blinkPhase == 0 ? 1 : 0;
                this.canvas.drawSprite(playerX + 0 + boardX - 2, playerY + 0 + boardY - frameCounter - 4, 20, 20, (facing * 2 + blinkPhase) * 20, 0, playerSprite);
                if (frameCounter == 16) {
                    // Moves to the next level and tells the menu. After level 30, setLevel(31)
                    // enters the final fade.
                    setLevel(level + 1);
                    this.canvas.menu.setLevel(level);
                }
                break;
            // Death: the board keeps running while the player flickers between two death frames
            // for 31 frames, then game over follows.
            case STATE_DIE:
                clearScreen();
                drawBoard();
                drawWalls();
                drawTorches();
                drawFlashes();
                if (!demoMode) {
                    drawLevelCounter();
                    drawTimer();
                }

                for (int n = 0; n < characterCount; ++n) {
                    characters[n].stepForward();
                    characters[n].update();
                }

                drawPlayer();
                idleDraw();
                // Frames in the player strip are 20 pixels wide. Frames 0 to 7 are walking frames
                // (facing * 2 + blinkPhase), and 160 and 180 are frames 8 and 9, swapped every two
                // frames.
                if (frameCounter % 4 < 2) {
                    this.canvas.drawSprite(playerX + 0 + boardX - 2, playerY + 0 + boardY - 4, 20, 20, 160, 0, playerSprite);
                } else if (frameCounter % 4 < 4) {
                    this.canvas.drawSprite(playerX + 0 + boardX - 2, playerY + 0 + boardY - 4, 20, 20, 180, 0, playerSprite);
                }

                ++frameCounter;
                if (frameCounter > 30) {
                    frameCounter = 0;
                    state = STATE_OVER;
                }
                break;
            case STATE_OVER:
                clearScreen();
                drawGameOver();
                ++frameCounter;
                // After 21 frames the menu is told the current level and the result screen opens.
                if (frameCounter > 20) {
                    frameCounter = 0;
                    this.canvas.menu.setLevel(level);
                    showLevelResult();
                }
                break;
            // Paused frames only draw the pause screen, and no timers advance.
            case STATE_PAUSE:
                drawPauseFrame();
                drawPauseScreen();
                break;
            // Final fade after level 30. drawTransitionOpen adds to frameCounter too, so the
            // counter passes 10 after 6 calls.
            case STATE_FADE:
                drawTransitionOpen();
                ++frameCounter;
                if (frameCounter > 10) {
                    frameCounter = 0;
                    // level is 31 here, so the menu gets 30, the last level. showLevelResult still
                    // passes 31 to the high score screen before level is set back to 30.
                    this.canvas.menu.setLevel(level - 1);
                    showLevelResult();
                    --level;
                }
        }

    }

    /**
     * For each character, picks a free cell, then a direction that does not face the nearest edge,
     * and sets up the Actor in board pixels. For example, cell row 2, column 3 starts at (48, 32).
     */
    public void placeCharacters() {
        for (int n = 0; n < characterCount; ++n) {
            placeCharacter(n);
            int startFacing = chooseFacing(n);
            // Positions are in board pixels (cell * 16, no board offset), the same space as
            // playerX/playerY. checkCharacterCrash compares them directly.
            characters[n].setup(characters[n].startCol * 16, characters[n].startRow * 16, startFacing, this.canvas, this.npcSprite, this.fireSprite, this.bitSprite, spd, level);
        }

    }

    /** Picks a free random cell for a character, keeping the cells in front of the entrance clear. */
    private void placeCharacter(int index) {
        // The loop has no retry limit. The sampled rows must hold at least characterCount cells that
        // are 0 on the board and not yet marked in visited, or it never ends.
        do {
            // Rows are drawn from randomInt(0, rows - 2) on 5x5, randomInt(0, rows - 3) on 7x7 and
            // randomInt(0, rows - 4) on 9x9, while columns span the whole width. The loop repeats
            // until the cell is empty (code 0) and not yet taken.
            if (cols == 5 && rows == 5) {
                characters[index].startRow = this.canvas.randomInt(0, rows - 2);
                characters[index].startCol = this.canvas.randomInt(0, cols - 1);
            } else if (cols == 7 && rows == 7) {
                characters[index].startRow = this.canvas.randomInt(0, rows - 3);
                characters[index].startCol = this.canvas.randomInt(0, cols - 1);
            } else {
                characters[index].startRow = this.canvas.randomInt(0, rows - 4);
                characters[index].startCol = this.canvas.randomInt(0, cols - 1);
            }
        } while (board[characters[index].startRow][characters[index].startCol] != 0 || visited[characters[index].startRow][characters[index].startCol] != 0);

        // Marks the chosen cell as taken, except for the six cells in the two bottom rows within
        // one column of the entrance column: columns 1-3 on 5x5, 2-4 on 7x7 and 3-5 on 9x9. Those
        // stay unmarked, so another character may be placed on the same cell.
        if (cols == 5 && rows == 5) {
            if (characters[index].startRow != rows - 1 || characters[index].startCol != 1) {
                if (characters[index].startRow != rows - 1 || characters[index].startCol != 2) {
                    if (characters[index].startRow != rows - 1 || characters[index].startCol != 3) {
                        if (characters[index].startRow != rows - 2 || characters[index].startCol != 1) {
                            if (characters[index].startRow != rows - 2 || characters[index].startCol != 2) {
                                if (characters[index].startRow != rows - 2 || characters[index].startCol != 3) {
                                    visited[characters[index].startRow][characters[index].startCol] = 1;
                                }
                            }
                        }
                    }
                }
            }
        } else if (cols == 7 && rows == 7) {
            if (characters[index].startRow != rows - 1 || characters[index].startCol != 2) {
                if (characters[index].startRow != rows - 1 || characters[index].startCol != 3) {
                    if (characters[index].startRow != rows - 1 || characters[index].startCol != 4) {
                        if (characters[index].startRow != rows - 2 || characters[index].startCol != 2) {
                            if (characters[index].startRow != rows - 2 || characters[index].startCol != 3) {
                                if (characters[index].startRow != rows - 2 || characters[index].startCol != 4) {
                                    visited[characters[index].startRow][characters[index].startCol] = 1;
                                }
                            }
                        }
                    }
                }
            }
        } else if (cols == 9 && rows == 9) {
            if (characters[index].startRow != rows - 1 || characters[index].startCol != 3) {
                if (characters[index].startRow != rows - 1 || characters[index].startCol != 4) {
                    if (characters[index].startRow != rows - 1 || characters[index].startCol != 5) {
                        if (characters[index].startRow != rows - 2 || characters[index].startCol != 3) {
                            if (characters[index].startRow != rows - 2 || characters[index].startCol != 4) {
                                if (characters[index].startRow != rows - 2 || characters[index].startCol != 5) {
                                    visited[characters[index].startRow][characters[index].startCol] = 1;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /** Chooses a random start direction that does not face the board edge. */
    private int chooseFacing(int index) {
        int pick;
        // Corners allow two directions, edges three and inner cells all four, leaving out any that
        // points off the board. For example, the top-left corner returns 1 or 2 (right or down).
        if (characters[index].startRow == 0) {
            if (characters[index].startCol == 0) {
                return this.canvas.randomInt(0, 1) == 0 ? 1 : 2;
            }

            if (characters[index].startCol == cols - 1) {
                return this.canvas.randomInt(0, 1) == 0 ? 3 : 2;
            }

            pick = this.canvas.randomInt(0, 2);
            return pick == 0 ? 1 : (pick == 1 ? 2 : 3);
        } else if (characters[index].startRow == rows - 1) {
            if (characters[index].startCol == 0) {
                return this.canvas.randomInt(0, 1) == 0 ? 0 : 1;
            } else if (characters[index].startCol == cols - 1) {
                return this.canvas.randomInt(0, 1) == 0 ? 0 : 3;
            } else {
                pick = this.canvas.randomInt(0, 2);
                return pick == 0 ? 1 : (pick == 1 ? 0 : 3);
            }
        } else if (characters[index].startCol == 0) {
            pick = this.canvas.randomInt(0, 2);
            return pick == 0 ? 1 : (pick == 1 ? 0 : 2);
        } else if (characters[index].startCol == cols - 1) {
            pick = this.canvas.randomInt(0, 2);
            return pick == 0 ? 2 : (pick == 1 ? 0 : 3);
        } else {
            return this.canvas.randomInt(0, 3);
        }
    }

    /**
     * Passes the level index as the score and switches to the high score screen.
     */
    public void showLevelResult() {
        this.canvas.highScoreScreen.setScore(level);
        this.canvas.screenManager.loadScene(this, this.canvas.highScoreScreen);
    }

    /**
     * Setting spd to 0 here freezes the player for all of training mode, since drawPlayer runs
     * before movePlayer on each play frame.
     */
    private void drawPlayer() {
        if (this.canvas.menu.trainingMode) {
            spd = 0;
        }

        // The 20x20 frame is shifted left by 2 and up by 4, so it is centered across the 16-pixel
        // cell and its bottom edge sits on the cell bottom (y - 4 + 20 = y + 16).
        this.canvas.drawSprite(playerX + 0 + boardX - 2, playerY + 0 + boardY - 4, 20, 20, (facing * 2 + blinkPhase) * 20, 0, playerSprite);
    }

    /**
     * Each door shows its closed image unless its flash flag is on. A flash draws the open image
     * for six frames, timer 1 to 6, and then clears itself.
     */
    private void drawFlashes() {
        if (entranceFlashOn == 0) {
            this.canvas.drawSprite(80, 157, 16, 18, 0, 0, doorSprite);
            entranceFlashTimer = 0;
        } else {
            ++entranceFlashTimer;
            this.canvas.drawSprite(75, 157, 28, 28, 18, 0, doorSprite);
            if (entranceFlashTimer > 5) {
                entranceFlashOn = 0;
            }
        }

        if (gateFlashOn == 0) {
            this.canvas.drawSprite(81, 0, 15, 17, 0, 0, doorSprite);
            gateFlashTimer = 0;
        } else {
            ++gateFlashTimer;
            this.canvas.drawSprite(74, 0, 28, 17, 16, 1, doorSprite);
            if (gateFlashTimer > 5) {
                gateFlashOn = 0;
            }
        }

    }

    /**
     * Draws eight torches at fixed screen spots, alternating two images on every call.
     */
    private void drawTorches() {
        torchPhase = torchPhase == 0 ? 1 : 0;
        if (torchPhase == 0) {
            this.canvas.drawSprite(45, 4, 9, 10, 0, 0, torchSpriteA);
            this.canvas.drawSprite(125, 4, 9, 10, 0, 0, torchSpriteA);
            this.canvas.drawSprite(9, 46, 9, 10, 0, 0, torchSpriteA);
            this.canvas.drawSprite(159, 45, 9, 10, 0, 0, torchSpriteA);
            this.canvas.drawSprite(8, 110, 9, 10, 0, 0, torchSpriteA);
            this.canvas.drawSprite(159, 108, 9, 10, 0, 0, torchSpriteA);
            this.canvas.drawSprite(44, 164, 9, 10, 0, 0, torchSpriteA);
            this.canvas.drawSprite(125, 164, 9, 10, 0, 0, torchSpriteA);
        } else {
            this.canvas.drawSprite(45, 4, 9, 10, 0, 0, torchSpriteB);
            this.canvas.drawSprite(125, 4, 9, 10, 0, 0, torchSpriteB);
            this.canvas.drawSprite(9, 46, 9, 10, 0, 0, torchSpriteB);
            this.canvas.drawSprite(159, 45, 9, 10, 0, 0, torchSpriteB);
            this.canvas.drawSprite(8, 110, 9, 10, 0, 0, torchSpriteB);
            this.canvas.drawSprite(159, 108, 9, 10, 0, 0, torchSpriteB);
            this.canvas.drawSprite(44, 164, 9, 10, 0, 0, torchSpriteB);
            this.canvas.drawSprite(125, 164, 9, 10, 0, 0, torchSpriteB);
        }

    }

    /**
     * Wall images depend on the tier: the 5x5 board gets outer and inner walls, the 7x7 board
     * outer walls only, and the 9x9 board walls only on level 30. Levels 20-29 draw no wall images
     * here.
     */
    private void drawWalls() {
        if (cols == 5 && rows == 5) {
            this.canvas.drawSprite(16, 15, 16, 147, 0, 0, outerSideWall);
            this.canvas.drawSprite(146, 15, 16, 147, 16, 0, outerSideWall);
            this.canvas.drawSprite(31, 15, 48, 19, 0, 0, outerTopWall);
            this.canvas.drawSprite(99, 15, 48, 19, 48, 0, outerTopWall);
            this.canvas.drawSprite(30, 145, 48, 17, 0, 19, outerTopWall);
            this.canvas.drawSprite(100, 145, 48, 17, 48, 19, outerTopWall);
            this.canvas.drawSprite(30, 31, 17, 116, 0, 0, innerSideWall);
            this.canvas.drawSprite(131, 31, 17, 116, 17, 0, innerSideWall);
            this.canvas.drawSprite(47, 30, 32, 19, 0, 0, innerTopWall);
            this.canvas.drawSprite(46, 131, 32, 17, 0, 19, innerTopWall);
            this.canvas.drawSprite(99, 30, 32, 19, 32, 0, innerTopWall);
            this.canvas.drawSprite(100, 131, 32, 17, 32, 19, innerTopWall);
        }

        if (cols == 7 && rows == 7) {
            this.canvas.drawSprite(16, 15, 16, 147, 0, 0, outerSideWall);
            this.canvas.drawSprite(146, 15, 16, 147, 16, 0, outerSideWall);
            this.canvas.drawSprite(31, 15, 48, 19, 0, 0, outerTopWall);
            this.canvas.drawSprite(98, 15, 48, 19, 48, 0, outerTopWall);
            this.canvas.drawSprite(31, 145, 48, 17, 0, 19, outerTopWall);
            this.canvas.drawSprite(98, 145, 48, 17, 48, 19, outerTopWall);
        }

        if (cols == 9 && rows == 9 && level == 30) {
            this.canvas.drawSprite(16, 15, 16, 147, 0, 0, outerSideWall);
            this.canvas.drawSprite(146, 15, 16, 147, 16, 0, outerSideWall);
            this.canvas.drawSprite(31, 15, 48, 19, 0, 0, outerTopWall);
            this.canvas.drawSprite(99, 15, 48, 19, 48, 0, outerTopWall);
            this.canvas.drawSprite(30, 145, 48, 17, 0, 19, outerTopWall);
            this.canvas.drawSprite(100, 145, 48, 17, 48, 19, outerTopWall);
            this.canvas.drawSprite(30, 31, 17, 116, 0, 0, innerSideWall);
            this.canvas.drawSprite(131, 31, 17, 116, 17, 0, innerSideWall);
            this.canvas.drawSprite(47, 30, 32, 19, 0, 0, innerTopWall);
            this.canvas.drawSprite(46, 131, 32, 17, 0, 19, innerTopWall);
            this.canvas.drawSprite(99, 30, 32, 19, 32, 0, innerTopWall);
            this.canvas.drawSprite(100, 131, 32, 17, 32, 19, innerTopWall);
        }

    }

    /**
     * Sets the exit and continue soft keys and writes the pause text centered on the screen.
     */
    private void drawPauseScreen() {
        this.canvas.graphics.setColor(255, 255, 255);
        this.canvas.setSoftKeys(GameCanvas.EXIT_LABEL, GameCanvas.CONTINUE_LABEL);
        graphics.drawString("暂     停", BaseScreen.centerX - this.canvas.tinyFont.stringWidth("暂     停") / 2, BaseScreen.centerY - 12, 20);
    }

    /**
     * Clears the soft keys and writes the game over text near the screen center.
     */
    private void drawGameOver() {
        this.canvas.setSoftKeys(GameCanvas.BLANK_LABEL, GameCanvas.BLANK_LABEL);
        graphics.setColor(255, 255, 255);
        graphics.drawString("游戏结束", BaseScreen.centerX + 4 - this.canvas.largeFont.stringWidth("游戏结束") / 2, 86,
                20);
    }

    private void idleDraw() {
    }

    /**
     * Draws the countdown number in the digit strip at countdown * 7.
     */
    private void drawCountdown() {
        this.canvas.drawSprite(86, 153, 7, 7, countdown * 7, 0, digitSprite);
    }

    /**
     * Draws the level label and two digits of level + 1, all from the same strip.
     */
    private void drawLevelCounter() {
        this.canvas.drawSprite(128, 166, 33, 11, 0, 0, levelLabelSprite);
        int value = level + 1;
        for (int n = 0; n < levelDigits.length; ++n) {
            levelDigits[n] = value / digitBase[n];
            value %= digitBase[n];
        }

        for (int n = 0; n < levelDigits.length; ++n) {
            // Digit d from 1 to 9 sits at x = 33 + (d - 1) * 6, right after the label, so the
            // strip runs to 87, where the zero glyph is. Level 11 shows 12, drawn from x 33 and
            // 39.
            if (levelDigits[n] >= 1) {
                this.canvas.drawSprite(161 + n * 8, 166, 6, 11, (levelDigits[n] - 1) * 6 + 33, 0, levelLabelSprite);
            } else {
                this.canvas.drawSprite(161 + n * 8, 166, 6, 11, 87, 0, levelLabelSprite);
            }
        }

    }

    /**
     * Draws the background and every cell, with items, the desk and traps on top. For each active
     * item it also stores the screen position and sets the Shown flag that the pickup checks rely
     * on. Trap deaths are detected here as well.
     */
    private void drawBoard() {
        // Both timers advance once per call, so they run in every state that draws the board,
        // including countdown, win and death.
        ++trapTimer;
        ++animTick;
        this.canvas.drawSprite(0, 0, 176, 208, 0, 0, backgroundSprite);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {

                // Base tile image, indexed by the tile code.
                this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 16, 16, board[row][col] * 16, 0, tileSheet);

                // Every item block has the same shape: one of three 12x12 frames picked by
                // animTick (frame 0 below tick 10, frame 1 for 10-11, frame 2 for 12-13), then the
                // cell's screen position saved. Under it, code 61 has drawn the base tile from x =
                // 61 * 16 = 976 of the tile sheet.
                if (board[row][col] == 61 && item61Active) {
                    if (animTick < 10) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 0, blueItemSprite);
                    } else if (animTick < 12) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 12, blueItemSprite);
                    } else if (animTick < 14) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 24, blueItemSprite);
                        // The first item block that sees tick 13 wraps animTick to 0, so items
                        // later in the same scan draw frame 0 on that frame.
                        if (animTick == 13) {
                            animTick = 0;
                        }
                    }
                    // Positions are stored in screen pixels, with boardX and boardY added, so the
                    // pickup checks add the same offsets to the player position.
                    item61X = (col * TILE_SIZE) + 0 + boardX;
                    item61Y = (row * TILE_SIZE) + 0 + boardY;
                    item61Shown = true;
                }

                if (board[row][col] == 62 && item62Active) {
                    if (animTick < 10) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 0, blueItemSprite);
                    } else if (animTick < 12) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 12, blueItemSprite);
                    } else if (animTick < 14) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 24, blueItemSprite);
                        if (animTick == 13) {
                            animTick = 0;
                        }
                    }
                    item62X = (col * TILE_SIZE) + 0 + boardX;
                    item62Y = (row * TILE_SIZE) + 0 + boardY;
                    item62Shown = true;
                }

                if (board[row][col] == 51 && item51Active) {
                    if (animTick < 10) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 0, redItemSprite);
                    } else if (animTick < 12) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 12, redItemSprite);
                    } else if (animTick < 14) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 24, redItemSprite);
                        if (animTick == 13) {
                            animTick = 0;
                        }
                    }
                    item51X = (col * TILE_SIZE) + 0 + boardX;
                    item51Y = (row * TILE_SIZE) + 0 + boardY;
                    item51Shown = true;
                }

                if (board[row][col] == 52 && item52Active) {
                    if (animTick < 10) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 0, redItemSprite);
                    } else if (animTick < 12) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 12, redItemSprite);
                    } else if (animTick < 14) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 24, redItemSprite);
                        if (animTick == 13) {
                            animTick = 0;
                        }
                    }
                    item52X = (col * TILE_SIZE) + 0 + boardX;
                    item52Y = (row * TILE_SIZE) + 0 + boardY;
                    item52Shown = true;
                }

                if (board[row][col] == 53 && item53Active) {
                    if (animTick < 10) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 0, redItemSprite);
                    } else if (animTick < 12) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 12, redItemSprite);
                    } else if (animTick < 14) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 24, redItemSprite);
                        if (animTick == 13) {
                            animTick = 0;
                        }
                    }
                    item53X = (col * TILE_SIZE) + 0 + boardX;
                    item53Y = (row * TILE_SIZE) + 0 + boardY;
                    item53Shown = true;
                }

                if (board[row][col] == 54 && item54Active) {
                    if (animTick < 10) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 0, redItemSprite);
                    } else if (animTick < 12) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 12, redItemSprite);
                    } else if (animTick < 14) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 24, redItemSprite);
                        if (animTick == 13) {
                            animTick = 0;
                        }
                    }
                    item54X = (col * TILE_SIZE) + 0 + boardX;
                    item54Y = (row * TILE_SIZE) + 0 + boardY;
                    item54Shown = true;
                }

                if (board[row][col] == 91 && item91Active) {
                    if (animTick < 10) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 0, greyItemSprite);
                    } else if (animTick < 12) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 12, greyItemSprite);
                    } else if (animTick < 14) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 24, greyItemSprite);
                        if (animTick == 13) {
                            animTick = 0;
                        }
                    }
                    item91X = (col * TILE_SIZE) + 0 + boardX;
                    item91Y = (row * TILE_SIZE) + 0 + boardY;
                    item91Shown = true;
                }

                if (board[row][col] == 92 && item92Active) {
                    if (animTick < 10) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 0, greyItemSprite);
                    } else if (animTick < 12) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 12, greyItemSprite);
                    } else if (animTick < 14) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 24, greyItemSprite);
                        if (animTick == 13) {
                            animTick = 0;
                        }
                    }
                    item92X = (col * TILE_SIZE) + 0 + boardX;
                    item92Y = (row * TILE_SIZE) + 0 + boardY;
                    item92Shown = true;
                }

                if (board[row][col] == 81 && item81Active) {
                    if (animTick < 10) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 0, featherSprite);
                    } else if (animTick < 12) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 12, featherSprite);
                    } else if (animTick < 14) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 24, featherSprite);
                        if (animTick == 13) {
                            animTick = 0;
                        }
                    }
                    item81X = (col * TILE_SIZE) + 0 + boardX;
                    item81Y = (row * TILE_SIZE) + 0 + boardY;
                    item81Shown = true;
                }

                if (board[row][col] == 7 && keyActive) {
                    if (animTick < 10) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 0, keySprite);
                    } else if (animTick < 12) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 12, keySprite);
                    } else if (animTick < 14) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 12, 12, 0, 24, keySprite);
                        if (animTick == 13) {
                            animTick = 0;
                        }
                    }
                    keyX = (col * TILE_SIZE) + 0 + boardX;
                    keyY = (row * TILE_SIZE) + 0 + boardY;
                    keyShown = true;
                }

                // Tile 12: desk, with the crystal on it until it is taken
                if (board[row][col] == 12) {
                    // The 22x21 desk is shifted 4 left and 2 up to sit around the 16-pixel cell.
                    // The crystal over it uses 15-pixel frames.
                    this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX - 4, (row * TILE_SIZE) + 0 + boardY - 2, 22, 21, 0, 0, deskSprite);
                    if (crystalActive) {
                        if (animTick < 10) {
                            this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 15, 15, 0, 0, crystalSprite);
                        } else if (animTick < 12) {
                            this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 15, 15, 0, 15, crystalSprite);
                        } else if (animTick < 14) {
                            this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 15, 15, 0, 30, crystalSprite);
                            if (animTick == 13) {
                                animTick = 0;
                            }
                        }
                        crystalX = (col * TILE_SIZE) + 0 + boardX;
                        crystalY = (row * TILE_SIZE) + 0 + boardY;
                    }
                }

                // Tile 10: trap that is open (and lethal) during part of its cycle
                if (board[row][col] == 10) {
                    // The trap cycle is 150 board draws: closed and harmless below 100, then
                    // opening (100-104) and open (105-149), both lethal while trapLethal is set.
                    // So 50 of every 150 frames can kill.
                    if (trapTimer < 100) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 16, 16, 0, 0, trapSprite);
                    } else if (trapTimer < 105) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 16, 16, 16, 0, trapSprite);
                        // The cell's screen position is compared with the player's board position
                        // plus the same offsets.
                        if (this.canvas.isNear((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, playerX + boardX, playerY + boardY, HITBOX, HITBOX) && trapLethal) {
                            state = STATE_DIE;
                        }
                    } else if (trapTimer < 150) {
                        this.canvas.drawSprite((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, 16, 16, 32, 0, trapSprite);
                        if (this.canvas.isNear((col * TILE_SIZE) + 0 + boardX, (row * TILE_SIZE) + 0 + boardY, playerX + boardX, playerY + boardY, HITBOX, HITBOX) && trapLethal) {
                            state = STATE_DIE;
                        }
                    } else {
                        // The first trap scanned at 150 wraps the timer and draws nothing on that
                        // frame; trap tiles later in the same scan already see 0 and draw closed.
                        trapTimer = 0;
                    }
                }
            }
        }
    }

    /**
     * Writes the training level title where drawLevelNumber would put the level number.
     */
    private void drawTrainingLabel() {
        int top = 94;
        this.canvas.graphics.setColor(255, 255, 255);
        this.canvas.graphics.setFont(this.canvas.tinyFont);
        this.canvas.graphics.drawString("训  练  关", 60, top + 10, 36);
    }

    /**
     * Writes the level title with level + 1 from the 7-pixel digit strip, one, two or three digits
     * wide. Level 12 shows 13: the 1 at x 75 and the 3 at x 95, from source x 21.
     */
    private void drawLevelNumber() {
        int top = 94;
        this.canvas.graphics.setColor(255, 255, 255);
        this.canvas.graphics.setFont(this.canvas.tinyFont);
        this.canvas.graphics.drawString("第", 45, top + 10, 36);
        this.canvas.graphics.drawString("关", 115, top + 10, 36);
        // Levels 99 and above show three digits: hundreds, tens and units.
        if (level >= 99) {
            this.canvas.drawSprite(78, top, 7, 7, (level + 1) / 100 * 7, 0, digitSprite);
            this.canvas.drawSprite(85, top, 7, 7, (level + 1) % 100 / 10 * 7, 0, digitSprite);
            this.canvas.drawSprite(92, top, 7, 7, (level + 1) % 10 * 7, 0, digitSprite);
        } else if (level >= 9) {
            this.canvas.drawSprite(75, top, 7, 7, (level + 1) / 10 * 7, 0, digitSprite);
            this.canvas.drawSprite(95, top, 7, 7, (level + 1) % 10 * 7, 0, digitSprite);
        } else {
            this.canvas.drawSprite(85, top, 7, 7, (level + 1) * 7, 0, digitSprite);
        }

    }

    /** Draws the two curtain halves sliding apart. */
    private void drawTransitionOpen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        // Each step moves both curtain halves 3 pixels outward and shrinks them by 3, so from 88
        // pixels each they are almost gone after about 29 steps.
        ++frameCounter;
        this.canvas.drawSprite(0, 0, 88 - frameCounter * 3, 175, 0 + frameCounter * 3, 0, curtainSprite);
        this.canvas.drawSprite(88 + frameCounter * 3, 0, 88 - frameCounter * 3, 175, 88, 0, curtainSprite);
    }

    /**
     * Clears the screen and draws the curtain image at full size behind the pause text.
     */
    private void drawPauseFrame() {
        this.canvas.graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.canvas.drawSprite(0, 0, curtainSprite.width, curtainSprite.height, 0, 0, curtainSprite);
    }

    /**
     * Fills the whole screen with black before each frame of board drawing.
     */
    private void clearScreen() {
        this.canvas.graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Moves the player spd pixels; only on landing exactly on a cell edge does it read arrows and
     * turn at walls and doors. Then it runs the timer and every collision and pickup check, each
     * of which may change the state, items or characters.
     */
    private void movePlayer() {
        int onCell = 0;
        switch (facing) {
            case 0:
                playerY -= spd;
                // Cell edges are multiples of 16; with spd 2 an edge comes every 8 steps.
                if (playerY % TILE_SIZE == 0) {
                    onCell = 1;
                }
                break;
            case 1:
                playerX += spd;
                if (playerX % TILE_SIZE == 0) {
                    onCell = 1;
                }
                break;
            case 2:
                playerY += spd;
                if (playerY % TILE_SIZE == 0) {
                    onCell = 1;
                }
                break;
            case 3:
                playerX -= spd;
                if (playerX % TILE_SIZE == 0) {
                    onCell = 1;
                }
        }

        if (onCell != 0) {
            // This runs only on exact multiples of 16, so the division is exact even above the
            // board: playerY -48 gives gridY -3.
            gridY = playerY / TILE_SIZE;
            gridX = playerX / TILE_SIZE;
            // gridY can be negative once the player walks up out of the board, and the guard keeps
            // the array index valid. An arrow code from 1 to 4 sets facing to code - 1.
            if (gridY >= 0 && board[gridY][gridX] > 0 && board[gridY][gridX] < 5) {
                facing = board[gridY][gridX] - 1;
            }

            switch (facing) {
                case 0:
                    // Leaving through the top door needs the key; otherwise turn back.
                    if (cols == 5 && rows == 5) {
                        // The door cells are gridY -3, gridX 2 on 5x5 (with offset 48 that is
                        // screen (80, 0)), (-2, 3) on 7x7 and (-1, 4) on 9x9, all at the same
                        // screen spot. Without the key the player turns back down.
                        if (gridY == -3) {
                            if (gridX == 2) {
                                if (hasKey) {
                                    if (!demoMode) {
                                        state = STATE_WIN;
                                    } else {
                                        // In demo mode, reaching the door returns to the menu.
                                        showMenu();
                                    }

                                    gateFlashOn = 1;
                                } else {
                                    facing = 2;
                                }
                            }
                        } else if (gridY == 0 && gridX != 2) {
                            // Elsewhere in the top row the player bounces back down; only the door
                            // column lets it walk above the board.
                            facing = 2;
                        }
                    }

                    if (cols == 7 && rows == 7) {
                        if (gridY == -2) {
                            if (gridX == 3) {
                                if (hasKey) {
                                    state = STATE_WIN;
                                    gateFlashOn = 1;
                                } else {
                                    facing = 2;
                                }
                            }
                        } else if (gridY == 0 && gridX != 3) {
                            facing = 2;
                        }
                    }

                    if (cols == 9 && rows == 9) {
                        if (gridY == -1) {
                            if (gridX == 4) {
                                if (hasKey) {
                                    state = STATE_WIN;
                                    gateFlashOn = 1;
                                    break;
                                }
                                facing = 2;
                            }
                            // This break leaves the facing switch early, so the top-row test below
                            // is skipped once the player is above the board.
                            break;
                        }
                        if (gridY == 0 && gridX != 4) {
                            facing = 2;
                        }
                    }
                    break;
                case 1:
                    // At the right edge the player turns around to face left.
                    if (gridX == cols - 1) {
                        facing = 3;
                    }
                    break;
                case 2:
                    // Moving down, the player turns up on the bottom row except in the entrance
                    // column. There it can go below the board until row 6 on 5x5 or row 7 on 7x7,
                    // one row above its start row. On 9x9 the bottom row always turns it back.
                    if (cols == 5 && rows == 5 && (gridY == rows - 1 && gridX != 2 || gridY == 6)) {
                        facing = 0;
                    }

                    if (cols == 7 && rows == 7 && (gridY == rows - 1 && gridX != 3 || gridY == 7)) {
                        facing = 0;
                    }

                    if (cols == 9 && rows == 9 && gridY == rows - 1) {
                        facing = 0;
                    }
                    break;
                case 3:
                    // At the left edge the player turns around to face right.
                    if (gridX == 0) {
                        facing = 1;
                    }
                    break;
            }
        }

        // The timer runs only in normal play, not in training or demo.
        if (!this.canvas.menu.trainingMode && !demoMode) {
            updateTimer();
        }

        // updateTimer runs before the character checks, so a collision on the frame when time runs
        // out sets STATE_DIE over STATE_OVER.
        checkCharacterCrash();
        checkCharacterClash();
        checkBlueGemPickup();
        checkRedGemPickup();
        checkGreyGemPickup();
        updateStar();
        checkKeyPickup();
        checkCrystalPickup();
    }

    /**
     * Counts time down in units of 10 play frames. While stage is above 0 it starts a new 60-unit
     * round; when the last round is used up the game ends. Level 30 has no time limit.
     */
    void updateTimer() {
        if (level < 30) {
            if (playTicks % 10 == 0) {
                --timeLeft;
            }

            // On levels 10-19, for example, the first 30 units run out, stage drops from 1 to 0
            // and timeLeft is set to 60, so the game ends after 90 units.
            if (timeLeft == 0) {
                if (stage != 0) {
                    --stage;
                    timeLeft = 60;
                } else {
                    // A timeout goes straight to game over, without the death animation.
                    state = STATE_OVER;
                }
            }
        }

        if (level != 30 && !demoMode) {
            drawTimer();
        }

    }

    /**
     * Draws timeLeft as two digits at x 24 and 33, stage as two digits at the left edge, and a
     * separator between them.
     */
    void drawTimer() {
        int timeTmp = timeLeft;
        for (int n = 0; n < timerDigits.length; ++n) {
            timerDigits[n] = timeTmp / digitBase[n];
            timeTmp %= digitBase[n];
        }

        for (int n = 0; n < timerDigits.length; ++n) {
            if (timerDigits[n] >= 1) {
                // Glyph d sits at x = d * 10 in the strip, which is (d - 1) * 10 + 10 for 1-9 and
                // 0 for zero; 47 draws from source x 40 and 70.
                this.canvas.drawSprite(23 + n * 9 + 1, 163, 10, 15, (timerDigits[n] - 1) * 10 + 10, 0, timerDigitSprite);
            } else {
                this.canvas.drawSprite(23 + n * 9 + 1, 163, 10, 15, 0, 0, timerDigitSprite);
            }
        }

        int stageTmp = stage;
        for (int n = 0; n < timerDigits.length; ++n) {
            timerDigits[n] = stageTmp / digitBase[n];
            stageTmp %= digitBase[n];
        }

        for (int n = 0; n < timerDigits.length; ++n) {
            if (timerDigits[n] >= 1) {
                this.canvas.drawSprite(0 + n * 9, 163, 10, 15, (timerDigits[n] - 1) * 10 + 10, 0, timerDigitSprite);
            } else {
                this.canvas.drawSprite(0 + n * 9 + 1, 163, 10, 15, 0, 0, timerDigitSprite);
            }
        }

        // The separator glyph comes from x 101, y 4 of the strip and is drawn at x 19, between
        // stage and time.
        this.canvas.drawSprite(19, 163, 5, 11, 101, 4, timerDigitSprite);
    }

    void checkCharacterCrash() {
        // Character positions are board pixels, the same space as playerX and playerY, so no board
        // offset is added in this test.
        for (int n = 0; n < characterCount; ++n) {
            // Dead and burnt characters are ignored. Touching a frozen one kills it without harming
            // the player. Any other contact kills the player unless the star effect is active, and
            // the character dies as well.
            if (this.canvas.isNear(characters[n].posX, characters[n].posY, playerX, playerY, HITBOX, HITBOX)
                    && characters[n].state != Actor.STATE_DEAD && characters[n].state != Actor.STATE_BURNT) {
                if (characters[n].state == Actor.STATE_FROZEN) {
                    characters[n].state = Actor.STATE_DEAD;
                } else {
                    if (enemiesLethal) {
                        state = STATE_DIE;
                    }

                    characters[n].state = Actor.STATE_DEAD;
                }
            }
        }

    }

    /**
     * Tests each character pair once, so n characters need n(n-1)/2 tests; 7 characters give 21.
     */
    void checkCharacterClash() {
        for (int first = 0; first < characterCount; ++first) {
            for (int second = first + 1; second < characterCount; ++second) {
                // Each pair is tested once. Pairs where either character is dead or burnt are
                // skipped. The lower-indexed character dies and the other shows the clash.
                if (this.canvas.isNear(characters[first].posX, characters[first].posY, characters[second].posX, characters[second].posY, HITBOX, HITBOX)
                        && characters[first].state != Actor.STATE_DEAD && characters[second].state != Actor.STATE_DEAD
                        && characters[first].state != Actor.STATE_BURNT && characters[second].state != Actor.STATE_BURNT) {
                    characters[first].state = Actor.STATE_CLASH;
                    characters[second].state = Actor.STATE_CLASH;
                    characters[first].state = Actor.STATE_DEAD;
                }
            }
        }

    }

    /**
     * With 3 characters where the second is dead, the first and third become frozen and item 61 is
     * gone.
     */
    void checkBlueGemPickup() {
        // Items 61/62 freeze every character that is not dead or burnt. The item flags are
        // cleared inside the loop, so with characterCount 0 they stay set.
        if (item61Shown && this.canvas.isNear(item61X, item61Y, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            for (int n = 0; n < characterCount; ++n) {
                if (characters[n].state != Actor.STATE_DEAD && characters[n].state != Actor.STATE_BURNT) {
                    characters[n].state = Actor.STATE_FROZEN;
                    item61Active = false;
                    item61Shown = false;
                } else {
                    item61Active = false;
                    item61Shown = false;
                }
            }
        }

        if (item62Shown && this.canvas.isNear(item62X, item62Y, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            for (int n = 0; n < characterCount; ++n) {
                if (characters[n].state != Actor.STATE_DEAD && characters[n].state != Actor.STATE_BURNT) {
                    characters[n].state = Actor.STATE_FROZEN;
                    item62Active = false;
                    item62Shown = false;
                } else {
                    item62Active = false;
                    item62Shown = false;
                }
            }
        }

    }

    /**
     * With 3 characters where the first is burnt, the loop clears the flags at index 0, burns
     * character 1 and stops, leaving character 2 as it was.
     */
    void checkRedGemPickup() {
        // Items 51-54 burn only the first character that is not dead or burnt, then stop.
        // Earlier characters only clear the item flags.
        if (item51Shown && this.canvas.isNear(item51X, item51Y, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            for (int n = 0; n < characterCount; ++n) {
                if (characters[n].state != Actor.STATE_DEAD && characters[n].state != Actor.STATE_BURNT) {
                    characters[n].state = Actor.STATE_BURNT;
                    item51Active = false;
                    item51Shown = false;
                    break;
                }

                item51Active = false;
                item51Shown = false;
            }
        }

        if (item52Shown && this.canvas.isNear(item52X, item52Y, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            for (int n = 0; n < characterCount; ++n) {
                if (characters[n].state != Actor.STATE_DEAD && characters[n].state != Actor.STATE_BURNT) {
                    characters[n].state = Actor.STATE_BURNT;
                    item52Active = false;
                    item52Shown = false;
                    break;
                }

                item52Active = false;
                item52Shown = false;
            }
        }

        if (item53Shown && this.canvas.isNear(item53X, item53Y, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            for (int n = 0; n < characterCount; ++n) {
                if (characters[n].state != Actor.STATE_DEAD && characters[n].state != Actor.STATE_BURNT) {
                    characters[n].state = Actor.STATE_BURNT;
                    item53Active = false;
                    item53Shown = false;
                    break;
                }

                item53Active = false;
                item53Shown = false;
            }
        }

        if (item54Shown && this.canvas.isNear(item54X, item54Y, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            for (int n = 0; n < characterCount; ++n) {
                if (characters[n].state != Actor.STATE_DEAD && characters[n].state != Actor.STATE_BURNT) {
                    characters[n].state = Actor.STATE_BURNT;
                    item54Active = false;
                    item54Shown = false;
                    break;
                }

                item54Active = false;
                item54Shown = false;
            }
        }

    }

    /**
     * Grey items restart the trap cycle and affect no character.
     */
    void checkGreyGemPickup() {
        if (item91Shown && this.canvas.isNear(item91X, item91Y, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            item91Active = false;
            item91Shown = false;
            // Resetting trapTimer puts every trap at the start of its closed phase, giving about
            // 100 safe frames.
            trapTimer = 0;
        }

        if (item92Shown && this.canvas.isNear(item92X, item92Y, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            item92Active = false;
            item92Shown = false;
            trapTimer = 0;
        }

    }

    /**
     * Taking the key only sets hasKey; movePlayer checks it at the top door.
     */
    void checkKeyPickup() {
        if (keyShown && this.canvas.isNear(keyX, keyY, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            keyActive = false;
            keyShown = false;
            hasKey = true;
        }

    }

    /** Handles the item 81 pick-up and the protective star effect it gives for a while. */
    void updateStar() {
        if (item81Shown && this.canvas.isNear(item81X, item81Y, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            item81Active = false;
            item81Shown = false;
        }

        // Once item 81 is gone the effect runs. starTimer keeps counting past 100, so the effect
        // ends for good and later frames only keep the lethal flags set.
        if (!item81Active) {
            ++starTimer;
            ++starFrame;
            // For 99 frames the star is drawn over the player, and traps and characters cannot
            // kill it.
            if (starTimer < 100) {
                // starFrame runs 1, 2, 3, 4 and wraps: frame 0 for 1, frame 1 for 2 and 3, frame 2
                // for 4. Each frame is 19 pixels wide.
                if (starFrame < 2) {
                    this.canvas.drawSprite(playerX + 0 + boardX - 4, playerY + 0 + boardY - 3, 19, 22, 0, 0, starSprite);
                } else if (starFrame < 4) {
                    this.canvas.drawSprite(playerX + 0 + boardX - 4, playerY + 0 + boardY - 3, 19, 22, 19, 0, starSprite);
                } else if (starFrame < 6) {
                    this.canvas.drawSprite(playerX + 0 + boardX - 4, playerY + 0 + boardY - 3, 19, 22, 38, 0, starSprite);
                    starFrame = 0;
                }

                trapLethal = false;
                enemiesLethal = false;
            } else {
                trapLethal = true;
                enemiesLethal = true;
                starFrame = 0;
            }
        }

    }

    /**
     * Clears crystalActive when the player reaches the stored crystal position. On level 30 the
     * crystal is at row 4, column 4, on the player's path up column 4 to the key.
     */
    void checkCrystalPickup() {
        if (this.canvas.isNear(crystalX, crystalY, playerX + boardX, playerY + boardY, HITBOX, HITBOX)) {
            crystalActive = false;
        }

    }

    /**
     * Resets the menu and switches the scene to it.
     */
    public void showMenu() {
        this.canvas.menu.resetMenu();
        this.canvas.screenManager.loadScene(this, this.canvas.menu);
    }
}
