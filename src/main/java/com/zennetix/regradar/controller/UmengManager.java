/*
 * Opens the social share panel with fixed text and a link, plus an image when a bitmap is given.
 * When the panel reports a successful share, it asks AccountManager to record the share and toasts
 * the server's result or failure summary.
 */
package com.zennetix.regradar.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;
import com.zennetix.regradar.utils.UIUtils;

/**
 * 友盟分享：分享应用，分享成功后提交分享积分
 */
public class UmengManager {

	private final Context context;
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	public UmengManager(Context context) {
		this.context = context;
	}

	public void oneKeyShare() {
		oneKeyShare(null);
	}

	public void oneKeyShare(Bitmap bitmap) {
		mController.setShareContent("号源雷达，预约挂号抢号好帮手 " + API.SHARE_CONTENT_RUL);
		// Without a bitmap, only the text is set here.
		if (bitmap != null) {
			mController.setShareMedia(new UMImage(context, bitmap));
		}
		// The context given to the constructor must be an Activity, or this cast throws.
		mController.openShare((Activity) context, new SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int eCode) {
				// Only SHARE_OK leads to the share-points request; a cancelled or failed share
				// does nothing more.
				if (eCode == UMSocialService.SHARE_OK) {
					AccountManager.getInstance().shareFirstOrder(new Task<String>() {
						@Override
						public void onTaskFaild(int errCode, String summary) {
							UIUtils.toast(summary);
						}

						@Override
						public void onTaskFinish() {
						}

						@Override
						public void onTaskStart() {
						}

						@Override
						public void onTaskSucceed(String result) {
							UIUtils.toast(result);
						}
					});
				}
			}
		});
	}
}
