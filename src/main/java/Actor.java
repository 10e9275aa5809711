/**
 * Board character run by a state machine: stepForward moves it and update draws it for its current
 * state.
 */
public class Actor {
	static final int STATE_START = 1;
	static final int STATE_WALK = 2;
	static final int STATE_DEAD = 3;
	static final int STATE_FROZEN = 4;
	static final int STATE_BURNT = 5;
	static final int STATE_CLASH = 6;
	public int state; // Current state of the character
	public int posX; // X-coordinate of the character
	public int posY; // Y-coordinate of the character
	public int startRow;
	public int startCol;
	
	int direction; // 0 = up, 1 = right, 2 = down, 3 = left
	int speed; // Movement speed of the character
	int level; // Current game level (selects the board size)

	int turnFlag;
	int flashCount; // Animation frame counter
	GameCanvas canvas; // Reference to the game canvas

	static final byte TILE_SIZE = 16; // Size of a single grid tile
	int cols, rows; // Board dimensions
	static final byte MODE_NORMAL = 0;
	static final byte MODE_PLAIN = 0;
	int offsetX, offsetY; // Drawing offset of the board

	// Sprite elements
	private Sprite npcSprite = null;
	private Sprite fireSprite = null;
	private Sprite bitSprite = null;

	int tileRow, tileCol; // Current tile position
	int pulseCount, frame; // Animation/pulse tracking

	int frozenCount; // Frozen state counter
	int burnCount;

	/**
	 * Initialize this object's variables/data and start its state machine
	 */
	public void setup(int x, int y, int dir, GameCanvas can, Sprite npc, Sprite fire, Sprite bit, int spd,
			int lvl) {
		canvas = can;
		level = lvl;

		npcSprite = npc;
		fireSprite = fire;
		bitSprite = bit;

		state = STATE_START; // Set initial state

		posX = x;
		posY = y;
		direction = dir;
		pulseCount = 0;
		frame = 0;
		frozenCount = 0;
		burnCount = 0;
		turnFlag = 0;

		speed = spd;

		// Set up board layout based on level
		if (level < 10) {
			// Every size gives the same drawn extent: 5*16+2*48 = 7*16+2*32 = 9*16+2*16 = 176
			// pixels. Level 30 or above leaves cols, rows and offsets unchanged.
			cols = 5;
			rows = 5;
			offsetX = 48;
			offsetY = 48;
		} else if (level < 20) {
			cols = 7;
			rows = 7;
			offsetX = 32;
			offsetY = 32;
		} else if (level < 30) {
			cols = 9;
			rows = 9;
			offsetX = 16;
			offsetY = 16;
		}
	}

	/**
	 * Only STATE_WALK moves. frame alternates 0 and 1 on each step for the two-frame walk.
	 */
	public void stepForward() {

		switch (state) {

		case STATE_WALK:
			frame = frame == 0 ? 1 : 0;
			moveOnGrid();
			break;

		} // closes my state machine 'switch'
	} // Method stepForward()

	/**
	 * STATE_FROZEN goes back to walking after 100 updates and STATE_CLASH after 9. STATE_DEAD and
	 * STATE_BURNT only stop drawing after 6 updates and stay in their state.
	 */
	public void update() {

		// running my state machine
		switch (state) {
		case STATE_START:
			drawWalk();
			break;

		case STATE_WALK:
			drawWalk();
			break;

		case STATE_DEAD:
			pulseCount++;
			if (pulseCount < 6) {
				drawDeath();
			}
			break;

		case STATE_FROZEN:
			frozenCount++;
			if (frozenCount < 100) {
				drawFrozen();
			} else {
				state = STATE_WALK;
				frozenCount = 0;
			}
			break;

		case STATE_BURNT:
			burnCount++;
			if (burnCount < 6) {
				drawBurn();
			}
			break;
		case STATE_CLASH:
			flashCount++;
			if (flashCount < 9) {
				drawClash();
			} else {
				state = STATE_WALK;
				flashCount = 0;
			}
			break;
		} // closes my update state machine 'switch'
	} // Method update()

	public void onPause() {
	}

	// drawing the character in its current direction and frame
	private void drawWalk() {
		// Each direction has two 20-pixel frames, so direction 2 with frame 1 reads from x =
		// (2*2+1)*20 = 100. Only this sprite is shifted by -2 and -4.
		canvas.drawSprite(posX + 0 + offsetX - 2, posY + 0 + offsetY - 4, 20, 20, ((direction * 2) + frame) * 20, 0,
				npcSprite);
	} // Method drawWalk()

