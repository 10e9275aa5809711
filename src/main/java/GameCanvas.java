/*
 * Drives the game's display and input on a fixed 176 by 176 canvas. A Timer calls requestRepaint
 * every 100 ms, which marks the canvas dirty and forces a synchronous paint that lends the
 * Graphics to the current screen for that one call. Key presses are folded into a small set of
 * negative codes before they reach the current screen, and the two soft-key commands arrive as
 * KEY_SOFT_LEFT or KEY_SOFT_RIGHT. A pool of 100 sprites is shared by the screens, which claim
 * slots through newSprite or nextSprite and release them all with resetSprites. The constructor
 * loads fonts, builds the screens and starts the splash through the loading screen; hideNotify
 * stops the timer and showNotify restarts it.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas
    implements CommandListener
{
    /**
     * Timer task that asks the owning canvas for one frame on each run; startTimer builds a new
     * task and Timer each time, because a cancelled Timer cannot schedule again.
     */
    static class RepaintTask extends TimerTask
    {

        private final GameCanvas owner;

        public void run()
        {
            owner.requestRepaint();
        }

        public RepaintTask(GameCanvas canvas)
        {
            owner = canvas;
        }
    }


    /**
     * Size of the sprite pool; getSprite also uses it as its upper bound.
     */
    static final int MAX_SPRITES = 100;
    static final byte SPRITE_POOL_BYTE = 100;
    /**
     * Internal key codes that screens receive: mapKeyCode turns number keys and some raw codes
     * into KEY_UP to KEY_SELECT, and commandAction produces the two soft-key codes.
     */
    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_BACK = -11;
    static final int KEY_SELECT = -5;
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;
    GameAppBase midlet;
    static boolean showPartnerLogos = true;
    static String versionText = "Ver 1.0";
    public Image image;
    public Graphics graphics;
    short spriteCount;
    short spriteIndex;
    Sprite sprites[];
    public BaseScreen currentScreen;
    /**
     * Set by requestRepaint just before it forces a paint, and cleared once paint has drawn. While
     * it is true, further timer ticks are skipped; while it is false, paints started by the system
     * draw nothing.
     */
    boolean dirty;
    Timer timer;
    /**
     * Fixed at 176 in the constructor rather than read from the device; used as the repaint area
     * and to restore the clip after each sprite.
     */
    static int screenWidth;
    static int screenHeight;
    MazeScene mazeScene;
    HighScore highScoreScreen;
    MainMenuScreen menu;
    LoadingScreen screenManager;
    LogoScreen splashScreen;
    public final int lineHeight;
    public final int iconSize;
    public final int menuTop;
    public final int menuLeft;
    public final int itemGap;
    public final int titleY;
    public final int fontSize;
    public final int imageAnchor;
    public final int bottomMargin;
    public final int topMargin;
    public Font largeFont;
    public Font smallFont;
    public Font tinyFont;
    /**
     * Set by hideNotify; showNotify does its resume work only when this is set.
     */
    boolean paused;
    private Random random;
    Command leftCommand;
    Command rightCommand;
    static final String BLANK_LABEL = "    ";
    static final String SELECT_LABEL = "\u9009\u62E9";
    static final String PAUSE_LABEL = "\u6682\u505C";
    static final String BACK_LABEL = "\u8FD4\u56DE";
    static final String EXIT_LABEL = "\u9000\u51FA";
    static final String OK_LABEL = "\u786E\u5B9A";
    static final String SKIP_LABEL = "\u7565\u8FC7";
    static final String CONTINUE_LABEL = "\u7EE7\u7EED";
    static final String PAGE_LABEL = "\u7FFB\u9875";
    static final String YES_LABEL = "\u662F";
    static final String NO_LABEL = "\u5426";
    boolean exitRequested;

    /**
     * Folds the random int to non-negative, then maps it into i..j inclusive; randomInt(3, 5)
     * takes k % 3, which is 0 to 2, and adds 3 to give 3 to 5.
     */
    public int randomInt(int i, int j)
    {
        int k = random.nextInt();
        if(k < 0)
            k = -k;
        return k % ((j + 1) - i) + i;
    }

    /**
     * Both gaps must be strictly below their limits: isNear(10, 10, 14, 12, 5, 3) is true (4 < 5,
     * 2 < 3), but with maxDx 4 it is false.
     */
    public boolean isNear(int x1, int y1, int x2, int y2, int maxDx, int maxDy)
    {
        return abs(x1 - x2) < maxDx && abs(y1 - y2) < maxDy;
    }

    public int abs(int i)
    {
        if(i > 0)
            return i;
        else
            return -i;
    }

    protected GameCanvas(GameAppBase app)
    {
        image = null;
        graphics = null;
        spriteCount = 0;
        spriteIndex = 0;
        currentScreen = null;
        dirty = false;
        mazeScene = null;
        highScoreScreen = null;
        menu = null;
        screenManager = null;
        splashScreen = null;
        lineHeight = 23;
        iconSize = 16;
        menuTop = 12;
        menuLeft = 9;
        itemGap = 16;
        titleY = 10;
        fontSize = 16;
        imageAnchor = 8;
        bottomMargin = 12;
        topMargin = 6;
        paused = false;
        random = new Random();
        exitRequested = false;
        midlet = app;
        // Both soft keys start with blank labels, so setSoftKeys can later swap them by comparing
        // labels.
        leftCommand = new Command(BLANK_LABEL, Command.CANCEL, 1);
        rightCommand = new Command(BLANK_LABEL, Command.OK, 0);
        addCommand(leftCommand);
        addCommand(rightCommand);
        setCommandListener(this);
        // A missing property gives null, and the resulting exception falls back to true, so logos
        // are shown when the value is "1" or absent and hidden for any other value.
        try
        {
            String s = midlet.getAppProperty("DigitalRed-Define-1");
            showPartnerLogos = s.equals("1");
        }
        catch(Exception e)
        {
            showPartnerLogos = true;
        }
        try
        {
            // Keeps the first three characters, so "1.2.5" becomes "Ver 1.2"; a version shorter
            // than three characters throws and falls back to the default.
            String version = midlet.getAppProperty("MIDlet-Version");
            if(version != null)
                versionText = "Ver " + version.substring(0, 3);
        }
        catch(Exception e)
        {
            versionText = "Ver 1.0";
        }
        screenWidth = 176;
        screenHeight = 176;
        dirty = true;
        // Every slot is filled up front, so resetSprites, newSprite and getSprite never meet a
        // null entry.
        sprites = new Sprite[MAX_SPRITES];
        for(int i = MAX_SPRITES - 1; i >= 0; i--)
            sprites[i] = new Sprite();

        loadFonts();
        mazeScene = new MazeScene();
        menu = new MainMenuScreen();
        highScoreScreen = new HighScore();
        screenManager = new LoadingScreen();
        splashScreen = new LogoScreen();
        // The loading screen is initialised before it is asked to load the splash, whose phase
        // depends on showPartnerLogos.
        screenManager.init(this);
        if(showPartnerLogos)
            splashScreen.setPhase(LogoScreen.PHASE_INTRO);
        else
            splashScreen.setPhase(LogoScreen.PHASE_FADE);
        screenManager.loadScene(null, splashScreen);
    }

    /**
     * Resets every slot, not only the claimed ones, then rewinds both counters, so the next
     * newSprite or nextSprite starts again at slot 0.
     */
    protected void resetSprites()
    {
        for(int i = sprites.length - 1; i >= 0; i--)
            sprites[i].reset();

        spriteCount = 0;
        spriteIndex = 0;
    }

    /**
     * Claims the next unused slot in order; spriteCount must stay below MAX_SPRITES, because the
     * array has no spare slot.
     */
    protected Sprite newSprite(String s)
    {
        sprites[spriteCount].load(s);
        spriteCount++;
        return sprites[spriteCount - 1];
    }

    /**
     * Advances spriteIndex and returns the slot just before it, wrapping once the index passes
     * spriteCount + 1; with spriteCount 2, successive calls return slots 0, 1, 2, 0, and so on.
     */
    protected Sprite nextSprite()
    {
        spriteIndex++;
        if(spriteIndex > spriteCount + 1)
            spriteIndex = 1;
        return sprites[spriteIndex - 1];
    }

    /**
     * Returns any pool slot in 0..99 whether or not it was claimed, and null outside that range.
     */
    protected Sprite getSprite(int i)
    {
        if(i >= 0 && i < MAX_SPRITES)
            return sprites[i];
        else
            return null;
    }

    /**
     * Resuming from hideNotify saves the maze state unless it is already paused, switches play to
     * pause, and restarts the timer.
     */
    protected void showNotify()
    {
        // Clearing dirty lets the first timer tick after resuming pass requestRepaint's check.
        dirty = false;
        if(paused)
        {
            if(currentScreen == mazeScene && mazeScene.state != MazeScene.STATE_PAUSE)
                MazeScene.savedState = mazeScene.state;
            if(currentScreen.equals(mazeScene) && mazeScene.state == MazeScene.STATE_PLAY)
            {
                mazeScene.counter = 0;
                mazeScene.state = MazeScene.STATE_PAUSE;
            }
            paused = false;
            startTimer();
        }
    }

    protected void hideNotify()
    {
        paused = true;
        stopTimer();
    }

    /**
     * graphics is set only while the current screen paints, so drawSprite called at any other time
     * does nothing.
     */
    protected void paint(Graphics g)
    {
        if(!dirty)
        {
            return;
        } else
        {
            graphics = g;
            currentScreen.graphics = g;
            currentScreen.paint();
            graphics = null;
            currentScreen.graphics = null;
            dirty = false;
            return;
        }
    }

    /**
     * The first tick runs at once and then every 100 ms, about ten frames a second.
     */
    public void startTimer()
    {
        RepaintTask task = new RepaintTask(this);
        timer = new Timer();
        timer.schedule(task, 0L, 100L);
    }

    public void stopTimer()
    {
        if(timer == null)
            return;
        timer.cancel();
        timer = null;
    }

    /**
     * serviceRepaints blocks until paint has returned, so the exit check below runs after this
     * frame has been drawn; the timer is stopped before the midlet is destroyed.
     */
    public void requestRepaint()
    {
        if(dirty || currentScreen == null)
        {
            return;
        } else
        {
            dirty = true;
            repaint(0, 0, screenWidth, screenHeight);
            serviceRepaints();
            if(exitRequested)
            {
                stopTimer();
                midlet.notifyDestroyed();
            }
            return;
        }
    }

    /**
     * Clips to the destination rectangle and shifts the whole image so that the source rectangle
     * lands inside it; anchor 20 is TOP | LEFT. Drawing a 7 by 7 glyph at (18, 95) with srcX 21
     * places the image at (-3, 95), so only image columns 21 to 27 show.
     */
    public void drawSprite(int x, int y, int w, int h, int srcX, int srcY, Sprite sprite)
    {
        if(sprite.image == null || graphics == null)
        {
            return;
        } else
        {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(sprite.image, x - srcX, y - srcY, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    public void loadFonts()
    {
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Presses go to handleKey and releases to onKey, both after mapping.
     */
    protected void keyPressed(int i)
    {
        System.out.println(i);
        currentScreen.handleKey(mapKeyCode(i));
    }

    protected void keyReleased(int i)
    {
        currentScreen.onKey(mapKeyCode(i));
        System.out.println("KeyCode : " + i);
    }

    /**
     * Number keys 2, 4, 6, 8 and 5, and the listed constants, become the internal codes; every
     * other value passes through unchanged.
     */
    private int mapKeyCode(int i)
    {
        switch(i)
        {
        case KEY_NUM2:
        case UP:
            i = KEY_UP;
            break;

        case KEY_NUM8:
        case DOWN:
            i = KEY_DOWN;
            break;

        case KEY_NUM4:
        case LEFT:
            i = KEY_LEFT;
            break;

        case KEY_NUM6:
        case RIGHT:
            i = KEY_RIGHT;
            break;

        case 20:
        case FIRE:
        case KEY_NUM5:
            i = KEY_SELECT;
            break;
        }
        return i;
    }

    /**
     * Called every frame from paint, so a command is replaced only when its label changes. Left is
     * a CANCEL command and right an OK command.
     */
    public void setSoftKeys(String left, String right)
    {
        if(!left.equals(leftCommand.getLabel()))
        {
            removeCommand(leftCommand);
            leftCommand = new Command(left, Command.CANCEL, 1);
            addCommand(leftCommand);
        }
        if(!right.equals(rightCommand.getLabel()))
        {
            removeCommand(rightCommand);
            rightCommand = new Command(right, Command.OK, 0);
            addCommand(rightCommand);
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // The OK-type command is the right soft key. Every other command is the left one.
        if(command.getCommandType() == Command.OK)
            currentScreen.handleKey(KEY_SOFT_RIGHT);
        else
            currentScreen.handleKey(KEY_SOFT_LEFT);
    }
}
