/*
 * Holds a titled list of items with a current index that previous and next move by one, either
 * wrapping at the ends or stopping there. Every item starts enabled, and the movement methods
 * don't consult enabled.
 */
package unnamed;

public final class Selector {

	public int index;

	public String[] items;

	public boolean[] enabled;

	public String title;

	private boolean wrapAround;

	public Selector(String title, String[] items, boolean wrapAround) {

		this.title = title;
		this.items = items;

		index = 0;
		this.wrapAround = wrapAround;

		enabled = new boolean[items.length];
		for (int i = 0; i < enabled.length; i++) {
			enabled[i] = true;
		}
	}

	public final void reset() {
		index = 0;
	}

	public final int size() {
		return items.length;
	}

	public final void previous() {
		index--;

		if (index < 0) {
			if (wrapAround) {
				index = items.length - 1;
				return;
			}
			index = 0;
		}
	}

	public final void next() {
		index++;

		if (index > items.length - 1) {
			if (wrapAround) {
				index = 0;
				return;
			}
			index = items.length - 1;
		}
	}

	public final void setIndex(int index) {
		// Out-of-range values are ignored, leaving index unchanged.
		if (index >= 0 && index < items.length) {
			this.index = index;
		}
	}
}
