/*
 * Base type for each screen: a subclass gets the canvas in init, then key presses, key releases
 * and paint calls. The shared static sizes and centre point are copied from GameCanvas once, when
 * this class is initialized.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class GameScreen {

    GameCanvas canvas;
    Graphics graphics;
    byte screenState;
    int menuResult;
    Vector resourcePaths;
    static int screenWidth = GameCanvas.screenWidth;
    static int screenHeight = GameCanvas.screenHeight;
    static int centerX = screenWidth / 2;
    static int centerY = screenHeight / 2;

    public GameScreen() {
    }

    /**
     * @description：初始化变量
     */
    public abstract void init(GameCanvas g);

    /**
     * @description：处理按键事件
     */
    public abstract void handleKey(int key);

    public abstract void handleKeyRelease(int key);

    /**
     * @description：屏幕绘制
     * @MethodName：paint
     */
    public abstract void paint();
}
