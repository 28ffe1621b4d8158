/*
 * List adapter that turns each Doctor in the given list into a row showing time slot and name,
 * remaining count, fee and a points line. Rows are recycled through a ViewHolder stored as the
 * view tag, so findViewById runs only when a new row is inflated.
 */
package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.model.Doctor;

import java.util.List;

public class DoctorAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<Doctor> data;
	
	public DoctorAdapter(Context context,List<Doctor> data) {
		mInflater=LayoutInflater.from(context);
		// The caller's list is kept by reference. Changes to it appear after notifyDataSetChanged
		// or a fresh adapter.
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
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView==null) {
			viewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.item_doctor, null);
			viewHolder.tv_lastNumber=(TextView)convertView.findViewById(R.id.tv_lastNumber);
			viewHolder.tv_timeAndDoctor=(TextView)convertView.findViewById(R.id.tv_timeAndDoctor);
			viewHolder.tv_money=(TextView)convertView.findViewById(R.id.tv_money);
			viewHolder.tv_useScore=(TextView)convertView.findViewById(R.id.tv_useScore);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		
		Doctor doctor=data.get(position);
		// For example, time_str "AM" with doctor_name "D" gives "(AM)D".
		viewHolder.tv_timeAndDoctor.setText("("+doctor.time_str+")"+doctor.doctor_name);
		viewHolder.tv_lastNumber.setText("剩余号:"+doctor.surplus);
		viewHolder.tv_money.setText("挂号费:￥"+doctor.fee);
		// The points line is fixed text, the same on every row, and not taken from the Doctor.
		viewHolder.tv_useScore.setText("积分:挂号0/预约抢号20/监控20");
		
		return convertView;
	};

	static class ViewHolder{
		TextView tv_lastNumber,tv_timeAndDoctor,tv_money,tv_useScore;
	}
}
