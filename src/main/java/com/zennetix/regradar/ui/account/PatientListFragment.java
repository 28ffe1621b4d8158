/*
 * Lists the patients returned by AccountManager.loadPatients, switching between the list and a
 * no-data layout, and lets the user add a patient or, in select mode, pick one. onCreateView looks
 * up the views. onActivityCreated sets the title and the "＋" button, reads the "selectMode"
 * argument and starts the first load. A patient added through AddPatientFragment calls back into
 * onAddPatient, which reloads. In select mode a tap closes this page and hands the tapped Patient
 * to the SelectPatientListener set beforehand.
 */
package com.zennetix.regradar.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.Patient;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.adapter.PatientsAdapter;
import com.zennetix.regradar.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class PatientListFragment extends BaseFragment implements AddPatientFragment.AddPatientListener,
		AdapterView.OnItemClickListener {

	private ListView lv_patients;
	private View layout_noData;
	private ProgressBar pb_loadpatients;

	/**
	 * Stays false unless the arguments carry "selectMode" as true; while false, row taps do
	 * nothing.
	 */
	private boolean isSelectMode = false;
	/**
	 * The adapter is built on this same list, and taps index into it by position, so each load
	 * refills it in place.
	 */
	private List<Patient> patients = new ArrayList<Patient>();
	private SelectPatientListener selectPatientListener;

	private AccountManager accountManager = AccountManager.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_patient_list);
		lv_patients = (ListView) view.findViewById(R.id.lv_patients);
		layout_noData = view.findViewById(R.id.layout_noData);

		pb_loadpatients = (ProgressBar) view.findViewById(R.id.pb_loadpatients);

		lv_patients.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle("我的家人");

		// 添加家人按钮
		rightButton.setText("＋");
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AddPatientFragment f = new AddPatientFragment();
				// With this page as listener, a successful add ends in onAddPatient and so in a
				// fresh load.
				f.setAddPatientListener(PatientListFragment.this);
				fragmentController.pushFragment(f);
			}
		});

		Bundle bundle = getArguments();
		if (bundle != null) {
			// getBoolean yields false when the key is absent.
			isSelectMode = bundle.getBoolean("selectMode");
		}

		loadPatients();
	}

	public void setSelectPatientListener(SelectPatientListener listener) {
		this.selectPatientListener = listener;
	}

	@Override
	public void onAddPatient() {
		loadPatients();
	}

	/**
	 * 加载就诊人信息
	 */
	private void loadPatients() {
		accountManager.loadPatients(new Task<List<Patient>>() {

			@Override
			public void onTaskStart() {
				pb_loadpatients.setVisibility(View.VISIBLE);
			}

			@Override
			public void onTaskSucceed(List<Patient> result) {
				// An empty result hides the list and shows layout_noData; with 3 patients it is
				// the other way round.
				if (result.size() == 0) {
					layout_noData.setVisibility(View.VISIBLE);
					lv_patients.setVisibility(View.GONE);
				} else {
					layout_noData.setVisibility(View.GONE);
					lv_patients.setVisibility(View.VISIBLE);
				}
				patients.clear();
				patients.addAll(result);
				// A new adapter is set on every load, each wrapping the same patients list.
				lv_patients.setAdapter(new PatientsAdapter(baseContext, patients));
			}

			@Override
			public void onTaskFaild(int errorCode, String extraInfo) {
				// On failure the previous rows and visibility stay as they were; only the message
				// is shown.
				UIUtils.toast(extraInfo);
			}

			@Override
			public void onTaskFinish() {
				pb_loadpatients.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isSelectMode) {
			// finish() runs before the listener is told, and the position is used directly as the
			// index into patients.
			finish();
			if (selectPatientListener != null) {
				selectPatientListener.onSelectPatient(patients.get(position));
			}
		}
	}

	/**
	 * 就诊人选择监听
	 */
	public interface SelectPatientListener {
		/**
		 * Receives the tapped Patient in select mode, after this page has called finish().
		 */
		void onSelectPatient(Patient patient);
	}

}
