/*
 * Second registration step: takes a password, adds the phone and verification code the first step
 * left in the arguments, and calls AccountManager.register with all three. On success it reports
 * "register" through handleAction and then presses back on the host activity it kept from
 * onAttach. The ed_item view opens the user agreement page.
 */
package com.zennetix.regradar.ui.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.ui.ActionListener;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.MainActivity;
import com.zennetix.regradar.utils.UIUtils;

public class RigistertwoFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Argument keys that the first step must fill before pushing this page.
	 */
	public static final String KEY_PHONE = "phone";
	public static final String KEY_CHECK_CODE = "checkCode";

	private EditText et_password;
	/**
	 * Host saved in onAttach and used for the toast, hiding the keyboard and the final back press;
	 * it is cast to MainActivity, so it must be one.
	 */
	Context woContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		woContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_rigistertwo);
		et_password = (EditText) view.findViewById(R.id.ed_register_password);
		view.findViewById(R.id.ed_item).setOnClickListener(this);
		view.findViewById(R.id.btn_register).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.register);

		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundDrawable(new BitmapDrawable());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			// submitRegister runs first, and the keyboard is hidden whether or not validation
			// passed.
			submitRegister();
			hideInput(v);
			hideSoftKeyBoard((MainActivity) woContext);
			break;
		case R.id.ed_item:
			UserArgeenmentFragment userArgeenmentFragment = new UserArgeenmentFragment();
			fragmentController.pushFragment(userArgeenmentFragment);
			break;
		}

	}

	/**
	 * 注册
	 * 
	 */
	private void submitRegister() {
		String str_password = et_password.getText().toString();
		if (TextUtils.isEmpty(str_password)) {
			UIUtils.toast("密码不能为空!");
			return;
		}
		// The length counts characters in the field: 5 is rejected, 6 and 16 pass, 17 is rejected.
		if (!(et_password.length() >= 6 && et_password.length() <= 16)) {

			Toast.makeText(woContext, "密码长度在6~16位，请重新输入", Toast.LENGTH_LONG).show();
			return;
		}
		// The arguments set by the first step must be present; the phone and code go to register
		// unchanged.
		Bundle bundle = getArguments();
		AccountManager.getInstance().register(bundle.getString(KEY_PHONE), str_password, bundle.getString(KEY_CHECK_CODE), new Task<User>() {

			@Override
			public void onTaskStart() {
			}

			@Override
			public void onTaskSucceed(User result) {
				UIUtils.toast("注册成功!");
				// The empty-string payload is what the first step forwards as its own "register"
				// action.
				handleAction("register", ActionListener.FINISH, "");
				// By now the listeners have popped this page and the one below it, so getActivity()
				// is null here; the host kept in onAttach leaves the login page.
				((MainActivity) woContext).onBackPressed();
			}

			@Override
			public void onTaskFaild(int errorCode, String extraInfo) {
				// On failure the user stays on this page and can try again.
				UIUtils.toast(extraInfo);
			}

			@Override
			public void onTaskFinish() {
			}
		});
	}

}
