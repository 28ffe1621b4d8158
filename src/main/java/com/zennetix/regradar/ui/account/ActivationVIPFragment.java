/*
 * Shows a VIP activation screen with a code field and an activate button. The button's listener is
 * attached in onActivityCreated, once the views exist, and only checks whether the field is empty,
 * answering with one of two toasts.
 */
package com.zennetix.regradar.ui.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zennetix.regradar.R;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.utils.UIUtils;

public class ActivationVIPFragment extends BaseFragment {

	private EditText et_input;
	private Button btn_activate;
	Context acContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The attaching activity is kept in acContext.
		acContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_activation_vip);
		et_input = (EditText) view.findViewById(R.id.et_input);
		btn_activate = (Button) view.findViewById(R.id.btn_activate);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.activation_title);

		btn_activate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field shows the activation_vip_toast prompt. Any non-empty input shows
				// activation_vip_error, and the click does nothing else.
				if (TextUtils.isEmpty(et_input.getText())) {
					UIUtils.toast(R.string.activation_vip_toast);
				} else {
					UIUtils.toast(R.string.activation_vip_error);
				}
			}
		});
	}
}
