/*
 * Shows the account's points records in a pull-to-refresh list. loadScore runs once when the
 * activity is created and again on each pull from the top. Each successful load sets a new adapter
 * built from the returned list, and the finish callback hides the spinner and ends the pull either
 * way.
 */
package com.zennetix.regradar.ui.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.Score;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.adapter.AccountPointsAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class AccountPointsFragment extends BaseFragment {

	private PullToRefreshListView plv_points;
	private AccountManager accountManager = AccountManager.getInstance();
	Context changeContext;
	ProgressBar pb_loadpoints;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The attaching activity is kept as the context handed to the list adapter.
		changeContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_account_points);
		plv_points = (PullToRefreshListView) view.findViewById(R.id.plv_points);
		pb_loadpoints = (ProgressBar) view.findViewById(R.id.pb_loadpoints);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.accountpoints);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundDrawable(new BitmapDrawable());

		// Only pulling down from the top triggers a reload; there is no pull-up loading of more
		// records.
		plv_points.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		plv_points.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each pull calls the same load as the first one, so a refresh re-fetches the
				// whole list.
				loadScore();
			}
		});
		loadScore();
	}

	private void loadScore() {
		accountManager.loadScores(new Task<List<Score>>() {

			@Override
			public void onTaskStart() {
				pb_loadpoints.setVisibility(View.VISIBLE);
			}

			@Override
			public void onTaskSucceed(List<Score> scoresList) {
				// A new adapter replaces the old one, so the list shows exactly the latest result
				// rather than appending to it.
				plv_points.setAdapter(new AccountPointsAdapter(changeContext,
						scoresList));

			}

			// On failure the adapter is left as it was, so earlier records stay on screen.
			@Override
			public void onTaskFaild(int errorCode, String extraInfo) {
			}

			@Override
			public void onTaskFinish() {
				// The spinner and a pull are ended here, not in the success or failure callbacks,
				// so both outcomes clear them.
				pb_loadpoints.setVisibility(View.GONE);
				plv_points.onRefreshComplete();
			}
		});
	}
}
