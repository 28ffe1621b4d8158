/*
 * Shows the login form and links to the register and forgot-password pages. The login button
 * checks that the account is non-empty and the password is non-empty and 6 to 16 characters, then
 * calls AccountManager.login. On success it toasts, finishes this fragment and reports a login
 * FINISH to its own listener. The title bar's right button is relabelled for registration and
 * pushes RigisterFragment with this fragment as listener. A completed registration therefore
 * arrives in actionFinish and is also turned into a login FINISH.
 */
package com.zennetix.regradar.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.zennetix.regradar.ui.ActionListener;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.MainActivity;
import com.zennetix.regradar.utils.UIUtils;

/**
 * 
 * @description:登录
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener,
		ActionListener {
    private AccountManager accountManager = AccountManager.getInstance();
    private EditText ed_phone, ed_password;
    /**
     * Host activity saved in onAttach and cast to MainActivity for hiding the keyboard and going
     * back.
     */
    Context loginContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.loginContext=activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View contentView = createContentView(R.layout.fragment_login);

        ed_phone = (EditText) contentView.findViewById(R.id.ed_phone);
        ed_password = (EditText) contentView.findViewById(R.id.ed_password);

        contentView.findViewById(R.id.btn_login).setOnClickListener(this);
        contentView.findViewById(R.id.forget_password).setOnClickListener(this);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.login);
        // rightButton comes from BaseFragment. Here it is shown, labelled for registration and
        // wired to this fragment's onClick.
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.register);
        rightButton.setBackgroundDrawable(new BitmapDrawable());
        // 添加Button 的点击事件
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The right button is matched by object identity first, because it is not one of the
        // layout ids checked in the later branches.
        if (v.equals(rightButton)) {
            RigisterFragment rigisterFragment = new RigisterFragment();
            // Setting the listener routes a finished registration back into actionFinish below.
            rigisterFragment.setActionListener(this);
            fragmentController.pushFragment(rigisterFragment);
        } else if (v.getId() == R.id.btn_login) {
            // 登录
            doLogin();
            // 隐藏输入法
            hideSoftKeyBoard((MainActivity)loginContext);
        } else if (v.getId() == R.id.forget_password) {
            // Unlike registration, no action listener is set on this page from here.
            fragmentController.pushFragment(new ForgetpasswordFragment());
        }

    }

    /** 登陆 */
    private void doLogin() {
        String str_account = ed_phone.getText().toString();

        if (TextUtils.isEmpty(str_account)) {
            UIUtils.toast("\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a!");
        } else {
            String str_pwd = ed_password.getText().toString();
            if (TextUtils.isEmpty(str_pwd)) {
                UIUtils.toast("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a!");
            } else {
                //密码长度控制在6~16位
                if (str_pwd.length()<6||str_pwd.length()>16) {
                    UIUtils.toast("\u5bc6\u7801\u957f\u5ea6\u57286~16\u4f4d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165");
                }else {
                    // Reached only with 6 to 16 characters. For example, a 5-character password
                    // stops at the toast above, while a 16-character one gets here.
                    accountManager.login(str_account, str_pwd,
                            new Task<User>() {

                                @Override
                                public void onTaskStart() {
                                }

                                @Override
                                public void onTaskSucceed(User result) {
                                    UIUtils.toast("\u767b\u5f55\u6210\u529f");
                                    // finish() runs before handleAction, so the listener is
                                    // notified after this page has been asked to close.
                                    finish();
                                    handleAction("login", ActionListener.FINISH, "");
                                }

                                @Override
                                public void onTaskFaild(int errorCode,
                                        String result) {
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

    // 重写onActivityResult方法
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void actionFinish(String actionTag, Object object) {
        // Only the register tag is handled. The registration result object is forwarded as a login
        // FINISH before going back, so listeners see the same outcome for either path.
        if (actionTag.equals("register")) {
            handleAction("login", ActionListener.FINISH, object);
            ((MainActivity)loginContext).onBackPressed();
        }
    }

    @Override
    public void actionCancel(String actionTag) {
        
    }
}
