/*
 * Drives the main menu and the screens it opens, reading the cursor, the pages and the ranking
 * back from the painted frame and the in-memory record stores. Several tests write a record store
 * and then relaunch in the same emulator, so the game reads it at start-up. Items are chosen by
 * their index from the top: 2 continues, 3 opens the ranking, 4 help, 5 about and 6 exits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /** The menu row whose cursor cell is drawn. */
    private static int cursorRow(GameRun run) throws Exception {
        // A pixel in column 42 that differs from the menu background's top-left pixel marks the
        // cursor cell; rows lie 20 pixels apart from y = 30, so row 3 is probed at y = 90.
        int background = GameRun.pixelOf("/bgground.png");
        int row = -1;
        for (int i = 0; i < 7; i++) {
            if (run.pixel(42, 20 * i + 30) != background) {
                // A second differing row fails the test, so the result is exactly one row, or -1
                // when no row differs.
                assertEquals("one cursor", -1, row);
                row = i;
            }
        }
        return row;
    }

    @Test
    public void upAndDownWrapAndSelectOrOkChooses() throws Exception {
        GameRun run = GameRun.toMenu();
        assertEquals(0, cursorRow(run));
        // Up from row 0 wraps to row 6, the last of the seven, and down from row 6 wraps back to
        // 0.
        run.key(GameCanvas.KEY_UP);
        run.frame();
        assertEquals(6, cursorRow(run));
        run.key(GameCanvas.KEY_DOWN);
        run.frame();
        assertEquals(0, cursorRow(run));
        // 50 and 56 are the MIDP codes of the 2 and 8 keys, which act as up and down: 0 goes to 6,
        // then 5, then back to 6.
        run.key(50);
        run.key(50);
        run.key(56);
        run.frame();
        assertEquals(6, cursorRow(run));

        // Two ups from row 6 reach row 4, help. The right soft key opens it and the left one
        // returns. Down then reaches row 5, which the 5 key opens as about.
        run.key(GameCanvas.KEY_UP);
        run.key(GameCanvas.KEY_UP);
        run.softKey(true);
        assertEquals(MainMenuScreen.STATE_HELP, run.canvas.menu.state);
        run.softKey(false);
        run.key(GameCanvas.KEY_DOWN);
        run.key(53);
        assertEquals(MainMenuScreen.STATE_ABOUT, run.canvas.menu.state);
    }

    @Test
    public void helpHasSevenPagesAndAboutTwoBothWrapping() throws Exception {
        GameRun run = GameRun.toMenu();
        run.choose(4);
        int[] first = run.snapshot();
        for (int page = 2; page <= 7; page++) {
            // Down and select both turn to the next page, so the loop alternates them; each of
            // pages 2 to 7 must differ from page 1.
            run.key(page % 2 == 0 ? GameCanvas.KEY_DOWN : GameCanvas.KEY_SELECT);
            run.frame();
            assertFalse("page " + page, Arrays.equals(first, run.snapshot()));
        }
        int[] last = run.snapshot();
        // OK on page 7 wraps to page 1, and up on page 1 wraps back to page 7.
        run.softKey(true);
        run.frame();
        assertArrayEquals(first, run.snapshot());
        run.key(GameCanvas.KEY_UP);
        run.frame();
        assertArrayEquals(last, run.snapshot());

        run.softKey(false);
        run.frame();
        assertEquals(MainMenuScreen.STATE_MENU, run.canvas.menu.state);
        run.key(GameCanvas.KEY_SELECT);
        run.frame();
        assertArrayEquals("help reopens on page 1", first, run.snapshot());

        // The cursor is still on help, so one down reaches about. Up and down each flip between
        // its two pages, and OK turns the page as well.
        run.softKey(false);
        run.key(GameCanvas.KEY_DOWN);
        run.key(GameCanvas.KEY_SELECT);
        run.frame();
        int[] about = run.snapshot();
        run.key(GameCanvas.KEY_UP);
        run.frame();
        int[] second = run.snapshot();
        assertFalse(Arrays.equals(about, second));
        run.key(GameCanvas.KEY_DOWN);
        run.frame();
        assertArrayEquals(about, run.snapshot());
        run.softKey(true);
        run.frame();
        assertArrayEquals(second, run.snapshot());
    }

    @Test
    public void rankingShowsTheTableStoredByAnEarlierLaunch() throws Exception {
        GameRun run = GameRun.start();
        // five entries of six name bytes (glyph index + 1, 0 ends) and a big-endian int
        byte[] table = new byte[50];
        // Name lengths 6, 3, 1, 0 and 2; the scores have three, two, one, one and one digits. Each
        // entry uses ten bytes, so 123 is stored as 0 in byte 8 and 123 in byte 9.
        int[] names = { 6, 3, 1, 0, 2 };
        int[] scores = { 123, 45, 7, 0, 3 };
        for (int j = 0; j < 5; j++) {
            for (int k = 0; k < names[j]; k++) {
                table[j * 10 + k] = (byte) (k + 1);
            }
            table[j * 10 + 9] = (byte) (scores[j] % 256);
            table[j * 10 + 8] = (byte) (scores[j] / 256);
        }
        GameRun.store("GoGoGoRank", table);

        // The relaunch reads the table just written, because the emulator keeps its record stores.
        run = run.relaunchToMenu();
        run.choose(3);
        run.framesUntil(run.canvas.highScoreScreen, 10);
        run.frame();
        int font = GameRun.pixelOf("/font7.png");
        for (int j = 0; j < 5; j++) {
            // Rows lie 25 pixels apart from y = 65 and glyphs 7 pixels apart from x = 67. Each
            // probe sits 3 pixels into its cell and is matched against the font image's top-left
            // pixel.
            int y = 65 + 25 * j + 3;
            for (int k = 0; k < 6; k++) {
                assertEquals("row " + j + " glyph " + k, k < names[j], run.pixel(67 + 7 * k + 3, y) == font);
            }
            // The score digits are right-aligned at x = 128, 135 and 142. The hundreds cell shows
            // only for 123, the tens cell for 123 and 45, and the units cell for every row, so a
            // score of 0 still draws one digit.
            assertEquals(scores[j] > 99, run.pixel(128, y) == font);
            assertEquals(scores[j] > 9, run.pixel(135, y) == font);
            assertTrue(run.pixel(142, y) == font);
        }

        run.softKey(false);
        run.framesUntil(run.canvas.menu, 10);
        run.frame();
        assertEquals(MainMenuScreen.STATE_MENU, run.canvas.menu.state);
        assertEquals(2, cursorRow(run));
    }

    /**
     * Stores the level record, relaunches and continues, then returns the level the maze starts
     * at; the maze must still be in its intro state.
     */
    private static int continueAfterLaunchWith(byte[] level) throws Exception {
        GameRun run = GameRun.start();
        GameRun.store("GoGoGoLEVEL", level);
        run = run.relaunchToMenu();
        run.choose(2);
        run.framesUntil(run.canvas.mazeScene, 40);
        assertEquals(MazeScene.STATE_INTRO, run.canvas.mazeScene.state);
        return run.canvas.mazeScene.level;
    }

    @Test
    public void continueStartsAtTheStoredLevel() throws Exception {
        // A stored 7 resumes level 7 and a stored 30 starts again at 0. A two-byte record also
        // starts at 0 and is replaced by four zero bytes.
        assertEquals(7, continueAfterLaunchWith(new byte[] { 0, 0, 0, 7 }));
        assertEquals("a stored 30 restarts", 0, continueAfterLaunchWith(new byte[] { 0, 0, 0, 30 }));
        assertEquals(0, continueAfterLaunchWith(new byte[] { 0, 7 }));
        assertArrayEquals("a short record is written back", new byte[4], GameRun.record("GoGoGoLEVEL"));
    }

    @Test
    public void exitDestroysTheMidletAfterTheLastMenuFrame() throws Exception {
        GameRun run = GameRun.toMenu();
        // After exit is chosen the context stays until the timer runs again, so the timer is
        // restarted and polled every 100 ms, up to 50 times, until the context is gone and the
        // timer field is null.
        run.choose(6);
        assertNotNull(MIDletBridge.getMIDletContext(run.midlet));
        run.canvas.startTimer();
        for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(run.midlet) != null; i++) {
            Thread.sleep(100);
        }
        assertNull("destroyed", MIDletBridge.getMIDletContext(run.midlet));
        assertNull(run.canvas.timer);
    }

    private static String formText(GameRun run) {
        // The limit screen is a Form holding one StringItem, whose text is the message.
        Form form = (Form) run.shown();
        assertEquals(1, form.size());
        return ((StringItem) form.get(0)).getText();
    }

    @Test
    public void attemptLimitCountsLaunchesThenShowsOnlyTheTimeoutForm() throws Exception {
        // Property 2 sets the launch limit and property 3 the message. Launches one and two get a
        // canvas, and the third gets only the form.
        GameRun run = GameRun.start("DigitalRed-Define-2: 2", "DigitalRed-Define-3: 试用已结束");
        assertNotNull(run.canvas);
        run = run.relaunch();
        assertNotNull(run.canvas);
        run = run.relaunch();
        assertNull(run.canvas);
        assertEquals("试用已结束", formText(run));
        GameAppBase ended = run.midlet;
        Form form = (Form) run.shown();
        // the Exit command is the form's only command
        ended.commandAction(null, form);
        assertNull("destroyed", MIDletBridge.getMIDletContext(ended));

        // Without a message property the form reads "Time out". A limit of "two", which is not a
        // number, stopped none of four launches.
        run = GameRun.start("DigitalRed-Define-2: 1");
        run = run.relaunch();
        assertEquals("Time out", formText(run));

        run = GameRun.start("DigitalRed-Define-2: two");
        for (int i = 0; i < 3; i++) {
            run = run.relaunch();
            assertNotNull(run.canvas);
        }
    }
}
