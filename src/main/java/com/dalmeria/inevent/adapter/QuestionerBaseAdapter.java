/*
 * Holds the question list for the lecture question adapters; setDataSet replaces it and notifies,
 * and row ids are the question ids.
 */
package com.dalmeria.inevent.adapter;

import android.widget.BaseAdapter;

import com.dalmeria.inevent.content.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the lecture question lists.
 */
public abstract class QuestionerBaseAdapter extends BaseAdapter
{
	protected List<Question> dataSet = new ArrayList<Question>();

	public void setDataSet(List<Question> dataSet)
	{
		this.dataSet = dataSet;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return dataSet.size();
	}

	@Override
	public Object getItem(int position)
	{
		return dataSet.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Uses the question's own id, so a row's id stays the same when the list order changes.
		return dataSet.get(position).getQuestionID();
	}
}
