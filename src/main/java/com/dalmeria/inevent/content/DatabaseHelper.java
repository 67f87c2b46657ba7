/*
 * Opens the app's SQLite database through ORMLite and exposes one DAO per stored class. On first
 * creation it makes a table for each class in TABLES. On a version change it drops them all and
 * creates them again, so local data is discarded, not migrated.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalmeria.inevent.helper.Constants;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The local database (ORMLite over SQLite): one table per content class, plus the link tables.
 * Use the shared instance of {@link ContentHelper#getDbHelper(Context)}; it is safe from any thread.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this makes the next open run onUpgrade, which drops every table.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * A class must be listed here to get a table; the same list drives both creation and dropping.
	 */
	private static final Class<?>[] TABLES = { Event.class, Lecture.class, Person.class, Speaker.class, Tag.class,
			Chat.class, PersonChat.class, PersonEvent.class, PersonTag.class, SpeakerLecture.class, SpeakerEvent.class };

	public DatabaseHelper(Context context) {
		super(context, Constants.DATABASE_NAME, null, DATABASE_VERSION, Constants.DATABASE_CONFIG);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// createTableIfNotExists leaves existing tables alone, so this also works when called
			// again from onUpgrade.
			for (Class<?> table : TABLES)
				TableUtils.createTableIfNotExists(connectionSource, table);
		} catch (SQLException e) {
			// onCreate cannot throw SQLException, so the failure is rethrown unchecked and opening
			// the database fails.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag makes dropping ignore errors, so a table that is missing does not stop
			// the loop.
			for (Class<?> table : TABLES)
				TableUtils.dropTable(connectionSource, table, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// Recreates the empty schema after the drop.
		onCreate(database, connectionSource);
	}

	public Dao<Event, Integer> getEventDao() throws SQLException {
		return getDao(Event.class);
	}

	public Dao<Lecture, Integer> getLectureDao() throws SQLException {
		return getDao(Lecture.class);
	}

	public Dao<Person, Integer> getPersonDao() throws SQLException {
		return getDao(Person.class);
	}

	public Dao<Speaker, Integer> getSpeakerDao() throws SQLException {
		return getDao(Speaker.class);
	}

	/**
	 * Tag is keyed by a String id, unlike the Integer keys of the other DAOs.
	 */
	public Dao<Tag, String> getTagDao() throws SQLException {
		return getDao(Tag.class);
	}

	public Dao<Chat, Integer> getChatDao() throws SQLException {
		return getDao(Chat.class);
	}

	public Dao<PersonChat, Integer> getPersonChatDao() throws SQLException {
		return getDao(PersonChat.class);
	}

	public Dao<PersonEvent, Integer> getPersonEventDao() throws SQLException {
		return getDao(PersonEvent.class);
	}

	public Dao<PersonTag, Integer> getPersonTagDao() throws SQLException {
		return getDao(PersonTag.class);
	}

	public Dao<SpeakerLecture, Integer> getSpeakerLectureDao() throws SQLException {
		return getDao(SpeakerLecture.class);
	}

	public Dao<SpeakerEvent, Integer> getSpeakerEventDao() throws SQLException {
		return getDao(SpeakerEvent.class);
	}
}
