package com.zennetix.regradar.controller;

import com.zennetix.regradar.model.User;

/**
 * Callbacks for account changes: refreshed user data and login state.
 */
public interface OnAccountDataChangedListener {
	/**
	 * 刷新用户信息
	 * @param user
	 */
	public void onRefreshUserData(User user);
	
	/**
	 * 登录状态改变
	 * @param isLogin
	 */
	void onLoginStateChanged(boolean isLogin);
}
