/*
 * Shows the current user's nickname, phone and avatar, and lets the user change the avatar or open
 * the nickname and bind-phone pages. Data comes from AccountManager when the activity is created
 * and again through onRefreshUserData, which arrives because the page registers as an account-data
 * listener in onCreateView and unregisters in onDestroyView. Any refresh sets isChange. An avatar
 * change runs as a chain of activity results: camera or gallery, then a system crop request, then
 * the 150×150 bitmap is shown, JPEG-encoded and passed to AccountManager.setUserPhoto. Leaving
 * through the back action reports "userChanged" with the last loaded head bitmap if a refresh
 * happened.
 */
package com.zennetix.regradar.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zennetix.regradar.MainApplication;
import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.OnAccountDataChangedListener;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.ui.ActionListener;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.view.CircleImageView;
import com.zennetix.regradar.utils.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 个人信息
 */
public class PersonalDetailsFragment extends BaseFragment implements View.OnClickListener, OnAccountDataChangedListener {

	private TextView tv_nick;
	private View layout_main;
	private TextView tv_mobilePhone;
	private TextView tv_bindPhone;
	private CircleImageView iv_userPhoto;
	private ImageView iv_phone;

	/**
	 * Taken once in onActivityCreated; refreshes display the user they are given without
	 * reassigning this field.
	 */
	User user;
	/**
	 * Set by any onRefreshUserData and read only when leaving through actionbar_left.
	 */
	private boolean isChange = false;

	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
	 */
	private static final int REQ_CAMERA = 1;
	private static final int REQ_SELECT_FROM_ALBUM = 2;
	private static final int REQ_CLIP_PHOTO = 3;
	/**
	 * Last bitmap the image loader delivered for the head URL; shown first on later loads and
	 * handed on when leaving.
	 */
	private Bitmap bmp_head;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_personal_details);
		tv_nick = (TextView) view.findViewById(R.id.tv_nick);
		layout_main = view.findViewById(R.id.layout_main);
		tv_mobilePhone = (TextView) view.findViewById(R.id.tv_mobilePhone);
		tv_bindPhone = (TextView) view.findViewById(R.id.tv_bindPhone);
		iv_userPhoto = (CircleImageView) view.findViewById(R.id.iv_userPhoto);
		iv_phone = (ImageView) view.findViewById(R.id.iv_phone);
		view.findViewById(R.id.nickname).setOnClickListener(this);
		view.findViewById(R.id.btn_header).setOnClickListener(this);
		tv_bindPhone.setOnClickListener(this);
		// Added here and removed in onDestroyView, so the two calls must stay paired across view
		// recreation.
		AccountManager.getInstance().addAccountDataChangedListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.title_person);
		// setShowData reads the user's fields without a check, so getUser must return a user here.
		this.user = AccountManager.getInstance().getUser();
		setShowData(user);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Clicks on actionbar_left go through onClick's actionbar_left case, which may report
		// "userChanged" before finishing.
		view.findViewById(R.id.actionbar_left).setOnClickListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AccountManager.getInstance().removeAccountDataChangedListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_header:
			popupSelectPhoto();
			break;
		case R.id.nickname:
			NicknamFragment nicknamFragment = new NicknamFragment();
			fragmentController.pushFragment(nicknamFragment);
			break;
		case R.id.tv_bindPhone:
			fragmentController.pushFragment(new BoundPhoneFragment());
			break;
		case R.id.actionbar_left:
			if (isChange) {
				// Only after a refresh is "userChanged" reported; bmp_head is null if no head
				// image finished loading.
				handleAction("userChanged", ActionListener.FINISH, bmp_head);
			}

			// The page closes whether or not a change was reported.
			finish();
			break;
		}
	}

	@Override
	public void onRefreshUserData(User user) {
		isChange = true;
		setShowData(user);
	}

	@Override
	public void onLoginStateChanged(boolean hasLogin) {
	}

	/**
	 * 显示数据
	 * 
	 */
	private void setShowData(User user) {
		// An empty nickname leaves the view's existing text.
		if (!TextUtils.isEmpty(user.nikename)) {
			tv_nick.setText(user.nikename);
		}
		// An empty username counts as no bound phone: the bind entry and its icon are shown and
		// the number is hidden.
		if (TextUtils.isEmpty(user.username)) {
			tv_bindPhone.setVisibility(View.VISIBLE);
			tv_mobilePhone.setVisibility(View.GONE);
			iv_phone.setVisibility(View.VISIBLE);
		} else {
			tv_bindPhone.setVisibility(View.GONE);
			tv_mobilePhone.setVisibility(View.VISIBLE);
			tv_mobilePhone.setText(user.username);
			iv_phone.setVisibility(View.GONE);
		}
		// With no head URL, loadHead is skipped and the view keeps its current image.
		if (!TextUtils.isEmpty(user.headimg)) {
			loadHead(user.headimg);
		}
	}

	/**
	 * 弹出图片选择框
	 */
	private void popupSelectPhoto() {
		View view = LayoutInflater.from(baseContext).inflate(R.layout.dialog_select_photo, null);
		final PopupWindow popupView = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, layout_main.getHeight());
		popupView.setFocusable(true);
		popupView.setOutsideTouchable(true);
		// The background, together with focusable and outside-touchable, lets a tap outside the
		// popup dismiss it.
		popupView.setBackgroundDrawable(new BitmapDrawable());

		view.findViewById(R.id.btn_takePhoto).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupView.dismiss();

				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the photo to a fixed file in the external storage root, and
				// onActivityResult reads it back from the same path.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "guahao_photo.jpg")));
				startActivityForResult(cameraIntent, REQ_CAMERA);
			}
		});

		view.findViewById(R.id.btn_selectFromAlbum).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupView.dismiss();

				Intent photoIntent = new Intent(Intent.ACTION_PICK, null);
				photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(photoIntent, REQ_SELECT_FROM_ALBUM);
			}
		});

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupView.dismiss();
			}
		});

		// The popup is anchored below backButton.
		popupView.showAsDropDown(backButton);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera result: a crop starts only for RESULT_OK and only if the file exists.
		if (requestCode == REQ_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				File temp = new File(Environment.getExternalStorageDirectory() + "/guahao_photo.jpg");
				if (temp.exists()) {
					photoClip(Uri.fromFile(temp));
				}
			}
		} else if (requestCode == REQ_SELECT_FROM_ALBUM) {
			// Gallery result: the picked image's URI goes on to the crop step whenever data is
			// present.
			if (data != null) {
				photoClip(data.getData());
			}
		} else if (requestCode == REQ_CLIP_PHOTO) {
			// Because the crop request set "return-data", the cropped bitmap comes back as the
			// "data" extra.
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					// A cancel, or a crop app that writes no "data" extra, leaves nothing to show.
					if (photo == null) {
						return;
					}
					iv_userPhoto.setImageBitmap(photo);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Quality 100 gives the 150×150 crop the highest JPEG quality before it is
					// passed on.
					photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);

					// The view already shows the new bitmap before the bytes are handed to
					// AccountManager.
					AccountManager.getInstance().setUserPhoto(baos.toByteArray());
				}
			}
		}
	}

	/**
	 * Asks the crop activity for a square crop: aspect 1:1, output 150×150 pixels, with the bitmap
	 * returned inline in the result.
	 */
	private void photoClip(Uri imageUri) {
		Intent clipIntent = new Intent("com.android.camera.action.CROP");
		clipIntent.setDataAndType(imageUri, "image/*");
		clipIntent.putExtra("crop", "true");
		clipIntent.putExtra("aspectX", 1);
		clipIntent.putExtra("aspectY", 1);
		clipIntent.putExtra("outputX", 150);
		clipIntent.putExtra("outputY", 150);
		clipIntent.putExtra("return-data", true);

		startActivityForResult(clipIntent, REQ_CLIP_PHOTO);
	}

	/**
	 * 加载网络头像
	 * 
	 */
	private void loadHead(String headUrl) {
		// A head loaded earlier is put in place before the loader starts again for the URL.
		if (bmp_head != null) {
			iv_userPhoto.setImageBitmap(bmp_head);
		}
		MainApplication.getImageLoader().displayImage(headUrl, iv_userPhoto, UIUtils.getDisplayImageOptions(), new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Only a completed load updates bmp_head; a failure or cancel keeps the previous
				// bitmap.
				bmp_head = loadedImage;
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
}
