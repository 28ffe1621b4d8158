/*
 * Final step of registration. It checks the typed password locally, then submits it to
 * AccountManager.register along with the phone number and check code passed in as arguments.
 * Success shows a toast and closes the screen. Failure shows the returned message and leaves the
 * screen open for another try.
 */
package com.zennetix.regradar.ui.account;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.utils.UIUtils;

public class WritePasswordFragement extends BaseFragment implements View.OnClickListener{
	private EditText et_password;
	/**
	 * Argument keys the caller must put into this fragment's Bundle; submitRegister reads both.
	 */
	public static final String KEY_PHONE="phone";
	public static final String KEY_CHECK_CODE="checkCode";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView=createContentView(R.layout.fragment_write_password);
		et_password=(EditText)contentView.findViewById(R.id.ed_write_password);
		contentView.findViewById(R.id.btn_write_finish).setOnClickListener(this);
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.write_password);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundDrawable(new BitmapDrawable());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_write_finish:
			// The keyboard is hidden as soon as submitRegister returns, whether the local checks
			// failed or a request was sent.
			submitRegister();
			hideInput(v);
			break;
		}
	}
	
	private void submitRegister(){
			// 1 先检查之前填写的密码内容是否正确
			String str_password = et_password.getText().toString();
			if (TextUtils.isEmpty(str_password)){
				UIUtils.toast("密码不能为空!");
				return;
			}
			// The length limits are inclusive and counted in characters. A password of 6 or 16
			// passes; 5 or 17 is rejected with a toast before any request is made.
			if (str_password.length()<6 || str_password.length()>16) {
				UIUtils.toast("密码长度在6~16位，请重新输入");
				return;
			}
			
			// getArguments must not be null here, or the next call throws. A missing key just
			// yields null for that value.
			Bundle data=getArguments();
			AccountManager.getInstance().register(data.getString(KEY_PHONE), str_password, data.getString(KEY_CHECK_CODE), new Task<User>() {

				@Override
				public void onTaskStart() {
				}

				@Override
				public void onTaskSucceed(User result) {
					UIUtils.toast("注册成功!");
					finish();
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
