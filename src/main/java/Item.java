/*
 * Makes a falling power-up of a random kind, each with its own letter and colour; it moves down
 * 0.25 pixels per tick, half the ball's speed.
 */
import java.util.Random;

import javafx.scene.paint.Color;

class Item extends Base {
	private int kind; // 0: Ball item 1: Long item 2: Short item
	private String string;
	private Color color;
	private double speed_y;
	public Item(double x, double y) {
		this.x = x;
		this.y = y;
		this.w = 24.0;
		this.h = 24.0;
		this.speed_y = 0.25;
		
		Random r = new Random();
		// Values 0 to 2 are equally likely, so each kind has a one-in-three chance.
		int rand = r.nextInt(3);
		switch (rand) {
		case 0: // Ball
			this.string = "B";
			this.color = Color.LIGHTBLUE;
			this.kind = 0;
			break;
		case 1: // Long
			this.string = "L";
			this.color = Color.LIGHTYELLOW;
			this.kind = 1;
			break;
		case 2: // Short
			this.string = "S";
			this.color = Color.LIGHTGREEN;
			this.kind = 2;
			break;
		default:
			break;
		}
	}
	public int getKind() {
		return kind;
	}
	public String getString() {
		return string;
	}
	public Color getColor() {
		return color;
	}
	public void Move() {
		this.y += this.speed_y;
	}
}
