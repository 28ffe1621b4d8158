/*
 * Handles the last step of password recovery: it takes a new password and submits it with the
 * phone number and verification code from its arguments. The finish button checks that the
 * password is present and 6 to 16 characters, then calls AccountManager.modifyPassword. On success
 * it goes back and reports a modifyPwd FINISH to whichever listener was set. In
 * ForgetpasswordFragment, that report triggers one more back step.
 */
package com.zennetix.regradar.ui.account;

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
import com.zennetix.regradar.ui.ActionListener;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.utils.UIUtils;

/**
 * 
 * @description:填寫新密碼
 */
public class NewPasswordFragment extends BaseFragment implements View.OnClickListener {
        private EditText ed_new_password;
        private AccountManager accountManager = AccountManager.getInstance();

	/**
	 * Argument keys the caller must fill. commit reads both from getArguments, so this fragment
	 * has to be created with a bundle holding them.
	 */
	public static final String KEY_PHONE = "phone";
	public static final String KEY_CHECK_CODE = "checkCode";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contentView = createContentView(R.layout.fragment_new_password);

		contentView.findViewById(R.id.btn_finish).setOnClickListener(this);
                ed_new_password = (EditText) contentView.findViewById(R.id.ed_new_password);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title is set from a literal string here rather than from a resource id.
		setTitle("\u586b\u5199\u65b0\u5bc6\u7801");
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundDrawable(new BitmapDrawable());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:// 完成
			commit();
			// Uses getActivity() instead of a stored context. The keyboard is hidden whether or
			// not commit passed its checks.
			hideSoftKeyBoard(getActivity());
			break;
		}
	}
        
        private void commit(){
            String newPwd = ed_new_password.getText().toString();
            if(TextUtils.isEmpty(newPwd)){
                UIUtils.toast("\u65b0\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01");
            }else{
                //密码长度控制在6-16位
                if (newPwd.length()<6||newPwd.length()>16) {
                  // Inclusive bounds, the same rule as login: lengths 6 and 16 pass, while 5 and
                  // 17 show this toast.
                  Toast.makeText(baseContext, "\u5bc6\u7801\u957f\u5ea6\u57286~16\u4f4d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_LONG).show();
                }else {
                  // Arguments are read only after validation has passed, just before the request.
                  Bundle bundle = getArguments();
                  String phone = bundle.getString(KEY_PHONE);
                  String code = bundle.getString(KEY_CHECK_CODE);
                  accountManager.modifyPassword(phone, code, newPwd, new Task<String>() {
                      
                          @Override
                          public void onTaskStart() {
                          }

                          @Override
                          public void onTaskSucceed(String result) {
                                  // Back is pressed before the listener is told, so the caller
                                  // receives modifyPwd after this page has been popped.
                                  getActivity().onBackPressed();
                                  handleAction("modifyPwd", ActionListener.FINISH, "");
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
                
            }
          }
}
