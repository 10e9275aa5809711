/*
 * Launches the game in the headless emulator and walks the splash sequence into the main menu,
 * telling which picture was painted by comparing pixel (2, 2) with the top-left pixel of each
 * image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void logoAndCreditsLeadToTheTitleAndAKeyOpensTheMenu() throws Exception {
        GameRun run = GameRun.start();
        assertSame(run.canvas, run.shown());
        run.framesUntil(run.canvas.menu, 120);
        run.frame();
        assertEquals(MainMenuScreen.STATE_TITLE, run.canvas.menu.state);
        assertEquals(GameRun.pixelOf("/logo.png"), run.pixel(2, 2));

        // 53 is the MIDP code of the 5 key; it turns the title into the menu, which then offers
        // the OK label on the right soft key.
        run.key(53);
        run.frame();
        assertEquals(MainMenuScreen.STATE_MENU, run.canvas.menu.state);
        assertEquals(GameRun.pixelOf("/bgground.png"), run.pixel(2, 2));
        assertEquals("确定", run.canvas.rightCommand.getLabel());
    }

    @Test
    public void partnerLogosPropertyZeroSkipsTheSloganAndTheCredits() throws Exception {
        // With this jad property at 0, the splash reaches the studio logo on opaque black within
        // 10 frames and the menu within 30 more.
        GameRun run = GameRun.start("DigitalRed-Define-1: 0");
        run.framesUntil(run.canvas.splashScreen, 10);
        run.frame();
        assertEquals("the studio logo on black", 0xFF000000, run.pixel(2, 2));
        run.framesUntil(run.canvas.menu, 30);
    }
}
