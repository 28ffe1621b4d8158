/*
 * Builds the form that creates a radar monitor for one section. The caller passes a Section and an
 * Issue in the arguments, and the Issue's registration dates become checkable DateItems. The date
 * field opens a multi-select dialog that joins the checked dates into regDate, and the time-range
 * field stores one of three fixed labels in regTimeRange. Submit checks both choices and the two
 * fee fields, then calls RegistrationManager.createRadarMonitor and shows a result dialog whose OK
 * button closes the screen. onActivityCreated must run before any click handler, because it fills
 * section and dateItems.
 */
package com.zennetix.regradar.ui.registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.Config;
import com.zennetix.regradar.controller.RegistrationManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.controller.UmengManager;
import com.zennetix.regradar.model.Issue;
import com.zennetix.regradar.model.OrderOK;
import com.zennetix.regradar.model.RegistrationTime;
import com.zennetix.regradar.model.Section;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.adapter.RadarSelectDateAdapter;
import com.zennetix.regradar.ui.adapter.RadarSelectDateAdapter.DateItem;
import com.zennetix.regradar.utils.TimeUtils;
import com.zennetix.regradar.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 填写号源雷达监控单
 */
public class RadarFillInfoFragment extends BaseFragment implements View.OnClickListener {

	private RegistrationManager registrationManager = RegistrationManager.getInstance();
	private TextView tv_hospitalName, tv_sectionName;//医院名称,科室名称
	private TextView tv_monitorDate;//监控日期
	private TextView tv_timeRange;//时间段
	private EditText et_startMoneyTime, et_stopMoneyTime; //监控金额区间
	private Section section = null;
	private List<RegistrationTime> registrationTimeList;
	/**
	 * Every date dialog's adapter gets this same list instance, and the dialog's OK handler reads
	 * it, so checked flags stay set from one opening to the next.
	 */
	private List<DateItem> dateItems = new ArrayList<DateItem>();
	/**
	 * Holds the checked dates joined by commas. It is an empty string when none is checked and
	 * null until the dialog is first confirmed; submit rejects both.
	 */
	private String regDate;
	/**
	 * Null until a label is picked in selectTimeDate, after which it always holds one of that
	 * dialog's three labels.
	 */
	private String regTimeRange;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_radar_fill_info);
		tv_hospitalName = (TextView) view.findViewById(R.id.tv_hospitalName);
		tv_sectionName = (TextView) view.findViewById(R.id.tv_sectionName);
		tv_monitorDate = (TextView) view.findViewById(R.id.tv_monitorDate);
		tv_timeRange = (TextView) view.findViewById(R.id.tv_timeRange);
		et_startMoneyTime = (EditText) view.findViewById(R.id.tv_startMoneyTime);
		et_stopMoneyTime = (EditText) view.findViewById(R.id.tv_stopMoneyTime);
		
		tv_monitorDate.setOnClickListener(this);
		tv_timeRange.setOnClickListener(this);
		view.findViewById(R.id.btn_submit).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle("号源雷达");
		//首次打开雷达时提示分享
		if (Config.isFirstOpenRader()) {
			showShare();
			// The flag is cleared straight after the prompt is shown, so the share dialog appears
			// only while Config still reports a first open.
			Config.setIsFirstOpenRadar(false);
		}
		//读取科室和可选的日期
		Bundle bundle = getArguments();
		// The arguments must carry "section" and an Issue under "registrationTime". Without the
		// Issue, the dereference on the next line throws.
		section = (Section) bundle.getSerializable("section");
		registrationTimeList = ((Issue) bundle.getSerializable("registrationTime")).registrationTimeList;
		// Clearing first keeps a second run of onActivityCreated on the same instance from
		// appending duplicate dates. Every rebuilt item starts unchecked.
		if (dateItems.size() > 0) {
			dateItems.clear();
		}
		// Without a date list, no dates are offered; selectMonitorDate says so.
		if (registrationTimeList != null) {
			for (RegistrationTime registrationTime : registrationTimeList) {
				DateItem dateItem = new DateItem();
				dateItem.date = registrationTime.time;
				dateItem.checked = false;
				dateItems.add(dateItem);
			}
		}
		tv_hospitalName.setText(section.hospital_name);
		tv_sectionName.setText(section.name);
		// The action-bar view from BaseFragment opens the note dialog through onClick.
		actionbar_right_two.setVisibility(View.VISIBLE);
		actionbar_right_two.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The action-bar view is matched by reference before the id switch, because none of the
		// switch cases covers it.
		if (actionbar_right_two.equals(v)) {
			showNote();
		} else {
			switch (v.getId()) {
			case R.id.tv_timeRange:
				selectTimeDate();
				break;
				
			case R.id.tv_monitorDate:
				selectMonitorDate();
				break;
				
				case R.id.btn_submit:
					submit();
					break;

			default:
				break;
			}
		}
	}
	
	/**
	 * 选择监控日期
	 */
	private void selectMonitorDate(){
		if (registrationTimeList == null) {
			UIUtils.toast("获取日期失败!");
			return;
		}
		final Dialog dialog = new Dialog(baseContext,R.style.Dialog);
		View view = LayoutInflater.from(baseContext).inflate(R.layout.dialog_radar_select_date, null);
		ListView listView = (ListView) view.findViewById(R.id.lv_dateList);
		listView.setAdapter(new RadarSelectDateAdapter(baseContext, dateItems));
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder strBuilder = new StringBuilder();
				for (DateItem dateItem : dateItems) {
					if (dateItem.checked) {
						strBuilder.append(dateItem.date).append(",");
					}
				}
				// Trace: checked dates A and C build "A,C,", and removing the trailing comma gives
				// "A,C". With nothing checked the builder stays empty, so regDate becomes "" and
				// submit refuses it.
				if (strBuilder.length() > 1) {
					strBuilder.deleteCharAt(strBuilder.length()-1);
				}
				regDate = strBuilder.toString();
				dialog.dismiss();
				tv_monitorDate.setText(regDate);
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
	
	/**
	 * 监控时间段有上午，下午，全天
	 */
	private void selectTimeDate(){
		AlertDialog.Builder builder = new AlertDialog.Builder(baseContext);
		final String[] data = {"上午","下午","全天"};
		builder.setItems(data, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The value stored is the label itself, not its index, and submit sends it
				// unchanged.
				regTimeRange = data[which];
				tv_timeRange.setText(regTimeRange);
			}
		});
		builder.setTitle("请选择挂号时段");
		builder.show();
	}
	
	private void submit(){
		// The checks run in on-screen order and stop at the first gap, so the user sees only one
		// toast at a time.
		if (TextUtils.isEmpty(regDate)) {
			UIUtils.toast("请选择监控日期!");
			return;
		}
		if (TextUtils.isEmpty(regTimeRange)) {
			UIUtils.toast("请选择监控时间段!");
			return;
		}
		// Only emptiness is checked. The raw text of both fields is passed to createRadarMonitor
		// as it stands.
		String startMoneyTime = et_startMoneyTime.getText().toString();
		String stopMoneyTime = et_stopMoneyTime.getText().toString();
		if (TextUtils.isEmpty(startMoneyTime)) {
			UIUtils.toast("挂号费的最小金额不能为空!");
			return;
		}
		if(TextUtils.isEmpty(stopMoneyTime)){
			UIUtils.toast("挂号费的最大金额不能为空!");
			return;
		}
		// On success the OrderOK is shown in showSucceed, and on failure the server's extraInfo is
		// toasted. The start and finish hooks do nothing.
		registrationManager.createRadarMonitor(section.hospital_id, section.id, regDate, regTimeRange, startMoneyTime, stopMoneyTime, new Task<OrderOK>() {
			@Override
			public void onTaskStart() {
				
			}
			
			@Override
			public void onTaskSucceed(OrderOK result) {
				showSucceed(result);
			}
			
			@Override
			public void onTaskFinish() {
				
			}
			
			@Override
			public void onTaskFaild(int error_code, String extraInfo) {
				UIUtils.toast(extraInfo);
			}
		});
	}
	private void showNote(){
		// An informational dialog whose only button dismisses it.
		final Dialog dialog = new Dialog(baseContext,R.style.PublishDialog);
		View view = LayoutInflater.from(baseContext).inflate(R.layout.dialog_radar_note, null);
		view.findViewById(R.id.btn_iNkown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
	
	/**
	 * 分享
	 */
	private void showShare(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("温馨提示");
		builder.setMessage("分享app变成VIP会员，即可使用预约挂号功能，快去行动吧！");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.setPositiveButton("分享变VIP", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The share starts only from the positive button. Cancel just closes the dialog.
				UmengManager umengManager = new UmengManager(getActivity());
				umengManager.oneKeyShare();
			}
		});
		builder.show();
		
	}
	
	private void showSucceed(OrderOK result){
		final Dialog dialog = new Dialog(baseContext,R.style.PublishDialog);
		View view = LayoutInflater.from(baseContext).inflate(R.layout.dialog_radar_succeed, null);
		TextView tv_orderId = (TextView) view.findViewById(R.id.tv_orderId);
		TextView tv_orderMode = (TextView) view.findViewById(R.id.tv_orderMode);
		TextView tv_patientName = (TextView) view.findViewById(R.id.tv_patientName);
		TextView tv_orderTime = (TextView) view.findViewById(R.id.tv_orderTime);
		TextView tv_finishTime = (TextView) view.findViewById(R.id.tv_finishTime);
		TextView tv_hospitalAndSection = (TextView) view.findViewById(R.id.tv_hospitalAndSection);
		TextView tv_orderDate = (TextView) view.findViewById(R.id.tv_orderDate);
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Dismissing and then finishing takes the user off the form once the monitor
				// exists.
				finish();
			}
		});
		dialog.setContentView(view);
		
		tv_orderId.setText("订单号:"+result.code);
		tv_orderMode.setText("号源雷达");
		// The patient and finish-time fields are left blank for a radar order.
		tv_patientName.setText("");
		// The order time shown is the device clock when the dialog is built, not a value from the
		// result.
		tv_orderTime.setText(TimeUtils.longTimeFormatString(System.currentTimeMillis()));
		tv_finishTime.setText("");
		// Section, regDate and regTimeRange are read from the fragment's own state, so the dialog
		// reflects what was submitted.
		tv_hospitalAndSection.setText(section.hospital_name + "/" + section.name);
		tv_orderDate.setText(regDate + "," + regTimeRange);
		
	
		dialog.show();
	}
}
