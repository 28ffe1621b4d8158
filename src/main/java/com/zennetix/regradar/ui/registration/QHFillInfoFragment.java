/*
 * Submits a booking request for the hospital section and date handed in as arguments, with no
 * verification-code step. The user picks a patient through PatientListFragment, a time range from
 * three options and an insurance type from a list. The user also types a minimum and maximum fee
 * and optional card numbers. submit checks the required fields in a fixed order, builds an Order
 * and sends it through submitQHOrder in a single call. Failures are shown as toasts. Success opens
 * a summary dialog whose OK button dismisses it and calls finish.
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
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.RegistrationManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.Order;
import com.zennetix.regradar.model.OrderOK;
import com.zennetix.regradar.model.Patient;
import com.zennetix.regradar.model.Section;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.account.PatientListFragment;
import com.zennetix.regradar.utils.TimeUtils;
import com.zennetix.regradar.utils.UIUtils;

public class QHFillInfoFragment extends BaseFragment implements View.OnClickListener,
		PatientListFragment.SelectPatientListener {

	private RegistrationManager registrationManager = RegistrationManager.getInstance();
	private TextView tv_patientName;
	private TextView tv_hospitalName;
	private TextView tv_sectionName;
	private TextView tv_Date;
	private TextView tv_timeRange;
	private EditText et_startMoneyTime;
	private EditText et_stopMoneyTime;
	private EditText et_jzk;
	private EditText et_ybk;
	private TextView tv_selectBXType;
	private Section section;
	private String regDate; // 抢号的日期
	private String timeRange; // 选择挂号时段
	private String bxType; // 选择的报销类型
	private Patient familyMember; // 选择的就诊人

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_qh_fill_info);
		tv_patientName = (TextView) view.findViewById(R.id.tv_patientName);
		tv_hospitalName = (TextView) view.findViewById(R.id.tv_hospitalName);
		tv_sectionName = (TextView) view.findViewById(R.id.tv_sectionName);
		tv_Date = (TextView) view.findViewById(R.id.tv_Date);
		tv_timeRange = (TextView) view.findViewById(R.id.tv_timeRange);
		// The two fee inputs are EditTexts even though their layout ids carry a tv_ prefix.
		et_startMoneyTime = (EditText) view.findViewById(R.id.tv_startMoneyTime);
		et_stopMoneyTime = (EditText) view.findViewById(R.id.tv_stopMoneyTime);
		et_jzk = (EditText) view.findViewById(R.id.et_jzk);
		et_ybk = (EditText) view.findViewById(R.id.et_ybk);
		tv_selectBXType = (TextView) view.findViewById(R.id.tv_selectBXType);
		view.findViewById(R.id.btn_submit).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle("预约抢号");
		Bundle bundle = getArguments();
		section = (Section) bundle.getSerializable("section");
		// The date comes from the "date" argument and is shown as is. It is later reused as
		// Order.regDate and in the success dialog.
		regDate = bundle.getString("date");
		tv_hospitalName.setText(section.hospital_name);
		tv_sectionName.setText(section.name);
		tv_Date.setText(regDate);
		// The three picker listeners are attached here, after the arguments are read. The submit
		// listener was already attached in onCreateView.
		tv_timeRange.setOnClickListener(this);
		tv_selectBXType.setOnClickListener(this);
		tv_patientName.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_patientName:
			Bundle bundle = new Bundle();
			bundle.putBoolean("selectMode", true);
			PatientListFragment patientListFragment = new PatientListFragment();
			patientListFragment.setSelectPatientListener(this);
			patientListFragment.setArguments(bundle);
			fragmentController.pushFragment(patientListFragment);
			break;
		case R.id.tv_timeRange:
			selectTimeRange();
			break;
		case R.id.tv_selectBXType:
			selectBXType();
			break;
		case R.id.btn_submit:
			submit();
			break;
		}
	}

	/**
	 * Checks the patient, the time range, both fee bounds and the insurance type, in that order.
	 * The first missing field shows a toast and returns, so only one message appears per press.
	 */
	private void submit() {
		if (familyMember == null) {
			UIUtils.toast("请选择就诊人！");
			return;
		}
		if (TextUtils.isEmpty(timeRange)) {
			UIUtils.toast("请选择挂号时段!");
			return;
		}
		String startMoney = et_startMoneyTime.getText().toString();
		String endMoney = et_stopMoneyTime.getText().toString();
		// Both bounds only need to be non-empty. They are sent as the typed strings, with no
		// numeric parsing or comparison here.
		if (TextUtils.isEmpty(startMoney) || TextUtils.isEmpty(endMoney)) {
			UIUtils.toast("请输入挂号费范围!");
			return;
		}
		if (TextUtils.isEmpty(bxType)) {
			UIUtils.toast("请选额报销类型!");
			return;
		}
		Order order = new Order();
		order.hospitalId = section.hospital_id;
		order.sectionId = section.id;
		order.regDate = regDate;
		order.regTimeRange = timeRange;
		order.memberId = familyMember.memberId;
		// The stop field becomes the maximum and the start field the minimum. For example, typing
		// 5 and 50 sends payMinValue "5" and payMaxValue "50".
		order.payMaxValue = endMoney;
		order.payMinValue = startMoney;
		order.payType = bxType;
		// The card numbers are optional and go in as typed, empty strings included.
		order.jzCard = et_jzk.getText().toString();
		order.ybCard = et_ybk.getText().toString();
		registrationManager.submitQHOrder(order, new Task<OrderOK>() {
			@Override
			public void onTaskStart() {

			}

			@Override
			public void onTaskFaild(int errorCode, String extraInfo) {
				// Unlike GHFillInfoFragment, failures show as a toast instead of inline text.
				UIUtils.toast(extraInfo);
			}

			@Override
			public void onTaskFinish() {

			}

			@Override
			public void onTaskSucceed(OrderOK result) {
				showSucceed(result);
			}
		});
	}

	@Override
	public void onSelectPatient(Patient patient) {
		// This is the field submit checks and showSucceed reads the name from.
		familyMember = patient;
		tv_patientName.setText(patient.name);

	}

	private void selectTimeRange() {
		AlertDialog.Builder builder = new AlertDialog.Builder(baseContext);
		final String[] data = new String[] { "上午", "下午", "全天" };
		builder.setItems(data, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the tapped label, not its index, so Order.regTimeRange carries the
				// displayed text.
				timeRange = data[which];
				tv_timeRange.setText(timeRange);
			}
		});
		builder.setTitle("请选择挂号时段");
		builder.show();
	}

	private void selectBXType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(baseContext);
		final String[] data = new String[] { "医疗保险", "行业保险", "公费保险", "新农合", "异地医保", "红本医疗", "工伤", "一老一小", "超转", "自费", "其他" };
		builder.setTitle("请选择报销类型");
		builder.setItems(data, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same list and behaviour as in GHFillInfoFragment; the label itself becomes
				// Order.payType.
				bxType = data[which];
				tv_selectBXType.setText(bxType);

			}
		});
		builder.show();

	}

	/**
	 * Only the order code comes from the server result; the rest is built from the fields this
	 * fragment already holds. familyMember is non-null here because submit refuses to send without
	 * it.
	 */
	private void showSucceed(OrderOK orderOK) {
		final Dialog dialog = new Dialog(baseContext, R.style.PublishDialog);
		View view = LayoutInflater.from(baseContext).inflate(R.layout.dialog_qh_succeed, null);
		TextView tv_orderId = (TextView) view.findViewById(R.id.tv_orderId);
		TextView tv_orderMode = (TextView) view.findViewById(R.id.tv_orderMode);
		TextView tv_patientName = (TextView) view.findViewById(R.id.tv_patientName);
		TextView tv_orderTime = (TextView) view.findViewById(R.id.tv_orderTime);
		TextView tv_finishTime = (TextView) view.findViewById(R.id.tv_finishTime);
		TextView tv_hospitalAndSection = (TextView) view.findViewById(R.id.tv_hospitalAndSection);
		TextView tv_orderDate = (TextView) view.findViewById(R.id.tv_orderDate);
		TextView tv_summary = (TextView) view.findViewById(R.id.tv_summary);
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Dismisses the dialog and then calls finish to leave this screen, whereas the GH
				// success dialog only dismisses.
				finish();
			}
		});
		dialog.setContentView(view);

		tv_orderId.setText("订单号:" + orderOK.code);
		tv_orderMode.setText("预约抢号");
		tv_patientName.setText(familyMember.name);
		// The order time is the device clock at display time, formatted by TimeUtils, not a value
		// returned by the server.
		tv_orderTime.setText(TimeUtils.longTimeFormatString(System.currentTimeMillis()));
		// The finish time and summary are set to empty text rather than filled from orderOK.
		tv_finishTime.setText("");
		tv_hospitalAndSection.setText(section.hospital_name + "/" + section.name);
		tv_orderDate.setText(regDate);
		tv_summary.setText("");
		dialog.show();
	}

}
