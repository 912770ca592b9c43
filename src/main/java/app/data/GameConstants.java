/*
 * Holds shared game state as mutable static fields: the current level, the new-game, pause, sound
 * and saved flags, a 30-slot achievement progress array and a fixed table of achievement texts.
 * Each achievement text packs its fields into one string separated by '|' characters.
 */
package app.data;

/**
 * 游戏常量类
 */
public final class GameConstants {

	/** 当前关卡 */
	public static int level;
	/** 是否新游戏 */
	public static boolean isNewGame;
	/** 是否暂停 */
	public static boolean isPaused;
	/** 是否开启声音 */
	public static boolean isSoundOn;
	/** 是否已保存 */
	public static boolean hasSaved;

	/** 成就进度数组 */
	public static int[] achievementProgress = new int[30];
	/** 成就描述文本 */
	public static final String[] achievementTexts = {
		"会心一击|在战斗中暴击次数达到200次||经验：100，金钱：100  ",
		"勇猛无匹|在战斗中暴击次数达到300次||经验：100，金钱：100",
		"云游四方|开启所有关卡地图||经验：100，金钱：100 ",
		"略有富余|金币数量达到1000||经验：100，金钱：100 ",
		"财大气粗|金币数量达到5000||经验：100，金钱：100 ",
		"富甲天下|金币数量达到10000||经验：100，金钱：100 ",
		"华丽连击|连击数达80||经验：100，金钱：100 ",
		"完美连击|连击数达200||经验：100，金钱：100 ",
		"梦幻连击|连击数达500||经验：100，金钱：100 ",
		"渐入佳境|游戏时长超过20分钟||经验：100，金钱：100 ",
		"感谢支持|游戏时长超过1小时||经验：100，金钱：100 ",
		"尊贵玩家|游戏时长超过2小时||经验：100，金钱：100 ",
		"至尊玩家|游戏时长超过3小时||经验：100，金钱：100 ",
		"千锤百炼|累积死亡达到30次||经验：100，金钱：100 ",
		"技惊四座|斩杀怪物超过100||经验：100，金钱：100 ",
		"锋芒毕露|斩杀怪物超过200人||经验：100，金钱：100 ",
		"道法无边|斩杀怪物士兵超过500人||经验：100，金钱：100 "
	};

	/**
	 * 重置（空实现）
	 */
	public static void reset() {
	}

	/**
	 * 检查关卡是否锁定
	 * 
	 * @return true 表示锁定
	 */
	public static boolean isLocked() {
		// Every call reports the level as unlocked, whatever the current level or achievement
		// progress is.
		return false;
	}
}
