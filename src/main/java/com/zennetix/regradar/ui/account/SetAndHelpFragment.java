/*
 * Settings page with entries for changing the password, about, checking for an update and logging
 * out. The change-password and logout entries are shown only when AccountManager reports a login.
 * The update check shows a toast, shows an indeterminate progress dialog and starts the Baidu
 * auto-update UI action; the dialog is dismissed when the SDK calls onCheckComplete. Logout clears
 * the account, leaves the page and then reports "logout".
 */
package com.zennetix.regradar.ui.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.ui.ActionListener;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.utils.UIUtils;

public class SetAndHelpFragment extends BaseFragment implements View.OnClickListener {

	private View btn_change_password;
	private View btn_exit;
	private View btn_appUpgrade;
	/**
	 * Built once per view in onCreateView, shown on each check and dismissed only by the callback.
	 */
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_setandhelp);
		btn_change_password = view.findViewById(R.id.btn_change_password);
		btn_exit = view.findViewById(R.id.btn_exit);
		view.findViewById(R.id.btn_about).setOnClickListener(this);
		btn_appUpgrade = view.findViewById(R.id.btn_appUpgrade);
		btn_change_password.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		btn_appUpgrade.setOnClickListener(this);
		dialog = new ProgressDialog(baseContext);
		dialog.setIndeterminate(true);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.setback);
		// Evaluated once; a change in login state while the page is open does not update the
		// entries.
		setShowState();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_change_password:
			ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
			fragmentController.pushFragment(changePasswordFragment);
			break;
		case R.id.btn_about:
			AboutFragment aboutFragment = new AboutFragment();
			fragmentController.pushFragment(aboutFragment);
			break;
		case R.id.btn_appUpgrade:
			checkUpdate();
			break;
		case R.id.btn_exit:
			// Order matters: log out, leave the page, then notify "logout" listeners.
			AccountManager.getInstance().logout();
			getActivity().onBackPressed();
			handleAction("logout", ActionListener.FINISH, "");
			break;
		}
	}

	/**
	 * 设置显示状态
	 * 
	 */
	private void setShowState() {
		if (AccountManager.getInstance().getLoginState()) {
			btn_change_password.setVisibility(View.VISIBLE);
			btn_exit.setVisibility(View.VISIBLE);
		} else {
			btn_change_password.setVisibility(View.GONE);
			btn_exit.setVisibility(View.GONE);
		}
	}

	public void checkUpdate() {

		// This toast appears as soon as the check starts, before any result is known.
		UIUtils.toast(R.string.hasIsNewestVer);

		dialog.show();
		// The SDK runs its own check-and-prompt flow and reports completion through
		// MyUICheckUpdateCallback.
		BDAutoUpdateSDK.uiUpdateAction(baseContext, new MyUICheckUpdateCallback());

	}

	private class MyUICheckUpdateCallback implements UICheckUpdateCallback {

		@Override
		public void onCheckComplete() {
			// The only dismissal, so the dialog stays up until the SDK reports completion.
			dialog.dismiss();
		}

	}

}
