/*
 * Shows the sections of the hospital passed in the fragment arguments, filters them by name as the
 * user types, and opens RegistrationDetailFragment for the tapped section. One SectionAdapter
 * bound to sectionList is created once and refreshed with notifyDataSetChanged after each load,
 * while filtering swaps in a separate adapter over searchSections. Sections are fetched by the
 * hospital's id each time onActivityCreated runs.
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
import com.zennetix.regradar.model.Section;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.adapter.SectionAdapter;
import com.zennetix.regradar.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class SectionListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, TextWatcher {

	private ListView lv_sectionList;

	/**
	 * Backing list of sectionAdapter; it is changed in place so the adapter sees new data without
	 * being rebuilt.
	 */
	private List<Section> sectionList = new ArrayList<Section>();

	private List<Section> searchSections = new ArrayList<Section>();

	private RegistrationManager registrationManager = RegistrationManager
			.getInstance();

	private ProgressBar pb_loadData;
	private EditText et_search_section;

	private SectionAdapter sectionAdapter;

	private boolean searchMode = false;
	/**
	 * Set from the arguments in onActivityCreated; loadSections uses its id and onItemClick its
	 * fa_cycle.
	 */
	private Hospital hospital;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = createContentView(R.layout.fragment_section_list);
		lv_sectionList = (ListView) rootView.findViewById(R.id.lv_sectionList);
		pb_loadData = (ProgressBar) rootView.findViewById(R.id.pb_loadData);
		et_search_section = (EditText) rootView
				.findViewById(R.id.et_search_section);
		lv_sectionList.setOnItemClickListener(this);
		et_search_section.addTextChangedListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// Requires arguments carrying "hospital", as RegistrationFragment supplies; with no
		// arguments, args is null and this call throws.
		hospital = (Hospital) args.getSerializable("hospital");
		setTitle(hospital.name);

		// The field outlives the call, so only the first run creates the adapter and binds it to
		// the list.
		if (sectionAdapter == null) {
			sectionAdapter = new SectionAdapter(baseContext, sectionList);
			lv_sectionList.setAdapter(sectionAdapter);
		}

		loadSections();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// This plain ListView adds no extra row, so position indexes the list directly.
		Section section = null;
		if (searchMode) {
			section = searchSections.get(position);
		} else {
			section = sectionList.get(position);
		}
		hideSoftKeyBoard(getActivity());
		RegistrationDetailFragment detailFragment = new RegistrationDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("section", section);
		// The hospital's fa_cycle travels with the section under its own key.
		bundle.putString("fa_cycle", hospital.fa_cycle);
		detailFragment.setArguments(bundle);
		fragmentController.pushFragment(detailFragment);
	}

	private void loadSections() {
		registrationManager.loadSections(hospital.id,
				new Task<List<Section>>() {

					@Override
					public void onTaskStart() {
						pb_loadData.setVisibility(View.VISIBLE);
					}

					@Override
					public void onTaskSucceed(List<Section> taskResult) {
						// Clearing and refilling keeps the same list instance the adapter holds;
						// assigning a new list would leave the adapter showing the old one.
						sectionList.clear();
						sectionList.addAll(taskResult);
						sectionAdapter.notifyDataSetChanged();
					}

					@Override
					public void onTaskFaild(int errorCode, String extraInfo) {
						UIUtils.toast(extraInfo);
					}

					@Override
					public void onTaskFinish() {
						pb_loadData.setVisibility(View.GONE);
					}

				});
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
		// Same rule as the hospital filter: empty text with sections loaded still fills
		// searchSections with every section.
		if (!TextUtils.isEmpty(content) || sectionList.size() > 0) {
			searchSections.clear();
			for (Section section : sectionList) {
				if (section.name.contains(content))
					searchSections.add(section);
			}
			searchMode = true;
			// The shared sectionAdapter field keeps pointing at the full-list adapter while this
			// one is shown.
			lv_sectionList.setAdapter(new SectionAdapter(baseContext,
					searchSections));
		} else
			searchMode = false;

	}

}
