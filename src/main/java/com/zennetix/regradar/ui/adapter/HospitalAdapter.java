/*
 * Shows each Hospital's name as one row, reusing recycled rows through a ViewHolder tag.
 */
package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.model.Hospital;

import java.util.List;

/**
 * 医院列表
 */
public class HospitalAdapter extends ListAdapterBase<Hospital>{

	public HospitalAdapter(Context context,List<Hospital> data) {
		super(context,data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a newly inflated row needs its TextView looked up; a recycled one brings its holder
		// in the tag.
		if (convertView==null) {
			viewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.item_hospital, null);
			viewHolder.tv_hospitalName=(TextView)convertView.findViewById(R.id.tv_hospitalName);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}

		Hospital hospital=data.get(position);
		// The row shows exactly what is in name; a null name leaves the row blank.
		viewHolder.tv_hospitalName.setText(hospital.name);

		return convertView;
	}

	static class ViewHolder{
		TextView tv_hospitalName;
	}
}
