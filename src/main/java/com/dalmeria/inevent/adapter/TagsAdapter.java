/*
 * Shows the event's tags as checkable rows. Each bind sets the tag name and a square color swatch
 * drawn at the start of the text. The check marks themselves are set by the list's choice mode,
 * not by the adapter.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.dalmeria.inevent.R;

import java.util.List;

/**
 * Checkable rows of the event's tags, each with a swatch of the tag's color; the list's choice
 * mode keeps the check state.
 */
public class TagsAdapter extends BaseAdapter {

	public static class Data {
		public int tagID;
		public String name;
		public int color;
	}

	private List<Data> dataList;
	private Context context;

	public TagsAdapter(Context context, List<Data> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		if(view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.adapter_tags, group, false);
		}

		Data itemData = dataList.get(position);
		// The row layout's root must be a CheckedTextView for this cast to hold.
		CheckedTextView tagName = (CheckedTextView)view;
		tagName.setText(itemData.name);

		// A new swatch is made for each bind, so recycled rows never share or keep an old color.
		GradientDrawable swatch = new GradientDrawable();
		swatch.setColor(itemData.color);
		// The drawable has no intrinsic size of its own; setting both sides from the dimension
		// makes it square and gives the bounds that the call below uses.
		int size = context.getResources().getDimensionPixelSize(R.dimen.tagSwatchSize);
		swatch.setSize(size, size);
		tagName.setCompoundDrawablesWithIntrinsicBounds(swatch, null, null, null);

		return view;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The tag id is used as the row id, so the list's checked-item ids are tag ids.
		return dataList.get(position).tagID;
	}
}
