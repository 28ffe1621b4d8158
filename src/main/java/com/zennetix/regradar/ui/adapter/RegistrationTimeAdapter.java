package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.model.RegistrationTime;

import java.util.List;

/**
 * 挂号日期及其号源状态
 */
public class RegistrationTimeAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<RegistrationTime> data;

	public RegistrationTimeAdapter(Context context,List<RegistrationTime> data) {
		mInflater=LayoutInflater.from(context);
		this.data=data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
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
		viewHolder.tv_date.setText(registrationTime.time);
		// status stays empty until that date's doctors have been loaded.
		viewHolder.tv_status.setText(registrationTime.status == null ? "" : registrationTime.status);

		return convertView;
	}

	static class ViewHolder{
		TextView tv_date,tv_status;
	}
}
