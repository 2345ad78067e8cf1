/*
 * Adapter for a list where each row shows one value on the platform's two-line list item, with its
 * tip, if any, on the second line.
 */
package com.miravo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** 选择列表：每行一个值，有提示时显示在其下 */
public class SelMaterialAdapter extends BaseAdapter {

	private final Context context;
	private final String[] values;
	private final String[] tips;

	/**
	 * tips may be null. When given, it needs at least as many entries as values, since it is
	 * indexed by the same position.
	 */
	public SelMaterialAdapter(Context context, String[] values, String[] tips) {
		this.context = context;
		this.values = values;
		this.tips = tips;
	}

	@Override
	public int getCount() {
		return values.length;
	}

	@Override
	public Object getItem(int position) {
		return values[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list passes one in. That is why text and visibility are
		// both set on every call, clearing the previous row's state.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(values[position]);
		TextView tip = (TextView) view.findViewById(android.R.id.text2);
		// A null or empty tip hides the second line.
		boolean hasTip = tips != null && tips[position] != null && tips[position].length() > 0;
		tip.setText(hasTip ? tips[position].trim() : "");
		tip.setVisibility(hasTip ? View.VISIBLE : View.GONE);
		return view;
	}
}
