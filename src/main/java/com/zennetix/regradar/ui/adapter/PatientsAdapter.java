/*
 * Shows each Patient as a row with name, ID card number and mobile phone, reusing recycled rows
 * through a ViewHolder tag.
 */
package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.model.Patient;

import java.util.List;

/**
 * 家庭成员列表
 */
public class PatientsAdapter extends ListAdapterBase<Patient>{

	public PatientsAdapter(Context context,List<Patient> data) {
		super(context,data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Views are looked up only when a row is inflated; a recycled row takes its holder from
		// the tag.
		if (convertView==null) {
			viewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.item_patient, null);
			viewHolder.tv_patientName=(TextView)convertView.findViewById(R.id.tv_patientName);
			viewHolder.tv_idCard=(TextView)convertView.findViewById(R.id.tv_idCard);
			viewHolder.tv_mobilePhone=(TextView)convertView.findViewById(R.id.tv_mobilePhone);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}

		// All three fields are shown as stored, with no masking or formatting of the ID card or
		// the phone number.
		Patient patient=data.get(position);
		viewHolder.tv_patientName.setText(patient.name);
		viewHolder.tv_idCard.setText(patient.idCard);
		viewHolder.tv_mobilePhone.setText(patient.mobilePhone);

		return convertView;
	}

	static class ViewHolder{
		TextView tv_patientName,tv_idCard,tv_mobilePhone;
	}
}
