/*
 * Shows speakers in recycled rows. Each bind stores the row's Speaker in its ViewHolder, which is
 * kept as the view's tag, so click handlers can read the speaker from the clicked view. The
 * picture comes from the image loader or falls back to drawn initials, and an empty headline is
 * hidden.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.util.List;

/**
 * Lists speakers with picture, name and headline; the row's ViewHolder carries its speaker.
 */
public class SpeakerAdapter extends BaseAdapter {

	private List<Speaker> dataList;
	private Activity activity;
	private GlobalContents globalContents;

	/**
	 * The list may be null, which shows no rows.
	 */
	public SpeakerAdapter(List<Speaker> speakers, Activity activityReference) {
		// Kept as given, not copied; setDataSet later replaces it the same way.
		dataList = speakers;
		activity = activityReference;
		globalContents = GlobalContents.getGlobalContents(activity);
	}

	public void setDataSet(List<Speaker> speakers) {
		dataList = speakers;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		ViewHolder holder;
		if(view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.adapter_speaker, null);

			holder = new ViewHolder();
			holder.speakerPicture = (ImageView)view.findViewById(R.id.speakerPicture);
			holder.speakerName = (TextView)view.findViewById(R.id.speakerName);
			holder.speakerHeadline = (TextView)view.findViewById(R.id.speakerHeadline);

			view.setTag(holder);
		}
		else
		{
			// A recycled row reuses its holder; the speaker field is overwritten just below.
			holder = (ViewHolder)view.getTag();
		}

		// Callers read the clicked row's speaker from here, so it is set on every bind.
		holder.speaker = dataList.get(position);

		// With no image URL, a bitmap of the speaker's initials is drawn instead, so the view
		// never keeps a recycled row's picture.
		if(!holder.speaker.getImage().equals("")) {
			globalContents.getImageLoader(holder.speaker.getImage(), holder.speakerPicture);
		}
		else
		{
			holder.speakerPicture.setImageBitmap(InitialsDrawer.draw(activity, holder.speaker.getName()));
		}
		holder.speakerName.setText(holder.speaker.getName());
		holder.speakerHeadline.setText(holder.speaker.getHeadline());
		// Visibility is set both ways because recycled rows may arrive with it GONE.
		if(holder.speaker.getHeadline().equals("")) {
			holder.speakerHeadline.setVisibility(View.GONE);
		}
		else
		{
			holder.speakerHeadline.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Public and static so code outside the adapter can cast a view's tag to it and read the
	 * speaker.
	 */
	public static class ViewHolder {
		public Speaker speaker;
		public ImageView speakerPicture;
		public TextView speakerName;
		public TextView speakerHeadline;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView and getItem are never called for it.
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The speaker id serves as the row id.
		return dataList.get(position).getSpeakerID();
	}
}
