package app.data;

/** 按键状态管理器 */
public final class KeyStates {

	/** 按键状态数组 */
	public static KeyState[] states = new KeyState[2];

	static {
		// Both states are created at class load, so lookups never return null.
		int i = 0;
		while (i < states.length) {
			states[i++] = new KeyState();
		}
	}

	/**
	 * 获取主按键状态
	 * 
	 * @return KeyState
	 */
	public static KeyState getPrimary() {
		return states[0];
	}

	/**
	 * 获取次按键状态
	 * 
	 * @return KeyState
	 */
	public static KeyState getSecondary() {
		return states[1];
	}

	/**
	 * 获取指定按键状态
	 * 
	 * @param index 索引
	 * @return KeyState
	 */
	public static KeyState getState(int index) {
		// Only 0 and 1 are valid indexes.
		return states[index];
	}

	/**
	 * 设置所有按键的命令序列
	 * 
	 * @param data 命令数据
	 */
	public static void setCommands(int[] data) {
		// Each state appends the same data to its own command list.
		int i = 0;
		while (i < states.length) {
			states[i].setScript(data);
			i++;
		}
	}

	/**
	 * 重置所有按键状态
	 */
	public static void resetAll() {
		int i = 0;
		while (i < states.length) {
			states[i].reset();
			i++;
		}
	}

	/**
	 * 更新所有按键状态
	 */
	public static void updateAll() {
		int i = 0;
		while (i < states.length) {
			states[i].update();
			i++;
		}
	}

	/**
	 * 检查主按键是否被触发
	 * 
	 * @param buttonMask 按键掩码
	 * @return true 表示被触发
	 */
	public static boolean isTriggeredPrimary(int buttonMask) {
		return states[0].isTriggered(buttonMask);
	}

	/**
	 * 检查任意按键是否被按下
	 * 
	 * @param buttonMask 按键掩码
	 * @return true 表示被按下
	 */
	public static boolean isHeldAny(int buttonMask) {
		// True if either state holds any bit of the mask.
		for (int i = 0; i < states.length; i++) {
			if (states[i].isHeld(buttonMask)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查任意按键是否有按下
	 * 
	 * @return true 表示有按键按下
	 */
	public static boolean hasPressedAny() {
		for (int i = 0; i < states.length; i++) {
			if (states[i].hasPressed()) {
				return true;
			}
		}
		return false;
	}
}
