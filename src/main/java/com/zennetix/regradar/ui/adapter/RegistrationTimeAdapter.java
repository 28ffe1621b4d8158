/*
 * Shows each RegistrationTime as a row of its date text and availability status, reusing recycled
 * rows through a ViewHolder tag.
 */
package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.model.RegistrationTime;

import java.util.List;

/**
 * 挂号日期及其号源状态
 */
public class RegistrationTimeAdapter extends ListAdapterBase<RegistrationTime>{

	public RegistrationTimeAdapter(Context context,List<RegistrationTime> data) {
		super(context,data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a newly inflated row needs its views looked up; a recycled one brings its holder in
		// the tag.
		if (convertView==null) {
			viewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.item_regidtration_time, null);
			viewHolder.tv_date=(TextView)convertView.findViewById(R.id.tv_date);
			viewHolder.tv_status=(TextView)convertView.findViewById(R.id.tv_status);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}

		RegistrationTime registrationTime=data.get(position);
		// time is shown as stored, with no date formatting applied.
		viewHolder.tv_date.setText(registrationTime.time);
		// status stays empty until that date's doctors have been loaded.
		viewHolder.tv_status.setText(registrationTime.status == null ? "" : registrationTime.status);

		return convertView;
	}

	static class ViewHolder{
		TextView tv_date,tv_status;
	}
}
