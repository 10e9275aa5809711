/*
 * Walks a game run from the menu into training twice, checking that hint pages hold the player
 * still and use up select, and that play has no monsters and no timer. Reaching the door returns
 * to the menu; afterwards the normal game must have a monster and a running timer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {

    @Test
    public void hintPagesThenPlayWithoutMonstersOrTimerThenTheMenuAgainAndAgain() throws Exception {
        GameRun run = GameRun.toMenu();
        MazeScene maze = run.canvas.mazeScene;
        run.choose(1);
        for (int round = 0; round < 2; round++) {
            run.framesUntil(maze, 40);
            // The maze scene must be shown first; only then is waiting for the play state
            // meaningful.
            PlayTest.untilState(run, MazeScene.STATE_PLAY, 40);
            assertEquals(0, maze.level);
            assertEquals("no monsters", 0, maze.characters.length);
            int y = maze.playerY;
            int time = maze.timeLeft;
            // Each of the seven hint pages takes one select press, so the arrow under select stays
            // unchanged until all are gone.
            for (int page = 1; page <= 7; page++) {
                run.frames(3);
                assertEquals("she stands on page " + page, y, maze.playerY);
                assertTrue("hint lines", PlayTest.whitePixels(run, 125, 162) > 20);
                int arrow = MazeScene.board[0][0];
                run.key(GameCanvas.KEY_SELECT);
                assertEquals("select turns pages, not arrows", arrow, MazeScene.board[0][0]);
            }
            run.frames(4);
            assertEquals("she walks", y - 8, maze.playerY);
            assertEquals(0, PlayTest.whitePixels(run, 125, 162));
            int arrow = MazeScene.board[0][0];
            run.key(GameCanvas.KEY_SELECT);
            // With hints gone, select rotates the arrow through 1 to 4, e.g. 4 becomes 1.
            assertEquals(arrow % 4 + 1, MazeScene.board[0][0]);
            run.frames(20);
            assertEquals("no timer", time, maze.timeLeft);

            PlayTest.belowTheDoorWithTheKey(run);
            run.frames(8);
            run.framesUntil(run.canvas.menu, 10);
            run.frame();
            assertEquals(MainMenuScreen.STATE_MENU, run.canvas.menu.state);
            run.key(GameCanvas.KEY_UP);
            // Only the first round picks training again; after the second, the cursor stays one
            // up, and the next up and select start the monster game.
            if (round == 0) {
                run.key(GameCanvas.KEY_SELECT);
            }
        }
        run.key(GameCanvas.KEY_UP);
        run.key(GameCanvas.KEY_SELECT);
        run.framesUntil(maze, 40);
        PlayTest.untilState(run, MazeScene.STATE_PLAY, 200);
        assertEquals("游戏开始 after training has a monster", 1, maze.characters.length);
        int time = maze.timeLeft;
        run.frames(10);
        // Ten frames take one unit off the timer.
        assertEquals(time - 1, maze.timeLeft);
    }
}