	private void drawClash() {
		// alternate between the frames of the flash animation
		if (flashCount < 9) {
			// Even counts draw the 22-wide frame at x 0, odd counts the 24-wide frame at x 23.
			if (flashCount % 2 < 1) {
				canvas.drawSprite(posX + 0 + offsetX, posY + 0 + offsetY, 22, 24, 0, 0, bitSprite);
			} else if (flashCount % 2 < 2) {
				canvas.drawSprite(posX + 0 + offsetX, posY + 0 + offsetY, 24, 24, 23, 0, bitSprite);
			} else if (flashCount % 2 < 3) {
				canvas.drawSprite(posX + 0 + offsetX, posY + 0 + offsetY, 25, 24, 47, 0, bitSprite);
			}
		}
	} // Method drawClash()

	private void drawDeath() {
		// 2-frame pulse animation
		if (pulseCount < 3) {
			canvas.drawSprite(posX + 0 + offsetX, posY + 0 + offsetY, 20, 20, 180, 0, npcSprite);
		} else {
			canvas.drawSprite(posX + 0 + offsetX, posY + 0 + offsetY, 20, 20, 200, 0, npcSprite);
		}
	} // Method drawDeath()

	private void drawBurn() {
		if (burnCount < 3) {
			canvas.drawSprite(posX + 0 + offsetX, posY + 0 + offsetY, 20, 20, 0, 0, fireSprite);
		} else {
			canvas.drawSprite(posX + 0 + offsetX, posY + 0 + offsetY, 20, 20, 20, 0, fireSprite);
		}
	} // Method drawBurn()

	private void drawFrozen() {
		canvas.drawSprite(posX + 0 + offsetX, posY + 0 + offsetY, 20, 20, 160, 0, npcSprite);
	} // Method drawFrozen()

	private void moveOnGrid() {
		/*
		 * Moves one step in the current direction. On reaching a tile boundary,
		 * follows the board's direction marker or picks a random direction
		 * that does not leave the board.
		 */

		boolean bChoice = false; // lets me know if we're at an intersection

		switch (direction) {
		case 0: // Facing UP
			posY -= speed; // y-value DECREASES for UP!
			// A boundary counts only when the coordinate lands exactly on a multiple of 16.
			// Starting aligned with speed 4, that happens every 4 steps.
			if (posY % TILE_SIZE == 0) {
				bChoice = true;
			}
			break;
		case 1: // Facing RIGHT
			posX += speed;
			if (posX % TILE_SIZE == 0) {
				bChoice = true;
			}
			break;
		case 2: // Facing DOWN
			posY += speed; // y-value INCREASES for DOWN!
			if (posY % TILE_SIZE == 0) {
				bChoice = true;
			}
			break;
		case 3: // Facing LEFT
			posX -= speed;
			if (posX % TILE_SIZE == 0) {
				bChoice = true;
			}
			break;
		}

		// if we've reached an intersection....
		if (bChoice) {
			// this is the tile in which we've arrived
			tileRow = posY / TILE_SIZE;
			tileCol = posX / TILE_SIZE;

			// a tile value of 1..4 is a direction marker; anything else means a
			// random direction is chosen
			if (MazeScene.board[tileRow][tileCol] > 0 && MazeScene.board[tileRow][tileCol] < 5) {
				// Markers 1 to 4 become directions 0 to 3. A marker that points off the board is
				// reversed.
				direction = MazeScene.board[tileRow][tileCol] - 1;
				switch (direction) {
				case 0: // Facing UP
					if (tileRow == 0) {
						direction = 2;
					}
					break;
				case 1: // Facing RIGHT
					if (tileCol == cols - 1) {
						direction = 3;
					}
					break;
				case 2: // Facing DOWN
					if (tileRow == rows - 1) {
						direction = 0;
					}
					break;
				case 3: // Facing LEFT
					if (tileCol == 0) {
						direction = 1;
					}
					break;
				}
			} // closes the 'if' statement taking care of using a directional
				// marker found on the board
			else {
				// make up to 100,000 attempts
				for (int nTries = 0; nTries < 100000; nTries++) {

					// Pick a random direction from 0 to 3
					direction = canvas.randomInt(0, 3);

					// Make sure this is a valid direction from where we are at
					// the moment...
					switch (direction) {
					// The search returns on the first direction that stays on the board. If every
					// try fails, the last direction drawn is kept.
					case 0: // Facing UP
						if (tileRow != 0) {
							// we found a valid direction, so bounce out of the method
							return;
						}
						break;
					case 1: // Facing RIGHT
						if (tileCol != cols - 1) {
							// we found a valid direction, so bounce out of the method
							return;
						}
						break;
					case 2: // Facing DOWN
						if (tileRow != rows - 1) {
							// we found a valid direction, so bounce out of the method
							return;
						}
						break;
					case 3: // Facing LEFT
						if (tileCol != 0) {
							// we found a valid direction, so bounce out of the method
							return;
						}
						break;
					default:
						return;
					}

				} // closes 'for' loop for making up to 100,000 attempts
			} // closes 'else' used to assign a random direction to a board
				// tile with no marking
		} // closes the 'if' statement taking care of when we've arrived on a tile
	} // Method moveOnGrid()
}
