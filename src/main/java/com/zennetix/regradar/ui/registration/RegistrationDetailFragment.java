/*
 * Lists a section's registration dates and fetches doctor availability for the rows on screen.
 * onActivityCreated loads dates through RegistrationManager.loadDates into the issue list that
 * backs the adapter, then calls loadDoctors. loadDoctors requests doctors for the visible rows
 * whose status is still empty, and each returned DateBean is cached in doctors and turned into a
 * row status. onScroll records the visible window, and loadDoctors runs again whenever scrolling
 * stops. Clicks push LoginFragment when the user is logged out, and otherwise open the grab, radar
 * or doctor-list screen with the section and loaded data as arguments.
 */
package com.zennetix.regradar.ui.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.RegistrationManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.Doctor;
import com.zennetix.regradar.model.DoctorList;
import com.zennetix.regradar.model.Issue;
import com.zennetix.regradar.model.RegistrationTime;
import com.zennetix.regradar.model.Section;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.account.LoginFragment;
import com.zennetix.regradar.ui.adapter.RegistrationTimeAdapter;
import com.zennetix.regradar.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationDetailFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener {
	private RegistrationManager registrationManager = RegistrationManager.getInstance();
	private TextView tv_qhDate,tv_qhTime;//抢号日期,放号时间
	private ProgressBar pb_loadDate;//加载日期ing...
	private ListView lv_dateList;//日期列表显示
	private RegistrationTimeAdapter registrationTimeAdapter;
	private Section section;
	/**
	 * Stays empty until the dates load. The grab button refuses to go on while it is empty.
	 */
	private String QHDate;//抢号日期
	/**
	 * Both values are 0 until the first onScroll callback, and loadDoctors uses that case to fall
	 * back to the first rows.
	 */
	private int firstVisibleItem,visibleItemCount;
	/**
	 * Its registrationTimeList is the same object given to the adapter, so updates must clear and
	 * refill that list rather than assign a new one.
	 */
	private Issue issue = new Issue();
	/**
	 * Keyed by date string. A date with no entry has not been loaded yet, which onItemClick checks
	 * before opening a doctor list.
	 */
	private ConcurrentHashMap<String, ArrayList<Doctor>> doctors = new ConcurrentHashMap<String, ArrayList<Doctor>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragmengt_registration_detail);
		tv_qhDate = (TextView) view.findViewById(R.id.tv_qhDate);
		tv_qhTime = (TextView) view.findViewById(R.id.tv_qhTime);
		pb_loadDate = (ProgressBar) view.findViewById(R.id.pb_loadDate);
		lv_dateList = (ListView) view.findViewById(R.id.lv_dateList);
		view.findViewById(R.id.layout_qianghao).setOnClickListener(this);
		view.findViewById(R.id.layout_openRadar).setOnClickListener(this);
		lv_dateList.setOnItemClickListener(this);
		lv_dateList.setOnScrollListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		Bundle bundle = getArguments();
		section = (Section) bundle.getSerializable("section");

		bundle.getString("fa_cycle");
		setTitle(section.name);
		//适配器只设置一次，之后只刷新数据
		if (registrationTimeAdapter == null) {
			registrationTimeAdapter = new RegistrationTimeAdapter(baseContext, issue.registrationTimeList);
			lv_dateList.setAdapter(registrationTimeAdapter);
		}
		//加载该科室的可挂号日期
		registrationManager.loadDates(section.hospital_id, section.id,new Task<Issue>() {
			@Override
			public void onTaskStart() {
				pb_loadDate.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onTaskSucceed(Issue result) {
		
				// The list is refilled in place so the adapter, which holds this same list, sees
				// the new rows after notifyDataSetChanged.
				issue.registrationTimeList.clear();
				issue.registrationTimeList.addAll(result.registrationTimeList);
				registrationTimeAdapter.notifyDataSetChanged();
				
				QHDate = result.qdate;
				tv_qhDate.setText(QHDate);
				tv_qhTime.setText("放号时间:"+result.fdate);
				
				// Doctors are requested only after the list is filled, because loadDoctors indexes
				// into it.
				loadDoctors();
			}
			
			@Override
			public void onTaskFinish() {
				pb_loadDate.setVisibility(View.GONE);
			}
			
			@Override
			public void onTaskFaild(int error_code, String extraInfo) {
				UIUtils.toast(extraInfo);
			}
		});
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.layout_qianghao://填写信息,点击抢号
			//直接判断账户登录结果,跳转登录fragment
			if (!AccountManager.getInstance().getLoginState()) {
				LoginFragment loginFragment = new LoginFragment();
				fragmentController.pushFragment(loginFragment);
			}else {
				if (TextUtils.isEmpty(QHDate)) {
					UIUtils.toast("正在加载抢号日期,请稍后...");
					return;
				}
				QHFillInfoFragment qhFillInfoFragment = new QHFillInfoFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("section", section);
				bundle.putString("date", QHDate);
				qhFillInfoFragment.setArguments(bundle);
				fragmentController.pushFragment(qhFillInfoFragment);
			}
			break;

		case R.id.layout_openRadar://填写监控单
			if (!AccountManager.getInstance().getLoginState()) {
				LoginFragment loginFragment = new LoginFragment();
				fragmentController.pushFragment(loginFragment);
			}else {
				RadarFillInfoFragment radarFillInfoFragment = new RadarFillInfoFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("section", section);
				// The whole Issue is passed, and RadarFillInfoFragment reads its
				// registrationTimeList. If tapped before the dates load, that list holds whatever
				// is there at the time.
				bundle.putSerializable("registrationTime", issue);
				radarFillInfoFragment.setArguments(bundle);
				fragmentController.pushFragment(radarFillInfoFragment);
			}
			break;
			

		default:
			break;
		}
	}

	//按当前ListView中日期，批量请求时间内医生信息
	private void loadDoctors() {
		List<String> dates = new ArrayList<String>();
		
		//尚未滚动过时，默认取前10项
		int indexNum = (firstVisibleItem + visibleItemCount != 0) ? firstVisibleItem + visibleItemCount : 
			((issue.registrationTimeList.size() > 10) ? 10 : issue.registrationTimeList.size());
		// Trace: before any scroll with 25 dates, indexNum is 10 and rows 0 through 10 are
		// checked. With 4 dates, 4 is clamped to 3. After scrolling with first=5 and visible=6,
		// rows 5 through 11 are checked. With an empty list, indexNum becomes -1, the loop is
		// skipped and an empty date list is sent.
		if (indexNum >= issue.registrationTimeList.size()) {
			indexNum = issue.registrationTimeList.size()-1; 
		}
		for (int i = firstVisibleItem; i <= indexNum; i++) {
			RegistrationTime mTime = issue.registrationTimeList.get(i);
			// Rows that already have a status are skipped, so dates already resolved are not
			// requested again.
			if (TextUtils.isEmpty(mTime.status)) {
				dates.add(mTime.time);
			}
		}
		registrationManager.loadDoctors(section.hospital_id, section.id, dates, new Task<RegistrationManager.DateBean>() {
			@Override
			public void onTaskStart() {
			}
			
			@Override
			public void onTaskSucceed(RegistrationManager.DateBean result) {
				// Caching the result marks this date as loaded for onItemClick.
				doctors.put(result.date, result.doctors);
				
				for (RegistrationTime registrationTime : issue.registrationTimeList) {
					if (result.date.equals(registrationTime.time)) {
						// Status rule: the first doctor with surplus above 0 and a datid
						// containing "guahao.php" sets "有号". Otherwise the status is the last
						// doctor's datid. An empty doctor list leaves "", so the row is requested
						// again on the next idle scroll.
						String status = "";
						for (Doctor doctor : result.doctors) {
							if (doctor.surplus > 0 && doctor.datid.contains("guahao.php")) {
								status = "有号";
								break;
							}else {
								status = doctor.datid;
							}
						}
						registrationTime.status = status;
						registrationTimeAdapter.notifyDataSetChanged();
						break;
					}
				}
				
			}
			
			@Override
			public void onTaskFinish() {
				
			}
			
			@Override
			public void onTaskFaild(int error_code, String extraInfo) {
				
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!AccountManager.getInstance().getLoginState()) {
			LoginFragment loginFragment = new LoginFragment();
			fragmentController.pushFragment(loginFragment);
		}else {
			// The position indexes the backing list directly, since the list view adds no header
			// rows.
			RegistrationTime mTime = issue.registrationTimeList.get(position);
			DoctorList doctorList = new DoctorList();
			doctorList.doctors = doctors.get(mTime.time);
			if (doctorList.doctors == null) {
				UIUtils.toast("正在加载医生信息，请稍后!");
				return;
			}
			DoctorListFragment doctorListFragment = new DoctorListFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("section", section);
			bundle.putSerializable("doctors", doctorList);
			bundle.putString("date", mTime.time);
			doctorListFragment.setArguments(bundle);
			fragmentController.pushFragment(doctorListFragment);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Fetching only when the list comes to rest avoids a request for every scroll step.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			loadDoctors();
			break;

		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// These values are only stored here; loadDoctors reads them when it next runs.
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
	}
}
