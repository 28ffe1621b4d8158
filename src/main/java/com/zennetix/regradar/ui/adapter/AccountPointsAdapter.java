/*
 * Fills each row of the points list with when a Score was earned, its amount and its source.
 * Recycled rows keep their views in a ViewHolder tag.
 */
package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennetix.regradar.utils.TimeUtils;

import com.zennetix.regradar.R;
import com.zennetix.regradar.model.Score;

import java.util.List;

/**
 * 积分记录：时间、积分及来源(注册或分享)
 */
public class AccountPointsAdapter extends ListAdapterBase<Score>{

	public AccountPointsAdapter(Context context,List<Score> data) {
		super(context,data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled row already carries its ViewHolder as a tag, so findViewById runs only for
		// newly inflated rows.
		if (convertView==null) {
			viewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.item_account_points, null);
			viewHolder.tv_time=(TextView)convertView.findViewById(R.id.tv_time);
			viewHolder.tv_points_numbers=(TextView)convertView.findViewById(R.id.tv_points_numbers);
			viewHolder.tv_detail=(TextView)convertView.findViewById(R.id.tv_detail);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}

		Score score=data.get(position);
		// created is in seconds.
		viewHolder.tv_time.setText(TimeUtils.longTimeFormatString(score.created * 1000));
		// "+" is added without checking the sign, so a number of 5 shows as "+5".
		viewHolder.tv_points_numbers.setText("+" + score.number);
		// Any type other than FROM_SHARE is shown as points earned by registration.
		viewHolder.tv_detail.setText(score.type == Score.FROM_SHARE ? "分享获得积分" : "注册获得积分");

		return convertView;
	}

	static class ViewHolder{
		TextView tv_time,tv_points_numbers,tv_detail;
	}
}
