/*
 * List adapter that renders each OrderListModel as an order row. A row shows the code, a coloured
 * status name, the type, hospital and section, date and time, and the fee range. It keeps the
 * caller's list by reference and caches child views in a ViewHolder tagged on each recycled row.
 */
package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.model.OrderListModel;

import java.util.List;

public class MyOrdersAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<OrderListModel> data;
	
	public MyOrdersAdapter(Context context,List<OrderListModel> data) {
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
		// All rows report id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_my_order, null);
			viewHolder=new ViewHolder();
			viewHolder.tv_orderId=(TextView)convertView.findViewById(R.id.tv_orderId);
			viewHolder.tv_status=(TextView)convertView.findViewById(R.id.tv_status);
			viewHolder.tv_hospital_sections=(TextView)convertView.findViewById(R.id.tv_hospital_sections);
			viewHolder.tv_time=(TextView)convertView.findViewById(R.id.tv_time);
			viewHolder.tv_money=(TextView)convertView.findViewById(R.id.tv_money);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		
		OrderListModel order=data.get(position);
		viewHolder.tv_orderId.setText("订单号:"+order.code);
		// Status 2 is drawn green, 3 red, and any other status dark grey. The text comes from
		// OrderListModel.getStatusName; the colour comes from wrapping it in a font tag that
		// Html.fromHtml parses.
		if (2==order.status) {
			viewHolder.tv_status.setText(Html.fromHtml("<font color='#2d9c00'>"+(OrderListModel.getStatusName(order.status)+"</font>")));
		}else if (3==order.status) {
			viewHolder.tv_status.setText(Html.fromHtml("<font color='#f05857'>"+(OrderListModel.getStatusName(order.status)+"</font>")));
		}else {
			viewHolder.tv_status.setText(Html.fromHtml("<font color='#2e2e2e'>"+(OrderListModel.getStatusName(order.status)+"</font>")));
		}
		// For example, type name "T", hospital "H" and section "S" give "[T]H  S", with two spaces
		// before the section.
		viewHolder.tv_hospital_sections.setText("["+OrderListModel.getTypeName(order.type)+"]"+order.hospital_name+"  "+order.sections_name);
		viewHolder.tv_time.setText(order.date+"  "+order.time_str);
		// fee_start and fee_end are concatenated as they are, with no number formatting.
		viewHolder.tv_money.setText("挂号费"+order.fee_start+"元至"+order.fee_end+"元");
		
		return convertView;
	};

	static class ViewHolder{
		TextView tv_orderId,tv_status,tv_hospital_sections,tv_time,tv_money;
	}
}
