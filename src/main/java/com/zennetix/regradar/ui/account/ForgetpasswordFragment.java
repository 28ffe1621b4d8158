/*
 * Handles the first step of password recovery: it requests a ModifyPassword code for a phone
 * number, then has AccountManager check the typed code against that number. Requesting a code
 * starts a 60-second TimeCount that keeps the code button unclickable and shows the seconds left.
 * When the code checks out, it pushes NewPasswordFragment with the phone and code as arguments and
 * this fragment as its action listener. When that page reports modifyPwd as finished, this
 * fragment forwards the event to its own listener and goes back.
 */
package com.zennetix.regradar.ui.account;

import android.graphics.drawable.BitmapDrawable;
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
 * 
 * @description:找回密碼
 */
public class ForgetpasswordFragment extends BaseFragment implements
		View.OnClickListener, ActionListener {
	/**
	 * Created in onCreateView and cancelled in onDestroyView, so its callbacks stop touching
	 * forget_btn_code once the view is torn down.
	 */
	private TimeCount time;
	private Button forget_btn_code;
	private EditText et_phone, et_checkCode;
	private AccountManager accountManager = AccountManager.getInstance();
	private String code;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = createContentView(R.layout.fragment_forget_password);

		et_phone = (EditText) contentView.findViewById(R.id.foget_ed_phone);
		et_checkCode = (EditText) contentView.findViewById(R.id.forget_ed_code);
		forget_btn_code = (Button) contentView
				.findViewById(R.id.forget_btn_code);
		forget_btn_code.setOnClickListener(this);
		contentView.findViewById(R.id.forget_btn_next).setOnClickListener(this);
                // 60000 ms in total with 1000 ms ticks, which gives roughly one button update per
                // second for a minute.
                time = new TimeCount(60000, 1000);
                
		return contentView;
	}
        
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.forget_password);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundDrawable(new BitmapDrawable());
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_btn_code:
			// 獲得輸入的電話號碼
			String phone = et_phone.getText().toString();

			if (TextUtils.isEmpty(phone)) {
				UIUtils.toast("\u624b\u673a\u53f7\u4e0d\u80fd\u4e3a\u7a7a!");
			} else {
				// The countdown starts before the request and whatever its outcome, so a failed
				// request still locks the button until the timer finishes.
				time.start();
				getCheckCode(phone);

			}
			break;
		case R.id.forget_btn_next:
			String code = et_checkCode.getText().toString();
			if (TextUtils.isEmpty(code)) {
				UIUtils.toast("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801!");
			} else {
				checkCode(code);
			}

			break;
		}
	}

	/** 獲取驗證碼 */

	private void getCheckCode(String phone) {
		accountManager.getVerificationCode(AccountManager.VerificationCodeType.ModifyPassword,
				phone, new Task<String>() {

					@Override
					public void onTaskStart() {
					}

					@Override
					public void onTaskSucceed(String result) {
						UIUtils.toast("\u9a8c\u8bc1\u7801\u53d1\u9001\u6210\u529f!");
					}

					@Override
					public void onTaskFaild(int errorCode, String result) {
						UIUtils.toast(result);
					}

					@Override
					public void onTaskFinish() {
					}
				});
	}

	/** 验证验证码与手机号是否匹配 */
	private void checkCode(final String code) {
		// The next page gets the number that the code was checked for.
		final String phoneNumber = et_phone.getText().toString();
		// The phone is reread from the box at check time. If the box was edited after the code was
		// requested, the edited number is the one checked.
		accountManager.authVerificationCode(
				AccountManager.VerificationCodeType.ModifyPassword, phoneNumber, code, new Task<String>() {

					@Override
					public void onTaskStart() {

					}

					@Override
					public void onTaskSucceed(String result) {
						NewPasswordFragment newPassword = new NewPasswordFragment();
						Bundle bundle = new Bundle();
						bundle.putString(NewPasswordFragment.KEY_CHECK_CODE,
								code);
						bundle.putString(NewPasswordFragment.KEY_PHONE, phoneNumber);
						newPassword.setArguments(bundle);
						// Registering this fragment as the listener is what lets actionFinish
						// below react to the modifyPwd result.
						newPassword.setActionListener(ForgetpasswordFragment.this);
						fragmentController.pushFragment(newPassword);
					}

					@Override
					public void onTaskFaild(int errorCode, String result) {
						UIUtils.toast(result);
					}

					@Override
					public void onTaskFinish() {
					}
				});
	}
        
      /**
       * Inner class so its callbacks can reach forget_btn_code. Each tick disables the button and
       * shows the whole seconds left; finishing re-enables it and resets its label.
       */
      class TimeCount extends CountDownTimer{

        public TimeCount(long millisInFuture,long countDownInterval){
          super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
          forget_btn_code.setText("\u91cd\u65b0\u83b7\u53d6");
          // Undoes the lock that every tick reapplies, so the button can request a new code again.
          forget_btn_code.setClickable(true);   
        }

        @Override
        public void onTick(long millisUntilFinished) {
          forget_btn_code.setClickable(false);
          // Integer division truncates. For example, 59999 ms left shows 59 and 999 ms shows 0.
          forget_btn_code.setText(millisUntilFinished/1000+"\u79d2");        
        }
        
      }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		time.cancel();
	}

	@Override
	public void actionFinish(String actionTag, Object object) {
		// Only the modifyPwd tag is handled. The object from NewPasswordFragment is passed on
		// unchanged before this page goes back too.
		if (actionTag.equals("modifyPwd")) {
                  handleAction("modifyPwd", ActionListener.FINISH, object);
                  getActivity().onBackPressed();
		}
	}

	/**
	 * A cancel from the next page needs no action here.
	 */
	@Override
	public void actionCancel(String actionTag) {
	}
}
