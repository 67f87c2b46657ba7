/*
 * Turns incoming cloud-messaging pushes into system notifications for this app's events.
 * onHandleIntent passes regular messages to sendNewMessageNotification, which checks the company
 * ID, records a tracking hit and sends the payload's "uri" to one handler per notification kind.
 * Each handler reads the event, and sometimes the sender, from the local ORMLite database and
 * posts a notification whose ID is kept in shared preferences under a per-topic key. Chat pushes
 * from an unknown sender first fetch the event's people through LoadNetworking and then retry
 * uriChatPerson. LoadChat refreshes the stored chat list in the background.
 */
package com.dalmeria.inevent;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GcmIntentService";

    private static final String NEW_MESSAGE = "0";
    private static final String CHANGES = "1";
    public static final String URI_CHAT = "chat/send";
    public static final String URI_NEWS_PERSON = "news/person.create";
    public static final String URI_NEWS_ACTIVITY = "news/activity.create";
    public static final String URI_NEWS_EVENT = "news/event.create";
    public static final String URI_QUIZ = "quiz/create";
    NotificationCompat.Builder builder;

    /**
     * Created in onCreate and dispatched in onDestroy, so tracking hits recorded while handling
     * intents are sent when the service stops.
     */
    private Tracking tracking = null;
    /**
     * Used by uriChatPersonPreload and uriChatPerson to read the signed-in user.
     */
    private GlobalContents globalContents;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        globalContents = GlobalContents.getGlobalContents(this);

        tracking = Tracking.getInstance(this);

    }

    /**
     * Uses the current time in milliseconds, cast to int, as a new notification ID and saves it
     * under a key built from uid. For example, uid "NewQuiz12" is stored as
     * ".InEvent.notification.NewQuiz12.id". commit() writes synchronously, so a later
     * getNotificationID call in the same process sees the value.
     */
    private static int storeNotificationID(String uid, Context context){
        int ID = (int)Calendar.getInstance().getTimeInMillis();
        context.getSharedPreferences(GcmIntentService.class.getPackage().getName(), Context.MODE_PRIVATE).edit().putInt(".InEvent.notification." + uid + ".id", ID).commit();
        return ID;
    }

    /**
     * Returns the ID already stored for uid, or stores a new one when the lookup returns the
     * default 0. Because the ID is reused, each later notification with the same uid replaces the
     * one shown before it rather than adding another.
     */
    private static int getNotificationID(String uid, Context context){
        int ID = context.getSharedPreferences(GcmIntentService.class.getPackage().getName(), Context.MODE_PRIVATE).getInt(".InEvent.notification." + uid + ".id", 0);
        if(ID == 0) ID = storeNotificationID(uid, context);
        return ID;
    }

    /**
     * Cancels the notification posted for uid. The caller must pass the same key string the
     * handler used, such as a buildChatNotificationId result for chats.
     */
    public static void clearNotification(String uid, Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getNotificationID(uid, context));

    }

    /**
     * Builds the per-conversation notification key used by uriChatPerson. For example, eventID 5
     * and personID 7 give "NewChat5-7".
     */
    public static String buildChatNotificationId(int eventID, int personID){
        return "NewChat"+eventID + "-" + personID;
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only a non-empty payload of the regular message type reaches sendNewMessageNotification.
        // Send-error and deleted messages are dropped.
        if (!extras.isEmpty()) {
            // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNewMessageNotification(extras);
            }
        }
    }

    private void sendNewMessageNotification(Bundle extra) {
        // Stays -1 when "companyID" is missing or is not a number. The push is then handled only
        // if Constants.COMPANY_ID is -1 too.
        int companyID = -1;
        try {
            companyID = Integer.parseInt(extra.getString("companyID"));
        } catch(Exception e) {

        }

        if (Constants.COMPANY_ID == companyID) {
            String uri = extra.getString("uri");
            // A push with no "uri" shows nothing and is not tracked.
            if(uri != null) {

                tracking = Tracking.getInstance(this);
                GlobalContents globalContents = GlobalContents.getGlobalContents(this);

                // Records a "passive/push" hit against the current event only when one is set. The
                // hit is sent later by onDestroy.
                if (globalContents.getCurrentEvent() != null) {
                    tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "passive/push", 0, (new Date()).getTime()));
                }

                Log.d("URI", uri);
                // The URI is first mapped to a number and then dispatched on that number. Any URI
                // not listed, option -1, falls through to uriGeneral.
                int option = -1;
                switch (uri) {
                    case URI_NEWS_PERSON:
                        option = 0;
                        break;
                    case URI_CHAT:
                        option = 1;
                        break;
                    case URI_NEWS_ACTIVITY:
                        option = 2;
                        break;
                    case URI_NEWS_EVENT:
                        option = 3;
                        break;
                    case URI_QUIZ:
                        option = 4;
                        break;
                }

                switch (option) {
                    case 0:
                        uriNewsPerson(extra);
                        break;
                    case 1:
                        uriChatPersonPreload(extra);
                        break;
                    case 2:
                        uriNewsActivity(extra);
                        break;
                    case 3:
                        uriNewsEvent(extra);
                        break;
                    case 4:
                        uriQuiz(extra);
                        break;
                    default:
                        uriGeneral(extra);
                        break;
                }
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (tracking != null) {
            tracking.dispatch();
        }
    }

    private void uriQuiz(Bundle extra){
        // Both values are parsed before the try block, which catches only SQLException, so
        // "eventID" and "value" must be numeric strings.
        int payloadEventID = Integer.parseInt(extra.getString("eventID"));
        int payloadValue = Integer.parseInt(extra.getString("value"));
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        try {
            Dao<Event,Integer> eventDao = dh.getEventDao();

            Event event = eventDao.queryForId(payloadEventID);
            String message =  extra.getString("message");

            // A quiz for an event not stored locally shows no notification.
            if(event != null) {
                // All quizzes of one event share one notification ID, so a new quiz replaces the
                // notification of the previous one.
                int refID = getNotificationID("NewQuiz" + event.getEventID(), getApplicationContext());

                Intent intentOpenQuiz = new Intent(getApplicationContext(), DialogQuizActivity.class);
                intentOpenQuiz.putExtra("quizID", payloadValue);
                intentOpenQuiz.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The quiz ID is used as the request code, so each quiz gets its own PendingIntent
                // carrying its own "quizID" extra.
                PendingIntent pIntentOpenQuiz = PendingIntent.getActivity(getApplicationContext(),payloadValue,intentOpenQuiz,0);

                int iconRefID = R.mipmap.ic_launcher;

                NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle().bigText(event.getName() + ":" + "\n" + message);

                Notification n  = new NotificationCompat.Builder(this)
                        .setContentIntent(pIntentOpenQuiz)
                        .setContentTitle(getString(R.string.push_new_quiz))
                        .setContentText(event.getName())
                        .setStyle(bigStyle)
                        .setSmallIcon(iconRefID)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://"+ getApplicationContext().getPackageName() + "/" + R.raw.push_sound))
                        .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(refID, n);

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    private void uriNewsPerson(Bundle extra){
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        try {
            Dao<Event,Integer> eventDao = dh.getEventDao();

            // If the event is not stored locally, queryForId returns null and the next event call
            // throws a NullPointerException. The catch below swallows it, so nothing is shown.
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            String message =  extra.getString("message");
            // A time-based request code makes each PendingIntent distinct from earlier ones, so
            // the intent extras are not shared with an older pending one.
            int requestID = (int) System.currentTimeMillis();

            // The "NewMessage" key is also used by uriNewsActivity, uriNewsEvent and uriGeneral,
            // so any of these pushes for the same event replaces the previous one.
            int refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID = R.mipmap.ic_launcher;

            Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
            intentToApp.putExtra("showPage", Constants.FRAGMENT_NOTIFICATIONS);
            intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(),requestID,intentToApp,0);

            NotificationCompat.Style bigStyle;
            // With no cover, the event name and message go into expanded text. Otherwise the cover
            // is loaded synchronously, which blocks this intent's worker thread until the image
            // arrives, and is shown as a big picture with the message as summary.
            if (event.getCover().equals("")) {
                bigStyle = new NotificationCompat.BigTextStyle().bigText(getString(R.string.push_new_message_for_person_title) + " " + event.getName() + ":" + "\n"+message);
            } else {
                Bitmap eventCover = GlobalContents.getGlobalContents(this).getImageLoader().loadImageSync(event.getCover());
                bigStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(eventCover)
                        .bigLargeIcon(BitmapFactory.decodeResource(getResources(), iconRefID))
                        .setBigContentTitle(getString(R.string.push_new_message_title) + " " + event.getName() + ":")
                        .setSummaryText(message);
            }


            Notification n  = new NotificationCompat.Builder(this)
                    .setContentIntent(pIntentToApp)
                    .setContentTitle(getString(R.string.push_new_message_title))
                    .setContentText(getString(R.string.push_new_message_for_person_title) + " " + event.getName())
                    .setStyle(bigStyle)
                    .setSmallIcon(iconRefID)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://"+ getApplicationContext().getPackageName() + "/" + R.raw.push_sound))
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);

        } catch (SQLException | NullPointerException e) {

        }


    }

    private void uriChatPersonPreload(Bundle extra) {
        String personID = extra.getString("value");
        // When a screen has registered a chat listener and is chatting with this sender, that
        // screen is told to reload and no notification is posted. "value" must be numeric here,
        // because it is parsed outside any try block.
        if(GlobalContents.onChatReceivedListener != null && GlobalContents.chatWithMemberID == Integer.parseInt(personID)){
            GlobalContents.onChatReceivedListener.onReceive();
        } else {
            DatabaseHelper dh = ContentHelper.getDbHelper(this);

            try {
                Dao<Event,Integer> eventDao = dh.getEventDao();
                Dao<Person,Integer> personDao = dh.getPersonDao();
                Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
                Person person = personDao.queryForId(Integer.parseInt(personID));

                // Reads the user from the field set in onCreate. A null user only matters on the
                // LoadNetworking path.
                Person user = globalContents.getAuthenticatedUser();

                // A sender not yet stored locally is fetched along with the event's people first,
                // and the callback then calls uriChatPerson. Otherwise the notification is shown
                // at once. A sender to fetch with no stored event or no signed-in user shows
                // nothing.
                if(person == null) {
                    new LoadNetworking(event, user, extra);
                } else {
                    uriChatPerson(extra);
                }
            } catch (SQLException | NullPointerException e) {

            }
        }
    }



    /**
     * Shows a chat notification for the sender given in the payload.
     * @param extra
     */
    private void uriChatPerson(Bundle extra){
        String personID = extra.getString("value");
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        try {
            Dao<Event,Integer> eventDao = dh.getEventDao();
            Dao<Person,Integer> personDao = dh.getPersonDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            Person person = personDao.queryForId(Integer.parseInt(personID));

            Person user = globalContents.getAuthenticatedUser();
            // An unknown sender shows nothing. This is the state uriChatPersonPreload avoids by
            // fetching people first.
            if(person != null) {
                String message = extra.getString("message");
                // The chat list is refreshed in the background only when both the event and the
                // signed-in user are known. The notification does not wait for it.
                if(event != null && user != null) {
                    new LoadChat(user, event);
                }
                int requestID = (int) System.currentTimeMillis();

                // If the event is null this throws, and the catch swallows it, so no notification
                // appears. The key is per event and sender pair, so messages in one conversation
                // replace each other while different conversations stay separate.
                int refID = getNotificationID(buildChatNotificationId(event.getEventID(), person.getMemberID()), getApplicationContext());
                int iconRefID = R.mipmap.ic_launcher;

                Intent intentToApp = new Intent(getApplicationContext(), ChatActivity.class);
                intentToApp.putExtra("personID", person.getMemberID());
                intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Log.d("NOTIFICATION", "CHAT/SEND");
                PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

                NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle().bigText(message);

                Notification n = new NotificationCompat.Builder(this)
                        .setContentIntent(pIntentToApp)
                        .setContentTitle(getString(R.string.push_new_message_title))
                        .setContentText(message)
                        .setStyle(bigStyle)
                        .setSmallIcon(iconRefID)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.push_sound))
                        .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(refID, n);
            }
        } catch (SQLException | NullPointerException e) {

        }

    }

    private void uriNewsActivity(Bundle extra){
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        try {
            Dao<Event,Integer> eventDao = dh.getEventDao();

            // Same flow as uriNewsPerson: a missing event ends silently through the caught
            // NullPointerException, and the notification ID is shared with the other "NewMessage"
            // handlers.
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            String message =  extra.getString("message");
            int requestID = (int) System.currentTimeMillis();

            int refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID = R.mipmap.ic_launcher;

            Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
            intentToApp.putExtra("showPage", Constants.FRAGMENT_NOTIFICATIONS);
            intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(),requestID,intentToApp,0);

            NotificationCompat.Style bigStyle;
            // Only the wording differs from uriNewsPerson: the expanded text uses the general
            // new-message title, and the collapsed text is just the event name.
            if (event.getCover().equals("")) {
                bigStyle = new NotificationCompat.BigTextStyle().bigText(getString(R.string.push_new_message_title) + " " + event.getName() + ":" + "\n"+message);
            } else {
                Bitmap eventCover = GlobalContents.getGlobalContents(this).getImageLoader().loadImageSync(event.getCover());
                bigStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(eventCover)
                        .bigLargeIcon(BitmapFactory.decodeResource(getResources(), iconRefID))
                        .setBigContentTitle(getString(R.string.push_new_message_title) + " " + event.getName() + ":")
                        .setSummaryText(message);
            }

            Notification n  = new NotificationCompat.Builder(this)
                    .setContentIntent(pIntentToApp)
                    .setContentTitle(getString(R.string.push_new_message_title))
                    .setContentText(event.getName())
                    .setStyle(bigStyle)
                    .setSmallIcon(iconRefID)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://"+ getApplicationContext().getPackageName() + "/" + R.raw.push_sound))
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);

        } catch (SQLException | NullPointerException e) {

        }

    }
    private void uriNewsEvent(Bundle extra){
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        try {
            Dao<Event,Integer> eventDao = dh.getEventDao();

            // Same flow as uriNewsActivity. A missing event means nothing is shown, and the
            // notification replaces any other "NewMessage" notification for this event.
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            String message =  extra.getString("message");
            int requestID = (int) System.currentTimeMillis();

            int refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID = R.mipmap.ic_launcher;

            Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
            intentToApp.putExtra("showPage", Constants.FRAGMENT_NOTIFICATIONS);
            intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(),requestID,intentToApp,0);

            NotificationCompat.Style bigStyle;
            if (event.getCover().equals("")) {
                bigStyle = new NotificationCompat.BigTextStyle().bigText(getString(R.string.push_new_message_title) + " " + event.getName() + ":" + "\n"+message);
            } else {
                Bitmap eventCover = GlobalContents.getGlobalContents(this).getImageLoader().loadImageSync(event.getCover());
                bigStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(eventCover)
                        .bigLargeIcon(BitmapFactory.decodeResource(getResources(), iconRefID))
                        .setBigContentTitle(getString(R.string.push_new_message_title) + " " + event.getName() + ":")
                        .setSummaryText(message);
            }

            Notification n  = new NotificationCompat.Builder(this)
                    .setContentIntent(pIntentToApp)
                    .setContentTitle(getString(R.string.push_new_message_title))
                    .setContentText(event.getName())
                    .setStyle(bigStyle)
                    .setSmallIcon(iconRefID)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://"+ getApplicationContext().getPackageName() + "/" + R.raw.push_sound))
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);

        } catch (SQLException | NullPointerException e) {

        }

    }

    /**
     * Handles every URI not matched in sendNewMessageNotification. It posts a "changes"
     * notification with no cover image, under the same "NewMessage" ID as the news handlers.
     */
    private void uriGeneral(Bundle extra){
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        try {
            Dao<Event,Integer> eventDao = dh.getEventDao();

            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            String message =  extra.getString("message");
            int requestID = (int) System.currentTimeMillis();

            int refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID = R.mipmap.ic_launcher;

            // The intent has no extras or flags, so tapping starts ProfileEventActivity with the
            // default launch behavior.
            Intent intentToApp = new Intent(getApplicationContext(), ProfileEventActivity.class);
            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(),requestID,intentToApp,0);

            NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle().bigText(getString(R.string.push_changes_title) + " " + event.getName() + ":\n"+message);

            Notification n  = new NotificationCompat.Builder(this)
                    .setContentIntent(pIntentToApp)
                    .setContentTitle(getString(R.string.push_changes_title))
                    .setContentText(event.getName())
                    .setStyle(bigStyle)
                    .setSmallIcon(iconRefID)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://"+ getApplicationContext().getPackageName() + "/" + R.raw.push_sound))
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);

        } catch (SQLException | NullPointerException e) {

        }

    }

    /**
     * Fetches the event's people when a chat push names a sender not stored locally, stores them,
     * then reruns uriChatPerson with the original payload.
     */
    class LoadNetworking implements Delegate {
        private Event event;
        private Bundle extra;
        private Dao<Person, Integer> personDao;
        private DatabaseHelper dh;

        /**
         * Sends the request as soon as it is built. A null event or user throws a
         * NullPointerException out of the constructor, which uriChatPersonPreload catches.
         */
        public LoadNetworking(Event event, Person user, Bundle extra) {
            this.event = event;
            this.extra = extra;
            dh = ContentHelper.getDbHelper(getApplicationContext());
            try {
                personDao = dh.getPersonDao();
                event.getPeople(user.getTokenID(), new DefAPI(this));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            // Only an HTTP 200 reply is handled. No connection or any other status leaves the
            // database unchanged and shows no notification.
            if(hasInternet) {
                switch(response.getStatusLine().getStatusCode()){
                    case 200:
                        try {
                            JSONArray dataJson = result.getJSONArray("data");
                            int len = dataJson.length();

                            // Each person in "data" is saved with their tags and linked to the
                            // event. A person whose save fails is still linked to the event.
                            for (int i = 0; i < len; i++) {
                                Person person = new Person(dataJson.getJSONObject(i));
                                JSONArray tagsArray = dataJson.getJSONObject(i).getJSONArray("tags");
                                // Each tag is saved under this event's ID and bound to the person
                                // before the person row is written.
                                for(int j = 0; j < tagsArray.length(); j++){
                                    JSONObject tagJson = tagsArray.getJSONObject(j);
                                    Tag tag = new Tag(
                                                    tagJson.getInt("tagID"),
                                                    event.getEventID(),
                                                    tagJson.getString("name"),
                                                    tagJson.getString("color")
                                            );
                                    tag.saveToBD(getApplicationContext());
                                    person.bindTag(tag, getApplicationContext());
                                }

                                try {
                                    personDao.createOrUpdate(person);

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                person.bindEvent(event, getApplicationContext());
                            }
                            event.saveToBD(getApplicationContext());
                            // Runs only after every person was parsed. A JSONException skips it,
                            // so a malformed reply shows no notification. If the sender was not
                            // among the fetched people, uriChatPerson still finds no person and
                            // shows nothing.
                            uriChatPerson(extra);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }

        @Override
        public DefAPI getAPI() {
            // Returns null, so this delegate supplies no API object of its own. The request is
            // built in the constructor instead.
            return null;
        }

        @Override
        public Context getContext() {
            return getApplicationContext();
        }
    }

    /**
     * Downloads the signed-in user's conversations for the event and stores each one's last
     * message, so the chat screens have current data.
     */
    class LoadChat implements Delegate {
        private Person user;
        private Event event;
        private Dao<Person, Integer> personDao;
        private Dao<Chat, Integer> chatDao;
        private Dao<PersonChat, Integer> personChatDao;

        /**
         * DAOs are fetched before the request is sent. If fetching them throws, the DAOs stay null
         * and every entry in the reply then fails.
         */
        public LoadChat(Person user, Event event) {
            DatabaseHelper dh = ContentHelper.getDbHelper(getApplicationContext());
            this.user = user;
            this.event = event;

            try {
                personDao = dh.getPersonDao();
                chatDao = dh.getChatDao();
                personChatDao = dh.getPersonChatDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            Chat.find(user, event, new DefAPI(this));
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            if(hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        try {
                            JSONArray dataJson = result.getJSONArray("data");
                            // A JSONException stops the whole loop, but an SQLException skips only
                            // the current entry.
                            for(int i = 0; i < dataJson.length(); i++) {
                                JSONObject chatPersonJson = dataJson.getJSONObject(i);
                                JSONObject chatJson = chatPersonJson.getJSONObject("lastChat");

                                try {
                                    Person lead = personDao.queryForId(chatPersonJson.getInt("personID"));
                                    // Entries whose other person is not stored locally are skipped
                                    // and no chat is saved for them.
                                    if (lead != null) {
                                        Chat chat;
                                        // The sender goes into the first person slot. If the other
                                        // person sent the last message the order is (lead, user),
                                        // otherwise (user, lead). Only a "viewed" value of "1"
                                        // counts as read.
                                        if(chatJson.getInt("senderID") == lead.getMemberID()){
                                            chat = new Chat(
                                                    chatJson.getInt("chatID"),
                                                    lead,
                                                    user,
                                                    chatJson.getString("message"),
                                                    chatJson.getLong("date"),
                                                    chatJson.getString("viewed").equals("1")
                                            );
                                        } else {
                                            chat = new Chat(
                                                    chatJson.getInt("chatID"),
                                                    user,
                                                    lead,
                                                    chatJson.getString("message"),
                                                    chatJson.getLong("date"),
                                                    chatJson.getString("viewed").equals("1")
                                            );
                                        }

                                        chatDao.createOrUpdate(chat);
                                        // Links the stored chat to the other person and the event.
                                        PersonChat personChat = new PersonChat(lead, chat, event);
                                        personChatDao.createOrUpdate(personChat);
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return getApplicationContext();
        }
    }
}
