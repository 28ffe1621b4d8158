/*
 * Shows the user agreement page in a WebView loaded from the address API.userAgreement() returns,
 * with a progress dialog over each page load. The WebView is looked up in onCreateView and used in
 * onActivityCreated, so that lifecycle order is required.
 */
package com.zennetix.regradar.ui.account;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.API;
import com.zennetix.regradar.ui.BaseFragment;

public class UserArgeenmentFragment extends BaseFragment{
	private WebView webView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView=createContentView(R.layout.fragment_user_argeenment);
		webView=(WebView)contentView.findViewById(R.id.webv);
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.userProtocol);
		// The right title-bar button is made visible but given an empty BitmapDrawable, which
		// leaves it with a transparent background.
		rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundDrawable(new BitmapDrawable());//使背景透明
		webView.loadUrl(API.userAgreement());
		// loadUrl returns before the page starts loading, so a client set just after it still
		// receives the start and finish callbacks for this page.
		webView.setWebViewClient(new WebViewClient()
		{
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressDialog(null, "正在打开...");
		}
		
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgressDialog();
		}
		});

	}

}
