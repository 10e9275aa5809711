/*
 * Runs the title flow: an intro splash that waits for any key, a seven-entry main menu, paged help
 * and credits pages, and the hand-off into play, ranking or exit. Both handleKey and paint branch
 * on screenState, so a new state needs a case in each. navigateMenu changes screenState, menuIndex
 * and menuResult, and the next paint acts on them. The constructor reads the saved stage from a
 * record store before init runs, and init must run before any paint because it supplies the
 * canvas, graphics and sprites. Starting, training and continuing all set up the canvas's
 * playScreen and rankScreen and then ask screenManager to show playScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MenuScreen extends GameScreen {

    /**
     * Added to the 12 px font height for the credits row step (12 + 16 = 28 px).
     */
    static final byte SPACING = 16;
    /**
     * The MODE_ and STATE_ values share numbers (3 and 4 appear several times), so a value only
     * has meaning through the field it is compared with.
     */
    static final byte MODE_HELP = 0x0004;
    static final byte MODE_CONTINUE = 0x0001;
    static final byte MODE_RANKING = 0x0003;
    static final byte MODE_NEW_GAME = 0x0000;
    static final byte MODE_SETTINGS = 0x0003;
    static final byte MODE_ABOUT = 0x0004;
    static final byte MODE_INTRO = 0x0005;
    static final byte MODE_EXIT = 0x0006;

    /**
     * screenState uses 0 for the menu (STATE_IDLE and STATE_MENU), 3 for help, 4 for the about
     * pages and MODE_INTRO (5) for the splash. handleKey also routes 6 to idleKey.
     */
    static final byte STATE_IDLE = 0x0000;
    static final byte STATE_ABOUT = 0x0004;
    static final byte STATE_ABOUT_PAGE = 0x0001;
    static final byte STATE_GAME = 0x0002;
    static final byte STATE_HELP = 0x0003;
    static final byte STATE_MENU = 0x0000;
    static final byte STATE_LEVEL = 0x0001;

    // Menu index (current option)
    private byte menuIndex;

    // Saved level index
    private int stage;

    // Set to 1 when a paused game can be resumed
    byte pendingFlag;

    // Total help pages
    static final int HELP_PAGE_COUNT = 7;

    // Current help page
    private int helpPage;

    // Total about pages
    static final int ABOUT_PAGE_COUNT = 2;

    // Current about page
    private int aboutPage;

    // Frame counter for animation
    int frameCounter;

    // Cursor blink phase (0 or 1)
    int blinkPhase = 0;

    // Set when the training level is chosen
    boolean trainingMode = false;

    // Loaded sprites for drawing
    Sprite logoSprite = null;
    /**
     * drawCursor switches between these two sprites on alternate paints.
     */
    Sprite cursorSprite1 = null;
    Sprite cursorSprite2 = null;
    /**
     * titleBgSprite is drawn at the top-left and bottomBarSprite at y 175, both before the menu
     * labels.
     */
    Sprite titleBgSprite = null;
    Sprite bottomBarSprite = null;

    // Save storage name for record persistence
    String saveStoreName = "GoGoGoLEVEL";

    /**
     * loadRecord runs here, so stage is read, or reset to 0 and written back, before init, and the
     * record store is touched as soon as the object exists.
     */
    public MenuScreen() {
        // Left empty; this screen's sprites come from canvas.imageBank in init.
        resourcePaths = new Vector();
        loadRecord();
    }

    /**
     * @description：初始化变量
     * @param g
     */
    public void init(GameCanvas g) {
        // The canvas is set first because graphics and the sprites are read through it.
        this.canvas = g;
        this.graphics = this.canvas.graphics;

        // 设置中心点坐标
        centerX = GameCanvas.screenWidth / 2;
        // centerX and centerY are static in GameScreen, so this recomputation changes them for
        // every screen. screenWidth and screenHeight keep the values copied at class
        // initialization.
        centerY = GameCanvas.screenHeight / 2;

        logoSprite = this.canvas.imageBank.logoSprite;
        cursorSprite1 = this.canvas.imageBank.fireSprite1;
        cursorSprite2 = this.canvas.imageBank.fireSprite2;
        titleBgSprite = this.canvas.imageBank.backgroundSprite;
        bottomBarSprite = this.canvas.imageBank.stepSprite;
    }

    public void release() {
    }

    /**
     * @description：处理按键事件
     * @param key
     */
    public void handleKey(int key) {
        // Only states 0, 3, 4, 5 and 6 react to keys; any other screenState ignores input.
        switch (screenState) {
            case STATE_MENU:
                navigateMenu(key);
                break;
            case STATE_HELP:
                navigateHelp(key);
                break;
            case STATE_ABOUT:
                navigateAbout(key);
                break;
            // Any key on the splash opens the menu and restarts frameCounter, so the prompt blink
            // begins from the same phase if the splash is shown again.
            case MODE_INTRO:
                screenState = STATE_IDLE;
                this.frameCounter = 0;
                break;
            case MODE_EXIT:
                idleKey(key);
                break;
        }
    }

    public void handleKeyRelease(int key) {
    }

    /**
     * @description：处理用户按键事件---帮助页
     * @param key
     */
    private void navigateHelp(int key) {
        // The right soft key leaves help and resets to page 0, so the next visit opens on page 1.
        // The advance keys wrap from the last page (6) to 0, and UP wraps from 0 to 6.
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                screenState = STATE_IDLE;
                helpPage = 0;
                break;
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_SELECT:
            case GameCanvas.KEY_DOWN:
                if (helpPage == HELP_PAGE_COUNT - 1) {
                    helpPage = 0;
                } else {
                    helpPage++;
                }
                break;
            case GameCanvas.KEY_UP:
                if (helpPage == 0) {
                    helpPage = HELP_PAGE_COUNT - 1;
                } else {
                    helpPage--;
                }
                break;
        }
    }

    /**
     * @description：处理用户按键事件---关于页
     * @param key
     */
    private void navigateAbout(int key) {
        // Same scheme as help with two pages: advancing from page 1 returns to 0, and UP from 0
        // goes to 1.
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                screenState = STATE_IDLE;
                aboutPage = 0;
                break;
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_SELECT:
            case GameCanvas.KEY_DOWN:
                if (aboutPage == ABOUT_PAGE_COUNT - 1) {
                    aboutPage = 0;
                } else {
                    this.aboutPage++;
                }
                break;
            case GameCanvas.KEY_UP:
                if (aboutPage == 0) {
                    aboutPage = ABOUT_PAGE_COUNT - 1;
                } else {
                    aboutPage--;
                }
                break;
        }
    }

    /**
     * @description：处理空闲状态的按键事件
     * @param key
     */
    private void idleKey(int key) {
    }

    /**
     * @description：处理主菜单中用户操作
     * @param key
     */
    private void navigateMenu(int key) {
        // The left soft key and SELECT both activate the highlighted entry. Index i matches the
        // label drawn at y 33 + 20 * i in drawMenuItems.
        switch (key) {
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_SELECT: {

                switch (menuIndex) {
                    case 0:
                        trainingMode = false;
                        startGame();
                        break;

                    case 1:
                        // Only item 1 sets trainingMode; it runs startTraining, which starts the
                        // training level.
                        trainingMode = true;
                        startTraining();
                        break;

                    case 2:
                        trainingMode = false;
                        enterLevel();
                        break;
                    case 3:
                        // 排行榜
                        this.canvas.rankScreen.resetState();
                        // The ranking screen is reset before it is shown, so it opens in its
                        // initial state each time.
                        this.canvas.screenManager.showScreen(this,
                                this.canvas.rankScreen);
                        break;
                    case 4:
                        // 帮助
                        screenState = STATE_HELP;
                        break;
                    case 5:
                        // 关于页
                        screenState = STATE_ABOUT;
                        break;
                    case 6:
                        // 退出按钮
                        menuResult = -1;
                        break;
                }
                break;
            }
            // DOWN wraps from the last entry (6) to the first (0).
            case GameCanvas.KEY_DOWN:
                if (menuIndex == 6) {
                    menuIndex = 0;
                } else {
                    menuIndex++;
                }
                break;
            // UP wraps from the first entry (0) to the last (6).
            case GameCanvas.KEY_UP:
                if (menuIndex == 0) {
                    menuIndex = 6;
                } else {
                    menuIndex--;
                }
                break;
        }
    }

    /**
     * @description：进入游戏关卡，从第一关开始
     */
    public void startGame() {
        // Clearing pendingFlag means a later Continue loads the saved stage instead of resuming a
        // paused game.
        pendingFlag = 0;
        this.canvas.rankScreen.lastScore = -1;
        // A normal run uses demoMode false and starts at level 0; startTraining sets it true for
        // the training run.
        this.canvas.playScreen.demoMode = false;
        // A new game always loads level 0; the saved stage is left untouched.
        this.canvas.playScreen.loadLevel(0);
        this.canvas.screenManager.showScreen(this, this.canvas.playScreen);
    }

    /**
     * @description：进入训练关
     */
    public void startTraining() {
        // Same reset as startGame, but with demoMode true. The two message indexes are set to 0
        // and 1 before loadLevel(0) and before the screen switch.
        pendingFlag = 0;
        this.canvas.rankScreen.lastScore = -1;
        this.canvas.playScreen.demoMode = true;
        this.canvas.playScreen.messageTopIndex = 0;
        this.canvas.playScreen.messageBottomIndex = 1;
        this.canvas.playScreen.loadLevel(0);
        this.canvas.screenManager.showScreen(this, this.canvas.playScreen);
    }

    /**
     * @description：继续游戏，恢复暂停的游戏或从保存的关卡开始
     */
    public void enterLevel() {
        // demoMode is cleared on both paths, so a resumed or continued game never runs in training
        // mode.
        this.canvas.playScreen.demoMode = false;
        if (this.pendingFlag == 1) {
            // 恢复暂停的游戏
            this.canvas.playScreen.screenState = this.canvas.playScreen.savedState;
            this.canvas.screenManager.showScreen(this, this.canvas.playScreen);
            this.pendingFlag = 0;
        } else {
            // lastScore takes playScreen.level as it is before loadLevel runs.
            this.canvas.rankScreen.lastScore = this.canvas.playScreen.level;
            // Only the exact value 30 wraps to 0; for example, a saved stage of 30 loads level 0,
            // and 29 loads 29.
            if (this.stage == 30) {
                this.stage = 0;
            }
            this.canvas.playScreen.loadLevel(this.stage);
            this.canvas.screenManager.showScreen(this, this.canvas.playScreen);
        }
    }

    /**
     * @description：显示启动画面
     * @MethodName：showIntro
     */
    public void showIntro() {
        // Resetting menuResult also stops an earlier -1 from triggering exit on the next menu
        // paint.
        menuResult = MODE_NEW_GAME;
        menuIndex = 0;
        screenState = MODE_INTRO;
        pendingFlag = 0;
    }

    /**
     * @description：自动返回游戏首页
     * @MethodName：returnToMenu
     */
    public void returnToMenu() {
        // Highlights the Continue entry (index 2, drawn at y 73) and drops any pending resume.
        menuResult = MODE_NEW_GAME;
        menuIndex = 2;
        screenState = STATE_IDLE;
        pendingFlag = 0;
    }

    /**
     * @description：从游戏画面返回游戏首页，并有待恢复进入游戏
     * @MethodName：resumeMenu
     */
    public void resumeMenu() {
        // Same as returnToMenu, except that a pendingFlag of 1 is kept so Continue can resume; any
        // other value becomes 0.
        menuResult = MODE_NEW_GAME;
        menuIndex = 2;
        screenState = STATE_IDLE;

        if (pendingFlag != 1) {
            pendingFlag = 0;
        }
    }

    /**
     * @description：屏幕绘制
     * @MethodName：paint
     */
    public void paint() {
        switch (screenState) {
            case STATE_IDLE:
                drawMenuItems();
                drawCursor();
                // The exit check comes after the menu and cursor are drawn, so that frame is still
                // painted.
                if (menuResult == -1) {
                    this.canvas.exitRequested = true;
                }
                break;
            case STATE_HELP:
                clearScreen();
                drawHelp();
                break;
            case STATE_ABOUT:
                clearScreen();
                drawCredits();
                break;
            case MODE_INTRO:
                // frameCounter only advances during the splash.
                frameCounter++;
                // 绘制logo
                this.canvas.drawSprite(0, 0, this.logoSprite.image,
                        this.logoSprite.frameIndex, 0, 0, this.logoSprite);

                // 绘制版本号信息
                // 设置字体的颜色为白色
                this.graphics.setColor(255, 255, 255);
                // 设置字体
                this.graphics.setFont(this.canvas.mediumFont);
                // The version text is placed at the fixed position (136, 189), not centred.
                this.graphics.drawString("Ver1.0", 136, 189, Graphics.TOP
                        | Graphics.LEFT);

                // 提示文字闪烁显示
                if (frameCounter % 8 < 4) {
                    // 设置打印提示信息
                    String pressText = "按任意键进入";

                    // 设置字的颜色为深蓝色（打印阴影）
                    this.graphics.setColor(0x333399);
                    // The prompt shows while frameCounter % 8 is 0 to 3. Counting from a reset to
                    // 0, frames 1 to 3 show it, 4 to 7 hide it, and 8 to 11 show it again. This
                    // dark-blue copy, one pixel left of and above the white one, gives it a
                    // shadow.
                    this.graphics.drawString(
                            pressText,
                            centerX - 1 - this.canvas.mediumFont.stringWidth(pressText)
                                    / 2, 176,
                            Graphics.TOP | Graphics.LEFT);

                    // 设置字的颜色为白色
                    this.graphics.setColor(0xFFFFFF);
                    // Centring subtracts half the string width from centerX; for example, a 72 px
                    // string with centerX 88 starts at x 52.
                    this.graphics.drawString(pressText, centerX
                            - this.canvas.mediumFont.stringWidth(pressText) / 2,
                            177, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }

    /**
     * @description：绘制游戏主菜单界面
     * @MethodName：drawMenuItems
     */
    private void drawMenuItems() {
        // Draw background
        this.canvas.drawSprite(0, 0, this.titleBgSprite.image,
                this.titleBgSprite.frameIndex, 0, 0, this.titleBgSprite);
        // 绘制游戏底部阶梯
        this.canvas.drawSprite(0, 175, this.bottomBarSprite.image,
                this.bottomBarSprite.frameIndex, 0, 0, this.bottomBarSprite);
        // The labels sit at x 66 with a 20 px step from y 33, the same rows drawCursor uses for
        // menuIndex 0 to 6.
        this.graphics.setColor(0xffffff);
        this.graphics.drawString("游戏开始", 66, 33, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("训练关", 66, 53, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("继续游戏", 66, 73, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("排行榜", 66, 93, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("帮助", 66, 113, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("关于", 66, 133, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("退出", 66, 153, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * @description：绘制闪烁的菜单光标
     * @MethodName：drawCursor
     */
    private void drawCursor() {
        // The phase flips on every paint, so the cursor changes sprite each frame.
        blinkPhase = (blinkPhase == 0) ? 1 : 0;
        if (blinkPhase == 0) {
            // For example, menuIndex 3 gives y 20 * 3 + 33 = 93, the 排行榜 row.
            this.canvas.drawSprite( 37, 20 * menuIndex + 33,
                    12, 12, 0, 0, this.cursorSprite1);
        } else {
            this.canvas.drawSprite( 37, 20 * menuIndex + 33,
                    12, 12, 0, 0, this.cursorSprite2);
        }
    }

    /**
     * @description：将屏幕清为黑色
     * @MethodName：clearScreen
     */
    private void clearScreen() {
        // Help and credits draw no background of their own, so the whole screen is filled black
        // first.
        this.graphics.setColor(0x000000);
        this.graphics.fillRect(0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight);
    }

    /**
     * @description：从存储中加载游戏进度
     * @MethodName：loadRecord
     */
    public void loadRecord() {
        // The store is opened without create. A missing store throws a RecordStoreException and an
        // empty one has no records; both cases reset stage to 0 and write a fresh record.
        RecordStore rs = null;
        byte[] data;
        try {
            rs = RecordStore.openRecordStore(saveStoreName,
                                             false);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                resetStage();
                saveRecord();
                return;
            }
            // Record ID 1 is read because saveRecord deletes and re-creates the store before
            // adding its one record, which takes the first ID.
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            resetStage();
            saveRecord();
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // 读取游戏进行的关数
            stage = dis.readInt();
        } catch (IOException ioe) {
            resetStage();
            saveRecord();
            return;
        }
        data = null;
        dis = null;
        bais = null;
        rs = null;
    }

    /**
     * @description：重设为第一关
     * @MethodName：resetStage
     */
    public void resetStage() {
        // Only the field is changed; callers persist it with saveRecord.
        stage = 0;
    }

    /**
     * @description：保存游戏进度
     * @MethodName：saveRecord
     */
    public void saveRecord() {
        // stage is written as a 4-byte big-endian int, the form loadRecord reads back.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // 写入关卡ID号
            dos.writeInt(stage);
        } catch (IOException ioe) {
            // Returning before the store is touched leaves the old save in place.
            return;
        }
        byte[] data = baos.toByteArray();
        RecordStore rs = null;
        try {
            // Deleting first means the re-created store holds exactly one record, with ID 1. A
            // failed delete, for example because no store exists yet, is ignored.
            RecordStore.deleteRecordStore(saveStoreName);
        } catch (RecordStoreException rse) {
        }
        try {
            rs = RecordStore.openRecordStore(saveStoreName, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            return;
        }
        data = null;
        baos = null;
        dos = null;
        rs = null;
    }

    /**
     * @description：保存游戏进度
     * @MethodName：setStage
     * @param n
     */
    public void setStage(int n) {
        // Each call rewrites the record store at once.
        stage = n;
        saveRecord();
    }

    /**
     * @description：有关游戏制作背景信息
     * @MethodName：drawCredits
     */
    private void drawCredits() {
        // Two pages, indexed by aboutPage, which navigateAbout keeps in the range 0 to 1.
        String[][] text =
                new String[][] {
                {"发行： ", "星河游戏发行", "更多娱乐：               ", "www.publisher.example       ", " ", " "},
                {"版权所属：                 ", "青石互动游戏",
                 "工作室            ", "更多帮助请访问：    ", "www.studio.example    ", "游戏版本：Ver1.0 "},
        };
        int x = 8;
        int y = 12;
        // 根据aboutPage访问二维数组,每次访问一行
        String[] arr = text[aboutPage];
        // 设置颜色为白色,并设置字体
        this.canvas.graphics.setColor(0xffffff);
        this.canvas.graphics.setFont(this.canvas.mediumFont);
        // 循环遍历arr字符串数组内容,并绘制到屏幕
        for (int i = 0; i < arr.length; i++) {
            // The row step is 12 + SPACING = 28 px, so six rows sit at y 12, 40, 68, 96, 124 and
            // 152.
            this.graphics.drawString(arr[i], x, y + (12 + SPACING) * i,
                    Graphics.TOP | Graphics.LEFT);
        }
        // 绘制控制按钮
        this.graphics.drawString("返回",
                screenWidth -
                           this.canvas.mediumFont
                        .stringWidth("返回") - 2,
                screenHeight - 12 - 12,
                Graphics.TOP | Graphics.LEFT);
        // The footer row is 24 px above the bottom edge. 翻页 sits on the left, matching the left
        // soft key that pages forward, and 返回 sits on the right, 2 px from the edge, matching the
        // right soft key that returns.
        this.graphics.drawString("翻页", 8,
                                 screenHeight - 12 - 12,
                                 Graphics.TOP | Graphics.LEFT);
        // The page counter, such as "1/2", is centred the same way as the splash prompt.
        this.graphics.drawString(
                "" + (aboutPage + 1) + "/" + ABOUT_PAGE_COUNT,
                centerX -
                this.canvas.mediumFont.stringWidth(
                        "" + (aboutPage + 1) + "/" + ABOUT_PAGE_COUNT) / 2,
                screenHeight - 12 - 12, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * @description：关于游戏通用帮助信息
     * @MethodName：drawHelp
     */
    private void drawHelp() {
        // Seven pages, indexed by helpPage in the range 0 to 6 kept by navigateHelp; a new page
        // also needs HELP_PAGE_COUNT raised.
        String[][] text =
                new String[][] {
                {"           == 游戏描述 ==      ", "     小魔女为了寻找迷之宝", "     物而来到了失落的地下", "     城，城里机关重重，鬼",
                 "     怪横行。小魔女能够排", "     除这些困难，顺利的取", "     得宝物吗？这就要看你"},
                {"           == 游戏描述 ==      ", "     的表现了！ "},
                {"           == 游戏规则 ==      ", "     小魔女需要通过调整地", "     板上的箭头来改变行动",
                 "     方向，从而收集道具和", "     躲避怪物。其中红宝石", "     可以释放火魔法烧死怪", "     物；蓝宝石可以释放冰"},
                {"           == 游戏规则 ==      ", "     魔法冻住怪物；钻石可", "     以封住机关；羽毛可以", "     让小魔女无敌；而钥匙",
                 "     可以打开出口的门。当", "     小魔女到达出口就可以", "     过关，如果中途被怪物"},
                {"           == 游戏规则 ==      ", "     碰到或踩到陷阱和超过", "     限定时间的话就会失败。"},
                {"           == 游戏操作 ==      ", "     上、下方向键或数字键2，8：",
                 "                    选择菜单", "     中心键或数字键5：", "                    改变箭头方向",
                 "     左功能键：", "                    暂停游戏 "},
                {"           == 客服信息 ==    ", "     星河客服电话：    ", "        000-00000000       ",
                 "     星河客服邮件：    ", "        help@publisher.example      ", "            "},
        };
        int x = 8;
        int y = 12;
        // 根据helpPage访问二维数组,每次访问一行
        String[] arr = text[helpPage];
        // 设置颜色为白色,并设置字体
        this.canvas.graphics.setColor(255, 255, 255);
        this.canvas.graphics.setFont(this.canvas.mediumFont);
        // 循环遍历arr字符串数组内容,并绘制到屏幕
        for (int i = 0; i < arr.length; i++) {
            // The row step is 24 px, so a full seven-row page runs from y 12 to 156.
            this.graphics.drawString(arr[i], x,
                                     y + (12 + 12) * i, Graphics.TOP | Graphics.LEFT);
        }
        // 绘制控制按钮和页数
        this.graphics.drawString( "" +
                                 (helpPage + 1) + "/" + HELP_PAGE_COUNT,
                                 centerX -
                                 this.canvas.mediumFont.stringWidth("" +(helpPage + 1) + "/" + HELP_PAGE_COUNT) / 2,
                                 screenHeight - 12 - 12,Graphics.TOP | Graphics.LEFT);
        // Same footer layout as drawCredits, with the page counter drawn first.
        this.graphics.drawString("返回",
                screenWidth -
                           this.canvas.mediumFont
                        .stringWidth("返回") - 2,
                screenHeight - 12 - 12, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString("翻页", 8, screenHeight - 12 - 12,
                                 Graphics.TOP | Graphics.LEFT);
    }

}
