/*
 * Holds the outcome of an input request as one of the result codes below together with a content
 * string.
 */
package com.brisato.lib.controller;

/**
 * 输入的消息内容对象 输入内容对象的返回
 * 
 *
 */
public class InputData {
	/**
	 * 操作完成
	 */
	public static final int RES_DONE = 1;
	/**
	 * 输入已关闭
	 */
	public static final int RES_CLOSE = 0;
	/**
	 * 操作失败
	 */
	public static final int RES_ERROR = -1;

	public int getResCode() {
		return resCode;
	}

	public void setResCode(int resCode) {
		this.resCode = resCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Defaults to 0, which equals RES_CLOSE until a code is set.
	 */
	private int resCode;
	private String content;
}
