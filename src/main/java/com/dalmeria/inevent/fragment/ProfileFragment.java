/*
 * Displays the authenticated user's profile read-only: the picture or initials, contact fields,
 * Facebook and LinkedIn link state, and interest tags as colored chips. Unlinked accounts get
 * click handlers. For Facebook, the handler logs in through SimpleFacebook, fetches the profile
 * and saves its ID with user.edit. On success, UpdateFacebook sends the session access token, then
 * stores the user and rebuilds this fragment. For LinkedIn, the handler starts
 * LinkLinkedInActivity for a result. The edit menu item switches to ProfileEditFragment, either
 * through EventActivity or by replacing R.id.container.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LinkLinkedInActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ProfileFragment extends Fragment {
    public static String TAG = "EventActivity$ProfileFragment";
    private ToolbarActivity mainActivity = null;
    private GlobalContents globalContents;
    private Person user = null;
    /**
     * Progress dialog for the Facebook link. It is set in onLogin and dismissed in both the
     * UpdateUser reply and the UpdateFacebook reply.
     */
    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @SuppressLint({"DefaultLocale", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (ToolbarActivity) getActivity();
        globalContents = GlobalContents.getGlobalContents(mainActivity);

        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        ImageView userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
        TextView userName = (TextView) rootView.findViewById(R.id.textName);
        TextView userEmail = (TextView) rootView.findViewById(R.id.textUserEmail);
        TextView userHeadline = (TextView) rootView.findViewById(R.id.textUserHeadline);
        TextView userPhone = (TextView) rootView.findViewById(R.id.textUserPhone);

        TextView facebookID = (TextView) rootView.findViewById(R.id.facebookID);
        TextView linkedInID = (TextView) rootView.findViewById(R.id.linkedInID);

        View facebookProfile = rootView.findViewById(R.id.facebookProfile);
        View linkedinProfile = rootView.findViewById(R.id.linkedinProfile);

        RowLayout layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
        View layoutInterests = rootView.findViewById(R.id.layoutInterests);

        // The Facebook flow below changes this same Person object in place and then stores it back
        // as the authenticated user.
        user = globalContents.getAuthenticatedUser();

        if (!user.getImage().equals("")) {
            globalContents.getImageLoader(user.getImage(), userPicture);
        } else {
            // Initials come from the first letter of the first and the last space-separated word.
            // "Maria da Silva" gives "MS", and a single word like "Ana" gives "AA", because
            // words[0] and words[len - 1] are the same word.
            String[] words = user.getName().split(" ");
            int len = words.length;
            String initials = words[0].substring(0, 1).toUpperCase() + words[len - 1].substring(0, 1).toUpperCase();
            userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity, initials, true));
        }

        userName.setText(user.getName());

        if (!user.getEmail().equals(""))
            userEmail.setText(user.getEmail());

        if (!user.getHeadline().equals(""))
            userHeadline.setText(user.getHeadline());

        if (!user.getTelephone().equals(""))
            userPhone.setText(user.getTelephone());

        // Both "0" and "" count as unlinked. A linked account only shows the profileLinked text
        // and gets no click handler.
        if (user.getFacebookID().equals("0") || user.getFacebookID().equals("")) {

            facebookProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Permission[] permissions = new Permission[]{Permission.EMAIL};

                    // The configuration, with the EMAIL permission, is rebuilt and set globally on
                    // every click, before getInstance reads it.
                    SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                            .setAppId(getString(R.string.fb_id))
                            .setNamespace("com.dalmeria.inevent")
                            .setPermissions(permissions)
                            .build();

                    SimpleFacebook.setConfiguration(configuration);

                    // The instance is kept on the activity, so UpdateFacebook can later read its
                    // session's access token.
                    mainActivity.mSimpleFacebook = SimpleFacebook.getInstance(mainActivity);

                    mainActivity.mSimpleFacebook.login(new OnLoginListener() {

                        @Override
                        public void onLogin() {

                            // The dialog is indeterminate and titled with an empty string. It
                            // stays up until the first server reply.
                            dialog = ProgressDialog.show(mainActivity, "", getString(R.string.progress_linking_facebook), true);

                            // The constructor only asks SimpleFacebook for the profile. The DefAPI
                            // is created and the facebookID edit is sent in onComplete, and the
                            // reply then comes to requestResults.
                            class UpdateUser implements Delegate {
                                private DefAPI api;

                                public UpdateUser() {
                                    OnProfileListener onProfileListener = new OnProfileListener() {
                                        @Override
                                        public void onComplete(Profile profile) {

                                            api = new DefAPI(UpdateUser.this);

                                            // The ID is set on the shared user before the request,
                                            // so UpdateFacebook later sees it when it builds the
                                            // picture URL.
                                            user.setFacebookID(profile.getId());

                                            String[] fields = {new String("facebookID")};
                                            try {

                                                user.edit(fields, api);
                                            } catch (NoSuchFieldException e) {
                                                e.printStackTrace();
                                            } catch (IllegalAccessException e) {
                                                e.printStackTrace();
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };

                                    mainActivity.mSimpleFacebook.getProfile(onProfileListener);
                                }

                                @Override
                                public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String operation) {

                                    dialog.dismiss();

                                    if (hasInternet) {
                                        // A 200 reply starts the second step, UpdateFacebook,
                                        // while 406 reports that the Facebook account is already
                                        // linked. Any other status, and no connection, give the
                                        // network-error toast.
                                        switch (response.getStatusLine().getStatusCode()) {
                                            case 200:
                                                new UpdateFacebook();
                                                break;

                                            case 406:
                                                ToastHelper.make(R.string.toastFacebookAlreadyLinked, mainActivity);
                                                break;

                                            default:
                                                ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                                break;
                                        }
                                    } else ToastHelper.make(R.string.toastNetworkError, mainActivity);
                                }

                                @Override
                                public void bitmapDelegate(Bitmap bm, int position, int id) {

                                }

                                @Override
                                public DefAPI getAPI() {
                                    return null;
                                }

                                @Override
                                public Context getContext() {
                                    return mainActivity;
                                }

                            }

                            new UpdateUser();

                        }

                        // A refused permission asks the user to accept permissions. Exceptions and
                        // failures both give the network-error toast, and onThinking is ignored.
                        @Override
                        public void onNotAcceptingPermissions(Permission.Type type) {
                            ToastHelper.make(R.string.toastAcceptPermissions, mainActivity);
                        }

                        @Override
                        public void onThinking() {

                        }

                        @Override
                        public void onException(Throwable throwable) {
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        }

                        @Override
                        public void onFail(String reason) {
                            ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        }
                    });
                }
            });
        } else
            facebookID.setText(R.string.profileLinked);

        // LinkedIn uses the same "0"/"" test. The activity is started for a result with request
        // code Codes.FOR_LINKEDIN_LINKAGE and fades in over no exit animation.
        if (user.getLinkedInID().equals("0") || user.getLinkedInID().equals("")) {
            linkedinProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, LinkLinkedInActivity.class);
                    startActivityForResult(intent, Codes.FOR_LINKEDIN_LINKAGE);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none);
                }
            });
        } else linkedInID.setText(R.string.profileLinked);

        // With no tags, the interests section is hidden. Otherwise each tag becomes a single-line,
        // end-ellipsized chip with white uppercase text.
        if (user.getTags().size() == 0) {
            layoutInterests.setVisibility(View.GONE);
        } else {
            for (Tag tag : user.getTags()) {
                NewTextView tagView = new NewTextView(getActivity(), 2, 10);

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                tagView.setHorizontallyScrolling(true);
                tagView.setPadding(8, 4, 8, 4);
                tagView.setEllipsize(TextUtils.TruncateAt.END);
                tagView.setSingleLine(true);
                tagView.setMaxLines(1);
                tagView.setTextColor(Color.parseColor("#ffffff"));
                tagView.setLayoutParams(layoutParams);
                tagView.setText(tag.getName().toUpperCase());
                tagView.setBackgroundResource(R.drawable.tag_text);
                // mutate() gives this chip its own copy of the drawable state, so setting its
                // color does not recolor the other chips built from the same resource.
                GradientDrawable drawable = (GradientDrawable) tagView.getBackground().mutate();
                // The tag color must be a string Color.parseColor accepts, such as "#ff0000";
                // anything else throws IllegalArgumentException.
                drawable.setColor(Color.parseColor(tag.getColor()));

                layoutTags.addView(tagView);
            }
        }

        mainActivity.getSupportActionBar().setTitle(R.string.Profile);

        return rootView;
    }

    // Inflate the menu; this adds items to the action bar if it is present.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // EventActivity performs the switch itself. Other ToolbarActivity hosts get a new
                // ProfileEditFragment, recorded as currentFragment so later code can find it.
                if (mainActivity instanceof EventActivity)
                    ((EventActivity) mainActivity).loadFragment(7, false);
                else {
                    mainActivity.currentFragment = new ProfileEditFragment();
                    mainActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, mainActivity.currentFragment)
                            .commit();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The second Facebook step sends the session token. On success, it stores the user and
     * replaces the shown profile with a fresh one.
     */
    class UpdateFacebook implements Delegate {
        private DefAPI api;

        public UpdateFacebook() {
            api = new DefAPI(this);
            // Depends on mSimpleFacebook having been set and logged in by the click handler above.
            user.updateFacebook(mainActivity.mSimpleFacebook.getSession().getAccessToken(), api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String operation) {

            // The dialog was already dismissed by the UpdateUser reply that created this object.
            dialog.dismiss();

            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:

                        // Once an ID is set, the picture is pointed at the Graph API picture URL
                        // for that ID, sized 300 by 300.
                        if (!user.getFacebookID().equals("0"))
                            user.setImage("http://graph.facebook.com/" + user.getFacebookID() + "/picture?width=300&height=300");

                        // The fbcdn rewrite acts on whatever URL the image holds after the
                        // previous step, swapping two path fragments for others.
                        if (user.getImage().contains("https://fbcdn")) {
                            user.setImage(user.getImage().replace("/c13.0.50.50", "/c30.0.120.120"));
                            user.setImage(user.getImage().replace("_t.jpg", "_a.jpg"));
                        }

                        // The user is stored and republished before the rebuild, because the new
                        // ProfileFragment reads the authenticated user from GlobalContents in
                        // onCreateView.
                        user.saveToBD(mainActivity);
                        GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(user);

                        // The old fragment is removed and a new one is added in two separate
                        // transactions, so the whole view is built again from the updated user.
                        mainActivity.getSupportFragmentManager()
                                .beginTransaction()
                                .remove(mainActivity.currentFragment)
                                .commit();

                        mainActivity.currentFragment = new ProfileFragment();

                        mainActivity.getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.container, mainActivity.currentFragment)
                                .commit();

                        ToastHelper.make(R.string.toastAccountLinked, mainActivity);

                        break;


                    // Every status other than 200 gets the network-error toast. Unlike the
                    // UpdateUser reply, 406 has no message of its own here.
                    default:
                        ToastHelper.make(R.string.toastNetworkError, mainActivity);
                        break;
                }
            } else ToastHelper.make(R.string.toastNetworkError, mainActivity);
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }

        @Override
        public DefAPI getAPI() {
            return api;
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }
}
