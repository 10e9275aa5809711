/**
 * Moves and draws one actor on a square tile grid whose size depends on the level. setup must run
 * first, because it stores the canvas and sprites and sets the grid size and margins. stepForward
 * moves the actor only while it is walking, and each time the moved coordinate lands on a tile
 * boundary it picks a new direction. That choice comes from an arrow in the shared static
 * PlayScreen.board, or else at random, and it is kept inside the grid. update draws the frame for
 * the current state and counts the timed states down, returning frozen and clash to walking.
 */
public class TileActor {

    /**
     * Only STATE_WALK moves in stepForward. FROZEN and CLASH fall back to WALK when their counts run
     * out, while DEAD and BURNT stop drawing but keep their state.
     */
    static final int STATE_START = 1;
    static final int STATE_WALK = STATE_START + 1; 
    static final int STATE_DEAD = STATE_START + 2; 
    static final int STATE_FROZEN = STATE_START + 3; 
    static final int STATE_BURNT = STATE_START + 4; 
    static final int STATE_CLASH = STATE_START + 5; 
    public int state;
    /**
     * Pixel position relative to the grid's top-left corner; offsetX and offsetY are added only
     * when drawing.
     */
    public int posX;
    public int posY;
    public int startRow;
    public int startCol;
    /**
     * 0 moves up, 1 right, 2 down and 3 left, as moveStep applies it; it also selects the pair of
     * walking frames.
     */
    int direction;
    int stepSize;
    int level;
    int phase;
    int frame;
    
    GameCanvas canvas;
    /**
     * Tile edge in pixels; positions are divided by it to get the board row and column.
     */
    static final byte TILE_SIZE = 16;
    int cols;
    int rows;
    static final byte DIR_NONE = 0;
    static final byte DIR_STILL = DIR_NONE;
    int offsetX;
    int offsetY;
    
    private Sprite npcSprite = null;
    private Sprite fireSprite = null;
    private Sprite bitSprite = null;
    int tileRow;
    int tileCol;
    /**
     * Tick counters for the death, frozen and burn animations; setup zeroes them.
     */
    int pulseCount;
    int flip;
    int frozenCount;
    int burnCount;
    
    public TileActor() {
    }

    public void setup(int x, int y, int dir, GameCanvas gameCanvas, Sprite npc, Sprite fire, Sprite bit, int size, int gameLevel) {
        canvas = gameCanvas;
        level = gameLevel;
        npcSprite = npc;
        fireSprite = fire;
        bitSprite = bit;

        state = TileActor.STATE_START;
        posX = x;
        posY = y;
        direction = dir;
        pulseCount = 0;
        flip = 0;
        frozenCount = 0;
        burnCount = 0;
        phase = 0;
        stepSize = size;

        // The margin shrinks by 16 for every two extra tiles, so the grid plus both margins stays
        // 176 pixels: 48*2+5*16, 32*2+7*16 and 16*2+9*16.
        if (level < 10) {
            rows = 5;
            cols = rows;
            offsetY = 48;
            offsetX = 48;
        } else if (level < 20) {
            rows = 7;
            cols = rows;
            offsetY = 32;
            offsetX = 32;
        } else if (level < 30) {
            rows = 9;
            cols = rows;
            offsetY = 16;
            offsetX = 16;
        }
    }

    public void stepForward() {
        switch (state) {
            case STATE_WALK: {
                // Each call swaps the walking frame and advances one step.
                flip = (flip != 0 ? 0 : 1);
                moveStep();
                break;
            }
            case STATE_DEAD: {
                break;
            }
            case STATE_FROZEN:
            case STATE_BURNT:
            case STATE_CLASH:
            default: {
                break;
            }
        }
    }

    /**
     * Draws according to state and advances the timed states by one tick per call.
     */
    public void update() {
        switch (state) {
            case STATE_DEAD: {
                // pulseCount is not reset here, so frames are drawn only for steps 1 to 5.
                pulseCount++;
                if (pulseCount < 6) {
                    drawDeath();
                }
                break;
            }
            case STATE_FROZEN: {
                // Counts 1 to 99 draw; the 100th call returns to walking without drawing and
                // resets the count.
                frozenCount++;
                if (frozenCount < 100) {
                    drawFrozen();
                } else {
                    state = STATE_WALK;
                    frozenCount = 0;
                }
                break;
            }
            case STATE_BURNT: {
                // Only counts 1 to 5 draw; after that the actor stays burnt and is no longer
                // drawn.
                burnCount++;
                if (burnCount < 6) {
                    drawBurn();
                }
                break;
            }
            case STATE_CLASH: {
                // Frames 1 to 8 draw; the 9th call returns to walking and resets frame.
                frame++;
                if (frame < 9) {
                    drawClash();
                } else {
                    state = STATE_WALK;
                    frame = 0;
                }
                break;
            }
            case STATE_WALK: {
                drawWalk();
                break;
            }
            case STATE_START: {
                drawWalk();
                break;
            }
        }
    }

