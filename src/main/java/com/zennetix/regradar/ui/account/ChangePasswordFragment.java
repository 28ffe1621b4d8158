/*
 * Lets a logged-in user change the password using three boxes: old, new and retype. The finish
 * button runs checks in a fixed order and stops at the first failure with a toast: old is present
 * and 6 to 16 characters, new is present and 6 to 16, retype is present and 6 to 16, then new
 * equals retype. When all checks pass, it posts the stored user's token and MD5 digests of the old
 * and new passwords to the modify-password API through NetworkController. If the parsed result
 * code is OK, it toasts and goes back through the host activity.
 */
package com.zennetix.regradar.ui.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.API;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.HttpResponse;
import com.zennetix.regradar.controller.NetworkController;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.model.parse.Parse;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.MainActivity;
import com.zennetix.regradar.utils.SecurityUtils;
import com.zennetix.regradar.utils.UIUtils;

import java.util.HashMap;

/**
 * 
 * @description:修改密码
 */
public class ChangePasswordFragment extends BaseFragment implements
		View.OnClickListener {
	private EditText ed_oldpassword, ed_newpassword, ed_retype;
	protected NetworkController networkController;
	/**
	 * Host activity saved in onAttach. It is used for toasts and cast to MainActivity for hiding
	 * the keyboard and going back, so this fragment must be hosted by MainActivity.
	 */
	private Context changeContext;
	
	@Override
	public void onAttach(Activity activity) {
	   super.onAttach(activity);
	   this.changeContext=activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared instance used for the single asyncPost call in changpassword.
		networkController = NetworkController.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = createContentView(R.layout.fragment_change_password);

		ed_oldpassword = (EditText) contentView
				.findViewById(R.id.ed_old_password);
		ed_newpassword = (EditText) contentView
				.findViewById(R.id.ed_new_password);
		ed_retype = (EditText) contentView.findViewById(R.id.ed_retype);

		contentView.findViewById(R.id.btn_new_finish).setOnClickListener(this);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.revamp_password);
		rightButton.setVisibility(View.VISIBLE);
		// The right button is made visible with an empty bitmap background, and no click listener
		// is attached to it here.
		rightButton.setBackgroundDrawable(new BitmapDrawable());
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		// The keyboard is hidden after changpassword returns, whatever its checks decided, so it
		// also closes when validation shows a toast.
		case R.id.btn_new_finish:
			// 修改密码
			changpassword();
			// 隐藏输入法
			hideSoftKeyBoard((MainActivity)changeContext);
			break;
		}
	}

	/** 修改密码 */
	private void changpassword() {
		String str_old_password = ed_oldpassword.getText().toString();
		String str_new_password = ed_newpassword.getText().toString();
		String str_retype = ed_retype.getText().toString();
		// Each length check below is inclusive. For example, a 6- or 16-character password passes,
		// while a 5- or 17-character one falls to the matching else branch with a long toast.
		if (TextUtils.isEmpty(str_old_password)) {
			UIUtils.toast("\u8bf7\u8f93\u5165\u539f\u5bc6\u7801");
		}else{
			// 密码长度控制在6~16位
			if (str_old_password.length()>=6&&str_old_password.length()<=16) {
				if (TextUtils.isEmpty(str_new_password)) {
					UIUtils.toast("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");
				}else {
					if (str_new_password.length()>=6&&str_new_password.length()<=16) {
						if (TextUtils.isEmpty(str_retype)) {
							UIUtils.toast("\u8bf7\u518d\u6b21\u8f93\u5165");
						}else {
							// Retype is length-checked on its own before the equality test. So new
							// "abcdef" with retype "abc" gets the length toast, not the mismatch
							// toast.
							if (str_retype.length()>=6&&str_retype.length()<=16) {
									// Only an exact, case-sensitive match passes, so trailing
									// spaces count.
									if (str_new_password.equals(str_retype)) {
										getArguments();
										AccountManager accountManager = AccountManager.getInstance();
										// Reads the user held by AccountManager; its token is sent
										// as the atk parameter.
										User user = accountManager.getUser();
										HashMap<String, String> parm = new HashMap<String, String>();
										parm.put("atk", user.token);
										// Both passwords are sent as SecurityUtils.md5 digests
										// rather than as the typed text.
										parm.put("oldptxt",
												SecurityUtils.md5(str_old_password));
										parm.put("newptxt",
												SecurityUtils.md5(str_new_password));
										
										// Only onSuccess is overridden. The response body is
										// wrapped in Parse, and its result code is compared with
										// Parse.OK.
										networkController.asyncPost(
												API.modifyPassword(), parm,
												new HttpResponse() {

													@Override
													public void onSuccess(String data) {
														Log.e("guahao",
																"\u4fee\u6539\u5bc6\u7801data=="+data);
														Parse parse = new Parse(
																data);
														// On OK it toasts through the stored activity and
														// pops this page with onBackPressed. Any other code
														// shows the message parsed from the response.
														if (parse.getResultCode() == Parse.OK) {
															Toast.makeText(changeContext, "\u4fee\u6539\u6210\u529f\uff01",
																	Toast.LENGTH_SHORT).show();
															((MainActivity)changeContext).onBackPressed();
														}else {
															UIUtils.toast(parse.getResultMessege());
														}
													}

												});

									}else {
										UIUtils.toast("\u65b0\u5bc6\u78012\u6b21\u8f93\u5165\u4e0d\u4e00\u81f4");
									}
								
							}else {
								Toast.makeText(changeContext, "\u5bc6\u7801\u957f\u5ea6\u57286~16\u4f4d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_LONG).show();
							}
							
						}
					}else {
						Toast.makeText(changeContext, "\u5bc6\u7801\u957f\u5ea6\u57286~16\u4f4d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_LONG).show();
					}
					
				}
			}else {
				Toast.makeText(changeContext, "\u5bc6\u7801\u957f\u5ea6\u57286~16\u4f4d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_LONG).show();
				System.out.println("66666666666666666666666666666666");
			}
			
		}
		
	}
}
