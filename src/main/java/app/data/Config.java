package app.data;

/**
 * The item tables. A material's row is {picture}; an equipment's row is {picture, kind, level}.
 */
public final class Config {
	public static short[][] itemData = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 } };
	public static String[] itemNames = { "生命药水", "魔法药水", "经验药水", "强化石", "绿色碎片", "蓝色碎片", "紫色碎片", "金色碎片" };
	public static String[] equipKinds = { "武器", "护甲", "头盔", "饰品" };
	public static short[][] equipData = new short[36][];

	static {
		// Equipment codes 0-35 run through the four kinds, one level up every four codes.
		for (int i = 0; i < equipData.length; i++) {
			equipData[i] = new short[] { (short) (20 + i), (short) (i % 4), (short) (i / 4 + 1) };
		}
	}
}
