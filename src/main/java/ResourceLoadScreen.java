/*
 * Holds the startup image list and the sprite fields filled from the canvas, then passes control
 * on straight away. The constructor lists 30 image paths in resourcePaths. init then takes 30
 * sprites from canvas.nextSprite into the fields, in the same order as the paths, advances
 * gameManager and asks screenManager to switch from this screen to it. Paint and the key handlers
 * do nothing, so this screen shows nothing of its own.
 */
import java.util.Vector;

public class ResourceLoadScreen extends GameScreen {

    /**
     * Each field stays null until init assigns it, in declaration order.
     */
    Sprite logoSprite = null;
    Sprite fireSprite1 = null;
    Sprite fireSprite2 = null;
    Sprite backgroundSprite = null;
    Sprite stepSprite = null;
    Sprite fontSprite = null;
    Sprite bigRoadSprite = null;
    Sprite littleHagSprite = null;
    Sprite digitsSprite = null;
    Sprite npcSprite = null;
    Sprite bgroundSprite = null;
    Sprite doorSprite = null;
    Sprite keySprite = null;
    Sprite headSprite = null;
    Sprite num1Sprite = null;
    Sprite blueSprite = null;
    Sprite redSprite = null;
    Sprite greySprite = null;
    Sprite trapSprite = null;
    Sprite fireTrapSprite = null;
    Sprite featherSprite = null;
    Sprite starSprite = null;
    Sprite crystalSprite = null;
    Sprite num3Sprite = null;
    Sprite deskSprite = null;
    Sprite bitSprite = null;
    Sprite digit9x91Sprite = null;
    Sprite digit9x92Sprite = null;
    Sprite digit7x71Sprite = null;
    Sprite digit7x72Sprite = null;

    /**
     * The paths are added in the same order init fills the sprite fields; a new image needs an
     * entry at the matching position in both places.
     */
    public ResourceLoadScreen() {
        resourcePaths = new Vector();
        resourcePaths.addElement("/logo.png");
        resourcePaths.addElement("/png_fire1.png");
        resourcePaths.addElement("/png_fire2.png");
        resourcePaths.addElement("/bgground.png");
        resourcePaths.addElement("/step.png");
        resourcePaths.addElement("/font7.png");
        resourcePaths.addElement("/bigroad.png");
        resourcePaths.addElement("/png_LittleHag.png");
        resourcePaths.addElement("/digits.png");
        resourcePaths.addElement("/NPC.png");

        resourcePaths.addElement("/png_bground.png");
        resourcePaths.addElement("/png_door.png");
        resourcePaths.addElement("/png_key.png");
        resourcePaths.addElement("/png_head.png");
        resourcePaths.addElement("/png_num1.png");
        resourcePaths.addElement("/png_blue.png");
        resourcePaths.addElement("/png_red.png");
        resourcePaths.addElement("/png_grey.png");
        resourcePaths.addElement("/png_trap.png");
        resourcePaths.addElement("/png_fire.png");

        resourcePaths.addElement("/png_feather.png");
        resourcePaths.addElement("/png_star.png");
        resourcePaths.addElement("/png_crystal.png");
        resourcePaths.addElement("/png_Num3.png");
        resourcePaths.addElement("/png_desk.png");
        resourcePaths.addElement("/bit.png");
        resourcePaths.addElement("/png_9x91.png");
        resourcePaths.addElement("/png_9x92.png");
        resourcePaths.addElement("/png_7x71.png");
        resourcePaths.addElement("/png_7x72.png");
    }

    /**
     * @description：初始化资源
     * @MethodName：init
     * @param gameCanvas
     */
    public void init(GameCanvas gameCanvas) {
        // The canvas is stored before the nextSprite calls, which all go through it.
        this.canvas = gameCanvas;
        this.logoSprite = canvas.nextSprite();
        this.fireSprite1 = canvas.nextSprite();
        this.fireSprite2 = canvas.nextSprite();
        this.backgroundSprite = canvas.nextSprite();
        this.stepSprite = canvas.nextSprite();
        this.fontSprite = canvas.nextSprite();
        this.bigRoadSprite = canvas.nextSprite();
        this.littleHagSprite = canvas.nextSprite();
        this.digitsSprite = canvas.nextSprite();
        this.npcSprite = canvas.nextSprite();

        this.bgroundSprite = canvas.nextSprite();
        this.doorSprite = canvas.nextSprite();
        this.keySprite = canvas.nextSprite();
        this.headSprite = canvas.nextSprite();
        this.num1Sprite = canvas.nextSprite();
        this.blueSprite = canvas.nextSprite();
        this.redSprite = canvas.nextSprite();
        this.greySprite = canvas.nextSprite();
        this.trapSprite = canvas.nextSprite();
        this.fireTrapSprite = canvas.nextSprite();
        this.featherSprite = canvas.nextSprite();
        this.starSprite = canvas.nextSprite();
        this.crystalSprite = canvas.nextSprite();
        this.num3Sprite = canvas.nextSprite();

        this.deskSprite = canvas.nextSprite();
        this.bitSprite = canvas.nextSprite();
        this.digit9x91Sprite = canvas.nextSprite();
        this.digit9x92Sprite = canvas.nextSprite();
        this.digit7x71Sprite = canvas.nextSprite();
        this.digit7x72Sprite = canvas.nextSprite();
        // gameManager is advanced before showScreen hands control to it, and this is the last step
        // of init.
        canvas.gameManager.nextScreen();
        canvas.screenManager.showScreen(this,canvas.gameManager );
    }

    /**
     * 绘制画面
     */
    public void paint() {
    }

    /**
     * No input is handled while this screen is current; it gives way to gameManager at the end of
     * init.
     */
    public void handleKeyRelease(int i) {
    }

    /**
     * Key presses are ignored as well.
     */
    public void handleKey(int i) {
    }

}
