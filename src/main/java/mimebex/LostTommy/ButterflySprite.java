package mimebex.LostTommy;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ButterflySprite extends Sprite {
	private int posX, posY;
	private int speed;

	int kind;

	int frameGroup;
	private static int[] frameCycle = { 0, 1, 2, 3, 2, 1 };
	private int direction;
	boolean captured = false;
	private GameView game;
	private boolean active = true;

	private Random random;

	// kind determines fly types

	public ButterflySprite(Image img, int kind, int speed,
			 GameView gameView) {
		super(img, 33, 30);
		this.kind = kind;
		this.speed = speed;
		game = gameView;
		// frameCycle is static, so each new instance overwrites it for every butterfly.
		frameCycle = new int[] { 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1 };
		random = new Random();
		captured = false;
		try {
			// The loaded image is not kept; only a load failure gets printed.
			Image.createImage("/arrow.png");
		} catch (Exception ex) {
			System.out.println("caught" + ex);

		}

	}

	public final void respawn(int seed) {
		if (kind == 4) {// meandering fly
			setFrameSequence(frameCycle);
			// Math.abs of a remainder of 750 gives 0 to 749, and posY is 50 to 169.
			posX = Math.abs(random.nextInt() % 750);
			posY = 50 + Math.abs(random.nextInt() % 120);

		} else {
			try {
				int frames[] = new int[frameCycle.length];
				switch (kind) {
				case 0:
					frameGroup = Math.abs(seed % 3);
					break;
				case 1:
					frameGroup = 3 + Math.abs(seed % 3);
					break;
				case 2:
					frameGroup = 6;
					break;
				case 3:
					frameGroup = 5;
					break;
				default:
					frameGroup = 0;
					break;
				}

				/*
				 * frame group determines which row of frames to select for
				 * this fly instance
				 */
				for (int i = 0; i < frameCycle.length; i++) {
					// Each frameGroup is a row of four frames, so group 3 maps the cycle 0 to 3
					// onto frames 12 to 15.
					frames[i] = frameCycle[i] + frameGroup * 4;
				}

				setFrameSequence(frames);
			} catch (Exception e) {
				System.out.println(" caught in set frames butterfly " + e);
			}

			posX = Math.abs(random.nextInt() % 750);
			posY = 50 + Math.abs(random.nextInt() % 120);
		}
		setPosition(posX, posY);
	}

	public final void move(int seed) {
		if (!captured) {

			if (active) {
				// update our position depending our direction
				switch (direction) {
				case 0: // right
					posX += speed;
					break;
				case 1: // left
					posX -= speed;
					break;
				case 2: // up
					posY -= speed;
					break;
				case 3: // down
					posY += speed;
					break;
				case 4: // down right
					posX += speed;
					posY += speed;
					break;
				case 5: // down left
					posX -= speed;
					posY += speed;
					break;
				case 6: // up left
					posX -= speed;
					posY -= speed;
					break;
				// up right
				case 7:
					posX += speed;
					posY -= speed;
					break;
				default:
					System.out.println("Invalid direction: " + direction);
					break;
				}

				// pick a new direction from the seed
				if (seed % 19 == 0)
					direction = Math.abs(seed % 8);

				// check/ensure that our new position is in bounds (if its not,
				// switch direction)
				if (posX < -128) {
					// Reaching a bound clamps the position and turns the butterfly the other way,
					// so it never leaves x from -128 to 975 or y from 16 to 192.
					posX = -128;
					direction = 0;
				} else if (posX >= 975) {
					posX = 975;
					direction = 1;
				}

				if (posY < 16) {
					posY = 16;
					direction = 3;
				} else if (posY >= 192) {
					posY = 192;
					direction = 2;
				}

				// move the sprite to our new posX/posY
				setPosition(posX, posY);
			}

		}
		nextFrame();

		avoidPlayer();
	}

	public final void hide() {
		setVisible(false);
	}

	/*
	 * chooses the kind of the butterfly from the current level second and
	 * respawns it
	 */
	public final void chooseKind(int seed) {
		// The tests run in order, so seconds 24 and 48 give kind 1 and never kind 3.
		if (game.timerX == 8 || game.timerX == 16 || game.timerX == 24 || game.timerX == 32
				|| game.timerX == 40 || game.timerX == 48 || game.timerX == 56) {
			kind = 1;
		} else if (game.timerX == 15 || game.timerX == 30 || game.timerX == 45 || game.timerX == 55)
		kind = 2;
		else if (game.timerX == 12 || game.timerX == 24 || game.timerX == 36 || game.timerX == 48)
			kind = 3;
		else
			kind = 0;
		respawn(seed);
	}

	public final void onCaught() {
		captured = true;
		// catchCount goes up on every catch of any kind.
		game.catchCount++;
		if (kind == 0) {
			game.sound.play(1);
			game.score += 5;

		} else if (kind == 1) {
			game.sound.play(1);
			game.score += 10;
		} else if (kind == 2) {
			game.bonusSprite.setVisible(true);
			game.bonusSprite.setFrame(0);
			game.sound.play(1);
			game.maxTime += 5;

		} else if (kind == 3) {
			game.sound.play(1);
			game.maxTime -= 10;
		}
		// A combo adds 5 seconds on top of what the kind gives, so with kind 2 the two make 10.
		if (game.bonusType == 2) {
			game.bonusSprite.setVisible(true);
			game.bonusSprite.setFrame(0);
			game.sound.play(1);
			game.maxTime += 5;
		}
	}

	private void avoidPlayer() {
		for (int i = 0; i < game.decor.length; i++) {
			if (kind == 1 && collidesWith(game.decor[i], true)) {
				// The wider test comes second, so a player 50 pixels or more to the right sends
				// the butterfly up left and a nearer one up right. A butterfly stops and waits at
				// the decoration spot only when the player is more than 50 pixels to its left.
				if (game.playerSprite.getRefPixelX() >= (posX + 50)) {
					active = true;
					direction = 6;
				} else if (game.playerSprite.getRefPixelX() >= (posX - 50)) {
					active = true;
					direction = 7;
				} else {
					setRefPixelPosition(game.decorX[game.level-1][i], game.decorY[game.level-1][i]);
					active = false;
				}
			}
		}
	}
}
