/*
 * Loads a scene's images one per frame while drawing a progress bar, then initializes that scene
 * and makes it the canvas's current screen. loadScene starts the process, paint advances it once
 * per frame, and counter tracks how many of the scene's image paths have been loaded.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends BaseScreen {

	int canvasWidth;
	int canvasHeight;
	BaseScreen previousScene;
	BaseScreen nextScene;

	int itemCount;
	/**
	 * Stays true until the first scene switch, so the first loading pass draws no progress bar.
	 */
	boolean firstFrame = true;

	public void init(GameCanvas canvas) {
		this.canvas = canvas;
		canvasWidth = GameCanvas.screenWidth;
		canvasHeight = GameCanvas.screenHeight;

	}

	/**
	 * Returns false and changes nothing when next is null. A scene without images is initialized
	 * at once. Otherwise counter counts the loaded images.
	 */
	public boolean loadScene(BaseScreen previous, BaseScreen next) {
		if (next == null) {
			return false;
		}
		
		previousScene = previous;
		nextScene = next;

		if (previousScene != null) {
			previousScene.refresh();
		}
		
		itemCount = nextScene.imagePaths.size();
		
		if (itemCount <= 0) {
			switchToNext();
		} else {
			// show the loading screen while the images are loaded
			canvas.currentScreen = this;

			counter = 0;			
		}
		return true;
	}

	private boolean loadNextItem() {
		if (counter < itemCount) {
			// Each call loads only one image, so the bar can be redrawn between loads.
			canvas.newSprite((String) nextScene.imagePaths.elementAt(counter));

			counter++;
			return true;
		}

		return false;
	}

	public void paint() {
		if (!firstFrame) {
			drawProgress(counter, itemCount);
		}
		
		if (!loadNextItem()) {
			switchToNext();
		}
	}

	public void refresh() {

	}

	public void handleKey(int key) {
	}

	public void onKey(int keyCode) {
	}

	
	private void drawProgress(int current, int max) {
		canvas.graphics.setColor(0, 0, 0);
		canvas.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		canvas.graphics.setColor(255, 255, 255);
		canvas.graphics.setFont(canvas.tinyFont);
		canvas.graphics.drawString("加载中...", canvasWidth / 5, canvasHeight / 2 - 4, Graphics.LEFT | Graphics.BOTTOM);
		canvas.graphics.drawRoundRect(canvasWidth / 5, canvasHeight / 2 + 10, canvasWidth * 3 / 5, 20, 8, 8);
		// Bar width scales with the loaded share; with canvasWidth 240 and 2 of 4 images loaded it
		// is (144 - 3) * 2 / 4 = 70 pixels.
		canvas.graphics.fillRoundRect(canvasWidth / 5 + 2, canvasHeight / 2 + 10 + 2, (canvasWidth * 3 / 5 - 3) * current
				/ max, 17, 8, 8);

		canvas.setSoftKeys(GameCanvas.BLANK_LABEL, GameCanvas.BLANK_LABEL);
	}

	private void switchToNext() {
		if (nextScene != null) {
			// For scenes with images, this runs only after every path has been passed to
			// newSprite.
			nextScene.init(canvas);

			canvas.currentScreen = nextScene;

			firstFrame = false;
		}
	}
}