    public void reset() {
    }

    private void drawWalk() {
        // Walking frames are 20 pixels wide, two per direction: direction 3 with flip 1 picks
        // frame 7 at source x 140. The sprite is drawn 2 pixels left of and 4 pixels above the
        // tile origin.
        canvas.drawSprite(posX + offsetX - 2, posY + offsetY - 4, 20, 20, 20 * (direction * 2 + flip), 0, npcSprite);
    }

    private void drawClash() {
        if (frame < 9) {
            // Even frames show the cell at x 0 and odd frames the cell at x 23.
            if (frame % 2 < 1) {
                canvas.drawSprite(posX + offsetX, posY + offsetY, 22, 24, 0, 0, bitSprite);
            } else if (frame % 2 < 2) {
                canvas.drawSprite(posX + offsetX, posY + offsetY, 24, 24, 23, 0, bitSprite);
            } else if (frame % 2 < 3) {
                canvas.drawSprite(posX + offsetX, posY + offsetY, 25, 24, 47, 0, bitSprite);
            }
        }
    }

    private void drawDeath() {
        // Counts 1 and 2 show the cell at x 180, counts 3 to 5 the cell at x 200, which follow the
        // frozen cell at x 160 in the same strip.
        if (pulseCount < 3) {
            canvas.drawSprite(posX + offsetX, posY + offsetY, 20, 20, 180, 0, npcSprite);
        } else {
            canvas.drawSprite(posX + offsetX, posY + offsetY, 20, 20, 200, 0, npcSprite);
        }
    }

    private void drawBurn() {
        // Counts 1 and 2 show the first fire cell and counts 3 to 5 the second.
        if (burnCount < 3) {
            canvas.drawSprite(posX + offsetX, posY + offsetY, 20, 20, 0, 0, fireSprite);
        } else {
            canvas.drawSprite(posX + offsetX, posY + offsetY, 20, 20, 20, 0, fireSprite);
        }
    }

    private void drawFrozen() {
        canvas.drawSprite(posX + offsetX, posY + offsetY, 20, 20, 160, 0, npcSprite);
    }

    /**
     * Moves one step, and a new direction is chosen only when the moved coordinate lands on a tile
     * boundary.
     */
    private void moveStep() {
        int atTile = 0;

        switch (direction) {
            case 0:
                posY -= stepSize;
                // Turns are decided only when the moved coordinate lands exactly on a multiple of
                // 16. With stepSize 4 that happens every 4 steps.
                if (posY % TILE_SIZE == 0) {
                    atTile = 1;
                }
                break;
            case 1:
                posX += stepSize;
                if (posX % TILE_SIZE == 0) {
                    atTile = 1;
                }
                break;
            case 2:
                posY += stepSize;
                if (posY % TILE_SIZE == 0) {
                    atTile = 1;
                }
                break;
            case 3:
                posX -= stepSize;
                if (posX % TILE_SIZE == 0) {
                    atTile = 1;
                }
                break;
        }

        if (atTile != 0) {
            // posX 48 and posY 32 give column 3 and row 2.
            tileRow = posY / TILE_SIZE;
            tileCol = posX / TILE_SIZE;

            // Board values 1 to 4 are arrows, and value v sets direction v-1; if that points out
            // of the grid at an edge, the actor turns around instead.
            if (PlayScreen.board[tileRow][tileCol] > 0 && PlayScreen.board[tileRow][tileCol] < 5) {
                direction = PlayScreen.board[tileRow][tileCol] - 1;
                int i = direction;

                switch (i) {
                    case 0:
                        if (tileRow == 0) { // 如果在顶部
                            direction = 2;  // 转向下
                        }
                        return;
                    case 1:
                        if (tileCol == cols - 1) { // 如果在右侧
                            direction = 3;         // 转向左
                        }
                        return;
                    case 2:
                        if (tileRow == rows - 1) { // 如果在底部
                            direction = 0;         // 转向上
                        }
                        return;
                    case 3:
                        if (tileCol == 0) {       // 如果在左侧
                            direction = 1;        // 转向右
                        }
                        return;
                    default:
                        return;
                }
            }

            // With no arrow on the tile, a random direction is picked and redrawn only when it
            // faces out of the grid at this edge; break leaves the switch but not the loop, so the
            // loop tries again.
            for (int i = 0; i < 100000; i++) {
                direction = canvas.randomRange(0, 3);

                switch (direction) {
                    case 0:
                        if (tileRow == 0) {
                            break;
                        } else {
                            return;
                        }
                    case 1:
                        if (tileCol == cols - 1) {
                            break;
                        } else {
                            return;
                        }
                    case 2:
                        if (tileRow == rows - 1) {
                            break;
                        } else {
                            return;
                        }
                    case 3:
                        if (tileCol == 0) {
                            break;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            }
        }
    }
}
