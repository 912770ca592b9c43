/*
 * Tracks one input source's button bitmasks frame by frame, fed either by a six-slot ring buffer
 * of queued masks or by a scripted command list. enqueue stores masks, and each update call
 * consumes one of them, falling back to pending when the queue is empty. update compares the new
 * mask with buttons to get pressed (newly down) and released edges, then tracks quick repeat
 * presses. setScript switches to script mode, where update reads four-value groups from the
 * command vector instead of the queue until the vector runs dry.
 */
package app.data;

import java.util.Vector;

/** 按键状态 */
public final class KeyState {

	/** 本帧新按下的按键掩码 */
	public int pressed;
	/** 当前按住的按键掩码 */
	public int buttons;
	/** 脚本命令队列 */
	private Vector commands = new Vector();
	/** 按键队列 */
	private int[] queue = new int[6];
	/** 队列头 */
	private int queueHead;
	/** 队列尾 */
	private int queueTail;
	/** 待处理按键 */
	public int pending;
	/** 保持帧数 */
	private int holdFrames;
	/** 是否处于脚本模式 */
	public boolean active;
	/** 上一次按下的按键掩码 */
	private int lastPressed;
	/** 本帧释放的按键掩码 */
	private int released;
	/** 重复掩码 */
	private int repeatMask;

	/**
	 * 重置按键状态
	 */
	public final void reset() {
		// 重置所有属性
		this.buttons = 0;
		this.pressed = 0;
		this.released = 0;
		this.repeatMask = 0;
		this.lastPressed = 0;
		this.holdFrames = 0;
		this.pending = 0;

		// 重置按键队列
		int i = 0;
		// The queue is emptied, but the command vector and active flag are left alone, so a
		// running script keeps going after reset.
		while (i < 6) {
			this.queue[i] = 0;
			i++;
		}
		this.queueHead = 0;
		this.queueTail = 0;
	}

	/**
	 * 设置命令序列
	 * 
	 * @param data 命令数据
	 */
	public final void setScript(int[] data) {
		// Appends rather than replaces, so a second call queues its commands after the current
		// ones; update reads them in groups of four: command, mode, countdown, repeats.
		this.active = true;
		int i = 0;
		while (i < data.length) {
			this.commands.addElement(String.valueOf(data[i]));
			i++;
		}
	}

	/**
	 * 入队按键
	 * 
	 * @param buttonMask 按键掩码
	 * @return true 表示成功入队
	 */
	public final boolean enqueue(int buttonMask) {
		boolean queued = false;

		// 检查队列是否已满
		if ((this.queueTail + 1) % 6 == this.queueHead) {
			queued = false;
		} else {
			this.queue[this.queueTail] = buttonMask;
			this.queueTail = (this.queueTail + 1) % 6;
			queued = true;
		}
		return queued;

	}

