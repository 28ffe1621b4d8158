/*
 * Shows each Section's name as one row, reusing recycled rows through a ViewHolder tag.
 */
package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennetix.regradar.R;
import com.zennetix.regradar.model.Section;

import java.util.List;

/**
 * 科室列表
 */
public class SectionAdapter extends ListAdapterBase<Section>{

	public SectionAdapter(Context context,List<Section> data) {
		super(context,data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a newly inflated row needs findViewById; a recycled one brings its holder in the
		// tag.
		if (convertView==null) {
			viewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.item_section, null);
			viewHolder.tv_sectionName=(TextView)convertView.findViewById(R.id.tv_sectionName);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}

		Section section=data.get(position);
		// The row shows name as stored; a null name leaves the row blank.
		viewHolder.tv_sectionName.setText(section.name);

		return convertView;
	}

	static class ViewHolder{
		TextView tv_sectionName;
	}
}
