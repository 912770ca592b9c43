package app.data;

/**
 * An item: kind 0 a material (Config.itemData), kind 1 an equipment (Config.equipData).
 */
public class Item {
	public final int kind;
	public final int code;
	public final int count;

	private Item(int kind, int code, int count) {
		this.kind = kind;
		this.code = code;
		this.count = count;
	}

	public static Item create(short kind, short code) {
		return new Item(kind, code, 1);
	}

	/** An equipment item of the given code. */
	public static Item fromCode(int code, int amount) {
		return new Item(1, code, amount);
	}

	public String getName() {
		if (kind == 0) {
			return Config.itemNames[code];
		}
		short[] data = Config.equipData[code];
		return Config.equipKinds[data[1]] + " Lv" + data[2];
	}
}
