/*
 * Shows a screen with a share button. For a signed-in user the button starts a one-key share
 * through UmengManager; otherwise it opens the login screen first. The button listener is wired in
 * onCreateView, and the title is set once the activity exists.
 */
package com.zennetix.regradar.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.UmengManager;
import com.zennetix.regradar.ui.BaseFragment;

public class ShareEarnPointFragment  extends BaseFragment implements View.OnClickListener{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView=createContentView(R.layout.fragment_shareearnpoint);
		contentView.findViewById(R.id.btn_share).setOnClickListener(this);
		
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.earnedpoints);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.btn_share) {
			// Login state is read at click time, so a login made after this screen opened counts
			// on the next tap. No action listener is set on the pushed login screen, so the share
			// does not start by itself after login.
			if (!AccountManager.getInstance().getLoginState()) {
				LoginFragment loginfragment=new LoginFragment();
				fragmentController.pushFragment(loginfragment);
			}else
				new UmengManager(baseContext).oneKeyShare();
		}
		
	}

}
