/*
 * Declares what the recommendation component offers callers: push-data lookup, update checks and
 * installation, download start and stop with a progress listener, lifecycle calls such as
 * initialize, resume, pause and exit, and settings such as channel code, version id and icon
 * resource.
 */
package com.brisato.lib.utils;

import java.util.List;

/**
 * BrisatoRecomdService 对外接口，推荐图片、应用时，尽量使用该接口
 */
public interface BrisatoRecomdService {

	PushData getAvailablePushData(String pkg_name);

	PushData getUpdateInfo(String pkg_name);

	void installUpdate();

	boolean isExistUpdate();

	boolean isExistUpdateForce();

	PushData getPushData(long id, String packageName);

	void startDownload(PushData data);

	void stopDownload(PushData data);

	void resume();

	void showRecomdUI();

	void initialize();

	void initialize(boolean autoRecomdImg);

	void exit();

	void pause();

	void syncCheckComponent(final List<String> clist);

	void addStatItem(final long id, final int type);

	void removeCheckUnit(final String cname);

	void setVersionId(final int vid);

	boolean isServiceEnable();

	/**
	 * The id here is an int, while getPushData and addStatItem take a long id.
	 */
	void handlePushData(final int id, boolean open);

	void handlePushData(final int id, boolean open, final String packageName);

	void startCheckPushData(final String packageName);

	void showRecomdImg();

	/**
	 * 是否存在现推荐图
	 */
	boolean isExistRecomdImg();

	/**
	 * 是否自动启动检测更新接口
	 */
	void setAutoCheckUpdate(final boolean enable);

	/**
	 * 服务是否可以使用
	 */
	void setServiceReadyListener(ServiceReadyListener l);

	/**
	 * 是否自动启动推荐图片
	 */
	void setAutoRecomdImg(boolean enable);

	/**
	 * 启动 Brisato Recomd 服务
	 */
	void startService();

	/**
	 * 渠道代码
	 * 
	 * @param code
	 *            渠道代码
	 */
	void setChannelCode(String code);

	PkgUnit getPkgUnit(String packageName);

	/**
	 * 下载过程的监听者
	 */
	void setDownalodProcessListener(final DownloadProgressListener l);

	void setIconResource(final int resId);
}
