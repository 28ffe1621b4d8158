/*
 * Collects a phone number and a verification code to bind a phone. The code button checks that the
 * number is non-empty, stores it in the phone field and asks AccountManager for a Register-type
 * code; the reply only produces a toast. The next button checks that the code is non-empty and
 * pushes WritePasswordFragement, passing the stored number and the typed code as arguments. The
 * number passed on is therefore the one last used to request a code, not whatever the phone box
 * holds when next is pressed.
 */
package com.zennetix.regradar.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.utils.UIUtils;

/**
 * 
 * @description:绑定手机号码
 */
public class BoundPhoneFragment extends BaseFragment implements View.OnClickListener {
	private EditText ed_bound_phone, ed_bound_code;
	/**
	 * Number saved when a code was last requested. The next button reads this field instead of the
	 * text box, and it stays null until the first request is made.
	 */
	private String phone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = createContentView(R.layout.fragment_bound_phone);

		ed_bound_phone = (EditText) contentView
				.findViewById(R.id.ed__bound_phone);
		ed_bound_code = (EditText) contentView.findViewById(R.id.ed_bound_code);

		contentView.findViewById(R.id.btn_bound_next).setOnClickListener(this);
		contentView.findViewById(R.id.btn_bound_code).setOnClickListener(this);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.bound_phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bound_code: // 获取验证码
			String phone = ed_bound_phone.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				UIUtils.toast("\u624b\u673a\u53f7\u4e0d\u80fd\u4e3a\u7a7a!");
			} else {
				// Saved here, before the request runs, so it is kept even if sending the code
				// fails.
				this.phone = phone;
				getCheckCode(phone);
			}
			break;
		case R.id.btn_bound_next: // 下一步
			String checkCode = ed_bound_code.getText().toString();
			if (TextUtils.isEmpty(checkCode)) {
				UIUtils.toast("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801!");
			} else {
				WritePasswordFragement wpf = new WritePasswordFragement();
				Bundle bundle = new Bundle();
				// The bundle keys are plain literals here, unlike the named constants
				// NewPasswordFragment declares for the same two values.
				bundle.putString("phone", this.phone);
				bundle.putString("checkCode", checkCode);
				wpf.setArguments(bundle);
				fragmentController.pushFragment(wpf);
			}
			break;
		}
	}

	/** 组装获取验证码的请求参数 */
	private void getCheckCode(String phone) {
		// The start and finish callbacks do nothing. Success and failure only show a toast, and on
		// failure the toast text is the extraInfo supplied by AccountManager.
		AccountManager.getInstance().getVerificationCode(AccountManager.VerificationCodeType.Register, phone, new Task<String>() {

			@Override
			public void onTaskStart() {
			}

			@Override
			public void onTaskSucceed(String result) {
				UIUtils.toast("验证码已发送!");
			}

			@Override
			public void onTaskFaild(int errorCode, String extraInfo) {
				UIUtils.toast(extraInfo);
			}

			@Override
			public void onTaskFinish() {
			}
		});
	}
}
