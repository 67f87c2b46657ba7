package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Codes;

/**
 * The Class SignInRequiredFragment shows the user the Sign in screen if the user
 * isn't already Signed In.
 */
public class SignInRequiredFragment extends Fragment {

	/** The title for the fragment tab. */
	private String title = "";

	/**
	 * Sets the title for the fragment tab.
	 * 
	 * @param title
	 *            The title for the fragment tab.
	 * @return The {@link SignInRequiredFragment}.
	 */
	public static SignInRequiredFragment newInstance(String title) {
		// The title lives only in this field, so it is lost when the system recreates the
		// fragment; onSaveInstanceState carries it across.
		SignInRequiredFragment signInRequiredFragment = new SignInRequiredFragment();
		signInRequiredFragment.title = title;
		return signInRequiredFragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under "title" because a recreated fragment starts with an empty field, and
		// onCreateView reads this key back.
		outState.putString("title", title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		GlobalContents.dismissProgressBar();

		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);

		// A non-empty saved title replaces the one just set from the field. A null or empty saved
		// title keeps the field's value.
		if (savedInstanceState != null) {
			String title = (String) savedInstanceState.get("title");
			if (title != null && !title.equals("")) {
				((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
			}
		}

		View rootView = inflater.inflate(R.layout.fragment_not_available, container,
				false);

		// Sign in button.
		rootView.findViewById(R.id.signin).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), SignInActivity.class);
						getActivity().startActivityForResult(intent, Codes.FOR_LOGIN);
						GlobalContents.slideTransitionBegin(getActivity());
					}
				});

		// Show the Sign In activity the first time it is displayed.
		Intent intent = new Intent(getActivity(), SignInActivity.class);
		// This runs on every view creation, including after recreation, not only on the first
		// display. Request code 6 matches the button's request, and the result goes to the
		// activity.
		getActivity().startActivityForResult(intent, Codes.FOR_LOGIN);
		GlobalContents.slideTransitionBegin(getActivity());

		return rootView;
	}

}
