/*
 * Shows attendees the questions of a lecture. setDataSet filters the incoming list down to
 * approved questions before the base class stores it and notifies. getView binds asker and text
 * into a recycled row whose views are cached in a tag-held ViewHolder.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for attendees: the approved questions of a lecture, each with its asker and text.
 */
public class QuestionerAttendeeAdapter extends QuestionerBaseAdapter
{
	private Activity activity;

	public static class ViewHolder
	{
		public TextView personName;
		public TextView personQuestion;
	}

	public QuestionerAttendeeAdapter(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = activity.getLayoutInflater().inflate(R.layout.adapter_question_attendee, null);

			viewHolder = new ViewHolder();
			viewHolder.personName = (TextView) convertView.findViewById(R.id.personName);
			viewHolder.personQuestion = (TextView) convertView.findViewById(R.id.personQuestion);

			convertView.setTag(viewHolder);
		}
		else
		{
			// A recycled row reuses the holder set when it was inflated.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Question question = dataSet.get(position);
		viewHolder.personName.setText(question.getMemberName());
		// Trimming drops leading and trailing blank lines or spaces the asker typed.
		viewHolder.personQuestion.setText(question.getText().trim());

		return convertView;
	}

	/**
	 * Keeps only the approved questions.
	 */
	@Override
	public void setDataSet(List<Question> newDataSet)
	{
		List<Question> dataSet = new ArrayList<Question>();

		for (Question question : newDataSet)
		{
			// Approval arrives as text; only exactly "1" passes, so "0" or any other value is left
			// out. Example: approvals "1", "0", "1" keep two questions.
			if (question.getApproved().equals("1"))
			{
				dataSet.add(question);
			}
		}

		// The filtered copy goes up, leaving the caller's list untouched; the base call also
		// notifies.
		super.setDataSet(dataSet);
	}
}
