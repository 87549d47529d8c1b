/*
 * Runs a JavaFX block-breaking game on a 400×500 canvas, with a menu for block count, an exit item
 * and a checkbox for double speed. A daemon Timer fires every gamespeed milliseconds and hands
 * each tick to the FX thread, which moves balls and items, resolves bounces and removals, updates
 * status and redraws. The mouse handler, menu handlers and ticks share the balls, blocks, items,
 * racket, status and timer fields. A click in the start phase creates the timer, and leaving the
 * play phase cancels it.
 */
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class BLOCK_BREAKING extends Application {
	/**
	 * status holds one GameStatus id; ticks set clear or over, and clicks move start to play.
	 */
	int speed, status; // status: 0:gamestart 1:gameplay 2:gameclear 3:gameover
	/**
	 * gamemode is the grid multiplier g (1 to 5) from the radio menu; gamespeed is the timer
	 * period in milliseconds, 2 normally and 1 when the checkbox is ticked.
	 */
	int gamemode, gamespeed;
	ArrayList<Ball> balls;
	ArrayList<Block> blocks;
	ArrayList<Item> items;
	Racket racket;
	Canvas cv;
	GraphicsContext gc;
	/**
	 * Non-null only while play is running, which is why the handlers test it before restarting or
	 * stopping.
	 */
	Timer timer;
	
	/**
	 * Maps each phase to the int kept in status.
	 */
	protected enum GameStatus {
		GameStart(0), GamePlay(1), GameClear(2), GameOver(3);
		private final int id;
		GameStatus(int id) {
			this.id = id;
		}
		public int getInt() {
			return id;
		}
	}

	public void start(Stage stage) throws Exception {
		// 構造体的な定義
		speed = 1;
		status = GameStatus.GameStart.getInt();
		gamemode = 1;
		gamespeed = 2;
		balls = new ArrayList<>();
		blocks = new ArrayList<>();
		items = new ArrayList<>();
		racket = new Racket();
		
		// Canvas 作成
		cv = new Canvas(400, 500);
		MouseEventHandler mouseEventHandler = new MouseEventHandler();
		cv.addEventHandler(MouseEvent.ANY, mouseEventHandler);
		gc = cv.getGraphicsContext2D();
		
		// MenuBar 作成
		MenuBar menuBar = new MenuBar();
		menuBar.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
		Menu menuExit = new Menu("メニュー");
		Menu menuBlockCount = new Menu("ブロック個数");
		MenuItem menuItemExit = new MenuItem("終了");
		menuItemExit.setId("finish");
		// Item i gets id i+1, parsed later as gamemode, and label (i+1)² because mode g builds a
		// 5g×5g grid, g² times the 25 blocks of mode 1.
		RadioMenuItem[] radioItems = new RadioMenuItem[5];
		ToggleGroup radio = new ToggleGroup();
		for(int i = 0; i < radioItems.length; i++) {
			radioItems[i] = new RadioMenuItem((i+1)*(i+1) + "倍");
			radioItems[i].setToggleGroup(radio);
			radioItems[i].setId("" + (i+1));
		}
		// Preselects mode 1 to match the initial gamemode.
		radioItems[0].setSelected(true);
		ObservableList<Menu> menubaritems = menuBar.getMenus();
		menubaritems.add(menuExit);
		menubaritems.add(menuBlockCount);
		menuExit.getItems().add(menuItemExit);
		ObservableList<MenuItem> blockCountItems = menuBlockCount.getItems();
		for(int i = 0; i < radioItems.length; i++) {
			blockCountItems.add(radioItems[i]);
		}
		
		// メニューボタンにイベントハンドラを設定
		MenuButtonHandler mButtonHandler = new MenuButtonHandler();
		// Attached to the Menu, not the item: the item's ActionEvent reaches its menu, and the
		// handler reads the item from the event target.
		menuExit.addEventHandler(ActionEvent.ANY, mButtonHandler);
		RadioButtonHandler rButtonHandler = new RadioButtonHandler();
		menuBlockCount.addEventHandler(ActionEvent.ANY, rButtonHandler);

		// スピードモード
		CheckBox speedcheck = new CheckBox("ゲームスピード2倍");
		CheckButtonHandler cButtonHandler = new CheckButtonHandler();
		speedcheck.addEventHandler(ActionEvent.ANY, cButtonHandler);

		// 実際に表示するものをレイアウトする
		HBox topBar = new HBox();
		topBar.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
		topBar.setAlignment(Pos.CENTER_LEFT);
		ObservableList<Node> topBarItems = topBar.getChildren();
		topBarItems.add(menuBar);
		topBarItems.add(speedcheck);
		VBox box = new VBox();
		box.setBackground(null);
		ObservableList<Node> boxItems = box.getChildren();
		boxItems.add(topBar);
		boxItems.add(cv);
		Scene scene = new Scene(box);
		scene.setFill(Color.GRAY);
		stage.setTitle("ブロック崩し");
		stage.setScene(scene);
		stage.show();
		// Fills the lists and racket before the first draw, so the start screen shows the layout.
		gameInit(gamemode);
		drawGameCanvas();
	}
	/**
	 * Rebuilds a 5g×5g grid where each row has one hue, i*54/g degrees. For g=2, blocks are 33×13
	 * with 2-pixel gaps, 100 blocks in all.
	 */
	public void gameInit(int g) { // ブロック，ボール，アイテム, ラケットのインスタンス生成
		blocks.clear();
		double w = 70.0/g-2;
		double h = 30.0/g-2;
		for (int i = 0; i < 5*g; i++) {
			Color gradation = Color.hsb(i*54.0/g, 1.0, 1.0);
			for (int j = 0; j < 5*g; j++){
				// Block centres step by w+2 from w/2+25; for g=1 the centres run 59, 129 … 339 on
				// the 400-wide canvas.
				blocks.add(new Block(j*(w+2)+w/2.0+25.0, i*(h+2)+30.0, w, h, gradation));
			}
		}
		balls.clear();
		balls.add(new Ball(100.0, 250.0, 6.0, Color.WHITE));
		items.clear();
		racket = null;
		// A fresh racket also undoes width changes from Long and Short items.
		racket = new Racket();
		status = GameStatus.GameStart.getInt();
	}
	/**
	 * Clears the canvas, then paints blocks, balls, racket and items from their centre points,
	 * then the message for the current phase.
	 */
	public void drawGameCanvas() { // 各々の描画
		gc.clearRect(0.0, 0.0, cv.getWidth(), cv.getHeight());
		for (Block block : blocks) {
			gc.setFill(block.getColor());
			gc.fillRect(block.getX()-block.getWidth()/2, block.getY()-block.getHeight()/2, block.getWidth(), block.getHeight());
		}
		for (Ball ball : balls) {
			gc.setFill(ball.getColor());
			gc.fillOval(ball.getX()-ball.getWidth()/2, ball.getY()-ball.getHeight()/2, ball.getWidth(), ball.getHeight());
		}
		gc.setFill(Color.BLACK);
		gc.fillRoundRect(racket.getX()-racket.getWidth()/2, racket.getY()-racket.getHeight()/2, racket.getWidth(), racket.getHeight(), 10.0, 10.0);
		for (Item item : items) {
			gc.setFill(item.getColor());
			gc.fillRect(item.getX()-item.getWidth()/2, item.getY()-item.getHeight()/2, item.getWidth(), item.getHeight());
			gc.setFill(Color.BLACK);
			gc.fillText(item.getString(), item.getX()-8.0, item.getY()+8.0);
			gc.setFont(new Font(24.0));
		}
		// No message during play, so only start, clear and over draw text.
		if (status == GameStatus.GameStart.getInt()) {
			gc.setFont(new Font(32.0));
			gc.setFill(Color.ORANGE);
			gc.fillText("         ブロック崩し\nCLICK to GAMESTART", 50.0, cv.getHeight()/2);
		} else if (status == GameStatus.GameClear.getInt()) {
			gc.setFont(new Font(32.0));
			gc.setFill(Color.LIGHTGREEN);
			gc.fillText("☆GAME CLEAR☆\nCLICK to RESTART", 80.0, cv.getHeight()/2);
		} else if (status == GameStatus.GameOver.getInt()) {
			gc.setFont(new Font(32.0));
			gc.setFill(Color.DARKRED);
			gc.fillText("   GAME OVER\nCLICK to RESTART", 80.0, cv.getHeight()/2);
		}
	}
	/**
	 * Treats both objects as boxes centred on x,y; they overlap only when the centre gap is
	 * strictly less than the half-size sum on both axes, so edges that just touch do not count.
	 */
	public boolean HitCheck(Base a, Base b) { // あたり判定
		if (Math.abs(a.getX()-b.getX()) < a.getWidth()/2 + b.getWidth()/2 && Math.abs(a.getY()-b.getY()) < a.getHeight()/2 + b.getHeight()/2) {
			return true;
		} else {
			return false;
		}
	}
	
	private class CheckButtonHandler implements EventHandler<ActionEvent> { // スピードチェックボックスのイベントハンドラ
		public void handle(ActionEvent e) {
			CheckBox cb = ((CheckBox) e.getTarget());
			// Ticked gives period 1 ms, twice the tick rate of the default 2 ms.
			if(cb.isSelected()) {
				gamespeed = 1;
			} else {
				gamespeed = 2;
			}
			// Replaces the running timer with one at the new period; when no game is running, the
			// new value waits for the next start click.
			if (timer != null) {
				timer.cancel();
				timer = null;
				timer = new Timer(true);
				timer.schedule(new GameTimerTask(), 0, gamespeed);
			}
		}
	}

	private class MenuButtonHandler implements EventHandler<ActionEvent> { // 終了ボタンのイベントハンドラ
		public void handle(ActionEvent e) {
			if (((MenuItem) e.getTarget()).getId().equals("finish")) {
				System.exit(1);
			}
		}
	}
	
	private class RadioButtonHandler implements EventHandler<ActionEvent> { // ブロック個数ボタンのイベントハンドラ
		public void handle(ActionEvent e) {
			RadioMenuItem rb = ((RadioMenuItem) e.getTarget());
			// Ids "1" to "5" become gamemode, then the game resets to the start phase.
			gamemode = Integer.parseInt(rb.getId());
			gameInit(gamemode);
			drawGameCanvas();
			// Stops ticking so the fresh layout waits for a click.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}
	
	private class MouseEventHandler implements EventHandler<MouseEvent> { // CanvasのMouseイベントのハンドラ
		public void handle(MouseEvent e) {
			EventType type = e.getEventType();
			if (type == MouseEvent.MOUSE_CLICKED) {
				// The first click starts a timer with no delay and enters play.
				if (status == GameStatus.GameStart.getInt()) { // GAME START
					timer = new Timer(true);
					timer.schedule(new GameTimerTask(), 0, gamespeed);
					status = GameStatus.GamePlay.getInt();
				} else if (status == GameStatus.GameClear.getInt() || status == GameStatus.GameOver.getInt()) { // GAME RESTART
					gameInit(gamemode);
				}
				drawGameCanvas();
			}
			// The racket follows the pointer horizontally; its y stays fixed.
			if (type == MouseEvent.MOUSE_MOVED || type == MouseEvent.MOUSE_DRAGGED) {
				racket.setX(e.getX());
				drawGameCanvas();
			}
		}
	}
	
	/**
	 * One game tick, run on the FX thread via Platform.runLater, so field changes never race the
	 * mouse and menu handlers.
	 */
	private class DrawGameCanvas implements Runnable {
		@Override
		public void run() {
			double oldX, oldY;
			for (int i = 0; i < balls.size(); i++) {
				Ball ball = balls.get(i);
				// The position before Move tells which face of a block or racket the ball came
				// through.
				oldX = ball.getX();
				oldY = ball.getY();
				ball.Move();
				if (ball.getY() + ball.getHeight()/2 > cv.getHeight()) {// 床の当たり判定
					// Only the ball made in gameInit is white; red balls from items just vanish.
					if (ball.getColor() == Color.WHITE) { // 元々ある白いボールが下に当たった時だけGame Over処理
						status = GameStatus.GameOver.getInt();
					}
					// Stepping i back keeps the ball that shifts into slot i from being skipped.
					balls.remove(i--);
					continue;
				}
				if(ball.getY() - ball.getWidth()/2 < 0.0) { // 天井部分の当たり判定
					ball.reverseSpeed_Y();
				}
				if(ball.getX() - ball.getWidth()/2 < 0.0 || ball.getX() + ball.getWidth()/2 > cv.getWidth()) { // 側面部分の当たり判定
					ball.reverseSpeed_X();
				}

				for (int j = 0; j < blocks.size(); j++) { // ブロックとボールの反射の処理
					Block block = blocks.get(j);
					if (HitCheck(block, ball)) {
						// If the old x already lay inside the block's span, the ball entered
						// through top or bottom.
						if (block.getX()-block.getWidth()/2 < oldX && block.getX()+block.getWidth()/2 > oldX) { // 上下の衝突の場合, Y方向に反射
							ball.reverseSpeed_Y();
						} else if (block.getY()-block.getHeight()/2 < oldY && block.getY()+block.getHeight()/2 > oldY) { // 左右の衝突の場合, X方向に反射
							ball.reverseSpeed_X();
						} else { // 角の衝突の場合, X,Y方向の反射
							ball.reverseSpeed_X();
							ball.reverseSpeed_Y();
						}
						Random r = new Random();
						// 20 of the 100 values pass, so a hit block drops an item 20% of the time.
						boolean dropItem = r.nextInt(100) >= 80;
						if (dropItem) { // ブロックが壊れたらランダムな確率でアイテムドロップ
							items.add(new Item(block.getX(), block.getY()));
						}
						blocks.remove(j);
					}
				}
				// Once the ball's bottom is above the racket's top (395 for the default racket),
				// it may bounce again; hit = 1 stops repeat flips while it still overlaps.
				if(ball.getY() + ball.getHeight()/2 < racket.getY() - racket.getHeight()/2) { // 跳ね返りのためのスイッチ
					ball.setHit(0);
				}
				if(ball.getHit() == 0 && HitCheck(ball, racket)) { // ラケットとボールの反射の処理
					// The 0.5 margin equals one tick of ball speed on each axis.
					if (racket.getX()-racket.getWidth()/2 - 0.5 < oldX && racket.getX()+racket.getWidth()/2 + 0.5 > oldX) { // 上下の衝突の場合
						ball.reverseSpeed_Y();
					} else if (racket.getY()-racket.getHeight()/2 - 0.5 < oldY && racket.getY()+racket.getHeight()/2 + 0.5 > oldY) { // 左右の衝突の場合
						ball.reverseSpeed_X();
					} else { // 角の衝突の場合
						ball.reverseSpeed_X();
						ball.reverseSpeed_Y();
					}ball.setHit(1);
				}
				
			}
			for (int i = 0; i < items.size(); i++) { // アイテムの移動，効果の処理
				Item item = items.get(i);
				item.Move();
				if (HitCheck(item, racket)) { // アイテムを受け取った時の処理
					// Kinds match Item: 0 adds a red ball, 1 and 2 scale the racket width.
					switch (item.getKind()) {
					case 0: // Ball item
						balls.add(new Ball(100.0, 250.0, 6.0, Color.RED));
						break;
					case 1: // Long item
						// Default width 40 becomes 60; a Short item turns 40 into about 26.7.
						racket.setWidth(racket.getWidth()*1.5);
						break;
					case 2: // Short item
						racket.setWidth(racket.getWidth()/1.5);
						break;
					default:
						break;
					}
					// Caught or floored, the item is removed, and i is stepped back for the
					// shifted list.
					items.remove(i--);
					continue;
				}
				if (item.getY() + item.getHeight()/2 > cv.getHeight()) { // アイテムが床に落ちたときの処理
					items.remove(i--);
				}
			}
			// Checked after balls move, so clearing the last block wins even on a tick when the
			// white ball falls.
			if (blocks.size() == 0) { // すべてのブロック破壊がゲームクリア
				status = GameStatus.GameClear.getInt();
			}
			drawGameCanvas();
			// Draws first so the end message shows, then stops ticking once play has ended.
			if (status != GameStatus.GamePlay.getInt() && timer != null) { // ゲーム終了後のTimerの消去
				timer.cancel();
				timer = null;
			}
		}
	}
	
	private class GameTimerTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the timer thread, so the tick is handed to the FX thread.
			Platform.runLater(new DrawGameCanvas());
		}
	}

	public static void main(String[] args) {
		Application.launch(args);
	}
}
