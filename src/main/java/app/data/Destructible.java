package app.data;

/**
 * An object with values, such as a drop. For a drop, shortValues[7] is its picture, values[14]
 * its kind (0 a material or cash, 1 an equipment) and values[15] its code or amount.
 */
public class Destructible extends GameObject {
	/** Blueprint ids for Game.getBlueprint. */
	public static final int cashBlueprint = 0;
	public static final int itemBlueprint = 1;

	public short[] shortValues = new short[8];
	public int[] values = new int[17];

	@Override
	protected GameObject copy() {
		Destructible copy = (Destructible) super.copy();
		copy.shortValues = shortValues.clone();
		copy.values = values.clone();
		return copy;
	}
}
