/*
 * Runs a timed splash sequence in which each paint() call advances menuResult, a counter that
 * drives the animation and the phase changes. The constructor queues image paths, init claims
 * sprites from the canvas, and setState picks the starting phase and seeds the counter. paint then
 * moves from the logo phase to the team phase to the credit phase, and finally calls
 * screenManager.showScreen. The key handlers are empty, so input cannot skip any phase.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SplashScreen extends GameScreen {

    /**
     * The logo appears only once the paint counter exceeds this, so from the 11th logo-phase paint
     * onward.
     */
    static final int LOGO_DELAY = 10;
    static final int TITLE_LINES = 3;

    /**
     * Phase codes stored in screenState; setState maps anything but STATE_CREDIT to STATE_LOGO, so
     * STATE_TEAM is reached only from the logo phase in paint.
     */
    static final byte STATE_LOGO = 0;
    static final byte STATE_TEAM = STATE_LOGO + 1;
    static final byte STATE_CREDIT = STATE_LOGO + 2;

    /**
     * Top edge of the credits image; company lines start at TEXT_Y and step by LINE_HEIGHT, so the
     * four lines land at 90, 110, 130 and 150.
     */
    static final int LIST_TOP_Y = 40;
    static final int TEXT_Y = 90;
    static final int LINE_HEIGHT = 20;

    private Sprite logoSprite = null;
    private Sprite cornerSprite = null;
    private Sprite creditsSprite = null;
    private Sprite titleSprite = null;
    String slogan = null;
    String brandName = null;
    String[] brandLines = null;
    /**
     * Drawn bottom to top in the credit phase and set to null once that phase ends.
     */
    String[] companyLines = {
        "星河互动",
        "开发团队",
        "版 权 所 有",
        "www.studio.example"
    };
    int textWidth = 0;

    /**
     * The logo and team images and texts exist only when showPartnerLogos is set. STATE_LOGO and
     * STATE_TEAM paint them, so without it only STATE_CREDIT can be painted.
     */
    public SplashScreen() {
        resourcePaths = new Vector<String>();
        resourcePaths.addElement("/LOGO_S40.png");
        if (GameCanvas.showPartnerLogos) {
            resourcePaths.addElement("/monternet.png");
            resourcePaths.addElement("/bbox50.png");
            resourcePaths.addElement("/splogo.png");
            slogan = "移 动 互 连  无 限 可 能";
            brandName = "PlayHub";
            brandLines = new String[]{
                "蓝鲸游戏",
                "精品发行",
                "www.publisher.example"
            };
        }
    }

    /**
     * Claims sprites from the canvas in a fixed order: the credits sprite first, then logo, corner
     * and title only when showPartnerLogos is set, which otherwise leaves those three null.
     */
    public void init(GameCanvas canvas) {
        this.canvas = canvas;
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        creditsSprite = this.canvas.nextSprite();

        if (GameCanvas.showPartnerLogos) {
            logoSprite = this.canvas.nextSprite();
            cornerSprite = this.canvas.nextSprite();
            titleSprite = this.canvas.nextSprite();
        }
    }

    public void onEnter() {
    }

    /**
     * menuResult is the frame counter for every phase; the credit phase starts at -3 so that its
     * first three paints run the split-row slide before the fade.
     */
    public void setState(byte state) {
        switch (state) {
            case STATE_CREDIT:
                menuResult = -3;
                screenState = STATE_CREDIT;
                break;
            default:
                menuResult = 0;
                screenState = STATE_LOGO;
                break;
        }
    }

    public void handleKey(int keyCode) {
    }

    public void handleKeyRelease(int keyCode) {
    }

    public void paint() {
        int i = 0;
        switch (screenState) {
            case STATE_LOGO: {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // With the counter starting at 0, this holds from the 11th paint.
                if (menuResult > LOGO_DELAY) {
                    canvas.drawSprite(centerX - logoSprite.width / 2,
                            centerY - logoSprite.height / 2 - 10, logoSprite.width, logoSprite.height, 0, 0, logoSprite);
                }
                graphics.setColor(255, 0, 0);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                textWidth = graphics.getFont().stringWidth(slogan);
                // The clip grows by a tenth of the slogan width per paint, revealing it left to
                // right; textWidth 120 and menuResult 5 give a 60-pixel window, and from 10 on it
                // spans the full text.
                graphics.setClip(centerX - textWidth / 2, 0, (menuResult * textWidth) / 10, screenHeight);
                // Places the text just under the logo's bottom edge; the slogan is drawn 20 pixels
                // below this point.
                i = centerY + logoSprite.height / 2 + 8 - 10;
                graphics.drawString(slogan, centerX, i + 20, Graphics.TOP | Graphics.HCENTER);
                // Restores the full clip so that later drawing is not cut off.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Twenty paints in this phase; the team phase then counts up from -10, so it also
                // lasts twenty paints.
                if (++menuResult == 20) {
                    slogan = null;
                    menuResult = -10;
                    screenState = STATE_TEAM;
                }
                break;
            }
            case STATE_TEAM: {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                canvas.drawSprite(centerX - titleSprite.width / 2, centerY - 10, titleSprite.width, titleSprite.height, 0, 0, titleSprite);
                canvas.drawSprite(10, 10, cornerSprite.width, cornerSprite.height, 0, 0, cornerSprite);
                if (++menuResult == 10) {
                    brandLines = null;
                    setState(STATE_CREDIT);
                }
                break;
            }
            case STATE_CREDIT: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (menuResult < 0) {
                    // Each one-pixel row of the credits image is drawn on its own, even rows
                    // shifted one way and odd rows the other by menuResult*centerX/3; with centerX
                    // 88, -3 gives 88 pixels and -1 gives 29 (integer division truncates toward
                    // zero), and at 0 the rows line up.
                    for (i = creditsSprite.height - 1; i >= 0; i--) {
                        if (i % 2 == 0) {
                            canvas.drawSprite(centerX - creditsSprite.width() / 2 + (menuResult * centerX) / 3,
                                    LIST_TOP_Y + i, creditsSprite.width, 1, 0, i, creditsSprite);
                        } else {
                            canvas.drawSprite(centerX - creditsSprite.width() / 2 - (menuResult * centerX) / 3,
                                    LIST_TOP_Y + i, creditsSprite.width, 1, 0, i, creditsSprite);
                        }
                    }
                } else {
                    // Grey rises by 10 per paint from black on the black background, so the text
                    // fades in; counter 16 gives 160, so the 255 cap is not reached before the
                    // phase ends.
                    i = Math.min(0xff, Math.abs(menuResult) * 10);
                    canvas.drawSprite(centerX - creditsSprite.width() / 2, LIST_TOP_Y, creditsSprite.width(),
                            creditsSprite.height(), 0, 0, creditsSprite);
                    canvas.graphics.setColor(i, i, i);
                    canvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // i is reused here as the line index after serving as the grey level.
                    for (i = companyLines.length - 1; i >= 0; i--) {
                        canvas.graphics.drawString(companyLines[i], centerX, TEXT_Y + i * LINE_HEIGHT, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                // From -3 the counter reaches 17 after twenty paints; the text is then released
                // and the screen manager is asked to show the next screen.
                if (++menuResult == 17) {
                    companyLines = null;
                    canvas.screenManager.showScreen(this, canvas.imageBank);
                }
                break;
            }
        }
    }
}
