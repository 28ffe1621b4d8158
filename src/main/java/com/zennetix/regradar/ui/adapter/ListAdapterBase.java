package com.zennetix.regradar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list held by reference, not copied, as DoctorAdapter holds its own. Changes made by
 * the caller appear after notifyDataSetChanged.
 */
abstract class ListAdapterBase<T> extends BaseAdapter{
	protected LayoutInflater mInflater;
	protected List<T> data;

	ListAdapterBase(Context context,List<T> data) {
		mInflater=LayoutInflater.from(context);
		this.data=data;
	}

	@Override
	public int getCount() {
		// The list must not be null.
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart; hasStableIds stays false, as
		// BaseAdapter leaves it.
		return 0;
	}
}
