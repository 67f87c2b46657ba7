package com.dalmeria.inevent.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the two flow tabs: holds the rows parsed from the flow feed.
 */
public abstract class FlowBaseAdapter extends BaseAdapter {

	public static class Data {
		public String activityID;
		public String adID;
		public String image;
		public String eventID;
		public String feedbackID;
		public String text;
		public String type;
		public String value;
		public String sourceID;
		public String senderID;
		public String receiverID;
		public String message;
		public String username;
		public String senderName;
		public String senderRole;
		public boolean answered;
		public String sn;
		public String categoryType;
		public long timestamp;
	}

	protected List<Data> dataList = new ArrayList<Data>();
	protected Activity activity;
	private GlobalContents globalContents;

	public FlowBaseAdapter(Activity activityReference) {
		activity = activityReference;
		globalContents = GlobalContents.getGlobalContents(activity);
	}

	public void setDataSet(List<Data> dataList) {
		this.dataList = dataList;
	}

	/**
	 * Appends a row; the caller notifies once the page is in.
	 */
	public void addToDataSet(Data data) {
		dataList.add(data);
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
		return position;
	}

	/**
	 * Timestamps are epoch seconds.
	 */
	@SuppressLint("SimpleDateFormat")
	protected String formatTime(long timestamp) {
		return new SimpleDateFormat("dd/MM HH:mm").format(new Date(timestamp * 1000L));
	}

	/**
	 * Loads the row's picture into the view; a row without one hides it.
	 */
	protected void showImage(String image, ImageView view) {
		if(!image.equals("")) {
			globalContents.getImageLoader(image, view);
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			view.setVisibility(View.GONE);
		}
	}
}
