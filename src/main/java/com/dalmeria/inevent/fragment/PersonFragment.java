/*
 * Reads the person and the event from the hosting PersonActivity each time its view is created,
 * and fills the layout from them; a null person shows the unavailable text instead. The favorite
 * button flips the person's flag, saves the person to the database and then redraws its own label.
 * The chat button starts ChatActivity with the person's member id. The host must be a
 * PersonActivity, or the cast in onCreateView fails.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.view.RowLayout;

/**
 * A person's screen: picture or initials, name, headline and tags, with a favorite toggle and a
 * button that opens the chat with them.
 */
public class PersonFragment extends Fragment {

	private PersonActivity mainActivity;
	private Person person;
	private Button buttonFavorite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainActivity = (PersonActivity) getActivity();
		// The reference is kept, not a copy, so the favorite toggle changes the same object that
		// the host holds.
		person = mainActivity.currentPerson;

		View rootView = inflater.inflate(R.layout.fragment_person, container, false);

		// The host opens even when the person could not be found.
		if (person == null) {
			rootView.findViewById(R.id.layoutPerson).setVisibility(View.GONE);
			rootView.findViewById(R.id.textPersonUnavailable).setVisibility(View.VISIBLE);
			return rootView;
		}

		ImageView personPicture = (ImageView) rootView.findViewById(R.id.personPicture);
		// An empty image string means there is no picture, so initials drawn from the name stand
		// in for it.
		if (!person.getImage().equals("")) {
			mainActivity.globalContents.getImageLoader(person.getImage(), personPicture);
		} else {
			personPicture.setImageBitmap(InitialsDrawer.draw(mainActivity, person.getName()));
		}
		((TextView) rootView.findViewById(R.id.personName)).setText(person.getName());
		TextView personHeadline = (TextView) rootView.findViewById(R.id.personHeadline);
		personHeadline.setText(person.getHeadline());
		// An empty headline hides its view, so no blank line is left.
		if (person.getHeadline().equals("")) {
			personHeadline.setVisibility(View.GONE);
		}

		RowLayout layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
		for (Tag tag : person.getTags()) {
			TextView tagView = (TextView) inflater.inflate(R.layout.adapter_person_tag, layoutTags, false);
			tagView.setText(tag.getName().toUpperCase());
			// mutate() gives each tag its own background, so the colors are not shared.
			GradientDrawable drawable = (GradientDrawable) tagView.getBackground().mutate();
			// Color.parseColor throws IllegalArgumentException on a malformed color string; the
			// tag's default is "#000000".
			drawable.setColor(Color.parseColor(tag.getColor()));
			layoutTags.addView(tagView);
		}

		buttonFavorite = (Button) rootView.findViewById(R.id.buttonFavorite);
		showFavorite();
		buttonFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The steps run as toggle, save, then relabel, so the label reads the state just
				// set. The signed-in user and the current event go along to setFavorite.
				person.setFavorite(!person.isFavorite(), mainActivity.globalContents.getAuthenticatedUser(), mainActivity.currentEvent);
				person.saveToBD(mainActivity);
				showFavorite();
			}
		});

		rootView.findViewById(R.id.buttonChat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity, ChatActivity.class);
				// ChatActivity gets only the member id, under the extra "personID", and not the
				// Person object.
				intent.putExtra("personID", person.getMemberID());
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		return rootView;
	}

	/**
	 * Needs buttonFavorite to be set, so it is called only after onCreateView has found the
	 * button.
	 */
	private void showFavorite() {
		buttonFavorite.setText(person.isFavorite() ? R.string.personFavorite : R.string.personNotFavorite);
	}
}
