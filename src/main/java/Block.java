import javafx.scene.paint.Color;

/**
 * A block of the board, broken by one hit of a ball.
 */
class Block extends Base{
	private Color c;
	public Block(double x, double y, double w, double h, Color c) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.c = c;
	}
	public Color getColor() {
		return c;
	}
}
