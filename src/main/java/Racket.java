/**
 * A 40×10 racket centred at (250, 400).
 */
class Racket extends Base{
	public Racket() {
		this.x = 250.0;
		this.y = 400.0;
		this.h = 10;
		this.w = 40;
	}
}
