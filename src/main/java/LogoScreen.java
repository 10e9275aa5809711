/*
 * Plays a splash sequence in three phases: an intro with a logo and a title revealed left to
 * right, a credits frame, and a fade where a studio logo slides in row by row before info text
 * brightens. paint draws one frame per call and advances counter, switching state when counter
 * reaches each phase's end value. On the last frame it hands off to the menu through the screen
 * manager. init takes the loaded sprites in the order the constructor listed their paths.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splash sequence of intro, credits and fade, then a hand-off to menu. counter counts the
 * frames of each phase.
 */
public class LogoScreen extends BaseScreen {
	static final int TEXT_LIMIT = 10;
	static final int PHASE_COUNT = 3;

	static final byte PHASE_INTRO = 0;
	static final byte PHASE_CREDITS = 1;
	static final byte PHASE_FADE = 2;

	static final int LOGO_TOP = 40;
	static final int TEXT_Y = LOGO_TOP + 50;
	static final int TEXT_GAP = 20;

	private Sprite monternetImage = null;
	private Sprite bboxImage = null;
	private Sprite splogoImage = null;
	private Sprite studioImage = null;
	String titleText = null;
	String subtitleText = null;
	String[] creditLines = null;
	String[] infoLines = { "示例游戏",
			"开发工作室",
			"版 权 所 有",
			"www.demogames.example" };

	int titleWidth = 0;

	/**
	 * init calls nextSprite in the same order these paths are added. The last three are added, and
	 * taken, only when showPartnerLogos is set.
	 */
	public LogoScreen() {
		imagePaths = new Vector();
		imagePaths.addElement("/LOGO_S40.png");

		if (GameCanvas.showPartnerLogos) {
			imagePaths.addElement("/monternet.png");
			imagePaths.addElement("/bbox50.png");
			imagePaths.addElement("/splogo.png");

			titleText = "移 动 互 连  无 限 可 能";

			subtitleText = "DemoPub";
			creditLines = new String[] { "示例发行商", "精品发行", "www.demopub.example" };
		}

	}

	public void init(GameCanvas canvas) {
		this.canvas = canvas;

		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;

		studioImage = canvas.nextSprite();
		if (GameCanvas.showPartnerLogos) {
			monternetImage = canvas.nextSprite();
			bboxImage = canvas.nextSprite();
			splogoImage = canvas.nextSprite();
		}
	}

	public void refresh() {
		// The loading screen calls this on the scene it is leaving; the check skips it if init
		// never ran.
		if (canvas != null)
			canvas.resetSprites();
	}

	public void setPhase(byte phase) {
		switch (phase) {
		case PHASE_FADE:
			// Starting the fade at -3 gives three sliding frames, at counter -3, -2 and -1, before
			// the logo settles at 0.
			counter = -3;
			state = PHASE_FADE;
			break;
		default:
			// Any phase other than the fade, including credits, restarts the intro.
			counter = 0;
			state = PHASE_INTRO;
			break;
		}
	}

	public void handleKey(int key) {
	}

	public void onKey(int keyCode) {
	}

	public void paint() {
		canvas.setSoftKeys(GameCanvas.BLANK_LABEL, GameCanvas.BLANK_LABEL);

		switch (state) {
		case PHASE_INTRO:
			graphics.setColor(0x00FFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int yOffset = -10;

			if (counter > 10) {
				canvas.drawSprite(centerX - monternetImage.width / 2, centerY - monternetImage.height / 2 + yOffset,
						monternetImage.width, monternetImage.height, 0, 0, monternetImage);
			}

			graphics.setColor(0xFF0000);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			titleWidth = graphics.getFont().stringWidth(titleText);

			int titleY = centerY + monternetImage.height / 2 + 8 + yOffset + 20;
			// reveal the title from left to right
			graphics.setClip(centerX - titleWidth / 2, 0, counter * titleWidth / 10, screenHeight);
			graphics.drawString(titleText, centerX, titleY, Graphics.TOP | Graphics.HCENTER);
			graphics.setClip(0, 0, screenWidth, screenHeight);

			counter++;
			if (counter == 20) {
				titleText = null;

				// Credits begin at -10 and end when counter reaches 10, so they hold for twenty
				// frames.
				counter = -10;
				state = PHASE_CREDITS;
			}
			break;

		case PHASE_CREDITS:
			graphics.setColor(0x00FFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			canvas.drawSprite(centerX - splogoImage.width / 2, centerY - 10, splogoImage.width, splogoImage.height, 0, 0,
					splogoImage);
			canvas.drawSprite(10, 10, bboxImage.width, bboxImage.height, 0, 0, bboxImage);

			counter++;
			if (counter == 10) {
				creditLines = null;

				setPhase(PHASE_FADE);
			}
			break;

		case PHASE_FADE:
			int color;
			graphics.setColor(0x00000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			if (counter < 0) {
				// logo rows slide in from alternating sides
				for (int i = studioImage.height - 1; i >= 0; i--) {
					if (i % 2 == 0) {
						// The row shift is counter*centerX/3, so at -3 it equals centerX and
						// at 0 it is 0. Even rows come in from the left, odd rows from the right.
						canvas.drawSprite(centerX - studioImage.getWidth() / 2 + (counter * centerX / 3),
								LOGO_TOP + i, studioImage.width, 1, 0, i, studioImage);
					} else {
						canvas.drawSprite(centerX - studioImage.getWidth() / 2 - (counter * centerX / 3),
								LOGO_TOP + i, studioImage.width, 1, 0, i, studioImage);
					}
				}
			} else {
				// The text grows from black toward gray as counter rises: 0 at counter 0, 80 at
				// counter 8 and 160 at counter 16.
				color = Math.min(0xFF, Math.abs(counter) * 10);

				canvas.drawSprite(centerX - studioImage.getWidth() / 2, LOGO_TOP, studioImage.getWidth(),
						studioImage.getHeight(), 0, 0, studioImage);

				canvas.graphics.setColor(color, color, color);
				canvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

				for (int i = infoLines.length - 1; i >= 0; i--) {
					canvas.graphics.drawString(infoLines[i], centerX, TEXT_Y + i * TEXT_GAP, Graphics.TOP
							| Graphics.HCENTER);
				}
			}

			counter++;
			// Frames -3 through 16 make twenty fade frames; showTitle is called on the menu before
			// it is loaded, and loadScene then refreshes this screen.
			if (counter == 17) {
				infoLines = null;

				canvas.menu.showTitle();
				canvas.screenManager.loadScene(this, canvas.menu);
			}
			break;
		}

	}

}
