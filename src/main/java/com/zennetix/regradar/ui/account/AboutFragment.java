/*
 * Shows the about screen: a label with the app name and its version name, and a button that opens
 * the user agreement page. Views are looked up in onCreateView, and the label is filled in
 * onActivityCreated once the title bar is set up.
 */
package com.zennetix.regradar.ui.account;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennetix.regradar.MainApplication;
import com.zennetix.regradar.R;
import com.zennetix.regradar.ui.BaseFragment;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

	private View btn_setback;
	// 版本号
	private TextView tv_ver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_about);

		btn_setback = view.findViewById(R.id.btn_setback);
		btn_setback.setOnClickListener(this);

		tv_ver = (TextView) view.findViewById(R.id.tv_ver);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.about);
		rightButton.setVisibility(View.VISIBLE);
		// A BitmapDrawable built with no bitmap draws nothing, so the right button is visible but
		// has a blank background.
		rightButton.setBackgroundDrawable(new BitmapDrawable());

		// The label reads as the app_name string, then " V", then the version name from
		// MainApplication.
		tv_ver.setText(getText(R.string.app_name) + " V"
				+ MainApplication.getVersionName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 跳转到用户协议页
		case R.id.btn_setback:
			UserArgeenmentFragment fragment = new UserArgeenmentFragment();
			Bundle b = new Bundle();
			// The pushed page receives the origin "about" under the key "whereFrom" in its
			// argument bundle.
			b.putString("whereFrom", "about");
			fragment.setArguments(b);
			fragmentController.pushFragment(fragment);
			break;

		default:
			break;
		}
	}
}
