/*
 * Runs the game's front end: a blinking title screen, a seven-item main menu, paged help and about
 * screens, and the saved level number kept in an RMS record store. GameCanvas first calls init to
 * bind the graphics and sprites, then calls handleKey for input and paint each frame; both branch
 * on state. Menu choices hand control to mazeScene or highScoreScreen through
 * screenManager.loadScene. The constructor loads the level from the record store, and setLevel
 * writes it back. Choosing Exit sets counter to -1, and the next paint turns that into
 * canvas.exitRequested.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMenuScreen extends BaseScreen {

    static final byte ANIM_FRAME_LIMIT = 16;
    static final byte IMAGE_COUNT = 4;
    static final byte MENU_ACTION_NEW = 1;
    static final byte MENU_ACTION_RESUME = 3;
    static final byte STATE_MENU = 0; // 状态机：0=菜单
    static final byte STATE_HELP = 3; // 状态机：3=帮助
    static final byte STATE_ABOUT = 4; // 状态机：4=关于
    static final byte STATE_TITLE = 5; // 状态机：5=标题画面
    static final byte MENU_INDEX_NEW = 0; // 菜单索引：新游戏
    static final byte MENU_INDEX_TRAINING = 1; // 菜单索引：训练关
    static final byte MENU_INDEX_CONTINUE = 2; // 菜单索引：继续游戏
    static final byte MENU_INDEX_RANKING = 3; // 菜单索引：排行榜
    static final byte MENU_INDEX_RULES = 0; // 帮助页索引：游戏规则
    static final byte MENU_INDEX_ABOUT = 1; // 关于页索引：关于游戏
    /**
     * Ranges over 0..6, one value per drawn menu row (Start through Exit). Up and down wrap at
     * both ends, and drawCursor uses it for the arrow's y position.
     */
    private byte menuIndex; // 当前选中菜单项
    /**
     * Mirrors the single int stored in the record store; resumeGame starts the maze at this level.
     */
    private int level; // 当前选中的关卡编号
    /**
     * When it is 1, resumeGame restores MazeScene.savedState instead of starting a level. The
     * new-game paths, showTitle and backToMenu clear it; resetMenu keeps it.
     */
    byte pendingAction; // 待处理操作：1=恢复保存的游戏状态
    static final int HELP_PAGE_COUNT = 7; // 帮助页总页数
    private int helpPage; // 当前帮助页
    static final int MENU_ROWS = 2;
    private int infoPage; // 当前信息页（关于）
    int tick; // 动画计数器
    int blink = 0; // 菜单闪烁计数器
    boolean trainingMode = false; // true表示训练关模式
    private Sprite titleImage = null; // 启动画面
    private Sprite arrowOn = null;
    private Sprite arrowOff = null; // 箭头图片（亮/灭两帧）
    private Sprite menuBackground = null; // 菜单背景图片
    /**
     * The store holds exactly one record, which loadLevel reads as ID 1.
     */
    String recordStoreName = "GoGoGoLEVEL"; // RMS 记录名称


    public MainMenuScreen() {
        this.imagePaths = new Vector();
        this.imagePaths.addElement("/logo.png");
        this.imagePaths.addElement("/png_fire1.png");
        this.imagePaths.addElement("/png_fire2.png");
        this.imagePaths.addElement("/bgground.png");

        // Reads the persisted level when the screen is built, before init; a missing, empty or
        // unreadable store leaves level at 0 and rewrites it.
        loadLevel();
    }

    /**
     * Must be called before paint or handleKey, because both use canvas, graphics and the sprites
     * set here.
     */
    public void init(GameCanvas canvas) {
        this.canvas = canvas;
        graphics = canvas.graphics;
        // Recomputes the center from the canvas's current size, because the inherited static
        // values were captured once when BaseScreen was loaded.
        centerX = GameCanvas.screenWidth / 2;
        centerY = GameCanvas.screenHeight / 2;

        // 依次获取各图片精灵
        titleImage = canvas.nextSprite();
        // The sprites are taken in the same order as the four paths added in the constructor:
        // title, arrow on, arrow off, background.
        arrowOn = canvas.nextSprite();
        arrowOff = canvas.nextSprite();
        menuBackground = canvas.nextSprite();
    }


    public void refresh() {
        if (canvas != null) {
            // Does nothing until init has bound a canvas.
            canvas.resetSprites();
        }
    }

    public void handleKey(int keyCode) {
        switch (state) {
            case STATE_MENU:
                handleMenuKey(keyCode);
                break;
            case STATE_HELP:
                handleHelpKey(keyCode);
                break;
            case STATE_ABOUT:
                handleInfoKey(keyCode);
                break;
            // On the title screen any key goes straight to the menu, and tick restarts for the
            // next title showing.
            case STATE_TITLE:
                state = STATE_MENU;
                tick = 0;
                break;
        }
    }

    public void onKey(int keyCode) {
    }

    private void handleHelpKey(int keyCode) {
        switch (keyCode) {
            case GameCanvas.KEY_BACK: // 返回菜单
            case GameCanvas.KEY_SOFT_LEFT: // 左软键：返回菜单
                state = STATE_MENU;
                helpPage = 0;
                break;
            case GameCanvas.KEY_DOWN: // 下方向键：下一页
            case GameCanvas.KEY_SELECT: // 下一页
            case GameCanvas.KEY_SOFT_RIGHT: // 下一页
                // Pages wrap both ways; drawHelpPage holds HELP_PAGE_COUNT pages.
                if (helpPage == HELP_PAGE_COUNT - 1) {
                    helpPage = 0;
                } else {
                    helpPage++;
                }
                break;
            case GameCanvas.KEY_UP://上方向键：上一页
                if (helpPage == 0) {
                    helpPage = HELP_PAGE_COUNT - 1;
                } else {
                    helpPage--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same paging scheme as handleHelpKey, but hard-wired to the two pages drawn by drawInfoPage.
     * Leaving resets the page so the screen reopens on page 1.
     */
    private void handleInfoKey(int keyCode) {
        switch (keyCode) {
            case GameCanvas.KEY_BACK: // 返回菜单
            case GameCanvas.KEY_SOFT_LEFT: // 左软键：返回菜单
                state = STATE_MENU;
                infoPage = 0;
                break;
            case GameCanvas.KEY_DOWN: // 下方向键：下一页
            case GameCanvas.KEY_SELECT: // 下一页
            case GameCanvas.KEY_SOFT_RIGHT: // 下一页
                if (infoPage == 1) {
                    infoPage = 0;
                } else {
                    infoPage++;
                }
                break;
            case GameCanvas.KEY_UP://上方向键：上一页
                if (infoPage == 0) {
                    infoPage = 1;
                } else {
                    infoPage--;
                }
                break;
            default:
                break;
        }
    }

    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case GameCanvas.KEY_DOWN: // 下方向键：菜单项+1（到底循环）
                // Index 6 is Exit, the last of the seven rows drawn by drawMenuItems.
                if (menuIndex == 6) {
                    menuIndex = MENU_INDEX_NEW;
                } else {
                    menuIndex++;
                }
                break;
            case GameCanvas.KEY_UP: // 上方向键：菜单项-1（到顶循环）
                if (menuIndex == MENU_INDEX_NEW) {
                    menuIndex = 6;
                } else {
                    menuIndex--;
                }
                break;
            case GameCanvas.KEY_SOFT_RIGHT: // 确认菜单项
            case GameCanvas.KEY_SELECT: // 确认菜单项
                switch (menuIndex) {
                    case MENU_INDEX_RANKING:
                        // finishEntry is called on highScoreScreen before the scene switch, when
                        // the ranking is opened from the menu.
                        canvas.highScoreScreen.finishEntry();
                        canvas.screenManager.loadScene(this, canvas.highScoreScreen);
                        break;
                    case MENU_INDEX_NEW:
                        trainingMode = false;
                        startNewGame();
                        break;
                    case MENU_INDEX_TRAINING:
                        trainingMode = true;
                        startTraining();
                        break;
                    case MENU_INDEX_CONTINUE:
                        trainingMode = false;
                        resumeGame();
                        break;
                    // Indices 4, 5 and 6 are Help, About and Exit, which have no named constants.
                    // Help and About only switch the paint and key state.
                    case 4:
                        state = STATE_HELP;
                        break;
                    case 5:
                        state = STATE_ABOUT;
                        break;
                    case 6:
                        // Exit is deferred: paint sees counter == -1 after drawing the menu and
                        // sets canvas.exitRequested.
                        counter = -1;
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the real game from level 0 with demoMode off. A lastScore of -1 tells highScoreScreen
     * that no score carries over.
     */
    public void startNewGame() {
        pendingAction = 0;
        canvas.highScoreScreen.lastScore = -1;
        canvas.mazeScene.demoMode = false;
        canvas.mazeScene.setLevel(0);
        canvas.screenManager.loadScene(this, canvas.mazeScene);
    }

    /**
     * Same as startNewGame, but demoMode is on and two hint line values are preset for the
     * training run.
     */
    public void startTraining() {
        pendingAction = 0;
        canvas.highScoreScreen.lastScore = -1;
        canvas.mazeScene.demoMode = true;
        canvas.mazeScene.hintLineA = 0;
        canvas.mazeScene.hintLineB = 1;
        canvas.mazeScene.setLevel(0);
        canvas.screenManager.loadScene(this, canvas.mazeScene);
    }


    public void resumeGame() {
        // 从 MazeScene 状态恢复游戏
        canvas.mazeScene.demoMode = false;
        // A pending saved game takes priority. Its state is copied back into mazeScene as is,
        // without calling setLevel.
        if (pendingAction == 1) {
            canvas.mazeScene.state = MazeScene.savedState;
            canvas.screenManager.loadScene(this, canvas.mazeScene);
            pendingAction = 0;
        } else {
            canvas.highScoreScreen.lastScore = canvas.mazeScene.level;
            // A stored level of 30 wraps to level 0, so continuing starts the cycle again instead
            // of loading level 30.
            if (level == 30) {
                level = 0;
            }
            canvas.mazeScene.setLevel(level);
            canvas.screenManager.loadScene(this, canvas.mazeScene);
        }
    }

    /**
     * Used to show the splash screen: the menu cursor starts on New Game and any pending resume is
     * dropped.
     */
    public void showTitle() {
        counter = 0;
        menuIndex = MENU_INDEX_NEW;
        state = STATE_TITLE;
        pendingAction = 0;
    }

    /**
     * Returns to the menu with the cursor on Continue and drops any pending resume; resetMenu
     * differs only in keeping pendingAction == 1.
     */
    public void backToMenu() {
        counter = 0;
        menuIndex = MENU_INDEX_CONTINUE;
        state = STATE_MENU;
        pendingAction = 0;
    }

    public void resetMenu() {
        counter = 0;
        menuIndex = MENU_INDEX_CONTINUE;
        state = STATE_MENU;
        if (pendingAction != 1) {
            pendingAction = 0;
        }
    }

    /**
     * Draws one frame for the current state. The menu and title draw full-screen images; help and
     * about clear to black first.
     */
    public void paint() {
        switch (state) {
            case STATE_MENU:
                canvas.setSoftKeys(GameCanvas.BLANK_LABEL, GameCanvas.OK_LABEL);
                drawMenuItems();
                drawCursor();
                // This check runs after the menu is drawn, so the exit request is raised during
                // the frame that follows the Exit key.
                if (counter == -1) {
                    canvas.exitRequested = true;
                    return;
                }
                break;
            case STATE_TITLE:
                // tick counts title frames; tick % 8 < 4 shows the prompt for 4 frames and hides
                // it for the next 4, which makes it blink.
                tick++;
                canvas.drawSprite(0, 0, titleImage.width, titleImage.height, 0, 0, titleImage);
                graphics.setColor(255, 255, 255);
                graphics.setFont(canvas.tinyFont);
                graphics.drawString("Ver1.0", 136, 160, 20);
                if (tick % 8 < 4) {
                    String prompt = "按任意键进入";
                    graphics.setColor(0x33, 0x33, 0x99); // 深蓝色阴影
                    // Draws the shadow copy one pixel left of the centered white text, which is
                    // drawn next on top of it.
                    graphics.drawString(prompt, centerX - 1 - canvas.tinyFont.stringWidth(prompt) / 2, 155, 20);
                    graphics.setColor(255, 255, 255); // 白色正文
                    graphics.drawString(prompt, centerX - canvas.tinyFont.stringWidth(prompt) / 2, 155, 20);
                }

                break;
            case STATE_HELP:
                clearScreen();
                drawHelpPage();
                break;
            case STATE_ABOUT:
                clearScreen();
                drawInfoPage();
                break;
        }
    }

    /**
     * Rows are 20 px apart starting at y = 23, so row n is at 23 + 20n. Anchor 20 is Graphics.TOP
     * | Graphics.LEFT.
     */
    private void drawMenuItems() {
        canvas.drawSprite(0, 0, menuBackground.width, menuBackground.height, 0, 0, menuBackground);
        graphics.setColor(255, 255, 255);
        graphics.drawString("游戏开始", 66, 23, 20);
        graphics.drawString("训练关", 66, 43, 20);
        graphics.drawString("继续游戏", 66, 63, 20);
        graphics.drawString("排行榜", 66, 83, 20);
        graphics.drawString("帮助", 66, 103, 20);
        graphics.drawString("关于", 66, 123, 20);
        graphics.drawString("退出", 66, 143, 20);
    }

    private void drawCursor() {
        // blink flips on each paint, so the lit and unlit arrow images alternate frame by frame.
        blink = (blink == 0 ? 1 : 0);
        if (blink == 0) {
            // The y value works out to 20 * menuIndex + 26. For example, index 2 gives y = 66,
            // which lines up the 12 px arrow with the Continue row drawn at y = 63.
            canvas.drawSprite(37, (20 * menuIndex + 20 + 13) - 7, 12, 12, 0, 0, arrowOn);
        } else {
            canvas.drawSprite(37, (20 * menuIndex + 20 + 13) - 7, 12, 12, 0, 0, arrowOff);
        }
        canvas.setSoftKeys(GameCanvas.BLANK_LABEL, GameCanvas.OK_LABEL);
    }

    private void clearScreen() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Reads the saved level from record 1 of the store. If the store does not exist, is empty, or
     * its data cannot be read as an int, level is reset to 0 and saved, so the store always ends
     * up with one record.
     */
    public void loadLevel() {
        RecordStore rs = null;
        byte[] record;
        try {
            // The false flag means no store is created here. A missing store raises
            // RecordStoreNotFoundException, a RecordStoreException that is handled by the catch
            // block below.
            rs = RecordStore.openRecordStore(this.recordStoreName, false);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                resetLevel();
                saveLevel();
                return;
            } else {
                record = rs.getRecord(1);
                rs.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            // Closes the store if it was opened before the failure, ignores a second failure, and
            // then falls back to level 0.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            resetLevel();
            saveLevel();
            return;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // Only the first four bytes are read, as the big-endian int written by saveLevel.
            this.level = dis.readInt();
        } catch (IOException ex) {
            resetLevel();
            saveLevel();
            return;
        }
        // 释放输入流，便于 GC
        dis = null;
        bais = null;
        record = null;
        rs = null;
    }


    public void resetLevel() {
        this.level = 0;
    }


    /**
     * Replaces the whole store with one record holding level as a 4-byte int. Deleting first means
     * the reopened store starts fresh, so the new record gets ID 1, the ID that loadLevel reads.
     */
    public void saveLevel() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(this.level);
        } catch (IOException ex) {
            return;
        }
        byte[] record = baos.toByteArray();
        try {
            // Deleting a store that does not exist throws, which is ignored so the first save
            // still goes ahead.
            RecordStore.deleteRecordStore(this.recordStoreName);
        } catch (RecordStoreException ex) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(this.recordStoreName, true);
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            // On a failed create or add, the save is skipped, and the store may be left missing
            // until the next save.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            return;
        }
        // 释放输出流和缓冲区，便于 GC
        dos = null;
        baos = null;
        record = null;
        rs = null;
    }


    /**
     * Updates the in-memory level and writes it to the record store right away.
     */
    public void setLevel(int level) {
        this.level = level;
        saveLevel();
    }

    private void drawInfoPage() {
        // 共2页
        String[][] pages = new String[][]{
                // 第1页：发行信息
                {
                        "发行： ",
                        "蓝莓游戏发行",
                        "更多娱乐：               ",
                        "www.lanmei.example       ",
                        " ",
                        " "
                },
                // 第2页：版权与帮助
                {
                        "版权所属：                 ",
                        "青橙互动科技",
                        "工作室            ",
                        "更多帮助请访问：    ",
                        "www.qingcheng.example    ",
                        "游戏版本：Ver1.0 "
                }
        };

        // Lines are drawn 24 px apart from y = 12, so the six lines sit at y = 12, 36, … 132 above
        // the centered page number.
        int xOffset = 8;
        int baseY = 12;
        // 逐行绘制当前信息页文字
        String[] lines = pages[infoPage];
        canvas.graphics.setColor(255, 255, 255);
        canvas.graphics.setFont(canvas.tinyFont);

        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], xOffset, baseY + i * (12 + 12), 20);
        }

        canvas.setSoftKeys(GameCanvas.BACK_LABEL, GameCanvas.PAGE_LABEL);
        // The total of 2 matches the wrap bounds in handleInfoKey.
        String pageText = "" + (infoPage + 1) + "/" + 2;

        // The page label is centered, and its top is 24 px above the bottom edge.
        graphics.drawString(pageText, centerX - canvas.tinyFont.stringWidth(pageText) / 2, screenHeight - 12 - 12, 20);
    }

    private void drawHelpPage() {
        // 分页内容：游戏描述 / 规则 / 说明 / 客服信息
        String[][] pages = new String[][]{
                // 第1页：游戏介绍
                {
                        "         == 游戏描述 ==      ",
                        "小魔女为了寻找迷之宝",
                        "物而来到了失落的地下",
                        "城，城里机关重重，鬼",
                        "怪横行。小魔女能够排",
                        "除这些困难，顺利的取"
                },
                // 第2页：游戏介绍（后半）
                {
                        "         == 游戏描述 ==      ",
                        "得宝物吗？这就要看你", "的表现了！ "
                },
                // 第3页：游戏规则（第一部分）
                {
                        "         == 游戏规则 ==      ",
                        "小魔女需要通过调整地",
                        "板上的箭头来改变行动",
                        "方向，从而收集道具和",
                        "躲避怪物。其中红宝石",
                        "可以释放火魔法烧死怪"
                },
                // 第4页：游戏规则（第二部分）
                {
                        "         == 游戏规则 ==      ",
                        "物；蓝宝石可以释放冰",
                        "魔法冻住怪物；钻石可",
                        "以封住机关；羽毛可以",
                        "让小魔女无敌；而钥匙",
                        "可以打开出口的门。当"
                },
                // 第5页：游戏规则（第三部分）
                {
                        "         == 游戏规则 ==      ",
                        "小魔女到达出口就可以",
                        "过关，如果中途被怪物",
                        "碰到或踩到陷阱和超过",
                        "限定时间的话就会失败。"
                },
                // 第6页：游戏说明
                {
                        "         == 游戏说明 ==      ",
                        "上下方向键或数字键2,8：",
                        "                         选择菜单",
                        "中心键或数字键5：",
                        "                         改变箭头方向",
                        "右功能键：暂停游戏            ",
                        "                 "
                },
                // 第7页：客服信息
                {
                        "         == 客服信息 ==    ",
                        "蓝莓游戏客服电话：    ",
                        "   000-00000000       ", "蓝莓游戏客服邮件：    ",
                        "   help@lanmei.example      ", "            "
                }
        };

        int xOffset = 8;
        int baseY = 12;
        // 逐行绘制当前帮助页文字
        String[] lines = pages[helpPage];
        canvas.graphics.setColor(255, 255, 255);
        canvas.graphics.setFont(canvas.tinyFont);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], xOffset, baseY + i * (12 + 12), 20);
        }
        // 底部显示页码 x/总页数
        String pageText = (helpPage + 1) + "/" + HELP_PAGE_COUNT;
        graphics.drawString(pageText, centerX - canvas.tinyFont.stringWidth(pageText) / 2, screenHeight - 12 - 12, 20);
        canvas.setSoftKeys(GameCanvas.BACK_LABEL, GameCanvas.PAGE_LABEL);
    }
}
