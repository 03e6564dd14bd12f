/*
 * Moves and animates the player from key state, gravity and tile collisions, and scores whatever
 * the player touches. The GameView owner calls handleInput with the pressed keys, updatePhysics
 * for jumps, falls and landings, and checkHits for flies and hornets. All three share the state
 * field (0 idle, 1 walk, 2 jump, 3 fall, 4 air jump, 5 hit) and the landed flag. Sideways moves go
 * through scrollScreen, which either shifts the sprite or asks the GameView to scroll the view.
 * The collision rectangle is swapped between a small feet box for map contact and a full-height
 * box for head bumps and pickups.
 */
package mimebex.LostTommy;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class PlayerSprite extends Sprite {

	/**
	 * The value 5 is set when a bee hits; GameView does not call handleInput while it holds, and
	 * only a fall or the end of the life-lost popup changes it.
	 */
	int state; // 0 = idle 1 = walking left/right 2 = jumping 3 = falling 4 =
				// air jump 5 = hit

	private int animStep;

	/**
	 * Index into jumpHeights while state is 2; reaching the table length ends the jump and starts
	 * the fall.
	 */
	private int jumpStep;
	/**
	 * Each image index appears twice, so every walk image stays for two nextFrame calls.
	 */
	public static int[] walkFrames = { 0, 0, 1, 1, 2, 2, 3, 3 };
	private static int[] jumpFrames = { 5 };
	private static int[] airJumpFrames = { 7, 8, 9, 10 };
	private static int[] fallFrames = { 6 };
	public static int[] idleFrames = { 15 };
	private static int[] restFrames = { 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
			15, 15, 15, 15, 15, 13, 13, 14, 14, 14, 14, 13, 13, 14, 14, 14, 15,
			15, 15, 15, 15, 15,

			15, 15, 16, 16, 17, 17, 16, 16, 17, 17, 16, 16, 17, 17, 16, 16, 17,
			17 };
	private static int[] hitFrames = { 11, 12, 0 };
	public static int[] deathFrames = { 18, 18, 18, 18, 18, 18, 18, 18 };
	/**
	 * Downward speed in pixels per tick while falling; it grows by gravity and updatePhysics caps
	 * it at 15.
	 */
	private int fallSpeed = 0;
	private int gravity = 3;
	/**
	 * Cleared only when a normal jump starts, and set on landing or when an air jump begins, so an
	 * air jump can follow only a normal jump and never a walk off a ledge.
	 */
	boolean landed = false;
	/**
	 * Set by checkHits on a catch; the next updatePhysics tick that finds the sprite on the map
	 * restores the walk sequence and clears it.
	 */
	private boolean hitPending = false;
	/**
	 * Where the bonus display goes: the caught fly's position, 40 pixels higher.
	 */
	int hitX, hitY;
	private GameView game;

	boolean facingRight = true;
	/**
	 * Upward pixels per physics tick of a normal jump, so a full jump rises 30+25+15+10+5 = 85
	 * pixels over six ticks.
	 */
	private int[] jumpHeights = { 30, 25, 15, 10, 5, 0 };
	private int[] scrollSteps = { 3, 5, 6, 8, 10, 12 };
	/**
	 * Same for the air jump, which rises 95 pixels in total.
	 */
	private int[] airJumpHeights = { 40, 25, 15, 10, 5, 0 };
	private int airJumpStep;

	public PlayerSprite(GameView gameView, Image img, int width, int height) {
		super(img, width, height);

		game = gameView;

		// The second call replaces this one, so the reference pixel ends up at the centre of the
		// frame.
		defineReferencePixel(width / 2, height - 15);
		defineReferencePixel(width / 2, height / 2);
		// Feet box: 12 by 6 pixels at offset (15, 42) in the frame; map contact in updatePhysics
		// is tested with it.
		defineCollisionRectangle(15, 42, 12, 6);
		state = 1;

		setFrameSequence(walkFrames);
		setFrame(0);
		setRefPixelPosition(170, 130);
	}

	/**
	 * Shared walk step for both arrow keys: animate (the fall sequence has one image, so frame 0
	 * is pinned instead), advance animStep, then try the sideways move.
	 */
	private void advanceWalk(boolean left) {
		if (state != 3) {
			nextFrame();
		} else {
			setFrame(0);
		}

		// animStep rises by two and wraps after 4, so from 0 it takes 2, 4, 0, giving moves of 6,
		// 10 and 3 pixels from scrollSteps.
		animStep++;
		if (animStep < scrollSteps.length - 1)
			animStep++;
		else
			animStep = 0;
		scrollScreen(left);
	}

	public final void handleInput(int keyState) {

		if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
			if (state == 0) {
				state = 1;
				setFrameSequence(walkFrames);
			}
			// A press against the current facing only turns the sprite and resets the step;
			// movement starts on the next call.
			if (facingRight) {
				facingRight = false;
				setTransform(TRANS_MIRROR);
				setFrame(0);
				animStep = 0;
				return;
			}

			advanceWalk(true);
			return;
		}

		if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
			if (state == 0) {
				state = 1;
				setFrameSequence(walkFrames);
			}
			if (!facingRight) {
				facingRight = true;
				setTransform(TRANS_NONE);
				animStep = 0;
				setFrame(0);
				return;
			}
			advanceWalk(false);
			return;
		}

		if ((keyState & GameCanvas.UP_PRESSED) != 0) {
			// A normal jump can start only from walk or idle. The air jump needs the falling
			// state, no landing since the last jump, and game.jumpRequested; it sets landed so it
			// can happen only once per fall.
			if ((state != 3)) {
				if (state != 2 && state != 4) {
					state = 2;
					setFrameSequence(jumpFrames);
					setFrame(0);
					jumpStep = 0;
					landed = false;
					game.alreadyPressed = true;
					game.sound.play(2);
					animStep = 0;
				}

			} else if (state != 2 && !landed) {
				if (state != 4 && game.jumpRequested) {
					state = 4;
					setFrameSequence(airJumpFrames);
					setFrame(0);
					airJumpStep = 0;

					landed = true;
					game.jumpRequested = false;
					game.sound.play(2);
					animStep = 0;
				}

			}
			// Up also moves the player one step the way they face, whether or not a jump started,
			// using the current animStep (0 right after a jump start, so 3 pixels).
			if (facingRight) {
				scrollScreen(false);

			} else {
				scrollScreen(true);

			}

			return;
		}

		// With no direction key held, states 3, 4 and 5 keep their motion; any other state first
		// becomes idle with the rest sequence and plays it on later calls.
		if ((state != 3 && state != 4 && state != 5)) {
			if (state == 0 || state == 5) {
				if (game.lifeBonusSprite != null
						&& game.lifeBonusSprite.isVisible()) {
					nextFrame();

					// getFrame gives the index in the current sequence, so this fires at the third
					// entry, which in the hit sequence is its last, and hands over to the rest
					// animation.
					if (getFrame() == hitFrames.length - 1) {
						setFrameSequence(restFrames);
					}
				} else {
					if (getFrame() == hitFrames.length - 1) {

						setFrameSequence(restFrames);
					}

					nextFrame();
				}
			} else {
				state = 0;
				setFrameSequence(restFrames);
			}
		}
	}

	/**
	 * Runs one physics tick in this order: jump or air-jump rise, ground contact, gravity with
	 * fall-out detection, head-bump test, then the per-level ledge nudge.
	 */
	public final void updatePhysics() {
		try {

			// apply jump effect
			if (state == 2) {

				if (facingRight) {

					// A normal jump drifts 1 pixel per tick the way the player faces while rising
					// by the current table entry; an air jump drifts 2.
					setRefPixelPosition(getRefPixelX() + 1, getRefPixelY()
							- jumpHeights[jumpStep]);
				} else {

					setRefPixelPosition(getRefPixelX() - 1, getRefPixelY()
							- jumpHeights[jumpStep]);
				}

				jumpStep++;
				if (jumpStep >= jumpHeights.length) {
					state = 3;
					fallSpeed = 0;
					setFrameSequence(fallFrames);
					setFrame(0);
				}
				// The reference pixel sits at half the height, so this holds the top edge at y 0.
				if (getY() < (getHeight() / 2)) {
					setRefPixelPosition(getRefPixelX(), (getHeight() / 2));
				}

			} else if (state == 4) {

				nextFrame();

				if (facingRight) {
					setRefPixelPosition(getRefPixelX() + 2, getRefPixelY()
							- airJumpHeights[airJumpStep]);
				} else {
					setRefPixelPosition(getRefPixelX() - 2, getRefPixelY()
							- airJumpHeights[airJumpStep]);
				}

				airJumpStep++;
				if (airJumpStep >= airJumpHeights.length) {
					state = 3;
					fallSpeed = 0;
					setFrameSequence(fallFrames);
					setFrame(0);
				}
				if (getY() < (getHeight() / 2)) {
					setRefPixelPosition(getRefPixelX(), (getHeight() / 2));
				}
			}

			/*
			 * detect collision between player and map; if tommy does not
			 * collide with tiles then he falls freely unless he is jumping
			 */
			if (!collidesWith(game.map, true) && state != 2
					&& state != 4) {
				// Walking off a tile edge starts a fall from speed 0.
				if (state != 3) {
					state = 3;
					fallSpeed = 0;
				}
			} else {
				/*
				 * if tommy has collided with the tile layer while falling then
				 * he has landed
				 */
				if (collidesWith(game.map, true)) {
					if (state == 3) {

						// Lift one pixel at a time out of the tile, then go back down one so the
						// feet rest in contact with the ground.
						while (collidesWith(game.map, true)) {
							setRefPixelPosition(getRefPixelX(),
									getRefPixelY() - 1);
						}
						setRefPixelPosition(getRefPixelX(),
								getRefPixelY() + 1);

						state = 1;
						setFrameSequence(walkFrames);
						setFrame(0);

						landed = true;
					}
					if (hitPending) {
						setFrameSequence(walkFrames);
						setFrame(0);
						hitPending = false;
					}
				}
			}

			// apply falling effect
			if (state == 3) {
				// Speeds go 3, 6, 9, 12, then stay at 15.
				fallSpeed += gravity;
				if (fallSpeed >= 15)
					fallSpeed = 15;
				setRefPixelPosition(getRefPixelX(), getRefPixelY() + fallSpeed);

				while (collidesWith(game.map, true)) {

					setRefPixelPosition(getRefPixelX(), getRefPixelY() - 1);
				}
				setRefPixelPosition(getRefPixelX(), getRefPixelY() + 1);

				// detect fall and set a lost

				if (getRefPixelY() > (game.getHeight() + getHeight())) {
					// Falling past the bottom of the canvas by more than one sprite height costs a
					// life; the popup visibility check keeps the loss from repeating every tick
					// while it shows.
					if (!game.lifeLostSprite.isVisible()) {

						game.lives--;
						game.showLifeLost();

					}
				}
			}

			// Head-bump test with the full-height box: a rise that reaches a tile from below turns
			// into a fall, and the sprite is pushed down until clear.
			if (state == 2 || (state == 4 && !landed)) {
				defineCollisionRectangle(15, 0, 12, getHeight());
				if (collidesWith(game.map, true)) {
					if (state == 4 && !landed)
						landed = true;
					state = 3;
					fallSpeed = 0;
					setFrameSequence(fallFrames);

					int lastY = getRefPixelY();
					while (collidesWith(game.map, true)) {

						setRefPixelPosition(getRefPixelX(),
								getRefPixelY() + 1);
					}

					// If clearing the tile pushed the reference pixel past y 240, the sprite
					// instead steps back 8 pixels against its facing, returns to just below its
					// earlier height and walks.
					if (getRefPixelY() > 240) {
						int multiplier = 1;
						if (facingRight)
							multiplier = -1;
						setRefPixelPosition(getRefPixelX() + (8 * multiplier),
								lastY + 1);

						state = 1;
						setFrameSequence(walkFrames);

					}

					setRefPixelPosition(getRefPixelX(), getRefPixelY() - 1);

				}
				// The full-height box stays set after this test; checkHits is what puts the feet
				// box back.
				defineCollisionRectangle(15, 0, 12, getHeight());
			}

		} catch (Exception ex) {
			System.out.println(" caught in detect collision : " + ex);
		}
		alignToLedge();
	}

	private void scrollScreen(boolean left) {
		try {
			/*
			 * if the cell ahead of tommy is free, move him; once he reaches
			 * the scroll point the view scrolls and he moves 8 pixels (2 while
			 * falling), otherwise he is kept inside the level bounds
			 */

			int direction = left ? -1 : 1;
			// Column 4 pixels ahead in map cells: with getMapX() 0 and reference x 100 moving
			// right, (100 + 4) / 16 = 6, and cell (7, row) is tested; any non-zero cell stops the
			// move.
			int tileX = ((getRefPixelX() + (direction << 2)) / 16)
					- (game.getMapX() / 16);
			int tileY = getRefPixelY() / 16;

			// Rows outside 0 to 19 are read from row 0; columns are clamped to 0 and 71 below.
			tileY = (tileY >= 0 && tileY < 20) ? tileY : 0;

			try {
				int cell = left ? tileX > 0 ? game.map
						.getCell(tileX - 1, tileY) : game.map.getCell(0,
						tileY) : tileX < 71 ? game.map
						.getCell(tileX + 1, tileY)
						: game.map.getCell(71, tileY);
				if (cell != 0)
					return;// if the cell ahead of tommy is occupied then don't
							// scroll
				// further
			} catch (Exception e) {
				// If getCell throws, the error is printed and the move goes ahead.
				System.out.println("caught " + e);
			}

			if (left) {

				int scrollLimit;
				if (state == 3)
					scrollLimit = 2;
				else
					scrollLimit = 8;

				if (game.canScrollLeft()) {
					// Until the reference pixel reaches cameraX + 160 only the sprite moves; from
					// there the view scrolls and the sprite moves a fixed 8 pixels, or 2 while
					// falling.
					if (getRefPixelX() > (game.cameraX + 320 - 160))
						setRefPixelPosition(
								getRefPixelX() - scrollSteps[animStep],
								getRefPixelY());
					else {

						game.scrollView(true);
						setRefPixelPosition(getRefPixelX() - scrollLimit,
								getRefPixelY());

					}
				} else {

					setRefPixelPosition(getRefPixelX() - scrollSteps[animStep],
							getRefPixelY());

					// At the left end of the level the reference pixel is held at x -108.
					if (getRefPixelX() <= (-108)) {
						setRefPixelPosition(-108, getRefPixelY());

					}

				}
			} else {

				if (game.canScrollRight()) {
					int scrollLimit;
					if (state == 3)
						scrollLimit = 2;
					else
						scrollLimit = 8;
					// The right side tests the sprite's left edge, not the reference pixel,
					// against cameraX + 160.
					if (getX() < (game.cameraX + 160)) {
						setRefPixelPosition(getRefPixelX()
								+ scrollSteps[animStep], getRefPixelY());
					} else {
						game.scrollView(false);
						setRefPixelPosition(getRefPixelX() + scrollLimit,
								getRefPixelY());
					}
				} else {

					setRefPixelPosition(getRefPixelX() + scrollSteps[animStep],
							getRefPixelY());
					// At the right end the reference pixel is held at cameraX + 320 minus a third
					// of the sprite width.
					if (getRefPixelX() > (game.cameraX + 320 - getWidth() / 3)) {
						setRefPixelPosition(game.cameraX + 320 - getWidth() / 3,
								getRefPixelY());

					}
				}
			}
		} catch (Exception ex) {
			System.out.println("caught in screen scroll" + ex);
		}
	}

	/**
	 * Tests flies, bonus flies and hornets with the full-height box and restores the feet box at
	 * the end.
	 */
	public final void checkHits() {

		defineCollisionRectangle(15, 0, 12, getHeight());
		// A caught bone or fly is tested no more: paint moves it on the display thread while it
		// flies to the score.
		for (int i = 0; i < game.butterflies.length; i++) {
			if (!game.butterflies[i].captured) {
				if (collidesWith(game.butterflies[i], true)) {

					if (state != 3) {
						setFrameSequence(hitFrames);
					}

					// Each fly kind bumps its own GameView counter; kind 2 also records where the
					// bonus appears.
					if (game.butterflies[i].kind == 2) {
						hitX = game.butterflies[i].getX();
						hitY = game.butterflies[i].getY() - 40;
						game.bonusScore += 1;
					} else if (game.butterflies[i].kind == 0)
						game.timeBonus++;
					else if (game.butterflies[i].kind == 1) {
						game.comboBonus += 1;

					} else if (game.butterflies[i].kind == 3)
						game.penaltyScore += 1;

					hitPending = true;

					// A catch from the same frameGroup as the last one builds a combo; bonusType
					// 2 makes the combo sprite and its hit position. A different group ends the
					// combo.
					if (game.lastBonus == -1) {
						game.bonusType = 1;

						game.lastBonus = game.butterflies[i].frameGroup;
					} else if (game.butterflies[i].frameGroup == game.lastBonus) {
						game.bonusType++;
						game.comboScore += 1;
					} else {
						game.bonusSprite.setVisible(false);
						game.bonusType = 1;
						game.lastBonus = game.butterflies[i].frameGroup;
					}
					if (game.bonusType == 2) {

						game.createComboBonusSprite();
						hitX = game.butterflies[i].getX();
						hitY = game.butterflies[i].getY() - 40;
					}
					game.butterflies[i].onCaught();
					// Only the first fly caught is handled per call.
					break;
				}
			}
		}

		// Every touched bonus fly is taken in the same call, each adding 50 points and a life.
		for (int i = 0; i < game.bonusFlyCount; i++) {
			if (!game.bonusFlies[i].captured) {
				if (collidesWith(game.bonusFlies[i], true)) {

					if (state != 3) {
						setFrameSequence(hitFrames);
					}
					// player is eating butterfly
					game.bonusFlies[i].onCaught();

					// a caught bonus fly gives 50 points and an extra life

					game.score += 50;

					game.lives++;
					// show the life bonus unless it is already visible
					if (game.lifeBonusSprite == null
							|| (game.lifeBonusSprite != null && !game.lifeBonusSprite
									.isVisible()))
						game.showLifeBonus();

				}
			}
		}
		for (int i = 0; i < game.hornetCount; i++) {
			if (collidesWith(game.hornets[i], true)) {
				// A hornet costs a life and sets the hit state only while the life-lost popup is
				// absent or hidden.
				if (game.lifeLostSprite == null
						|| (game.lifeLostSprite != null && !game.lifeLostSprite
								.isVisible())) {
					game.lives--;
					state = 5;
					setFrameSequence(deathFrames);
					game.showLifeLost();

				}
			}
		}
		defineCollisionRectangle(15, 42, 12, 6);
	}

	public final void resetPosition() {
		// Start spot for each level 1 to 18, for example (64, 192) on level 2; any other level
		// keeps the current position.
		switch (game.level) {
		case 1:
			setRefPixelPosition(48, 112);
			break;
		case 2:
			setRefPixelPosition(48 + 16, 112 + 16 * 5);
			break;
		case 3:
			setRefPixelPosition(80 + 16, 112 + 16 * 5);
			break;
		case 4:
			setRefPixelPosition(48 - 16, 112 + 16 * 5);
			break;
		case 5:
			setRefPixelPosition(48 + 16, 112 + 16);
			break;
		case 6:
			setRefPixelPosition(48 + 16, 112 + 16 * 5);
			break;
		case 7:
			setRefPixelPosition(64 + 48, 112 + 16 * 5);
			break;
		case 8:
			setRefPixelPosition(48, 112 + 16 * 5);
			break;
		case 9:
			setRefPixelPosition(80 + 16, 112 + 16 * 5);
			break;
		case 10:
			setRefPixelPosition(48, 112 + 16 * 5);
			break;
		case 11:
			setRefPixelPosition(48 + 16, 112 - 16);
			break;
		case 12:
			setRefPixelPosition(176, 112 + 16 * 3);
			break;
		case 13:
			setRefPixelPosition(80, 112 + 16 * 5);
			break;
		case 14:
			setRefPixelPosition(48 + 16, 112 + 16);
			break;
		case 15:
			setRefPixelPosition(64 + 16, 112 + 16);
			break;
		case 16:
			setRefPixelPosition(160 - 16, 112 + 16 * 5);
			break;
		case 17:
			setRefPixelPosition(16, 112 + 16 * 3);
			break;
		case 18:
			setRefPixelPosition(48 - 16, 112 - 32);
			break;
		}
	}

	/**
	 * Nudges a walking player right in 2-pixel steps out of a range of x positions on levels 7, 8,
	 * 10 and 12; from x -95 on level 7 it steps to -93, -91, -89 and stops.
	 */
	private void alignToLedge() {
		switch (game.level) {
		case 7:
		case 8:
			if (state == 1 && state != 2 && state != 3)
				while (getX() >= -100 && getX() <= -90) {
					setRefPixelPosition(getRefPixelX() + 2, getRefPixelY());
				}
			break;
		case 10:
			if (state == 1 && state != 2 && state != 3)
				while (getX() >= -90 && getX() <= -80) {
					setRefPixelPosition(getRefPixelX() + 2, getRefPixelY());
				}
		// Level 10 has no break, so after its own range it also applies the level 12 range.
		case 12:
			if (state == 1 && state != 2 && state != 3)
				while (getX() >= -68 && getX() <= -52) {
					setRefPixelPosition(getRefPixelX() + 2, getRefPixelY());
				}
			break;
		}
	}

}
