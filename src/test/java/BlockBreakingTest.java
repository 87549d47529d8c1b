/*
 * Drives the block-breaking game through JavaFX, with every read and write of game state done on
 * the FX thread via fx, and waitFor polling it until a condition holds. Each test gets a fresh
 * game on a new Stage, and teardown cancels its timer and hides the stage. The first tests play
 * through the window with the real timer: clicks, mouse moves, the block-count menu and the speed
 * box. The later tests call tick, which runs one step of the game loop through reflection, and
 * read the ball's direction with step. The quit test runs Quit in a child JVM, because quitting
 * ends the whole process.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of the game through its window, then the rules of a tick. */
class BlockBreakingTest {
	BLOCK_BREAKING g;
	Stage stage;

	@BeforeAll
	static void toolkit() {
		Platform.startup(() -> {});
		// Without this, hiding the last stage in close would exit the FX runtime, and runLater in
		// the next test would never run.
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void open() throws Exception {
		g = fx(() -> {
			BLOCK_BREAKING b = new BLOCK_BREAKING();
			// The stage is assigned inside the callable so that close can hide the same stage.
			b.start(stage = new Stage());
			return b;
		});
	}

	@AfterEach
	void close() throws Exception {
		fx(() -> {
			// The timer is null if play never started or was stopped; if a live timer is not
			// cancelled, its thread keeps running the old game.
			if (g.timer != null) g.timer.cancel();
			stage.hide();
			return null;
		});
	}

	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		// This blocks for up to 10 s. An exception thrown by the callable surfaces here as an
		// ExecutionException, so a failure on the FX thread fails the test.
		return t.get(10, TimeUnit.SECONDS);
	}

