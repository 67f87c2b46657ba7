/*
 * Lists a speaker's lectures. updateDataSet swaps the list and notifies; getView binds name and
 * start time into a recycled row whose views are cached in a tag-held ViewHolder. Start times are
 * stored as text and parsed to a number on each bind.
 */
package com.dalmeria.inevent.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lecture;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists a speaker's lectures with their name and start.
 */
@SuppressLint("SimpleDateFormat")
public class SpeakerLecturesAdapter extends BaseAdapter {

	private List<Lecture> dataList = new ArrayList<Lecture>();
	private Context context;

	public SpeakerLecturesAdapter(Context context) {
		this.context = context;
	}

	public void updateDataSet(List<Lecture> lectures) {
		dataList = lectures;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		ViewHolder holder;
		if(view == null) {
			// Passing the parent with attach false lets the row's layout parameters apply without
			// adding it to the list twice.
			view = LayoutInflater.from(context).inflate(R.layout.adapter_speaker_lecture, group, false);

			holder = new ViewHolder();
			holder.lectureTitle = (TextView)view.findViewById(R.id.lectureTitle);
			holder.lectureTime = (TextView)view.findViewById(R.id.lectureTime);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}

		Lecture lecture = dataList.get(position);
		// The start is parsed as a number and scaled to milliseconds, then shown in the device's
		// time zone; for example "3600" gives 3,600,000 ms, 01/01 01:00 in UTC. Text that isn't a
		// number throws NumberFormatException.
		holder.lectureTitle.setText(lecture.getName());
		// Dates are epoch seconds.
		holder.lectureTime.setText(new SimpleDateFormat("dd/MM HH:mm").format(new Date(Long.parseLong(lecture.getDateBegin()) * 1000L)));

		return view;
	}

	class ViewHolder {
		public TextView lectureTitle;
		public TextView lectureTime;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Lecture getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The lecture's activity id is used as the row id.
		return dataList.get(position).getActivityID();
	}
}
