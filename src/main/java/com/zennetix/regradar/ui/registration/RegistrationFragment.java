/*
 * Shows a pull-to-refresh list of hospitals loaded through RegistrationManager, filters it by name
 * as the user types, and opens a SectionListFragment for the tapped hospital. hospitals holds the
 * full loaded list and searchHospitals the filtered subset, while searchMode picks which of the
 * two a click position indexes. A load runs on first activity creation when no hospitals are held
 * yet, and again on either pull gesture.
 */
package com.zennetix.regradar.ui.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.RegistrationManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.Hospital;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.adapter.HospitalAdapter;
import com.zennetix.regradar.utils.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class RegistrationFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, TextWatcher{
	
	private PullToRefreshListView lv_hospitalList;
	private EditText et_search;

	private RegistrationManager registrationManager = RegistrationManager
			.getInstance();

	/**
	 * Full result of the last successful load; it is only replaced inside onTaskSucceed.
	 */
	private List<Hospital> hospitals = new ArrayList<Hospital>();
	
	private List<Hospital> searchHospitals = new ArrayList<Hospital>();
	private ProgressBar pb_loadData;

	/**
	 * Set true by each filtering pass and reset to false by a successful load, which also puts the
	 * full list back in the view.
	 */
	private boolean searchMode = false;

	public RegistrationFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_registration, null);

		lv_hospitalList = (PullToRefreshListView) rootView
				.findViewById(R.id.lv_hospitalList);
		et_search = (EditText) rootView.findViewById(R.id.et_search);
		pb_loadData = (ProgressBar) rootView.findViewById(R.id.pb_loadData);
		// The fragment itself handles text changes, row clicks and both refresh gestures.
		et_search.addTextChangedListener(this);
		lv_hospitalList.setOnItemClickListener(this);
		lv_hospitalList.setOnRefreshListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Skips the request when hospitals are already held, so the earlier result is reused.
		if (hospitals.size() == 0)
			loadHospital();
	}

	private void loadHospital() {
		registrationManager.loadHospitals(new Task<List<Hospital>>() {
			@Override
			public void onTaskStart() {
				// onTaskStart shows the spinner; onTaskFinish hides it and calls onRefreshComplete
				// to end the indicator started by a pull gesture.
				pb_loadData.setVisibility(View.VISIBLE);
			}

			@Override
			public void onTaskSucceed(List<Hospital> taskResult) {
				hospitals.clear();
				hospitals.addAll(taskResult);
				// The adapter gets taskResult, and hospitals holds the same items, so clicks in
				// non-search mode index matching rows.
				lv_hospitalList.setAdapter(new HospitalAdapter(baseContext,
						taskResult));
				searchMode = false;
			}

			@Override
			public void onTaskFaild(int errorCode, String extraInfo) {
				UIUtils.toast(extraInfo);
			}

			@Override
			public void onTaskFinish() {
				pb_loadData.setVisibility(View.GONE);
				lv_hospitalList.onRefreshComplete();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is treated as a non-data row, so data row n arrives as n+1: tapping the first
		// hospital gives position 1 and index 0, and a tap on row 0 gives -1 and is ignored.
		int position_ = position - 1;
		if (position_ >= 0) {
			Hospital hospital = null;
			if (searchMode) {
				hospital = searchHospitals.get(position_);
			} else {
				hospital = hospitals.get(position_);
			}
			hideSoftKeyBoard(getActivity());
			Bundle bundle = new Bundle();
			SectionListFragment sectionFragment = new SectionListFragment();
			// SectionListFragment reads this Serializable under the same "hospital" key in its
			// onActivityCreated.
			bundle.putSerializable("hospital", hospital);
			sectionFragment.setArguments(bundle);
			fragmentController.pushFragment(sectionFragment);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadHospital();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadHospital();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		String content = s.toString();
		// Filtering runs unless the text is empty and no hospitals are loaded; with empty text and
		// 5 hospitals, contains("") matches all 5 and searchMode still becomes true.
		if (!TextUtils.isEmpty(content) || hospitals.size() > 0) {
			searchHospitals.clear();
			for (Hospital hpt : hospitals) {
				// Case-sensitive substring match on the name.
				if (hpt.name.contains(content))
					searchHospitals.add(hpt);
			}
			searchMode = true;
			lv_hospitalList.setAdapter(new HospitalAdapter(baseContext,
					searchHospitals));
		} else
			searchMode = false;
	}

}
