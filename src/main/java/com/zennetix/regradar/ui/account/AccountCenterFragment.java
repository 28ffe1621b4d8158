/*
 * Account hub screen that switches between a logged-in layout (nickname, avatar, family, points,
 * member level) and a logged-out layout (login button only), based on AccountManager's login
 * state. Taps route to the profile, login, family member, points, VIP activation, earn-points and
 * settings pages, and most of them send the user to login first when nobody is logged in. State
 * reaches the screen three ways: setInfo on creation and on login changes, onRefreshUserData from
 * AccountManager, and actionFinish from pages this fragment pushed with itself as ActionListener.
 * The latest avatar bitmap is kept in bmp_head.
 */
package com.zennetix.regradar.ui.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zennetix.regradar.MainApplication;
import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.OnAccountDataChangedListener;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.ui.ActionListener;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.view.CircleImageView;

public class AccountCenterFragment extends BaseFragment implements
		View.OnClickListener, ActionListener, OnAccountDataChangedListener {

	private CircleImageView iv_userPhoto;
	private LinearLayout ll_hasLogin;
	private Button btn_login;
	private LinearLayout ll_myfamily;
	private LinearLayout ll_points;
	private LinearLayout ll_memberlevel;
	private TextView tv_set_nickname;
	private TextView tv_points_numbers;
	private TextView tv_memberlevel;
	private LinearLayout ll_activatevip;
	private LinearLayout ll_earnedpoints;
	private LinearLayout ll_setback;

	private View line_myfamily;
	private View line_points;
	private View line_memberlevel;

	/**
	 * Last avatar bitmap, set by a finished image load or by a "userChanged" action, and cleared
	 * whenever the login state changes.
	 */
	private Bitmap bmp_head;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_center, null);
		initView(view);
		registerListener();
		// Registered here and removed in onDestroyView, so AccountManager callbacks that touch the
		// views only arrive while the views exist.
		AccountManager.getInstance().addAccountDataChangedListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setInfo needs the views found by initView, so it runs here rather than before
		// onCreateView.
		setInfo();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AccountManager.getInstance().removeAccountDataChangedListener(this);
	}

	// 初始化控件
	private void initView(View view) {
		iv_userPhoto = (CircleImageView) view.findViewById(R.id.iv_userPhoto);
		ll_hasLogin = (LinearLayout) view.findViewById(R.id.ll_hasLogin);
		btn_login = (Button) view.findViewById(R.id.btn_login);
		ll_myfamily = (LinearLayout) view.findViewById(R.id.ll_myfamily);
		ll_points = (LinearLayout) view.findViewById(R.id.ll_points);
		ll_memberlevel = (LinearLayout) view.findViewById(R.id.ll_memberlevel);
		ll_activatevip = (LinearLayout) view.findViewById(R.id.ll_activatevip);
		ll_earnedpoints = (LinearLayout) view
				.findViewById(R.id.ll_earnedpoints);
		ll_setback = (LinearLayout) view.findViewById(R.id.ll_setback);

		tv_set_nickname = (TextView) view.findViewById(R.id.tv_set_nickname);
		tv_points_numbers = (TextView) view
				.findViewById(R.id.tv_points_numbers);
		tv_memberlevel = (TextView) view.findViewById(R.id.tv_memberlevel);

		line_myfamily = view.findViewById(R.id.line_myfamily);
		line_points = view.findViewById(R.id.line_points);
		line_memberlevel = view.findViewById(R.id.line_memberlevel);

	}

	// 注册监听
	private void registerListener() {
		iv_userPhoto.setOnClickListener(this);
		ll_hasLogin.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		ll_myfamily.setOnClickListener(this);
		ll_points.setOnClickListener(this);
		ll_activatevip.setOnClickListener(this);
		ll_earnedpoints.setOnClickListener(this);
		ll_setback.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 用户头像
		case R.id.iv_userPhoto:
			// Tapping the avatar opens personal details when logged in; otherwise it goes to
			// login.
			if (AccountManager.getInstance().getLoginState()) {
				PersonalDetailsFragment personalDetailsFragment = new PersonalDetailsFragment();
				// Passing this as listener lets the details page report back through actionFinish,
				// where a "userChanged" action carries the new avatar bitmap.
				personalDetailsFragment.setActionListener(this);
				fragmentController.pushFragment(personalDetailsFragment);
				
			} else {
				toLogin();
			}
			break;

		// 已登录时跳转到个人资料页，未登录时跳转到登录页面
		case R.id.ll_hasLogin:

			// Same check as the avatar tap, but the login page is built inline rather than through
			// toLogin; both register this fragment as listener.
			if (AccountManager.getInstance().getLoginState()) {
				PersonalDetailsFragment personalDetailsFragment = new PersonalDetailsFragment();
				personalDetailsFragment.setActionListener(this);
				fragmentController.pushFragment(personalDetailsFragment);
			} else {
				LoginFragment fragment_L = new LoginFragment();
				fragment_L.setActionListener(this);
				fragmentController.pushFragment(fragment_L);
			}
			break;

		// 未登录时的登陆按钮
		case R.id.btn_login:
			toLogin();
			break;

		// 家庭成员信息
		case R.id.ll_myfamily:
			if (AccountManager.getInstance().getLoginState()) {
				fragmentController.pushFragment(new PatientListFragment());
			} else {
				toLogin();
			}

			break;

		// 跳转到帐户积分界面
		case R.id.ll_points:
			if (AccountManager.getInstance().getLoginState()) {

				AccountPointsFragment fragmentPoints = new AccountPointsFragment();
				fragmentController.pushFragment(fragmentPoints);
			} else {
				toLogin();
			}
			break;

		// 跳转到vip会员激活
		case R.id.ll_activatevip:
			if (AccountManager.getInstance().getLoginState()) {
				ActivationVIPFragment activationVIPFragment = new ActivationVIPFragment();
				fragmentController.pushFragment(activationVIPFragment);
			} else {
				toLogin();
			}

			break;

		// 跳转到赚取积分页
		case R.id.ll_earnedpoints:
			// Earn-points is the only page here, besides settings, that opens without a login
			// check.
			fragmentController.pushFragment(new ShareEarnPointFragment());
			break;

		// 跳转到设置和帮助页面
		case R.id.ll_setback:
			SetAndHelpFragment fragment = new SetAndHelpFragment();
			// The settings page reports back through actionFinish, where the "logout" tag switches
			// this screen to the logged-out layout.
			fragment.setActionListener(this);
			fragmentController.pushFragment(fragment);
			break;
		default:
			break;
		}
	}

	@Override
	public void actionFinish(String actionTag, Object object) {
		Log.e("guahao", "actionFinish------------");
		// actionTag must not be null, because the first two branches call equals on it. The third
		// branch calls equals on the literal, so it tolerates null.
		if (actionTag.equals("login")) {
			User user = AccountManager.getInstance().getUser();

			// An empty nickname shows the prompt text "设置昵称" in its place.
			if (!TextUtils.isEmpty(user.nikename)) {
				tv_set_nickname.setText(user.nikename);
			} else {
				tv_set_nickname.setText("设置昵称");
			}

			ll_hasLogin.setVisibility(View.VISIBLE);
			btn_login.setVisibility(View.GONE);

			// Unlike setInfo, an empty headimg here keeps whatever image is already shown instead
			// of resetting to the default.
			if (!TextUtils.isEmpty(user.headimg)) {
				loadHead(user.headimg, true);
			}

			ll_myfamily.setVisibility(View.VISIBLE);
			ll_points.setVisibility(View.VISIBLE);
			ll_memberlevel.setVisibility(View.VISIBLE);

			line_myfamily.setVisibility(View.VISIBLE);
			line_points.setVisibility(View.VISIBLE);
			line_memberlevel.setVisibility(View.VISIBLE);

		} else if (actionTag.equals("logout")) {
			ll_hasLogin.setVisibility(View.GONE);
			btn_login.setVisibility(View.VISIBLE);

			ll_myfamily.setVisibility(View.GONE);
			ll_points.setVisibility(View.GONE);
			ll_memberlevel.setVisibility(View.GONE);

			line_myfamily.setVisibility(View.GONE);
			line_points.setVisibility(View.GONE);
			line_memberlevel.setVisibility(View.GONE);

		} else if ("userChanged".equals(actionTag)) {
			// The object must be a Bitmap or null. Null leaves the current avatar untouched, while
			// any other type fails the cast.
			bmp_head = (Bitmap) object;
			if (null != bmp_head) {
				iv_userPhoto.setImageBitmap(bmp_head);
			}

		}
	}

	@Override
	public void actionCancel(String actionTag) {
	}

	/**
	 * Pushes a login page that reports its outcome back to this fragment through actionFinish.
	 */
	private void toLogin() {
		LoginFragment fragment = new LoginFragment();
		fragment.setActionListener(this);
		fragmentController.pushFragment(fragment);
	}

	// 刷新用户信息
	@Override
	public void onRefreshUserData(User user) {
		// Forces the logged-in layout whatever the current state, because this callback carries a
		// freshly loaded user.
		ll_hasLogin.setVisibility(View.VISIBLE);
		btn_login.setVisibility(View.GONE);

		ll_myfamily.setVisibility(View.VISIBLE);
		ll_points.setVisibility(View.VISIBLE);
		ll_memberlevel.setVisibility(View.VISIBLE);

		line_myfamily.setVisibility(View.VISIBLE);
		line_points.setVisibility(View.VISIBLE);
		line_memberlevel.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(user.nikename)) {
			tv_set_nickname.setText("设置昵称");
		} else {
			tv_set_nickname.setText(user.nikename);
		}

		if (TextUtils.isEmpty(user.headimg)) {
			iv_userPhoto.setImageResource(R.drawable.person_heard);
		} else {
			loadHead(user.headimg, true);
		}

		// A points value of 0 leaves the previous text in tv_points_numbers unchanged.
		if (user.integral != 0) {
			tv_points_numbers.setText("" + user.integral);
		}

		// vipgrade is compared with the current time in whole seconds, so it acts as an expiry
		// moment. If it lies 100 seconds ahead of now, the level shows green "VIP会员"; a vipgrade
		// of 0 always shows "普通会员".
		if (System.currentTimeMillis() / 1000 < user.vipgrade) {
			tv_memberlevel.setText(Html
					.fromHtml("<font color='#2d9c00'>VIP会员</font>"));
		} else {
			tv_memberlevel.setText(Html
					.fromHtml("<font color='#2e2e2e'>普通会员</font>"));
		}

	}

	@Override
	public void onLoginStateChanged(boolean hasLogin) {
		// Clearing the cached bitmap before redrawing keeps one account's avatar from carrying
		// over to the next.
		bmp_head = null;
		setInfo();
	}

	private void setInfo() {
		// Drawn from the locally held user; points and member level are set only in
		// onRefreshUserData, not here.
		if (AccountManager.getInstance().getLoginState()) {
			ll_hasLogin.setVisibility(View.VISIBLE);
			btn_login.setVisibility(View.GONE);

			ll_myfamily.setVisibility(View.VISIBLE);
			ll_points.setVisibility(View.VISIBLE);
			ll_memberlevel.setVisibility(View.VISIBLE);

			line_myfamily.setVisibility(View.VISIBLE);
			line_points.setVisibility(View.VISIBLE);
			line_memberlevel.setVisibility(View.VISIBLE);

			User user = AccountManager.getInstance().getUser();

			if (TextUtils.isEmpty(user.nikename)) {
				tv_set_nickname.setText("设置昵称");
			} else {
				tv_set_nickname.setText(user.nikename);
			}

			if (TextUtils.isEmpty(user.headimg)) {
				iv_userPhoto.setImageResource(R.drawable.person_heard);
			} else {
				loadHead(user.headimg, true);
			}

			// Requests fresh user data after drawing the cached values, so the screen shows
			// something immediately.
			AccountManager.getInstance().refreshUserInfo();

		} else {
			ll_hasLogin.setVisibility(View.GONE);
			btn_login.setVisibility(View.VISIBLE);
			// Logging out resets the avatar to the default drawable.
			iv_userPhoto.setImageResource(R.drawable.person_heard);

			ll_myfamily.setVisibility(View.GONE);
			ll_points.setVisibility(View.GONE);
			ll_memberlevel.setVisibility(View.GONE);

			line_myfamily.setVisibility(View.GONE);
			line_points.setVisibility(View.GONE);
			line_memberlevel.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses bmp_head only when refresh is false and a bitmap is held; otherwise it downloads url
	 * into the avatar view.
	 */
	private void loadHead(String url, boolean refresh) {
		if (null != bmp_head && !refresh) {
			iv_userPhoto.setImageBitmap(bmp_head);
		} else {
			// The image is cached on disk but not in memory and decoded as RGB_565. The view is
			// cleared before loading, so an old avatar does not linger while the new one is
			// fetched.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisc(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true).delayBeforeLoading(100)
					.resetViewBeforeLoading(true).build();
			MainApplication.getImageLoader().displayImage(url, iv_userPhoto,
					options, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// Keeps the downloaded bitmap so later non-refresh calls can show it
							// without loading again.
							bmp_head = loadedImage;
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
		}
	}
}
