/**
 * Bounds shared by the ball, racket, items and blocks. x and y are the centre; w and h the size.
 */
class Base {
	protected double x, y, w, h;
	public double getX() {
		return x;
	}
	public double getY() {
		return y;
	}
	public double getWidth() {
		return w;
	}
	public double getHeight() {
		return h;
	}
	public void setX(double x) {
		this.x = x;
	}
	public void setWidth(double w) {
		this.w = w;
	}
}
