/*
 * Places a registration order for a doctor slot chosen upstream, using two server calls. Pressing
 * submit first checks that a patient and an insurance type are set, then calls getRegCheckCode for
 * that patient and slot. On success a dialog asks for the verification code, and only a non-empty
 * code leads to submit. submit builds an Order from the arguments, the selected fields and the
 * code, and sends it through submitGHOrder. The patient arrives asynchronously through
 * onSelectPatient after PatientListFragment is pushed, and bxType comes from a list dialog. Errors
 * from either call appear in tv_failNote; success opens a dialog that can be shared as an image.
 */
package com.zennetix.regradar.ui.registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import com.zennetix.regradar.controller.UmengManager;
import com.zennetix.regradar.model.Doctor;
import com.zennetix.regradar.model.Order;
import com.zennetix.regradar.model.OrderOK;
import com.zennetix.regradar.model.Patient;
import com.zennetix.regradar.model.Section;
import com.zennetix.regradar.ui.BaseFragment;
import com.zennetix.regradar.ui.account.PatientListFragment;
import com.zennetix.regradar.utils.BitmapUtils;
import com.zennetix.regradar.utils.UIUtils;

public class GHFillInfoFragment extends BaseFragment implements View.OnClickListener,
		PatientListFragment.SelectPatientListener {

	private RegistrationManager registrationManager = RegistrationManager.getInstance();
	private TextView tv_patientName;
	private TextView tv_failNote;
	private EditText et_jzk;
	private EditText et_ybk;
	private TextView tv_selectBXType;
	private Section section;
	/**
	 * Filled from the "registrationTime" argument and sent as Order.regDate.
	 */
	private String regDate;
	private Doctor doctor;
	/**
	 * Stays null until onSelectPatient runs; getCheckCode and submit both stop with a toast while
	 * it is null.
	 */
	private Patient patient;
	/**
	 * Holds the label text picked in selectBXType, not its index, and is sent as Order.payType.
	 */
	private String bxType;
	/**
	 * Created in onActivityCreated and used only by the share button of the success dialog.
	 */
	private UmengManager umengManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createContentView(R.layout.fragment_gh_fill_info);
		tv_patientName = (TextView) view.findViewById(R.id.tv_patientName);
		tv_failNote = (TextView) view.findViewById(R.id.tv_failNote);
		et_jzk = (EditText) view.findViewById(R.id.et_jzk);
		et_ybk = (EditText) view.findViewById(R.id.et_ybk);
		tv_selectBXType = (TextView) view.findViewById(R.id.tv_selectBXType);
		view.findViewById(R.id.btn_submit).setOnClickListener(this);
		tv_selectBXType.setOnClickListener(this);
		tv_patientName.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle("挂号信息确认");
		Bundle bundle = getArguments();
		section = (Section) bundle.getSerializable("section");
		regDate = bundle.getString("registrationTime");
		doctor = (Doctor) bundle.getSerializable("doctor");
		// The null check keeps one UmengManager when onActivityCreated runs again on the same
		// instance.
		if (umengManager == null) {
			umengManager = new UmengManager(baseContext);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// Clearing the note first means any text shown afterwards comes from this attempt's
			// callbacks.
			tv_failNote.setText("");
			getCheckCode();
			break;
		case R.id.tv_patientName:
			Bundle bundle = new Bundle();
			// Puts PatientListFragment in selection mode. Because this fragment is registered as
			// its listener, the chosen patient comes back through onSelectPatient.
			bundle.putBoolean("selectMode", true);
			PatientListFragment patientListFragment = new PatientListFragment();
			patientListFragment.setSelectPatientListener(this);
			patientListFragment.setArguments(bundle);
			fragmentController.pushFragment(patientListFragment);
			break;
		case R.id.tv_selectBXType:
			selectBXType();
			break;
		}
	}

	private void selectBXType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(baseContext);
		final String[] data = new String[] { "医疗保险", "行业保险", "公费保险", "新农合", "异地医保", "红本医疗", "工伤", "一老一小", "超转", "自费", "其他" };
		builder.setTitle("请选择报销类型");
		builder.setItems(data, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row index into data, so the stored value is the label the
				// user saw.
				bxType = data[which];
				tv_selectBXType.setText(bxType);

			}
		});
		builder.show();

	}

	@Override
	public void onSelectPatient(Patient patient) {
		this.patient = patient;
		tv_patientName.setText(patient.name);
	}

	/**
	 * Validates the patient first and then bxType, stopping at the first missing one. Only then
	 * does it request a verification code for the patient's memberId and the doctor's datid and
	 * date.
	 */
	private void getCheckCode() {
		if (patient == null) {
			UIUtils.toast("请选择就诊人！");
			return;
		}
		if (TextUtils.isEmpty(bxType)) {
			UIUtils.toast("请选额报销类型!");
			return;
		}
		registrationManager.getRegCheckCode(patient.memberId, doctor.datid, doctor.date, new Task<String>() {

			@Override
			public void onTaskStart() {

			}

			@Override
			public void onTaskSucceed(String result) {
				// The returned string is not used; success only means a code is on its way and
				// opens the input dialog.
				showInputCheckCode();
			}

			@Override
			public void onTaskFaild(int errorCode, String extraInfo) {
				// Shows the error inline instead of as a toast, so it stays visible until the next
				// submit press.
				tv_failNote.setText(extraInfo);
			}

			@Override
			public void onTaskFinish() {

			}
		});
	}

	/**
	 * An empty entry shows a toast and leaves the dialog open. A non-empty entry dismisses the
	 * dialog and passes the code to submit.
	 */
	private void showInputCheckCode() {
		final Dialog dialog = new Dialog(baseContext, R.style.PublishDialog);
		View view = LayoutInflater.from(baseContext).inflate(R.layout.dialog_reg_make_sure, null);
		final EditText et_checkCode = (EditText) view.findViewById(R.id.et_checkCode);
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String checkCode = et_checkCode.getText().toString();
				if (TextUtils.isEmpty(checkCode)) {
					UIUtils.toast("请输入正确的验证码!");
					return;
				}
				dialog.dismiss();
				submit(checkCode);
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	private void submit(String checkCode) {
		// submit reads patient.memberId directly, so it repeats the null guard.
		if (patient == null) {
			UIUtils.toast("请选择就诊人！");
			return;
		}
		// Combines the date from the arguments, the doctor's time_str, datid and name, the
		// section's hospital and section ids, the typed card numbers and the verification code.
		Order order = new Order();
		order.regDate = regDate;
		order.memberId = patient.memberId;
		order.regTimeRange = doctor.time_str;
		order.hospitalId = section.hospital_id;
		order.sectionId = section.id;
		// The card numbers go in exactly as typed, empty strings included; only the patient and
		// bxType are validated.
		order.jzCard = et_jzk.getText().toString();
		order.ybCard = et_ybk.getText().toString();
		order.payType = bxType;
		order.datid = doctor.datid;
		order.doctorName = doctor.doctor_name;
		order.phonecode = checkCode;
		order.payType = bxType;

		registrationManager.submitGHOrder(order, new Task<OrderOK>() {

			@Override
			public void onTaskStart() {

			}

			@Override
			public void onTaskSucceed(OrderOK result) {
				showSucceed(result);
			}

			@Override
			public void onTaskFaild(int errorCode, String extraInfo) {
				// Order failures use the same inline note as check-code failures.
				tv_failNote.setText(extraInfo);

			}

			@Override
			public void onTaskFinish() {

			}
		});
	}

	/**
	 * Shows the returned order code and summary. OK only dismisses the dialog, so the user stays
	 * on this screen.
	 */
	private void showSucceed(final OrderOK orderOK) {
		final Dialog dialog = new Dialog(baseContext, R.style.PublishDialog);
		final View view = LayoutInflater.from(baseContext).inflate(R.layout.dialog_reg_succeed, null);
		TextView tv_orderId = (TextView) view.findViewById(R.id.tv_orderId);
		TextView tv_summary = (TextView) view.findViewById(R.id.tv_summary);
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Captures the dialog's content view, which holds the order code and summary set
				// below, and hands the bitmap to the share call.
				Bitmap bitmap = BitmapUtils.convertViewToBitmap(view);
				umengManager.oneKeyShare(bitmap);
			}
		});
		// The texts are filled after the listeners are attached but before show, so they are
		// already set by the time share can be pressed.
		tv_orderId.setText("订单号:" + orderOK.code);
		tv_summary.setText(orderOK.summary);
		dialog.setContentView(view);
		dialog.show();
	}
}
