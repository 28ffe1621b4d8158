/*
 * Lists the doctors handed in under the "doctors" argument and, on a tap, opens GHFillInfoFragment
 * for the chosen doctor. onCreateView builds the views and registers the click listener.
 * onActivityCreated then reads the arguments and fills the adapter. onItemClick indexes into the
 * same doctorList the adapter was built on, so a list position always maps to the doctor shown in
 * that row. It forwards the "section" argument together with the doctor to the next fragment.
 */
package com.zennetix.regradar.ui.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.RegistrationManager;
import com.zennetix.regradar.model.Doctor;
import com.zennetix.regradar.model.DoctorList;
import com.zennetix.regradar.model.Section;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.adapter.DoctorAdapter;

import java.util.ArrayList;
import java.util.List;

public class DoctorListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private RegistrationManager registrationManager = RegistrationManager.getInstance();
	private ListView lv_doctorList;
	private ProgressBar pb_loadData;
	/**
	 * Starts empty and is replaced in onActivityCreated by the list from the arguments; that same
	 * list object backs the adapter.
	 */
	private List<Doctor> doctorList = new ArrayList<Doctor>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_doctor_list);
		lv_doctorList = (ListView) view.findViewById(R.id.lv_doctorList);
		pb_loadData = (ProgressBar) view.findViewById(R.id.pb_loadData);
		lv_doctorList.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle("挂号");
		// The caller must have stored a serializable DoctorList under "doctors". If there are no
		// arguments, or the key is absent, the following line throws a NullPointerException.
		DoctorList doctors = (DoctorList) getArguments().getSerializable("doctors");
		doctorList = doctors.doctors;
		lv_doctorList.setAdapter(new DoctorAdapter(baseContext, doctorList));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle data = getArguments();
		Section section = (Section) data.getSerializable("section");
		data.getString("date");
		GHFillInfoFragment ghFillInfoFragment = new GHFillInfoFragment();
		Bundle bundle = new Bundle();
		// The position comes from the adapter built over doctorList, so it is a valid index into
		// the list.
		Doctor doctor = doctorList.get(position);
		bundle.putSerializable("section", section);
		// Stored under "registrationTime", which is the key GHFillInfoFragment reads back as
		// regDate.
		bundle.putSerializable("registrationTime", doctor.date);
		bundle.putSerializable("doctor", doctor);
		ghFillInfoFragment.setArguments(bundle);
		fragmentController.pushFragment(ghFillInfoFragment);
	}

}
