package com.dalmeria.inevent.adapter;

import android.widget.BaseAdapter;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the people screen lists: each row wraps a person or a conversation.
 */
public abstract class NetworkingBaseAdapter extends BaseAdapter {

	public static class Data {
		public Person person;
		public PersonChat personChat;
	}

	protected List<Data> dataList = new ArrayList<Data>();

	public NetworkingBaseAdapter() {
		super();
	}

	/**
	 * A null list empties the adapter.
	 */
	public void setDataSet(List<Data> data) {
		dataList = data != null ? data : new ArrayList<Data>();
		notifyDataSetChanged();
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
		return dataList.get(position).person.getMemberID();
	}
}
