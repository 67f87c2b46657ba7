/*
 * Builds one flat row list from two sources, the chat list and the people list, narrowed by a name
 * filter. Any of the three setters rebuilds that list and notifies the view. getView tells headers
 * from entries by the row object's class, and the view-type and isEnabled overrides use the same
 * test. This keeps recycled header and entry views apart and leaves headers unclickable.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.InitialsDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results of the people screen: the chats, then the people, whose names contain the
 * filter, each group under its header. Tapping a chat opens it; tapping a person opens their
 * screen.
 */
public class NetworkingSearchAdapter extends BaseAdapter {

	/**
	 * Header rows and entry rows use different layouts, and these values are the view types
	 * ListView recycles by.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW = 1;

	private Activity activity;
	private GlobalContents globalContents;
	private List<PersonChat> chatList;
	private List<Person> peopleList;
	/**
	 * Starting empty means every name matches until a filter is set, since contains("") is always
	 * true.
	 */
	private String filter = "";
	// Header titles (Integer string ids), PersonChat and Person rows, in display order.
	private List<Object> rows = new ArrayList<Object>();

	public NetworkingSearchAdapter(Activity activityReference) {
		activity = activityReference;
		globalContents = GlobalContents.getGlobalContents(activity);
	}

	public void setChatList(List<PersonChat> chatList) {
		this.chatList = chatList;
		filterRows();
	}

	public void setPeopleList(List<Person> peopleList) {
		this.peopleList = peopleList;
		filterRows();
	}

	/**
	 * The filter is compared as given against lowercased names, so callers pass it in lower case
	 * for matching to ignore case.
	 */
	public void setSearchFilter(String filter) {
		this.filter = filter;
		filterRows();
	}

	/**
	 * Rebuilds rows from scratch on each call. Example: chats with Ana and Bruno, people Ana and
	 * Carla, filter "an" gives [ChatList header, chat Ana, PeopleList header, person Ana].
	 */
	private void filterRows() {
		rows = new ArrayList<Object>();
		List<Object> found = new ArrayList<Object>();
		if (chatList != null) {
			for (PersonChat chat : chatList) {
				if (chat.getPerson().getName().toLowerCase().contains(filter)) found.add(chat);
			}
		}
		// A header is added only when its group has matches, so an empty group leaves no bare
		// title.
		if (found.size() > 0) {
			rows.add(R.string.ChatList);
			rows.addAll(found);
		}
		// addAll has already copied the matches into rows, so the same list can be reused for
		// people.
		found.clear();
		if (peopleList != null) {
			for (Person person : peopleList) {
				if (person.getName().toLowerCase().contains(filter)) found.add(person);
			}
		}
		if (found.size() > 0) {
			rows.add(R.string.PeopleList);
			rows.addAll(found);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		Object item = rows.get(position);

		// Header rows are string resource ids. View types keep recycling apart, so a view passed
		// in here is always a header view, which the cast to TextView relies on.
		if (item instanceof Integer) {
			if (view == null) {
				view = activity.getLayoutInflater().inflate(R.layout.adapter_networking_search_header, null);
			}
			((TextView) view).setText((Integer) item);
			return view;
		}

		ViewHolder holder;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.adapter_networking_search, null);

			holder = new ViewHolder();
			holder.personPicture = (ImageView) view.findViewById(R.id.personPicture);
			holder.personName = (TextView) view.findViewById(R.id.personName);
			holder.personDetail = (TextView) view.findViewById(R.id.personDetail);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		// A chat row takes its person from the chat; any other entry row is itself a Person.
		final PersonChat chat = item instanceof PersonChat ? (PersonChat) item : null;
		final Person person = chat != null ? chat.getPerson() : (Person) item;

		if (!person.getImage().equals("")) {
			globalContents.getImageLoader(person.getImage(), holder.personPicture);
		}
		else
		{
			holder.personPicture.setImageBitmap(InitialsDrawer.draw(activity, person.getName()));
		}
		holder.personName.setText(person.getName());
		// A chat shows its last message, a person the headline.
		holder.personDetail.setText(chat != null ? chat.getLastChat().getMessage() : person.getHeadline());

		// A new listener is set on each bind because the recycled view now stands for a different
		// chat or person.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (chat != null) {
					intent = new Intent(activity, ChatActivity.class);
					intent.putExtra("personID", person.getMemberID());
				}
				else
				{
					// The person screen gets its person through the shared GlobalContents, not an
					// intent extra, so this must be set before starting it.
					globalContents.setCurrentPerson(person);
					intent = new Intent(activity, PersonActivity.class);
				}
				activity.startActivity(intent);
				GlobalContents.slideTransitionBegin(activity);
			}
		});

		return view;
	}

	class ViewHolder {
		public ImageView personPicture;
		public TextView personName;
		public TextView personDetail;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) instanceof Integer ? TYPE_HEADER : TYPE_ROW;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers return false so the list does not treat them as clickable.
		return getItemViewType(position) == TYPE_ROW;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
