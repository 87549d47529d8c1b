/*
 * Keeps a round ball that moves 0.5 pixels per tick on each axis, with bounce flips and the hit
 * flag for racket bounces.
 */
import javafx.scene.paint.Color;

class Ball extends Base{
	private int hit;
	private double speed_x, speed_y;
	private Color c;
	/**
	 * Width is set equal to h so the drawn oval is a circle; initial motion is down and to the
	 * right.
	 */
	public Ball(double x, double y, double h, Color c) {
		hit = 0;
		this.x = x;
		this.y = y;
		this.h = h;
		this.w = h;
		this.speed_x = 0.5;
		this.speed_y = 0.5;
		this.c = c;
	}
	public int getHit() {
		return hit;
	}
	public Color getColor() {
		return c;
	}
	public void setHit(int hit) {
		this.hit = hit;
	}
	public void reverseSpeed_X() {
		this.speed_x = -this.speed_x;
	}
	public void reverseSpeed_Y() {
		this.speed_y = -this.speed_y;
	}
	public void Move() {
		this.x += this.speed_x;
		this.y += this.speed_y;
	}
}
