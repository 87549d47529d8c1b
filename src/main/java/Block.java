/**
 * A block of the board, broken by one hit of a ball.
 */
class Block extends Base{
	private javafx.scene.paint.Color c;
	public Block(double x, double y, double w, double h, javafx.scene.paint.Color c) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.c = c;
	}
	public javafx.scene.paint.Color getColor() {
		return c;
	}
}