	/**
	 * 更新按键状态
	 */
	public final void update() {
		// 检查是否激活
		if (!this.active) {
			int next;

			// 检查队列是否有内容
			if (this.queueTail == this.queueHead) {
				// With nothing queued, the pending mask counts as held on every frame until it
				// changes.
				next = this.pending;
			} else {
				next = this.queue[this.queueHead];
				this.queueHead = (this.queueHead + 1) % 6;
			}

			// 更新按键状态
			this.pressed = ~this.buttons & next;
			this.released = this.buttons & ~next;
			this.buttons = next;
		} else {
			// 检查是否有命令
			if (this.commands.size() == 0) {
				// An empty script hands control back to queued input. In state 8, that state is
				// re-entered through changeState, and the early return skips repeat tracking for
				// this frame.
				this.active = false;

				// 检查游戏状态
				if (Game.state == 8) {
					Game.changeState(Game.state);
				}
				return;
			}

			// 更新命令
			int countdown = Integer.parseInt((String) this.commands.elementAt(2));
			int value2 = Integer.parseInt((String) this.commands.elementAt(1));
			int repeats = Integer.parseInt((String) this.commands.elementAt(3));
			int command = Integer.parseInt((String) this.commands.elementAt(0));

			// 按键映射
			int keyMask;
			// Command n gives the same mask as toButtonMask gives for digit key n (codes 48 to
			// 57); 10 matches code 42 and 11 matches code 35. Unknown commands give -1, which sets
			// every bit.
			switch (command) {
				case 0:
					keyMask = 16;
					break;
				case 1:
					keyMask = 32;
					break;
				case 2:
					keyMask = 1;
					break;
				case 3:
					keyMask = 128;
					break;
				case 4:
					keyMask = 4;
					break;
				case 5:
					keyMask = 262144;
					break;
				case 6:
					keyMask = 8;
					break;
				case 7:
					keyMask = 2048;
					break;
				case 8:
					keyMask = 2;
					break;
				case 9:
					keyMask = 8192;
					break;
				case 10:
					keyMask = 16384;
					break;
				case 11:
					keyMask = 32768;
					break;
				default:
					keyMask = -1;
					break;
			}

			// 更新按键状态
			if (value2 == 2) {
				// Mode 2 clears this key from buttons first, so the edge update below reports it
				// as freshly pressed.
				this.buttons &= ~keyMask;
			}

			// 更新命令序列
			if (countdown == 0) {
				// Countdown 0 zeroes the mask, so this frame reports a release. If repeats remain,
				// the count is decremented in place and the method returns before the edge update.
				keyMask &= ~keyMask;
				if (repeats > 0) {
					this.reset();
					this.commands.removeElementAt(3);
					this.commands.insertElementAt(String.valueOf(repeats - 1), 3);
					return;
				}

				// Removing from index 3 down to 0 keeps each lower index valid while the group is
				// taken out, so the next group becomes the head.
				this.commands.removeElementAt(3);
				this.commands.removeElementAt(2);
				this.commands.removeElementAt(1);
				this.commands.removeElementAt(0);
			} else if (countdown > 0) {
				// The key is held for countdown frames and released on the frame after; a negative
				// countdown is never changed, so that group is never consumed.
				this.commands.removeElementAt(2);
				this.commands.insertElementAt(String.valueOf(countdown - 1), 2);
			}

			// 更新状态
			this.pressed = ~this.buttons & keyMask;
			this.released = this.buttons & ~keyMask;
			this.buttons = keyMask;
		}

		// 更新帧数
		this.holdFrames++;
		// holdFrames counts frames since the last fresh press. The same mask pressed again within
		// 3 frames sets repeatMask and clears lastPressed, so a third press starts a new sequence;
		// repeatMask clears on the next frame without a press.
		if (this.pressed != 0) {
			// 检查重复
			if (this.lastPressed == 0 || this.holdFrames >= 4 || this.lastPressed != this.pressed) {
				this.holdFrames = 0;
				this.repeatMask = 0;
				this.lastPressed = this.pressed;
			} else {
				this.repeatMask = this.pressed;
				this.lastPressed = 0;
			}
		} else if (this.repeatMask != 0) {
			this.repeatMask = 0;
		}
	}

	/**
	 * 检查按键是否被按下
	 * 
	 * @param buttonMask 按键掩码
	 * @return true 表示被按下
	 */
	public final boolean isHeld(int buttonMask) {
		// 检查按键是否被按下
		return (this.buttons & buttonMask) != 0;
	}

	/**
	 * 检查是否有按键按下
	 * 
	 * @return true 表示有按键按下
	 */
	public final boolean hasPressed() {
		// 检查是否有按下的按键
		return this.pressed != 0;
	}

	/**
	 * 检查按键是否被触发
	 * 
	 * @param buttonMask 按键掩码
	 * @return true 表示被触发
	 */
	public final boolean isTriggered(int buttonMask) {
		// 检查按键是否被触发
		boolean triggered = buttonMask == 0 && this.pressed == 0;
		// A zero mask asks whether nothing was pressed this frame; any other mask matches if any
		// of its bits was newly pressed.
		if (!triggered) {
			triggered = (this.pressed & buttonMask) != 0;
		}
		return triggered;
	}

	/**
	 * 按键码转换为掩码
	 * 
	 * @param keyCode 按键码
	 * @return 按键掩码
	 */
	public static int toButtonMask(int keyCode) {
		// 按键码到掩码的映射表
		int mask;

		// Codes 1 to 5 share masks with codes 50, 56, 52, 54 and 53. Codes -1, 6 and 7 get bits no
		// other code uses, and unmapped codes give 0, so they set no button.
		switch (keyCode) {
			case -1:
				mask = 524288;
				break;
			case 1:
			case 50:
				mask = 1;
				break;
			case 2:
			case 56:
				mask = 2;
				break;
			case 3:
			case 52:
				mask = 4;
				break;
			case 4:
			case 54:
				mask = 8;
				break;
			case 5:
			case 53:
				mask = 262144;
				break;
			case 6:
				mask = 65536;
				break;
			case 7:
				mask = 131072;
				break;
			case 35:
				mask = 32768;
				break;
			case 42:
				mask = 16384;
				break;
			case 48:
				mask = 16;
				break;
			case 49:
				mask = 32;
				break;
			case 51:
				mask = 128;
				break;
			case 55:
				mask = 2048;
				break;
			case 57:
				mask = 8192;
				break;
			default:
				mask = 0;
				break;
		}

		return mask;
	}
}
