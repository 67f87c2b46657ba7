package com.dalmeria.inevent.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.Constants;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A member: an attendee of an event, or the signed-in user (the only one with a tokenID, which is kept in
 * the preferences by ContentHelper, never in this table).
 */
@DatabaseTable
public class Person {

	@DatabaseField(id = true)
	private int memberID;
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String image = "";
	@DatabaseField
	private String headline = "";
	@DatabaseField
	private String email = "";
	@DatabaseField
	private String telephone = "";
	@DatabaseField
	private String facebookID = "";
	@DatabaseField
	private String linkedInID = "";
	@DatabaseField
	private boolean favorite;

	private String tokenID = null;
	private List<Tag> tags = null;

	Person() {
	}

	public Person(JSONObject json) throws JSONException {
		memberID = json.getInt("memberID");
		name = ContentHelper.text(json, "name", "");
		image = ContentHelper.text(json, "image", "");
		headline = ContentHelper.text(json, "headline", "");
		email = ContentHelper.text(json, "email", "");
		telephone = ContentHelper.text(json, "telephone", "");
		facebookID = ContentHelper.text(json, "facebookID", "");
		linkedInID = ContentHelper.text(json, "linkedInID", "");
		favorite = ContentHelper.flag(json, "favorite");
		tokenID = ContentHelper.text(json, "tokenID", null);
	}

