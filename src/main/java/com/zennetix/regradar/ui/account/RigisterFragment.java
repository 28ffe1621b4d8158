/*
 * First registration step: sends a Register verification code to the entered phone and, once the
 * server accepts the entered code, opens RigistertwoFragment with the phone and code in its
 * arguments. After each code request a 60-second TimeCount locks the code button and shows the
 * seconds left; it is cancelled in onDestroyView. This page is the second step's ActionListener.
 * When that step reports "register", this page passes the result on as its own "register" action,
 * hides the keyboard and goes back.
 */
package com.zennetix.regradar.ui.account;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.ui.ActionListener;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.utils.UIUtils;

/**
 * 注册
 * 
 */
public class RigisterFragment extends BaseFragment implements View.OnClickListener, ActionListener {

	private EditText et_phone;
	private EditText et_code;
	private Button btn_code;
	/**
	 * Created in onCreateView, started on each code request and cancelled in onDestroyView.
	 */
	private TimeCount time;

	private AccountManager accountManager = AccountManager.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_rigister);
		et_phone = (EditText) view.findViewById(R.id.ed_phone);
		et_code = (EditText) view.findViewById(R.id.ed_code);
		btn_code = (Button) view.findViewById(R.id.btn_code);
		btn_code.setOnClickListener(this);
		view.findViewById(R.id.btn_next).setOnClickListener(this);
		// 总共60s,每1s走一次onTick()
		time = new TimeCount(60000, 1000);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.register);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_code:
			String phone = et_phone.getText().toString();
			// Only emptiness is checked; the number is sent exactly as typed.
			if (TextUtils.isEmpty(phone)) {
				UIUtils.toast("手机号不能为空!");
				return;
			}
			// The countdown starts before the request is made, so it runs even if sending fails.
			time.start();
			getCheckCode(phone);
			break;
		case R.id.btn_next:
			String code = et_code.getText().toString();
			// Only emptiness is checked; the server decides whether the code is right.
			if (TextUtils.isEmpty(code)) {
				UIUtils.toast("请输入验证码!");
				return;
			}
			checkCode(code);
			break;
		}
	}

	private void getCheckCode(String phone) {
		accountManager.getVerificationCode(AccountManager.VerificationCodeType.Register, phone, new Task<String>() {

			@Override
			public void onTaskStart() {
			}

			@Override
			public void onTaskSucceed(String result) {
				UIUtils.toast("验证码发送成功!");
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

	private void checkCode(final String code) {
		// The verification uses whatever the phone field holds now, and so does the second step.
		final String phoneNumer = et_phone.getText().toString();
		// Uses the same Register type as the code request in getCheckCode.
		accountManager.authVerificationCode(AccountManager.VerificationCodeType.Register, phoneNumer, code, new Task<String>() {

			@Override
			public void onTaskStart() {
			}

			@Override
			public void onTaskSucceed(String result) {
				RigistertwoFragment fragment = new RigistertwoFragment();
				Bundle bundle = new Bundle();
				// RigistertwoFragment.submitRegister reads both values back under these keys.
				bundle.putString(RigistertwoFragment.KEY_PHONE, phoneNumer);
				bundle.putString(RigistertwoFragment.KEY_CHECK_CODE, code);
				fragment.setArguments(bundle);
				// Routes the second step's "register" action to actionFinish here.
				fragment.setActionListener(RigisterFragment.this);
				fragmentController.pushFragment(fragment);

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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A CountDownTimer keeps firing until cancelled, so without this it would keep updating
		// btn_code after the view is gone.
		time.cancel();
	}

	/**
	 * 验证码计时器
	 * 
	 * 
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// After the full 60 s the button is clickable again and relabelled for another
			// request.
			btn_code.setText("重新获取");
			btn_code.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Clickable is reset on every tick, which keeps the button locked for the whole
			// countdown.
			btn_code.setClickable(false);
			// Integer division truncates, e.g. 59,400 ms left shows as "59秒".
			btn_code.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	@Override
	public void actionFinish(String actionTag, Object object) {
		// Any other tag is ignored.
		if (actionTag.equals("register")) {
			// Hands the second step's object on under the same tag.
			handleAction("register", ActionListener.FINISH, object);

			hideInput(et_phone);
			hideSoftKeyBoard(getActivity());
			// Leaves this page once the registration has been passed on.
			getActivity().onBackPressed();
		}
	}

	@Override
	public void actionCancel(String actionTag) {
	}

}
