/*
 * Runs the game's screen switching as a MIDlet. The constructor loads saved records, and the first
 * startApp call shows a splash canvas whose thread creates the sound player, loads menu images and
 * starts the music, then calls startApp again to show the game screen or the race canvas.
 * enterState stops the menu track and shows the race canvas, and showEndScreen leaves the race,
 * restarts the track and returns to the game screen. The static state, inRace and sound fields are
 * shared between these calls, so enterState can only run once the splash thread has set sound.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {

	private SplashCanvas splashCanvas;
	public boolean started = false;

	public static SoundPlayer sound;
	public GameScreen gameScreen = null;
	private GameCanvas raceCanvas;

	public static byte state;
	public static PlayerRecords records = null;

	public static boolean inRace;
	public static GameData gameData;


	/**
	 * If reading or loading the records throws, the records are reset and read once more, and that
	 * second read has no handler.
	 */
	public Game() {
		records = new PlayerRecords();
		inRace = false;
		gameData = new GameData();

		try {
			PlayerRecords.readRecord();
			PlayerRecords.loadGame();
		} catch (Exception e) {
			PlayerRecords.reset();
			PlayerRecords.readRecord();

		}
	}

	/**
	 * The first call shows the splash screen. The splash thread calls this again when it finishes,
	 * which switches to the game screen, or to the race canvas while a race is under way.
	 */
	public final void startApp() {
		// The started flag separates the first call from later ones, so the splash thread's
		// callback and any later call from the platform take the else branch and show the current
		// screen again.
		if (started == false) {
			started = true;
			try {

				splashCanvas = new SplashCanvas(Game.this);
				splashCanvas.setFullScreenMode(true);

				Display.getDisplay(Game.this).setCurrent(splashCanvas);
				System.gc();

			} catch (Exception e) {
				return;
			}
		} else {

			splashCanvas = null;

			if (!inRace) {
				if (gameScreen == null) {
					try {
						gameScreen = new GameScreen((byte) 2, Game.this);
						Display.getDisplay(Game.this).setCurrent(gameScreen);
						System.gc();

					} catch (Exception e) {
						return;
					}
				} else {
					Display.getDisplay(Game.this).setCurrent(gameScreen);
				}
			} else {
				if (raceCanvas != null) {
					Display.getDisplay(Game.this).setCurrent(raceCanvas);
				} else {
					return;
				}
			}
		}
	}

	public final void pauseApp() {
		if (inRace) {
			GameCanvas.paused = true;
		}
	}

	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		gameScreen = null;
		raceCanvas = null;
		System.gc();

		notifyDestroyed();
	}

	public final void exit() {
		try {
			destroyApp(false);
		} catch (MIDletStateChangeException executionException) {
			return;
		}
	}

	/**
	 * The first call builds and initialises the race canvas, and later calls reuse it through
	 * startGame. inRace is set only once the canvas is in place.
	 */
	public final void enterState(byte state) {

		Game.state = state;

		System.gc();

		sound.stop(SoundPlayer.TRACK_JETSKI);

		if (raceCanvas == null) {
			try {
				raceCanvas = new GameCanvas(Game.this);
				raceCanvas.initGame();

				inRace = true;

				Display.getDisplay(Game.this).setCurrent(raceCanvas);
				System.gc();

			} catch (Exception e) {

				return;
			}
		} else {
			raceCanvas.startGame();
			inRace = true;
			Display.getDisplay(Game.this).setCurrent(raceCanvas);
		}

	}

	public final void showEndScreen(int result) {

		inRace = false;
		sound.play(SoundPlayer.TRACK_JETSKI);

		// Each finished stage in state 13 outside quick mode advances the counter. A counter of 13
		// uses stage name 13, and any other count is added to 13; a counter of 2, for example,
		// gives name 15.
		if (state == 13 && !GameData.quickMode) {
			GameData.stageCounter++;
			if (GameData.stageCounter == 13)
				GameData.stageName = GameData.texts
						.getStageName(13);
			else
				GameData.stageName = GameData.texts.getStageName(13
						+ GameData.stageCounter);
		}

		// A result of 0 returns to the state passed to enterState, 3 goes to screen state 19, and
		// any other result goes to state 2, the state the menu first opens in.
		if (result == 0) {
			try {
				GameScreen.stateChanged = true;
				GameScreen.needsRepaint = true;
				gameScreen.setState(state);
				Display.getDisplay(Game.this).setCurrent(gameScreen);
				System.gc();
			} catch (Exception e) {
				return;
			}
		} else if (result == 3) {
			try {
				GameScreen.stateChanged = true;
				GameScreen.needsRepaint = true;
				gameScreen.setState((byte) 19);
				Display.getDisplay(Game.this).setCurrent(gameScreen);
				System.gc();
			} catch (Exception e) {
				return;
			}
		} else {
			try {
				GameScreen.stateChanged = true;
				GameScreen.needsRepaint = true;
				gameScreen.setState((byte) 2);
				Display.getDisplay(Game.this).setCurrent(gameScreen);
				System.gc();
			} catch (Exception e) {
				return;
			}
		}

	}

	/**
	 * The constructor starts the loading thread at once, so run and paint read splashIndex and
	 * splashPic from different threads.
	 */
	final class SplashCanvas extends Canvas implements Runnable {

		public SplashCanvas(Game game) {
			owner = game;
			new Thread(this).start();
		}

		public final void paint(Graphics g) {

			// Once the thread has run past the last picture, splashIndex equals the array length
			// and nothing is drawn. The thread may advance it meanwhile, so it is read once.
			int index = splashIndex;
			if (index < splashPics.length) {

				g.setColor(splashColors[index]);

				g.fillRect(0, 0, this.getWidth(), this.getHeight());

				if (splashPic != null) {
					g.drawImage(splashPic, this.getWidth() / 2,
							this.getHeight() / 2, Graphics.HCENTER
									| Graphics.VCENTER);
				}

				g.setFont(Font.getDefaultFont());
				g.setColor(255, 255, 255);
				g.drawString("Loading...", this.getWidth() / 2,
						this.getHeight() - 30, Graphics.TOP | Graphics.HCENTER);

			}
		}

		public final void run() {

			// The index advances only while splashPic is non-null. Once the first picture has
			// loaded, a later failed load keeps the earlier image and still moves on.
			while (splashIndex < splashPics.length) {
				try {
					splashPic = Image.createImage(splashPics[splashIndex]);
				} catch (Exception e) {
				}
				if (splashPic != null) {
					repaint();
					splashIndex++;
				}

				// Each loading step runs after its picture is shown: step 1 creates the sound
				// player, 2 loads menu images, 3 starts music and 4 holds for 1.5 seconds.
				if (splashIndex == 1) {
					sound = new SoundPlayer();
					System.gc();
				} else if (splashIndex == 2) {
					GameData.loadMenuImages();
					System.gc();

				} else if (splashIndex == 3) {
					if (GameData.musicOn && sound != null) {
						sound.play(SoundPlayer.TRACK_JETSKI);
					}
				} else if (splashIndex == 4) {

					try {
						Thread.sleep(1500);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}

			// This runs on the splash thread. Because started is already true, startApp switches
			// away from the splash.
			owner.startApp();
			System.gc();
		}

		public Game owner;

		public Image splashPic = null;
		public int splashIndex = 0;
		public String splashPics[] = { "/splash1.png", "/splash1.png",
				"/cgsplash.png", "/splash2.png", "/splash2.png" };
		/**
		 * Each color pairs with the picture at the same index, so both arrays must have the same
		 * length.
		 */
		public int splashColors[] = { 0x292929, 0x292929, 0x292929, 0x006699,
				0x006699 };
	}
}