	/** What the preferences keep of the signed-in user. */
	JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("memberID", memberID).put("name", name).put("image", image).put("headline", headline)
					.put("email", email).put("telephone", telephone).put("facebookID", facebookID)
					.put("linkedInID", linkedInID).put("favorite", favorite).put("tokenID", tokenID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	// GETTERS AND SETTERS

	public int getMemberID() {
		return memberID;
	}

	public String getName() {
		return name != null ? name : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image != null ? image : "";
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getHeadline() {
		return headline != null ? headline : "";
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getEmail() {
		return email != null ? email : "";
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelephone() {
		return telephone != null ? telephone : "";
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getFacebookID() {
		return facebookID != null ? facebookID : "";
	}

	public void setFacebookID(String facebookID) {
		this.facebookID = facebookID;
	}

	public String getLinkedInID() {
		return linkedInID != null ? linkedInID : "";
	}

	public void setLinkedInID(String linkedInID) {
		this.linkedInID = linkedInID;
	}

	public String getTokenID() {
		return tokenID;
	}

	public boolean isFavorite() {
		return favorite;
	}

	/** Marks this person as the user's favourite (or not) in the event, and tells the server. */
	public void setFavorite(boolean favorite, Person user, Event event) {
		this.favorite = favorite;
		new Quiet(null, 0, "person/setFavorite", "tokenID", user.getTokenID(), "eventID",
				String.valueOf(event.getEventID()), "personID", String.valueOf(memberID), "favorite", favorite ? "1" : "0");
	}

	/** The user's role in the current event is staff's. */
	public boolean isStaff(Context context) {
		Event event = GlobalContents.getGlobalContents(context).getCurrentEvent();
		return event != null && ContentHelper.getRole(context, event.getEventID()) == Constants.IS_STAFF;
	}

	/** The person's tags, from the database when not bound in this object yet. Never null. */
	public synchronized List<Tag> getTags() {
		if (tags == null) {
			tags = new ArrayList<Tag>();
			DatabaseHelper dh = ContentHelper.peekDbHelper();
			if (dh != null) {
				try {
					for (PersonTag link : dh.getPersonTagDao().queryForEq("person_id", memberID))
						if (link.getTag() != null)
							tags.add(link.getTag());
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return tags;
	}

	// DATABASE

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getPersonDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (tokenID != null)
			ContentHelper.storeUser(context, this);
	}

	/** Links the tag to this person (stored once) and adds it to getTags(). */
	public void bindTag(Tag tag, Context context) {
		List<Tag> list = getTags();
		synchronized (this) {
			for (Tag t : list)
				if (t.getKey().equals(tag.getKey()))
					return;
			list.add(tag);
		}
		try {
			Dao<PersonTag, Integer> dao = ContentHelper.getDbHelper(context).getPersonTagDao();
			if (dao.queryBuilder().where().eq("person_id", memberID).and().eq("tag_id", tag.getKey()).countOf() == 0)
				dao.create(new PersonTag(this, tag));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Links this person to the event, once. */
	public void bindEvent(Event event, Context context) {
		try {
			Dao<PersonEvent, Integer> dao = ContentHelper.getDbHelper(context).getPersonEventDao();
			synchronized (PersonEvent.class) {
				if (dao.queryBuilder().where().eq("person_id", memberID).and().eq("event_id", event.getEventID()).countOf() == 0)
					dao.create(new PersonEvent(this, event));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// SERVER

	public static void signIn(String email, String password, DefAPI api) {
		api.send("person/signIn", "email", email, "password", password);
	}

	public static void create(String name, String email, String password, DefAPI api) {
		api.send("person/signUp", "name", name, "email", email, "password", password);
	}

	public static void signInWithFacebook(String facebookToken, DefAPI api) {
		api.send("person/signInWithFacebook", "facebookToken", facebookToken);
	}

	public static void signInWithLinkedIn(String linkedInToken, DefAPI api) {
		api.send("person/signInWithLinkedIn", "linkedInToken", linkedInToken);
	}

	public void updateFacebook(String facebookToken, DefAPI api) {
		api.send("person/linkFacebook", "tokenID", tokenID, "facebookToken", facebookToken);
	}

	public void updateLinkedIn(String linkedInToken, DefAPI api) {
		api.send("person/linkLinkedIn", "tokenID", tokenID, "linkedInToken", linkedInToken);
	}

	/** One request per field, each sending the field's current value. */
	public void edit(String[] fields, DefAPI api) throws NoSuchFieldException, IllegalAccessException {
		for (String field : fields) {
			Object value = Person.class.getDeclaredField(field).get(this);
			api.send("person/edit", "tokenID", tokenID, "key", field, "value", value != null ? value.toString() : "");
		}
	}

	/** Registers this device for pushes and tells the server, so that pushes for this person reach it. */
	public void bindThisDevice(Context context, DefAPI api) {
		try {
			String deviceID = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
			api.send("person/bindDevice", "tokenID", tokenID, "deviceID", deviceID, "platform", "android");
		} catch (IOException e) {
			// Not registered: this device gets no pushes.
		}
	}

	public void loadPrivacy(int eventID, DefAPI api) {
		api.send("person/getPrivacy", "tokenID", tokenID, "eventID", String.valueOf(eventID));
	}

	public void updatePrivacy(int eventID, boolean isPrivate, DefAPI api) {
		api.send("person/setPrivacy", "tokenID", tokenID, "eventID", String.valueOf(eventID), "private", isPrivate ? "1" : "0");
	}

	public void addTag(String tagID, DefAPI api) {
		api.send("person/addTag", "tokenID", tokenID, "tagID", tagID);
	}

	/** Asks the server for this user's role in the event and keeps it (isStaff reads it). */
	public void refresh(Event event, Context context) {
		new Quiet(context, event.getEventID(), "person/refresh", "tokenID", tokenID,
				"eventID", String.valueOf(event.getEventID()));
	}

	/**
	 * Sends a request that has no caller's DefAPI. With a context it keeps the role that a
	 * person/refresh answer gives for its event; otherwise the answer is dropped.
	 */
	static class Quiet implements Delegate {

		final DefAPI api = new DefAPI(this);
		private final Context context;
		private final int eventID;

		Quiet(Context context, int eventID, String route, String... fields) {
			this.context = context != null ? context.getApplicationContext() : null;
			this.eventID = eventID;
			api.send(route, fields);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String route) {
			if (hasInternet && context != null && response.getStatusLine().getStatusCode() == 200) {
				JSONArray data = result.optJSONArray("data");
				if (data != null && data.length() > 0)
					ContentHelper.setRole(context, eventID, data.optJSONObject(0).optInt("roleID", 0));
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bitmap, int position, int id) {
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return context;
		}
	}
}