	/** Polls c on the FX thread until it gives a value, which is returned. */
	static <T> T waitFor(Callable<T> c) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		T v;
		// A null result means "not yet", so callers return null until the condition holds and then
		// any non-null value.
		while ((v = fx(c)) == null) {
			assertTrue(System.nanoTime() < end, "timed out");
			Thread.sleep(2);
		}
		return v;
	}

	/** The bar above the canvas: the menu bar, then the speed check box. */
	static HBox bar(BLOCK_BREAKING b) {
		return (HBox) ((VBox) b.cv.getScene().getRoot()).getChildren().get(0);
	}

	static Menu menu(BLOCK_BREAKING b, int i) {
		return ((MenuBar) bar(b).getChildren().get(0)).getMenus().get(i);
	}

	CheckBox speedBox() {
		return (CheckBox) bar(g).getChildren().get(1);
	}

	static void press(Canvas cv, EventType<MouseEvent> type, double x) {
		// Builds a primary-button, single-click event at scene and screen y 300; only x varies
		// between callers.
		Event.fireEvent(cv, new MouseEvent(type, x, 300, x, 300, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, true, null));
	}

	void mouse(EventType<MouseEvent> type, double x) throws Exception {
		fx(() -> {
			press(g.cv, type, x);
			return null;
		});
	}

	void click() throws Exception {
		mouse(MouseEvent.MOUSE_CLICKED, 10);
	}

	/** One tick of the game loop, run on the FX thread without a timer. */
	void tick() throws Exception {
		// DrawGameCanvas is an inner class, so its constructor takes the enclosing game. Running
		// it directly gives exactly one step, with no timer racing the test.
		Constructor<?> c = Class.forName("BLOCK_BREAKING$DrawGameCanvas").getDeclaredConstructor(BLOCK_BREAKING.class);
		c.setAccessible(true);
		fx(() -> {
			((Runnable) c.newInstance(g)).run();
			return null;
		});
	}

	/** The ball's next step, which shows its direction. */
	static double[] step(Ball b) {
		double x = b.getX(), y = b.getY();
		// Move advances the ball by its current speed, so the difference is the velocity, for
		// example {0.5, -0.5} for up and right. It also leaves the ball moved.
		b.Move();
		return new double[] {b.getX() - x, b.getY() - y};
	}

	static Item item(int kind, double x, double y) {
		Item i;
		// Builds Items at the same spot until one has the wanted kind; the loop ends only if the
		// constructor eventually yields that kind.
		do i = new Item(x, y); while (i.getKind() != kind);
		return i;
	}

	@Test
	void startShowsWindowAndBoard() throws Exception {
		assertEquals("ブロック崩し", stage.getTitle());
		assertEquals("メニュー", menu(g, 0).getText());
		assertEquals("ブロック個数", menu(g, 1).getText());
		assertEquals("ゲームスピード2倍", speedBox().getText());
		assertEquals(400, g.cv.getWidth());
		assertEquals(500, g.cv.getHeight());
		assertEquals(25, g.blocks.size());
		assertEquals(Color.WHITE, g.balls.get(0).getColor());
		assertEquals(0, g.status);
		assertEquals(Color.RED, fx(() -> g.cv.snapshot(null, null).getPixelReader().getColor(59, 30)));
	}

	@Test
	void clickPlaysAndBallBreaksBlocks() throws Exception {
		click(); // the racket at its start meets the ball
		Timer t = g.timer;
		assertNotNull(t);
		assertEquals(1, g.status);
		// The ball reaches x > 100 only by moving, so d is its displacement from (100, 250). Equal
		// components mean a diagonal down-right path.
		double[] d = waitFor(() -> g.balls.get(0).getX() > 100 ? new double[] {g.balls.get(0).getX() - 100, g.balls.get(0).getY() - 250} : null);
		assertEquals(d[0], d[1]);
		// Steps are 0.5 per tick, so d is a multiple of 0.5; after 3 ticks d is 1.5 and twice that
		// is a whole 3.
		assertEquals(Math.rint(d[0] * 2), d[0] * 2);
		// A click during play neither restarts the game nor replaces the timer.
		click();
		assertEquals(1, g.status);
		assertSame(t, g.timer);
		waitFor(() -> g.blocks.size() < 25 ? true : null);
	}

	@Test
	void racketFollowsMouse() throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, 123);
		assertEquals(123, g.racket.getX());
		mouse(MouseEvent.MOUSE_DRAGGED, 77);
		assertEquals(77, g.racket.getX());
		assertEquals(400, g.racket.getY());
	}

	@Test
	void caughtItemActsAndFallenItemGoes() throws Exception {
		fx(() -> {
			g.items.add(new Item(50, 100));
			g.items.add(item(0, 250, 400));
			g.items.add(new Item(50, 489));
			return null;
		});
		click();
		// Only the item at (50, 100) should remain, because one item was caught on the racket and
		// one fell. Both values are read in one FX call, so the item's drop is half the ball's x
		// travel.
		double[] r = waitFor(() -> g.items.size() == 1 ? new double[] {g.items.get(0).getY() - 100, g.balls.get(0).getX() - 100} : null);
		assertEquals(r[1] / 2, r[0]);
		assertEquals(2, g.balls.size());
		assertEquals(Color.RED, g.balls.get(1).getColor());
	}

	/** Starts, waits for the game to end in status end, stopped, then clicks for a new board. */
	void playUntilThenRestart(int end) throws Exception {
		click();
		// Ending stops play and sets the timer to null; the next click rebuilds the default board
		// with status 0.
		waitFor(() -> g.status == end ? true : null);
		assertNull(g.timer);
		click();
		assertEquals(0, g.status);
		assertEquals(25, g.blocks.size());
	}

	@Test
	void whiteBallOnFloorEndsAndClickRestarts() throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, 20); // out of the ball's way
		playUntilThenRestart(3);
		assertEquals(250, g.balls.get(0).getY());
	}

	@Test
	void lastBlockClearsAndClickRestarts() throws Exception {
		// (150, 300) lies on the ball's 45° path from (100, 250), so this single block is hit and
		// the board clears.
		fx(() -> {
			g.blocks.clear();
			g.blocks.add(new Block(150, 300, 20, 10, Color.RED));
			return null;
		});
		playUntilThenRestart(2);
	}

	@Test
	void blockCountRebuildsAndStopsTimer() throws Exception {
		click();
		for (int i = 4; i >= 0; i--) {
			int n = i;
			fx(() -> {
				menu(g, 1).getItems().get(n).fire();
				return null;
			});
			// Item n gives 25·(n+1)² blocks, from 625 at index 4 down to 25 at index 0. Every
			// rebuild resets status to 0 and drops the timer, even during play.
			assertEquals(25 * (n + 1) * (n + 1), g.blocks.size());
			assertEquals(0, g.status);
			assertNull(g.timer);
		}
	}

	@Test
	void speedBoxSetsPeriod() throws Exception {
		fx(() -> {
			speedBox().fire();
			return null;
		});
		assertEquals(1, g.gamespeed);
		assertNull(g.timer);
		click();
		Timer t = g.timer;
		fx(() -> {
			speedBox().fire();
			return null;
		});
		assertEquals(2, g.gamespeed);
		assertNotSame(t, g.timer);
		// Timer.schedule throws IllegalStateException only on a cancelled timer, which proves the
		// old timer was cancelled rather than left running.
		assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() {
			public void run() {}
		}, 0));
		double x = fx(() -> g.balls.get(0).getX());
		// The ball moving again shows the replacement timer drives the game.
		waitFor(() -> g.balls.get(0).getX() != x ? true : null);
	}

	/** Started in a child JVM by the quit test: opens the game and chooses 終了, or starts a game and closes the window. */
	public static class Quit {
		public static void main(String[] args) {
			Platform.startup(() -> {
				try {
					BLOCK_BREAKING b = new BLOCK_BREAKING();
					Stage s = new Stage();
					b.start(s);
					if (args[0].equals("quit")) {
						menu(b, 0).getItems().get(0).fire();
					} else {
						press(b.cv, MouseEvent.MOUSE_CLICKED, 10);
						s.fireEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSE_REQUEST));
					}
				} catch (Exception e) {
					// Exit code 2 marks a failure while setting up, distinct from the 0 and 1 the
					// test expects.
					System.exit(2);
				}
			});
		}
	}

	@Test
	void quitExitsWithStatusOneAndClosingEnds() throws Exception {
		for (String how : new String[] {"quit", "close"}) {
			Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), "BlockBreakingTest$Quit", how).inheritIO().start();
			boolean ended = p.waitFor(60, TimeUnit.SECONDS);
			// A child that hangs is killed before the assertion fails, so no process is left
			// behind.
			p.destroyForcibly();
			assertTrue(ended, how);
			// Choosing 終了 must exit with 1. Closing the window while a game runs must still end
			// the JVM, with 0.
			assertEquals(how.equals("quit") ? 1 : 0, p.exitValue());
		}
	}

	@Test
	void hitCheckIsStrict() {
		Block a = new Block(0, 0, 10, 10, Color.RED);
		// The blocks are centred and 10 wide, so centres 10 apart only touch, which counts as no
		// hit; at 9.9 apart they overlap by 0.1 and hit.
		assertFalse(g.HitCheck(a, new Block(10, 0, 10, 10, Color.RED)));
		assertFalse(g.HitCheck(a, new Block(0, 10, 10, 10, Color.RED)));
		assertTrue(g.HitCheck(a, new Block(9.9, 9.9, 10, 10, Color.RED)));
	}

	@Test
	void blockFlipsBySide() throws Exception {
		// {x, y} of a ball moving down-right at a block 20x10 at (200, 200), then its next step
		double[][] cases = {{200, 192, 0.5, -0.5}, {187, 200, -0.5, 0.5}, {187, 192, -0.5, -0.5}};
		// The block spans x 190–210 and y 195–205. A ball above it flips y, one to its left flips
		// x, and one at the corner flips both.
		for (double[] c : cases) {
			Ball b = new Ball(c[0], c[1], 6, Color.WHITE);
			fx(() -> {
				g.blocks.clear();
				g.blocks.add(new Block(200, 200, 20, 10, Color.RED));
				g.balls.clear();
				return g.balls.add(b);
			});
			tick();
			assertEquals(0, g.blocks.size());
			assertArrayEquals(new double[] {c[2], c[3]}, step(b));
		}
	}

	@Test
	void ceilingAndSideWallTurnBall() throws Exception {
		// The canvas is 400 wide, so one tick at the top-right corner reverses both components.
		Ball b = new Ball(396.8, 3.2, 6, Color.WHITE);
		b.reverseSpeed_Y(); // up and right, into the top right corner
		fx(() -> g.balls.set(0, b));
		tick();
		assertArrayEquals(new double[] {-0.5, 0.5}, step(b));
	}

	@Test
	void racketTurnsBallOnceUntilAbove() throws Exception {
		Ball b = new Ball(250, 396, 6, Color.WHITE); // deep in the racket at (250, 400)
		fx(() -> g.balls.set(0, b));
		tick();
		// The second tick, with the ball still inside the racket, must not turn it back down; hit
		// stays 1 until the ball is clear above.
		tick();
		assertEquals(1, b.getHit());
		assertArrayEquals(new double[] {0.5, -0.5}, step(b));
		for (int i = 0; i < 8; i++) tick();
		assertEquals(0, b.getHit());
	}

	@Test
	void onlyWhiteBallEndsAndClearWins() throws Exception {
		fx(() -> {
			g.status = 1;
			// A red ball at the floor is removed without ending the game.
			g.balls.add(0, new Ball(100, 497, 6, Color.RED));
			return null;
		});
		tick();
		assertEquals(1, g.status);
		assertEquals(1, g.balls.size());
		fx(() -> {
			g.blocks.clear();
			g.blocks.add(new Block(200, 200, 20, 10, Color.RED));
			g.balls.set(0, new Ball(100, 497, 6, Color.WHITE));
			// The white ball is lost first in the list, yet the same tick clears the board, so the
			// result is a win (2) and not 3.
			return g.balls.add(new Ball(200, 192, 6, Color.RED)); // after the lost ball, breaks the last block
		});
		tick();
		assertEquals(1, g.balls.size());
		assertEquals(2, g.status);
	}

	@Test
	void shortThenLongRestoresWidth() throws Exception {
		fx(() -> g.items.add(item(2, 250, 400)));
		tick();
		// Kind 2 shrinks the racket to 40/1.5, about 26.67; the kind 1 item then brings it back to
		// exactly 40.
		assertEquals(40 / 1.5, g.racket.getWidth());
		fx(() -> g.items.add(item(1, 250, 400)));
		tick();
		assertEquals(40, g.racket.getWidth());
	}
}
