/*
 * Plays the maze through GameRun, mostly by rewriting MazeScene's static board and the actors'
 * fields between frames, then checking where the witch goes and which state the scene reaches.
 * Helpers start a level, clear the board, place monsters and kill the witch. Because the board is
 * static and shared, each helper overwrites it before setting up a case. Cells are 16 pixels and,
 * in these tests, she moves 2 pixels a frame, so one cell takes eight frames. Facing 0 is up, 1
 * right, 2 down and 3 left, as the edge tests show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    /** Runs frames until the maze is in the state, at most limit of them; returns the count. */
    static int untilState(GameRun run, byte state, int limit) {
        int n = 0;
        // The state is checked before every frame, so a scene already in the state returns 0, and
        // up to limit frames may run before the test fails.
        while (run.canvas.mazeScene.state != state) {
            if (++n > limit) {
                throw new AssertionError("state " + state + " not reached, still " + run.canvas.mazeScene.state);
            }
            run.frame();
        }
        return n;
    }

    /** Level 0 from 游戏开始, or a later level stored as the level reached and continued. */
    static GameRun playing(int level) throws Exception {
        return playing(GameRun.toMenu(), level);
    }

    static GameRun playing(GameRun run, int level) {
        if (level == 0) {
            run.choose(0);
        } else {
            // Later levels are set on the menu and reached through item 2, continue; level 0 comes
            // from item 0.
            run.canvas.menu.setLevel(level);
            run.choose(2);
        }
        run.framesUntil(run.canvas.mazeScene, 40);
        // Play begins only after the intro and the countdown, which together must fit in 200
        // frames.
        untilState(run, MazeScene.STATE_PLAY, 200);
        return run;
    }

    /** An empty board, the monsters out of play, the witch on cell (row, col) facing that way. */
    static MazeScene clearBoard(GameRun run, int row, int col, int facing) {
        MazeScene maze = run.canvas.mazeScene;
        // Zeroes every cell of the shared board and burns every monster so that none takes part.
        // The witch goes on the cell at 16 pixels per cell, e.g. (2, 2) becomes (32, 32).
        for (int r = 0; r < maze.rows; r++) {
            for (int c = 0; c < maze.cols; c++) {
                MazeScene.board[r][c] = 0;
            }
        }
        for (int n = 0; n < MazeScene.characterCount; n++) {
            maze.characters[n].state = Actor.STATE_BURNT;
        }
        maze.playerX = col * 16;
        maze.playerY = row * 16;
        maze.facing = facing;
        return maze;
    }

    /** Text is drawn white; no placeholder colour has all three channels this bright. */
    static int whitePixels(GameRun run, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 176; x++) {
                int rgb = run.pixel(x, y);
                // Keeps pixels whose red, green and blue channels each have both top bits set,
                // i.e. are at least 192.
                if ((rgb & 0xC0C0C0) == 0xC0C0C0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void newGameOpensTheCurtainShowsLevelOneTheStoryAndTheCountdown() throws Exception {
        GameRun run = GameRun.toMenu();
        run.choose(0);
        run.framesUntil(run.canvas.mazeScene, 40);
        MazeScene maze = run.canvas.mazeScene;
        assertEquals(0, maze.level);
        assertEquals(MazeScene.STATE_INTRO, maze.state);
        run.frame();
        // A pixel at (86, 95) matching the digit image's top-left pixel shows that the level
        // number is drawn.
        assertEquals("第 1 关", GameRun.pixelOf("/digits.png"), run.pixel(86, 95));
        // The intro runs 15 frames before the countdown starts.
        assertEquals(15, untilState(run, MazeScene.STATE_COUNTDOWN, 30));
        run.frame();
        assertTrue("story text", whitePixels(run, 6, 42) > 50);
        assertEquals("暂停", run.canvas.leftCommand.getLabel());
        // Frames run until the story is dismissed; after that the text band is blank and the
        // countdown shows 2.
        while (maze.introPending) {
            run.frame();
        }
        run.frame();
        assertEquals(0, whitePixels(run, 6, 42));
        assertEquals(2, maze.countdown);
        assertEquals(GameRun.pixelOf("/digits.png"), run.pixel(88, 155));
        untilState(run, MazeScene.STATE_PLAY, 40);
        assertEquals(Actor.STATE_WALK, maze.characters[0].state);
        int y = maze.playerY;
        run.frames(4);
        // Walking up at 2 pixels a frame, four frames move her 8 pixels with no key pressed.
        assertEquals("she walks by herself", y - 8, maze.playerY);
    }

    @Test
    public void selectTurnsEveryArrowAQuarterClockwiseAndNoOtherTile() throws Exception {
        GameRun run = playing(0);
        // Two tiles outside 1 to 4 are added so the check covers them. Select turns 1 to 2, 2 to
        // 3, 3 to 4 and 4 to 1, and leaves every other value unchanged.
        MazeScene.board[3][3] = 10;
        MazeScene.board[2][2] = 51;
        byte[][] before = new byte[5][];
        for (int r = 0; r < 5; r++) {
            before[r] = (byte[]) MazeScene.board[r].clone();
        }
        run.key(53);
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                int was = before[r][c];
                assertEquals(was >= 1 && was <= 4 ? was % 4 + 1 : was, MazeScene.board[r][c]);
            }
        }
    }

    @Test
    public void arrowsSetHerDirectionAndTheEdgesTurnHerBack() throws Exception {
        GameRun run = playing(0);
        // Facing right from (2, 2), after seven frames she has not yet reached the arrow at (2,
        // 3); the eighth frame reaches it and takes its direction.
        MazeScene maze = clearBoard(run, 2, 2, 1);
        MazeScene.board[2][3] = 3;
        run.frames(7);
        assertEquals(1, maze.facing);
        run.frame();
        assertEquals("arrow 3 points down", 2, maze.facing);
        // Sixteen more frames take her two cells down to row 4, y = 64, the last row of the
        // five-row board, where she turns up.
        run.frames(16);
        assertEquals(64, maze.playerY);
        assertEquals("bottom edge", 0, maze.facing);

        // In each edge case she starts one cell from the edge; eight frames reach the edge cell
        // and reverse her facing.
        clearBoard(run, 1, 3, 1);
        run.frames(8);
        assertEquals("right edge", 3, maze.facing);
        clearBoard(run, 1, 1, 3);
        run.frames(8);
        assertEquals("left edge", 1, maze.facing);
        clearBoard(run, 1, 1, 0);
        run.frames(8);
        assertEquals("top edge beside the door", 2, maze.facing);
    }

    @Test
    public void theKeyOpensTheTopDoorAndTheNextLevelIsStored() throws Exception {
        GameRun run = playing(0);
        // Walking up from (2, 2) she reaches the door cell; without the key she is turned back and
        // play continues.
        MazeScene maze = clearBoard(run, 2, 2, 0);
        run.frames(40);
        assertEquals("no key: turned back at the door", 2, maze.facing);
        assertEquals(MazeScene.STATE_PLAY, maze.state);

        clearBoard(run, 2, 2, 0);
        // Tile 7 one cell above is picked up after eight frames. Thirty-two more frames take her
        // through the door, and eight after that start level 1 and store it as the bytes 0, 0, 0,
        // 1.
        MazeScene.board[1][2] = 7;
        run.frames(8);
        assertTrue(maze.hasKey);
        run.frames(32);
        assertEquals(MazeScene.STATE_WIN, maze.state);
        run.frames(8);
        assertEquals(1, maze.level);
        assertEquals(MazeScene.STATE_INTRO, maze.state);
        assertArrayEquals(new byte[] { 0, 0, 0, 1 }, GameRun.record("GoGoGoLEVEL"));
    }

    /** The witch with the key one cell below the top door, walking up. */
    static void belowTheDoorWithTheKey(GameRun run) {
        // The door is in the top row at column cols / 2, e.g. column 2 of a five-column board or 4
        // of a nine-column one.
        MazeScene maze = clearBoard(run, 0, run.canvas.mazeScene.cols / 2, 0);
        maze.playerY = 16 - maze.boardY;
        maze.hasKey = true;
    }

    private static void leaveThroughTheDoor(GameRun run) {
        belowTheDoorWithTheKey(run);
        // At 2 pixels a frame, the remaining cell to the door must lead to the win state within
        // eight frames.
        untilState(run, MazeScene.STATE_WIN, 8);
    }

    @Test
    public void theBoardGrowsAtLevelsElevenAndTwentyOne() throws Exception {
        // Index 9 is still on the five-column board; leaving it starts index 10 on a 7 × 7 board.
        // Leaving index 19 starts a 9 × 9 board with five monsters.
        GameRun run = playing(9);
        MazeScene maze = run.canvas.mazeScene;
        assertEquals(5, maze.cols);
        leaveThroughTheDoor(run);
        untilState(run, MazeScene.STATE_INTRO, 8);
        assertEquals(10, maze.level);
        assertEquals(7, maze.cols);
        assertEquals(7, maze.rows);
        run = playing(19);
        maze = run.canvas.mazeScene;
        leaveThroughTheDoor(run);
        untilState(run, MazeScene.STATE_INTRO, 8);
        assertEquals(9, maze.cols);
        assertEquals(9, maze.rows);
        assertEquals(5, maze.characters.length);
    }

    /** Monster n in play, on the witch. */
    private static void onTheWitch(MazeScene maze, int n) {
        maze.characters[n].state = Actor.STATE_WALK;
        maze.characters[n].posX = maze.playerX;
        maze.characters[n].posY = maze.playerY;
    }

    /** The monsters in play far from the witch, who walks right onto the item at (2, 3). */
    private static MazeScene walkOnto(GameRun run, int item) {
        MazeScene maze = clearBoard(run, 2, 2, 1);
        MazeScene.board[2][3] = (byte) item;
        // The monsters walk down from the top row at x = 0, 64, 128 and so on, so none reaches her
        // in the eight frames she takes to step onto the item.
        for (int n = 0; n < maze.characters.length; n++) {
            maze.characters[n].state = Actor.STATE_WALK;
            maze.characters[n].posX = n * 64;
            maze.characters[n].posY = 0;
            maze.characters[n].direction = 2;
        }
        run.frames(8);
        return maze;
    }

    @Test
    public void gemsBurnOneMonsterOrFreezeThemAll() throws Exception {
        // On level 3 there are at least two monsters. Tile 52 burns only the first, while 61
        // freezes every one of them.
        GameRun run = playing(3);
        MazeScene maze = walkOnto(run, 52);
        assertEquals(Actor.STATE_BURNT, maze.characters[0].state);
        assertEquals("only one burns", Actor.STATE_WALK, maze.characters[1].state);

        maze = walkOnto(run, 61);
        assertEquals(Actor.STATE_FROZEN, maze.characters[0].state);
        assertEquals(Actor.STATE_FROZEN, maze.characters[1].state);
        // A frozen monster on her does not kill, but monster 1, set walking on her, does.
        maze.characters[0].posX = maze.playerX;
        maze.characters[0].posY = maze.playerY;
        run.frame();
        assertEquals("a frozen monster is harmless", MazeScene.STATE_PLAY, maze.state);

        onTheWitch(maze, 1);
        run.frame();
        assertEquals("a monster kills on contact", MazeScene.STATE_DIE, maze.state);
    }

    /** The witch walks right from (2, 2) over the item at (2, 3) to a trap at (2, 4), opening as she comes. */
    private static byte overTheTrap(int item) throws Exception {
        // With trapTimer at 100 the trap at (2, 4) is open when she arrives after 16 frames; the
        // item at (2, 3) is picked up first, and 0 means no item.
        GameRun run = playing(0);
        MazeScene maze = clearBoard(run, 2, 2, 1);
        MazeScene.board[2][3] = (byte) item;
        MazeScene.board[2][4] = 10;
        maze.trapTimer = 100;
        run.frames(16);
        return maze.state;
    }

    @Test
    public void anOpenTrapKillsUnlessAGreyGemClosedItOrTheFeatherGuards() throws Exception {
        assertEquals(MazeScene.STATE_DIE, overTheTrap(0));
        // With no item she dies on the open trap; after collecting 91 or 81 she crosses it alive.
        assertEquals(MazeScene.STATE_PLAY, overTheTrap(91));
        assertEquals(MazeScene.STATE_PLAY, overTheTrap(81));

        GameRun run = playing(0);
        // After item 81, a walking monster on her does not kill. Setting starTimer to 100 and
        // running one frame leaves both trapLethal and enemiesLethal set.
        MazeScene maze = walkOnto(run, 81);
        onTheWitch(maze, 0);
        run.frame();
        assertEquals("the star guards from monsters", MazeScene.STATE_PLAY, maze.state);
        maze.starTimer = 100;
        run.frame();
        assertTrue(maze.trapLethal && maze.enemiesLethal);
    }

    @Test
    public void theTimerCountsTenFramesAUnitWithExtraRoundsOnLaterTiers() throws Exception {
        GameRun run = playing(0);
        MazeScene maze = clearBoard(run, 2, 2, 1);
        // Ten frames take one unit off timeLeft, so from 1 the next ten frames end the game.
        int left = maze.timeLeft;
        run.frames(10);
        assertEquals(left - 1, maze.timeLeft);
        maze.timeLeft = 1;
        run.frames(10);
        assertEquals("time out", MazeScene.STATE_OVER, maze.state);

        // From level 10 the scene starts at stage 1; running out there drops to stage 0 with 60
        // units instead of ending. Level 20 also starts at stage 1 with 60 units.
        run = playing(10);
        maze = clearBoard(run, 2, 2, 1);
        assertEquals(1, maze.stage);
        maze.timeLeft = 1;
        run.frames(10);
        assertEquals(MazeScene.STATE_PLAY, maze.state);
        assertEquals(0, maze.stage);
        assertEquals(60, maze.timeLeft);

        run = playing(20);
        maze = clearBoard(run, 2, 2, 1);
        run.frame();
        assertEquals(1, maze.stage);
        assertEquals(60, maze.timeLeft);
    }

    @Test
    public void pauseHoldsThePlayAndExitGoesToTheMenu() throws Exception {
        GameRun run = playing(0);
        MazeScene maze = clearBoard(run, 2, 2, 1);
        // The left soft key pauses: after 20 frames she is still at x = 32. The right key resumes,
        // and one frame moves her 2 pixels.
        run.softKey(false);
        assertEquals(MazeScene.STATE_PAUSE, maze.state);
        run.frames(20);
        assertEquals("继续", run.canvas.rightCommand.getLabel());
        assertEquals(32, maze.playerX);
        run.softKey(true);
        assertEquals(MazeScene.STATE_PLAY, maze.state);
        run.frame();
        assertEquals(34, maze.playerX);

        // Calling stopTimer after showNotify keeps the game advancing only on the test's frames.
        run.canvas.hideNotify();
        run.canvas.showNotify();
        run.canvas.stopTimer();
        assertEquals("an interruption leaves play paused", MazeScene.STATE_PAUSE, maze.state);
        // In pause the left key leaves for the menu; selecting its first item returns to the same
        // maze, still playing, with her still at x = 34.
        run.softKey(false);
        run.framesUntil(run.canvas.menu, 10);
        run.frame();
        assertEquals(MainMenuScreen.STATE_MENU, run.canvas.menu.state);
        run.key(GameCanvas.KEY_SELECT);
        run.framesUntil(maze, 40);
        assertEquals("继续游戏 resumes the paused game", MazeScene.STATE_PLAY, maze.state);
        assertEquals(34, maze.playerX);
    }

    static GameRun dieAt(GameRun run, int level) {
        return die(playing(run, level));
    }

    /** A monster in play on the witch. */
    static GameRun die(GameRun run) {
        MazeScene maze = clearBoard(run, 2, 2, 1);
        // Monster 0 placed on her kills her in a single frame.
        onTheWitch(maze, 0);
        run.frame();
        assertEquals(MazeScene.STATE_DIE, maze.state);
        return run;
    }

    @Test
    public void gameOverShowsTheDeathAndTheEndThenTheRankingOrNameEntry() throws Exception {
        // Dying on level 0 reaches game over in 31 frames. A score of 0 does not rank, so the
        // ranking opens; dying on level 2 scores 2 and opens name entry on the new emulator's
        // empty store.
        GameRun run = dieAt(GameRun.toMenu(), 0);
        assertEquals(31, untilState(run, MazeScene.STATE_OVER, 40));
        run.frame();
        // The band from y = 70 to 100 holds the white game-over text.
        assertTrue("游戏结束", whitePixels(run, 70, 100) > 20);
        run.framesUntil(run.canvas.highScoreScreen, 25);
        assertEquals("score 0 is no better than the fifth place", 0, run.canvas.highScoreScreen.state);

        run = dieAt(GameRun.toMenu(), 2);
        run.framesUntil(run.canvas.highScoreScreen, 60);
        assertEquals(2, run.canvas.highScoreScreen.newScore);
        assertEquals("name entry", 1, run.canvas.highScoreScreen.state);
    }

    @Test
    public void leavingTheCrystalLevelEndsInTheRankingWithScore31() throws Exception {
        // The door on index 29 leads to index 30, which has no monsters and whose timer does not
        // run. Leaving it scores 31, and the left soft key puts that score in first place while
        // the stored level stays 30.
        GameRun run = playing(29);
        leaveThroughTheDoor(run);
        untilState(run, MazeScene.STATE_PLAY, 120);
        MazeScene maze = run.canvas.mazeScene;
        assertEquals(30, maze.level);
        assertEquals(0, maze.characters.length);
        int left = maze.timeLeft;
        run.frames(30);
        assertEquals("no timer", left, maze.timeLeft);
        leaveThroughTheDoor(run);
        run.framesUntil(run.canvas.highScoreScreen, 30);
        HighScore ranking = run.canvas.highScoreScreen;
        assertEquals(31, ranking.newScore);
        run.softKey(false);
        assertEquals(0, ranking.state);
        assertEquals(31, ranking.scores[0]);
        assertArrayEquals(new byte[] { 0, 0, 0, 30 }, GameRun.record("GoGoGoLEVEL"));
        assertFalse(run.canvas.currentScreen == maze);
        assertSame(ranking, run.canvas.currentScreen);
    }
}
