/*
 * Tests high-score name entry, reached by losing a game: cursor moves over the glyph grid, what a
 * new entry writes to the GoGoGoRank store, and the two ways to commit. As the assertions use it,
 * HighScore state 1 is name entry and 0 the ranking. In these tests the new score equals the level
 * the witch died on, and each glyph is stored as its grid cell + 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {

    /**
     * Each entry gets a one-byte name, 11 to 15, and its score in the last byte of the entry only,
     * so these scores must stay below 128.
     */
    private static byte[] table(int[] scores) {
        byte[] table = new byte[50];
        for (int j = 0; j < 5; j++) {
            table[j * 10] = (byte) (j + 11);
            table[j * 10 + 9] = (byte) scores[j];
        }
        return table;
    }

    @Test
    public void theCursorMovesOverTheGridAsDrawn() throws Exception {
        GameRun run = PlayTest.dieAt(GameRun.toMenu(), 1);
        run.framesUntil(run.canvas.highScoreScreen, 60);
        HighScore entry = run.canvas.highScoreScreen;
        assertEquals(1, entry.state);
        // from, key, to: the cells are drawn ten to a row, 0-25, then 26-40 from the fourth row
        // on, and 41/42 under the last two columns
        int[][] moves = {
                { 0, -1, 36 }, { 36, -1, 26 }, { 26, -1, 20 }, { 20, -1, 10 }, { 10, -1, 0 },
                { 6, -1, 40 }, { 9, -1, 42 }, { 42, -1, 35 }, { 33, -1, 25 }, { 38, -1, 28 },
                { 0, -2, 10 }, { 15, -2, 25 }, { 17, -2, 25 }, { 25, -2, 31 }, { 30, -2, 40 },
                { 32, -2, 40 }, { 35, -2, 42 }, { 40, -2, 4 }, { 41, -2, 8 },
                { 0, -3, 42 }, { 25, -3, 24 }, { 42, -4, 0 }, { 25, -4, 26 } };
        // Each move sets the cursor cell directly and sends one key. By the table, -1 moves up, -2
        // down, -3 left and -4 right, with wrapping at the edges, e.g. up from cell 0 goes to 36.
        for (int i = 0; i < moves.length; i++) {
            entry.charIndex = (byte) moves[i][0];
            run.key(moves[i][1]);
            assertEquals(moves[i][0] + " key " + moves[i][1], moves[i][2], entry.charIndex);
        }
    }

    @Test
    public void aNewEntryTakesItsPlaceIsStoredAndIsNotAskedForTwice() throws Exception {
        GameRun run = GameRun.start();
        GameRun.store("GoGoGoRank", table(new int[] { 9, 7, 5, 3, 2 }));
        run = run.relaunchToMenu();
        PlayTest.dieAt(run, 5);
        run.framesUntil(run.canvas.highScoreScreen, 60);
        HighScore entry = run.canvas.highScoreScreen;
        assertEquals("5 beats the fifth place", 1, entry.state);

        // Selects cell 0, moves right and selects cell 1 twice, giving a three-glyph name.
        run.key(GameCanvas.KEY_SELECT);
        run.key(GameCanvas.KEY_RIGHT);
        run.key(GameCanvas.KEY_SELECT);
        run.key(GameCanvas.KEY_SELECT);
        assertEquals(3, entry.nameLength);
        // Left from cell 1 passes 0 and wraps to 42, then 41, the delete cell; right then reaches
        // 42, which commits the two glyphs left, 1 and 2.
        run.key(GameCanvas.KEY_LEFT);
        run.key(GameCanvas.KEY_LEFT);
        run.key(GameCanvas.KEY_LEFT);
        run.key(GameCanvas.KEY_SELECT);
        assertEquals("41 deletes", 2, entry.nameLength);
        run.key(GameCanvas.KEY_RIGHT);
        run.key(GameCanvas.KEY_SELECT);
        assertEquals("42 commits", 0, entry.state);

        // Expected table: the new name with score 5 goes to fourth place, below the old 5. The old
        // fourth entry, score 3, moves to fifth, and the old fifth, score 2, is dropped.
        byte[] stored = table(new int[] { 9, 7, 5, 5, 3 });
        System.arraycopy(table(new int[] { 9, 7, 5, 3, 2 }), 30, stored, 40, 10);
        stored[30] = 1;
        stored[31] = 2;
        stored[39] = 5;
        assertArrayEquals("a tie goes below, the fifth drops out", stored, GameRun.record("GoGoGoRank"));

        // Continuing the same game restarts level 5. Dying there again with score 5 shows the
        // ranking rather than name entry, even though 5 beats the new fifth place, 3.
        run.frame();
        run.softKey(false);
        run.framesUntil(run.canvas.menu, 10);
        run.key(GameCanvas.KEY_SELECT);
        run.framesUntil(run.canvas.mazeScene, 40);
        assertEquals(5, run.canvas.mazeScene.level);
        PlayTest.untilState(run, MazeScene.STATE_PLAY, 200);
        PlayTest.die(run);
        run.framesUntil(run.canvas.highScoreScreen, 60);
        assertEquals("the same score again: the ranking", 0, run.canvas.highScoreScreen.state);

        // A relaunch loads the stored table back into scores and scoreNames.
        run = run.relaunchToMenu();
        assertArrayEquals(stored, GameRun.record("GoGoGoRank"));
        assertEquals(5, run.canvas.highScoreScreen.scores[3]);
        assertArrayEquals(new byte[] { 1, 2, 0, 0, 0, 0 }, run.canvas.highScoreScreen.scoreNames[3]);
    }

    @Test
    public void theSixthGlyphOrTheLeftSoftKeyCommits() throws Exception {
        GameRun run = PlayTest.dieAt(GameRun.toMenu(), 1);
        run.framesUntil(run.canvas.highScoreScreen, 60);
        HighScore entry = run.canvas.highScoreScreen;
        // Six selections of cell 0 fill the name, and the sixth commits it without another key;
        // every glyph is stored as 1.
        for (int i = 0; i < 6; i++) {
            assertEquals(1, entry.state);
            run.key(GameCanvas.KEY_SELECT);
        }
        assertEquals(0, entry.state);
        assertArrayEquals(new byte[] { 1, 1, 1, 1, 1, 1 }, entry.scoreNames[0]);

        run = PlayTest.dieAt(GameRun.toMenu(), 1);
        run.framesUntil(run.canvas.highScoreScreen, 60);
        entry = run.canvas.highScoreScreen;
        // Down from cell 0 reaches cell 10, which is stored as 11. The left soft key then commits
        // the one-glyph name with score 1.
        run.key(GameCanvas.KEY_DOWN);
        run.key(GameCanvas.KEY_SELECT);
        run.softKey(false);
        assertEquals(0, entry.state);
        assertEquals(1, entry.scores[0]);
        assertArrayEquals(new byte[] { 11, 0, 0, 0, 0, 0 }, entry.scoreNames[0]);
    }
}
