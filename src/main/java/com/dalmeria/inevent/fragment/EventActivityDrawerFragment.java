/*
 * Builds the drawer list each time the view is created. The event and profile rows are always
 * added, the others only when their Constants module flag is set, and the order is fixed. A click
 * reads the page number from the clicked row, stores it in currentTab and asks the hosting
 * EventActivity to load that page. currentTab is saved in the instance state and restored in
 * onCreate, so it survives recreation.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.helper.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer of EventActivity: one row per page the module switches allow. A row's tag is the
 * page number that EventActivity.loadFragment takes.
 */
public class EventActivityDrawerFragment extends Fragment {

	/**
	 * The page last chosen (Constants.FRAGMENT_*).
	 */
	public int currentTab = Constants.FRAGMENT_EVENT_INFO;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without saved state the field keeps its initial value, the event info page.
		if (savedInstanceState != null)
			currentTab = savedInstanceState.getInt("currentTab", currentTab);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTab", currentTab);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root is the ListView itself, so the inflated view is cast and returned
		// directly.
		ListView list = (ListView) inflater.inflate(R.layout.fragment_event_drawer, container, false);

		List<MenuEventAdapter.Data> dataList = new ArrayList<MenuEventAdapter.Data>();
		addRow(dataList, R.string.Event, R.string.md_event, Constants.FRAGMENT_EVENT_INFO);
		if (Constants.MODULES_ATTENDEE_NOTIFICATIONS)
			addRow(dataList, R.string.Flow, R.string.md_public, Constants.FRAGMENT_NOTIFICATIONS);
		if (Constants.MODULES_ATTENDEE_SCHEDULE)
			addRow(dataList, R.string.Schedule, R.string.md_schedule, Constants.FRAGMENT_SCHEDULE);
		if (Constants.MODULES_ATTENDEE_PEOPLE)
			addRow(dataList, R.string.People, R.string.md_people, Constants.FRAGMENT_PEOPLE);
		if (Constants.MODULES_SPEAKERS)
			addRow(dataList, R.string.Speaker, R.string.md_group, Constants.FRAGMENT_SPEAKERS);
		// The profile row is added last, whatever modules are on.
		addRow(dataList, R.string.Profile, R.string.md_person, Constants.FRAGMENT_SETTINGS);

		MenuEventAdapter adapter = new MenuEventAdapter(getActivity());
		adapter.setDataList(dataList);
		list.setAdapter(adapter);
		// The host must be an EventActivity; the cast in the listener fails for any other
		// activity.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// MenuEventAdapter tags each row with its ViewHolder, which carries the page number.
				currentTab = ((MenuEventAdapter.ViewHolder) view.getTag()).identification.id;
				((EventActivity) getActivity()).loadFragment(currentTab, false);
			}
		});
		return list;
	}

	/**
	 * title and icon are string resource ids, resolved here, so the fragment must be attached when
	 * this runs.
	 */
	private void addRow(List<MenuEventAdapter.Data> dataList, int title, int icon, int page) {
		MenuEventAdapter.Data data = new MenuEventAdapter.Data();
		data.title = getString(title);
		data.subtitle = "";
		data.icon = getString(icon);
		data.tag = page;
		data.badge = 0;
		dataList.add(data);
	}
}
