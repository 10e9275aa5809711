/*
 * Abstract base for the game's screens: it holds the owning GameCanvas, its Graphics, a per-screen
 * state byte, a counter and an image path list. The screen size and center are copied from
 * GameCanvas once, when the class is initialized.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class BaseScreen {

    GameCanvas canvas;
    Graphics graphics;
    byte state; // 当前屏幕内部状态
    int counter; // 计数器，含义由各屏幕自定（如帧数、已加载图片数）；菜单中 -1=退出游戏
    Vector imagePaths; // 当前屏幕使用的图片资源路径列表
    static int screenWidth = GameCanvas.screenWidth;// 屏幕宽度
    static int screenHeight = GameCanvas.screenHeight;// 屏幕高度
    static int centerX = screenWidth / 2;// 屏幕中心 X 坐标
    static int centerY = screenHeight / 2;// 屏幕中心 Y 坐标

    public BaseScreen() {
    }

    public abstract void init(GameCanvas canvas);

    public abstract void refresh();


    public abstract void handleKey(int keyCode);

    public abstract void onKey(int keyCode);

    public abstract void paint();
}
