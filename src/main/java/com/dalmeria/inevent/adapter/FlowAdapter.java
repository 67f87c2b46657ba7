/*
 * Binds one row of the event flow into a recycled view. A new view is inflated, its child views
 * are looked up once and kept in a ViewHolder stored as the view's tag. Every bind then fills
 * title, text, time and picture from the row's Data. Time formatting and picture loading come from
 * FlowBaseAdapter.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;

/**
 * Rows of the event's own flow: staff messages, new activities and other news, with an optional
 * picture.
 */
public class FlowAdapter extends FlowBaseAdapter {

	public FlowAdapter(Activity activityReference) {
		super(activityReference);
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		ViewHolder holder;
		if(view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.adapter_flow, null);

			holder = new ViewHolder();
			holder.flowTitle = (TextView)view.findViewById(R.id.flowTitle);
			holder.flowText = (TextView)view.findViewById(R.id.flowText);
			holder.flowTime = (TextView)view.findViewById(R.id.flowTime);
			holder.flowImage = (ImageView)view.findViewById(R.id.flowImage);

			view.setTag(holder);
		}
		else
		{
			// A recycled view already carries the holder set up when it was inflated, so no
			// lookups repeat.
			holder = (ViewHolder)view.getTag();
		}

		Data itemData = dataList.get(position);

		// A message shows its sender; an activity row gets a fixed title; other rows go without.
		if(!itemData.senderName.equals("")) {
			holder.flowTitle.setText(itemData.senderName);
			holder.flowTitle.setVisibility(View.VISIBLE);
		}
		else if(itemData.categoryType.equals("activity")) {
			holder.flowTitle.setText(R.string.flowNewActivity);
			holder.flowTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE makes the title take no space; because views are recycled, the VISIBLE calls
			// above are needed to undo it for the next row.
			holder.flowTitle.setVisibility(View.GONE);
		}

		// An empty message falls back to text. senderName and message must be non-null here, since
		// equals is called on them.
		holder.flowText.setText(!itemData.message.equals("") ? itemData.message : itemData.text);
		holder.flowTime.setText(formatTime(itemData.timestamp));

		showImage(itemData.image, holder.flowImage);

		return view;
	}

	class ViewHolder {
		public TextView flowTitle;
		public TextView flowText;
		public TextView flowTime;
		public ImageView flowImage;
	}
}
