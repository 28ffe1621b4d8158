/*
 * Shows dates as checkable rows and toggles each DateItem's checked flag in place when its row is
 * tapped.
 */
package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.zennetix.regradar.R;

import java.util.List;

/**
 * 雷达监控日期多选：点击一行即把选中状态写回该日期项
 */
public class RadarSelectDateAdapter extends ListAdapterBase<RadarSelectDateAdapter.DateItem>{

	public RadarSelectDateAdapter(Context context,List<DateItem> data) {
		super(context,data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null) {
			convertView=mInflater.inflate(R.layout.item_radar_select_date, null);
		}
		// There is no ViewHolder here, so the checked view is looked up on every bind.
		final CheckedTextView ctv_item=(CheckedTextView)convertView.findViewById(R.id.ctv_item);
		final DateItem dateItem=data.get(position);
		ctv_item.setText(dateItem.date);
		ctv_item.setChecked(dateItem.checked);
		// A fresh listener is set on every bind, so a recycled row toggles the item it now shows
		// and not the one it was inflated for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is written into the list's own DateItem, so the caller can read the
				// selections straight from that list.
				dateItem.checked=!dateItem.checked;
				ctv_item.setChecked(dateItem.checked);
			}
		});
		return convertView;
	}

	public static class DateItem{
		public String date;
		public boolean checked;
	}
}
