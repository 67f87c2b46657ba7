/*
 * Shows a two-tab feed screen in which a sliding tab strip drives a pager holding two nested
 * FlowInnerFragment pages. The first page keeps the default "internal" selection and the second is
 * given "social" through its arguments. Each page builds its list and, 250 ms later, calls
 * onRefresh, which hands the list, adapter, placeholder views and spinner to a new LoadFlow.
 * LoadFlow asks the current event for a page of flow items through DefAPI and receives the reply
 * in requestResults. There it stores activity items as Lecture rows and fills or extends the
 * adapter, while an endless-scroll listener asks for further pages from the running offset. When
 * the staff menu is shown, a dialog lets the user start a message to the whole event or to a
 * chosen lecture.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.adapter.FlowAdapter;
import com.dalmeria.inevent.adapter.FlowBaseAdapter;
import com.dalmeria.inevent.adapter.FlowSocialAdapter;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.SlidingTabLayout;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowFragment extends Fragment {

    private GlobalContents globalContents;
    /**
     * Host activity, cast to EventActivity in onCreateView; the menu and dialog code use it, so
     * they depend on onCreateView having run before them.
     */
    private EventActivity mainActivity = null;
    /**
     * Authenticated user captured when the view is built; when it is null the staff menu is not
     * inflated.
     */
    private Person user;
    /**
     * Dialog currently showing the message-target choice, kept as a field so the row click
     * listener, attached after show(), can dismiss it.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would receive no onCreateOptionsMenu or
        // onOptionsItemSelected callbacks.
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GlobalContents.dismissProgressBar();
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // EventActivity.
        mainActivity = (EventActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(R.string.Flow);

        globalContents = GlobalContents.getGlobalContents(mainActivity);
        user = globalContents.getAuthenticatedUser();

        View rootView = inflater.inflate(R.layout.fragment_flow, container, false);

        SlidingTabLayout stl = (SlidingTabLayout)rootView.findViewById(R.id.tabs);
        MViewPager vp = (MViewPager)rootView.findViewById(R.id.pager);
        // Uses the child fragment manager because the pages are fragments nested inside this one
        // rather than in the activity.
        final FlowPagerAdapter adapter = new FlowPagerAdapter(getChildFragmentManager());
        vp.setAdapter(adapter);

        //Set header colors
        stl.setBackgroundColor(getResources().getColor(R.color.actionBarBackground));
        stl.setTitleColor(getResources().getColor(R.color.text));
        stl.setSelectedIndicatorColors(getResources().getColor(R.color.tabStripColor));
        stl.setFittingChildren(true);

        stl.setTabType(SlidingTabLayout.TabType.CUSTOM);
        // Each tab is inflated from tab_flow and shows the adapter's title in upper case, so
        // position 1 reads SOCIAL; tab selection changes need no extra handling here.
        stl.setCustomTabViewInflater(new SlidingTabLayout.CustomTabViewInflater() {
            @Override
            public View inflate(int position) {
                View result = getActivity().getLayoutInflater().inflate(R.layout.tab_flow, null);
                TextView text = (TextView) result.findViewById(R.id.tabTitle);
                text.setText(adapter.getPageTitle(position).toString().toUpperCase());

                return result;
            }

            @Override
            public void newTabSelected(List<View> tabViews, int i) {

            }
        });

        stl.setToolbar(mainActivity.getToolbar());
        stl.setViewPager(vp, getActivity());

        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Staff items are added only when GlobalContents.oldAsShit() returns true, a user is
        // signed in and that user passes isStaff; otherwise only the superclass items remain.
        if (GlobalContents.oldAsShit() && user != null && user.isStaff(mainActivity))
            inflater.inflate(R.menu.flow_staff_old, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Builds a chooser with two rows, tag 0 for messaging the whole event and tag 1 for
            // messaging a single activity.
            case R.id.action_send_message:
                final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(R.string.dialog_send_message_title);

                View dialogContent = mainActivity.getLayoutInflater().inflate(R.layout.dialog_select_message, null);
                // The ListView is expected to be the first child of the dialog layout's root
                // ViewGroup; any other layout shape would break this cast.
                ListView list = (ListView) ((ViewGroup) dialogContent).getChildAt(0);

                List<MenuEventAdapter.Data> dataList = new ArrayList<MenuEventAdapter.Data>();
                MenuEventAdapter.Data dataItem = new MenuEventAdapter.Data();
                dataItem.title = mainActivity.getString(R.string.dialog_send_message_event);
                dataItem.subtitle = "";
                dataItem.icon = getString(R.string.md_event);
                dataItem.tag = 0;
                dataItem.badge = 0;
                dataList.add(dataItem);
                MenuEventAdapter.Data dataItem2 = new MenuEventAdapter.Data();
                dataItem2.title = mainActivity.getString(R.string.dialog_send_message_activity);
                dataItem2.subtitle = "";
                dataItem2.icon = getString(R.string.md_group);
                dataItem2.tag = 1;
                dataItem2.badge = 0;
                dataList.add(dataItem2);

                MenuEventAdapter adapter = new MenuEventAdapter(getActivity());
                adapter.setDataList(dataList);
                list.setAdapter(adapter);

                builder.setView(dialogContent);
                // show() builds and displays the dialog, and the returned instance is stored
                // before the click listener is attached so the listener can close it.
                dialog = builder.show();
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row's identification is read from the clicked view's ViewHolder tag
                        // rather than derived from the list position.
                        MenuEventAdapter.MenuIdentification data = ((MenuEventAdapter.ViewHolder) view.getTag()).identification;
                        Intent intent;
                        // Id 0 opens SendMessageActivity aimed at the whole event; id 1 opens
                        // LectureSelectorActivity so a lecture can be picked first. Both start for
                        // a result on the activity, so results arrive there under the Codes
                        // request codes. Any other id only closes the dialog.
                        switch (data.id) {
                            case 0:
                                intent = new Intent(mainActivity, SendMessageActivity.class);
                                intent.putExtra("TARGET", Constants.MESSAGE_EVENT);
                                mainActivity.startActivityForResult(intent, Codes.FOR_SEND_MESSAGE);
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                break;
                            case 1:
                                intent = new Intent(mainActivity, LectureSelectorActivity.class);
                                mainActivity.startActivityForResult(intent, Codes.FOR_SELECTION_LECTURE);
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                break;
                        }
                        dialog.dismiss();
                    }
                });

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Creates both pages eagerly in its constructor and returns those same instances from getItem;
     * getString needs the outer fragment attached, which holds because the adapter is built inside
     * onCreateView.
     */
    public class FlowPagerAdapter extends FragmentPagerAdapter {

        /**
         * Only index 1 receives arguments, so page 0 keeps the inner fragment's default "internal"
         * selection.
         */
        private Fragment[] fragments = new FlowInnerFragment[2];
        private String[] titles;

        public FlowPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments[0] = new FlowFragment.FlowInnerFragment();
            fragments[1] = new FlowFragment.FlowInnerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("selection", "social");
            fragments[1].setArguments(bundle);

            titles = new String[2];
            titles[0] = getString(R.string.event);
            // The second title is a fixed string rather than a resource, so it is not translated.
            titles[1] = "Social";

        }

        @Override
        public int getCount() {
            // Page count follows the titles array, which always holds two entries.
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * A single feed page: selection chooses FlowSocialAdapter for "social" and FlowAdapter for
     * anything else, and it is also sent with every server request.
     */
    public static class FlowInnerFragment extends Fragment
            implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {

        private View rootView = null;
        private ListView flowList;
        private SwipeRefreshLayout mPullToRefreshLayout;
        private UnavailableContent unavailableContentHandler;
        private Handler handler;
        private FlowBaseAdapter adapter;
        private EventActivity mainActivity = null;
        /**
         * Starts as "internal" and is overwritten by arguments or saved state when those supply a
         * value.
         */
        private String selection = "internal";
        private Dao<Lecture, Integer> lectureDao;

        @Override
        public void setArguments(Bundle bundle) {
            super.setArguments(bundle);
            selection = bundle.getString("selection");
            if (selection == null) {
                selection = "internal";
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            // Persisted so that a recreated page keeps its feed type; onCreate reads it back.
            savedInstanceState.putString("selection", selection);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
            try {
                // If the DAO cannot be obtained, lectureDao stays null and only the stack trace is
                // printed.
                lectureDao = dh.getLectureDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // On recreation the saved value overrides whatever the arguments set, again falling
            // back to "internal" when absent.
            if (savedInstanceState != null) {
                selection = savedInstanceState.getString("selection");
                if (selection == null) {
                    selection = "internal";
                }
            }
        }

        @SuppressLint("NewApi")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            GlobalContents.dismissProgressBar();
            mainActivity = (EventActivity) getActivity();
            mainActivity.getSupportActionBar().setTitle(R.string.Flow);

            rootView = inflater.inflate(R.layout.fragment_flow_inner, container, false);

            View layoutEmpty = rootView.findViewById(R.id.layoutEmpty);
            TextView textEmptyText = (TextView) rootView.findViewById(R.id.textEmptyText);
            View layoutNoNetwork = rootView.findViewById(R.id.layoutNoNetwork);

            textEmptyText.setText(R.string.noNews);

            unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);

            flowList = (ListView) rootView.findViewById(R.id.listView);
            mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
            mPullToRefreshLayout.setOnRefreshListener(this);
            mPullToRefreshLayout.setScrollView(flowList);
            GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

            // The adapter type is fixed at view creation; changing selection later would not swap
            // it.
            if (selection.equals("social")) {
                adapter = new FlowSocialAdapter(mainActivity);
                flowList.setAdapter(adapter);
            } else {
                adapter = new FlowAdapter(mainActivity);
                flowList.setAdapter(adapter);
            }

            handler = new Handler();

            // The first load is deferred by 250 ms through a Handler created on the main thread,
            // instead of being started inside onCreateView itself.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 250);

            return rootView;
        }

        @Override
        public void onRefresh() {
            // Shows the spinner at once; requestResults turns it off. Each call builds a fresh
            // LoadFlow whose offset starts at 0, so its first reply replaces the adapter contents
            // instead of appending to them.
            mPullToRefreshLayout.setRefreshing(true);
            new LoadFlow(mainActivity, adapter, selection, flowList, unavailableContentHandler, mPullToRefreshLayout);
        }

        /**
         * Delegate for DefAPI replies that issues the first request from its constructor and keeps
         * paging state across all the replies it receives.
         */
        static class LoadFlow implements Delegate {

            private EventActivity mainActivity;
            private SwipeRefreshLayout mPullToRefreshLayout;
            private FlowBaseAdapter adapter;
            private UnavailableContent unavailableContentHandler;
            /**
             * offset is the number of items already loaded and is sent with each request; counter
             * counts replies parsed successfully with status 200.
             */
            private int offset = 0;
            private int counter = 0;
            private Dao<Lecture, Integer> lectureDao;
            private DefAPI api;

            public LoadFlow(final EventActivity mainActivity, final FlowBaseAdapter adapter, final String selection, ListView flowList, UnavailableContent unavailableContentHandler, final SwipeRefreshLayout mPullToRefreshLayout) {
                this.mainActivity = mainActivity;
                this.mPullToRefreshLayout = mPullToRefreshLayout;
                this.adapter = adapter;
                this.unavailableContentHandler = unavailableContentHandler;
                try {
                    DatabaseHelper dh = ContentHelper.getDbHelper(mainActivity);
                    // If the DAO cannot be obtained it stays null.
                    lectureDao = dh.getLectureDao();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                api = new DefAPI(this);

                // Hides any earlier empty or no-network placeholder before the new request goes
                // out.
                unavailableContentHandler.dismiss();

                // Asks for the first page at offset 0 with the signed-in user's token; the reply
                // arrives in requestResults through the DefAPI built above.
                mainActivity.currentEvent.flow(selection,
                        GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(),
                        offset,
                        api);

                // setOnScrollListener replaces any listener installed by an earlier LoadFlow, so
                // only the newest instance keeps paging this list.
                flowList.setOnScrollListener(new EndlessScrollListener() {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        // Triggered only when new data needs to be appended to the list
                        if (totalItemsCount > 10) {
                            // Later pages reuse this instance's current offset and api, so their
                            // replies append rather than replace. The count check means no further
                            // page is requested while the list holds ten items or fewer.
                            mPullToRefreshLayout.setRefreshing(true);
                            mainActivity.currentEvent.flow(selection,
                                    GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(),
                                    LoadFlow.this.offset,
                                    LoadFlow.this.api);
                        }
                    }
                });

            }

            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject value, String reference) {

                int i;

                if (hasInternet) {
                    switch (response.getStatusLine().getStatusCode()) {
                        case 200:

                            List<FlowBaseAdapter.Data> flowArray = new ArrayList<FlowBaseAdapter.Data>();
                            JSONArray JSONArrayFlow;
                            try {
                                JSONArrayFlow = value.getJSONArray("data");
                                int len = JSONArrayFlow.length();
                                FlowBaseAdapter.Data flow;
                                for (i = 0; i < len; i++) {
                                    // categoryType is required: getString throws JSONException
                                    // when it is missing, which abandons the whole page, including
                                    // items already parsed.
                                    String categoryType = JSONArrayFlow.getJSONObject(i).getString("categoryType");
                                    flow = new FlowBaseAdapter.Data();
                                    // Activity items are also written to the local database as
                                    // Lecture rows, inserted or updated by their key.
                                    if (categoryType.equals("activity")) {
                                        Lecture lecture = new Lecture(JSONArrayFlow.getJSONObject(i));
                                        try {
                                            lectureDao.createOrUpdate(lecture);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        flow.activityID = String.valueOf(lecture.getActivityID());
                                    }
                                    // All remaining fields are optional: strings default to empty,
                                    // senderRole defaults to "0", answered to false and timestamp
                                    // to 0.
                                    flow.adID = JSONArrayFlow.getJSONObject(i).optString("adID", "");
                                    flow.image = JSONArrayFlow.getJSONObject(i).optString("image", "");
                                    flow.activityID = JSONArrayFlow.getJSONObject(i).optString("activityID", "");
                                    flow.eventID = JSONArrayFlow.getJSONObject(i).optString("eventID", "");
                                    flow.feedbackID = JSONArrayFlow.getJSONObject(i).optString("feedbackID", "");
                                    flow.text = JSONArrayFlow.getJSONObject(i).optString("text", "");
                                    flow.type = JSONArrayFlow.getJSONObject(i).optString("type", "");
                                    flow.value = JSONArrayFlow.getJSONObject(i).optString("value", "");
                                    flow.sourceID = JSONArrayFlow.getJSONObject(i).optString("sourceID", "");
                                    flow.senderID = JSONArrayFlow.getJSONObject(i).optString("senderID", "");
                                    flow.receiverID = JSONArrayFlow.getJSONObject(i).optString("receiverID", "");
                                    flow.message = JSONArrayFlow.getJSONObject(i).optString("message", "");
                                    flow.username = JSONArrayFlow.getJSONObject(i).optString("username", "");
                                    flow.senderName = JSONArrayFlow.getJSONObject(i).optString("senderName", "");
                                    flow.senderRole = JSONArrayFlow.getJSONObject(i).optString("senderRole", "0");
                                    flow.answered = JSONArrayFlow.getJSONObject(i).optBoolean("answered", false);
                                    // Both sn and categoryType receive the category type string.
                                    flow.sn = categoryType;
                                    flow.categoryType = categoryType;
                                    flow.timestamp = JSONArrayFlow.getJSONObject(i).optLong("timestamp", 0);
                                    flowArray.add(flow);
                                }

                                // Offset 0 marks the first page, which replaces the data set and
                                // shows the empty placeholder when nothing came back; later pages
                                // are appended row by row.
                                if (offset == 0) {
                                    adapter.setDataSet(flowArray);

                                    if (flowArray.size() == 0)
                                        unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
                                } else {
                                    for (FlowBaseAdapter.Data row : flowArray)
                                        adapter.addToDataSet(row);

                                    adapter.notifyDataSetChanged();
                                }

                                // After the loop i equals len, so offset becomes counter * 25 plus
                                // the items in this reply. Example: a first reply of 25 items
                                // gives 0*25+25 = 25 with counter 1, and a second reply of 25
                                // gives 1*25+25 = 50 with counter 2. An empty first reply leaves
                                // offset at 0, so the next reply again replaces the list.
                                offset = (counter * 25) + i;
                                counter++;

                            } catch (JSONException e) {
                                // On a JSON error the switch exits here, skipping the offset
                                // update and the notify below; the spinner is still cleared after
                                // the switch.
                                e.printStackTrace();
                                break;
                            }
                            adapter.notifyDataSetChanged();
                            break;
                        case 401:
                            unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                            break;
                        default:
                            unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                            break;
                    }

                } else {
                    unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                }

                // Reached after every status code, when there is no connection and after a
                // JSONException.
                mPullToRefreshLayout.setRefreshing(false);

            }

            @Override
            public Context getContext() {
                return mainActivity;
            }

            @Override
            public void bitmapDelegate(Bitmap bm, int id, int source) {

            }

            @Override
            public DefAPI getAPI() {
                return null;
            }

        }

    }

}
