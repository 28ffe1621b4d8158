/*
 * Form for adding a family member with name, ID card number, mobile number and SMS verification
 * code. The get-code button asks AccountManager to send a code to the entered number, and on
 * success turns the button label into a 60-second countdown. The add button checks the four fields
 * in order, then submits a Patient plus the code while a progress dialog is shown. On success the
 * page closes and the optional AddPatientListener is told, and onDestroyView cancels any running
 * countdown.
 */
package com.zennetix.regradar.ui.account;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.Patient;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.utils.UIUtils;

/**
 * 添加就诊人
 *
 */
public class AddPatientFragment extends BaseFragment {

	private AccountManager accountManager = AccountManager.getInstance();

	private EditText et_name;
	private EditText et_idCardNumber;
	private EditText et_mobilePhone;
	private EditText et_checkCode;
	private TextView btn_getCheckCode;
	/**
	 * Holds the countdown started after the most recent successful code request; it stays null
	 * until a request succeeds.
	 */
	private CountDownTimer timer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_add_patient);
		et_name = (EditText) view.findViewById(R.id.et_name);
		et_idCardNumber = (EditText) view.findViewById(R.id.et_idCardNumber);
		et_mobilePhone = (EditText) view.findViewById(R.id.et_mobilePhone);
		et_checkCode = (EditText) view.findViewById(R.id.et_checkCode);

		view.findViewById(R.id.btn_add).setOnClickListener(addClick);
		btn_getCheckCode = (TextView) view.findViewById(R.id.btn_getCheckCode);
		btn_getCheckCode.setOnClickListener(getCheckCodeClick);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle("添加家庭成员");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The null check covers a page closed before any code request succeeded.
		if (timer != null) {
			timer.cancel();
		}
	}

	private View.OnClickListener getCheckCodeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String mobilePhone = et_mobilePhone.getText().toString();
			// An empty number stops here with a toast, and no request is sent.
			if (TextUtils.isEmpty(mobilePhone)) {
				UIUtils.toast("请输入手机号!");
				return;
			}

			accountManager.getVerificationCodeForAddMember(mobilePhone,
					new Task<String>() {

						@Override
						public void onTaskStart() {

						}

						@Override
						public void onTaskSucceed(String data) {
							UIUtils.toast(data);
							// Counts 60000 ms in 1000 ms steps. A tick with 59850 ms left shows
							// "59s", because integer division drops the remainder.
							timer = new CountDownTimer(60 * 1000, 1 * 1000) {
								public void onTick(long millisUntilFinished) {
									btn_getCheckCode.setText(millisUntilFinished / 1000 + "s");
								}

								public void onFinish() {
									// When the countdown ends, the label turns to "重新发送" (resend).
									btn_getCheckCode.setText("重新发送");
								}
							}.start();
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
	};

	private View.OnClickListener addClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String str_name = et_name.getText().toString();
			String str_idCard = et_idCardNumber.getText().toString();
			String str_mobilePhone = et_mobilePhone.getText().toString();
			String str_checkCode = et_checkCode.getText().toString();

			// Only the first empty field is reported, in the order name, ID card, phone, code.
			if (TextUtils.isEmpty(str_name)) {
				UIUtils.toast("姓名不能为空!");
			} else if (TextUtils.isEmpty(str_idCard)) {
				UIUtils.toast("身份证号不能为空!");
			} else if (TextUtils.isEmpty(str_mobilePhone)) {
				UIUtils.toast("手机号不能为空!");
			} else if (TextUtils.isEmpty(str_checkCode)) {
				UIUtils.toast("验证码不能为空!");
			} else {
				// The code is not part of the Patient; it goes to addPatient as a separate
				// argument.
				Patient patient = new Patient();
				patient.idCard = str_idCard;
				patient.mobilePhone = str_mobilePhone;
				patient.name = str_name;

				accountManager.addPatient(patient, str_checkCode,
						new Task<String>() {

							@Override
							public void onTaskStart() {
								showProgressDialog(null, "正在提交数据...");
							}

							@Override
							public void onTaskSucceed(String data) {
								UIUtils.toast("添加成功!");
								// The page is finished before the listener is called, and the call
								// is skipped when no listener was set.
								finish();
								if (addPatientListener != null) {
									addPatientListener.onAddPatient();
								}
							}

							@Override
							public void onTaskFaild(int errorCode,
									String extraInfo) {
								UIUtils.toast(extraInfo);
							}

							@Override
							public void onTaskFinish() {
								// The dialog opened in onTaskStart is hidden here, so both success
								// and failure close it.
								hideProgressDialog();
							}
						});
			}
		}
	};

	/**
	 * Optional callback set by the page that opens this form, called once per successful add.
	 */
	private AddPatientListener addPatientListener;

	public void setAddPatientListener(AddPatientListener addPatientListener) {
		this.addPatientListener = addPatientListener;
	}

	/**
	 * Implemented by the opening page to learn that a member was added, for example to reload its
	 * own list.
	 */
	public static interface AddPatientListener {
		public void onAddPatient();
	}
}
