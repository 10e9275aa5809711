import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void logoAndCreditsLeadToTheTitleAndAKeyOpensTheMenu() throws Exception {
        GameRun run = GameRun.start();
        assertSame(run.canvas, run.shown());
        run.framesUntil(run.canvas.gameScreen, 120);
        run.frame();
        assertEquals(MainMenuScreen.STATE_TITLE, run.canvas.gameScreen.state);
        assertEquals(GameRun.pixelOf("/logo.png"), run.pixel(2, 2));

        run.key(53);
        run.frame();
        assertEquals(MainMenuScreen.STATE_MENU, run.canvas.gameScreen.state);
        assertEquals(GameRun.pixelOf("/bgground.png"), run.pixel(2, 2));
        assertEquals("确定", run.canvas.rightCommand.getLabel());
    }
}
