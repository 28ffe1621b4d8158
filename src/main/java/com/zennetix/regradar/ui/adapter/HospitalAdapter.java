package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.model.Hospital;

import java.util.List;

/**
 * 医院列表
 */
public class HospitalAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<Hospital> data;

	public HospitalAdapter(Context context,List<Hospital> data) {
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
			convertView=mInflater.inflate(R.layout.item_hospital, null);
			viewHolder.tv_hospitalName=(TextView)convertView.findViewById(R.id.tv_hospitalName);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}

		Hospital hospital=data.get(position);
		viewHolder.tv_hospitalName.setText(hospital.name);

		return convertView;
	}

	static class ViewHolder{
		TextView tv_hospitalName;
	}
}
