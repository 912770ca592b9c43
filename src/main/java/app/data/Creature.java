package app.data;

/**
 * A creature: the player, or a cash drop. values[2] and values[3] hold HP and its maximum,
 * values[4] and values[5] MP and its maximum. bag counts the items by kind and code.
 */
public class Creature extends Destructible {
	public int level = 1;
	public short action;
	public int weapon = -1;
	public int[][] bag = new int[2][Config.equipData.length];

	/** A cash drop gives its amount, values[15], to the gold of the current slot. */
	public void applyTo(Creature player) {
		Game.gold[Game.slotIndex] += values[15];
	}

	public void levelUp(int levels) {
		level += levels;
	}

	public void setAction(short action) {
		this.action = action;
	}

	public void addItem(Item item, int amount) {
		bag[item.kind][item.code] += amount;
	}

	/** Takes the item of a drop into the bag, with a popup when show is set. */
	public void pickUp(Item item, boolean show, Destructible drop) {
		addItem(item, item.count);
		if (show) {
			Game.popups.addElement(new Popup(4, item.getName() + "X" + item.count, 0, 0, drop));
		}
	}

	/** An equipment is put on; a material is used up. */
	public void useItem(Item item) {
		if (item.kind == 1) {
			weapon = item.code;
		} else if (bag[0][item.code] > 0) {
			bag[0][item.code]--;
		}
	}

	@Override
	protected GameObject copy() {
		Creature copy = (Creature) super.copy();
		copy.bag = new int[2][];
		copy.bag[0] = bag[0].clone();
		copy.bag[1] = bag[1].clone();
		return copy;
	}
}
