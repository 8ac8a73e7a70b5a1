/*
 * Runs Facebook actions on one feed item through the Facebook Android SDK: like, comment, feed
 * share, native or web share dialogs, email or chooser sharing, and photo upload to a page. Each
 * publishing action follows the same path. It takes the active session. If that session is not
 * open, it starts a login whose result returns through sessionStatusCallback and reruns the
 * action. If the session is open but lacks publish permissions, it sets a pending flag and
 * requests them, and FB_session_callback reruns the action on a token update. Otherwise it asks
 * for text with getComment and sends an asynchronous Graph request whose callback reports the
 * outcome, hides progress and logs an app event.
 */
package com.dorriren.fbapptemplate.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.activities.MainActivity;
import com.dorriren.fbapptemplate.model.FeedItem;
import com.dorriren.fbapptemplate.util.DialogHelper;
import com.dorriren.fbapptemplate.util.ShareHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FBSocialActions {
    /**
     * One-shot listener held in _loginListener; sessionStatusCallback calls exactly one of its
     * methods and then clears it.
     */
    public interface FBLoginListener {
        void onLoginSuccess();
        void onLoginFail();
    }
    
    /**
     * Called by the request callback after the upload request finishes, on error as well as on
     * success.
     */
    public static interface PhotoUploadCallback {
        public void onPhotoUploaded();
    }
    
    /**
     * Receives the dialog text: the typed text (possibly empty) on Ok, or null on Cancel.
     */
    private interface CommentCallback {
        public void commentRecived(String comment);
    }

    /**
     * Both permissions must already be granted, as checked by isSubsetOf, before any Graph publish
     * request is sent; if either is missing, publish permissions are requested first.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");

    private FeedItem _item;
    private MainActivity _activity;
    private FBAppTemplateApplication _app;
    private FBLoginListener _loginListener;
    private Session _session;
    private AppEventsLogger _fbLogger;
    /**
     * Event names passed to AppEventsLogger.logEvent when the matching request completes, whatever
     * its outcome.
     */
    private static String LOG_FB_LIKE = "Like";
    private static String LOG_FB_COMMENT = "Comment";
    private static String LOG_FB_SHARE = "Share";
    private static String LOG_FB_PHOTO_UPLOAD = "Photo upload";

    /**
     * Set just before a publish permission request, so the action can be replayed once the token
     * updates. FB_session_callback checks these flags in the order share, like, comment, photo and
     * handles only the first one set.
     */
    private boolean _pendingShareReauthorization = false;
    private PhotoUploadCallback _photoUploadCallback;
    /**
     * Kept in fields so that FB_session_callback can replay postPhoto with the same arguments
     * after reauthorization.
     */
    private Uri _photoUploadUri;
    private boolean _pendingPhotoUploadReauthorization = false;
    private boolean _pendingLikeReauthorization = false;
    private boolean _pendingCommentReauthorization = false;

    /**
     * Added to the session only when publish permissions are requested, and removed in the request
     * callback. Each flag is cleared before its action reruns, so the action is replayed once per
     * token update instead of on every later update.
     */
    private Session.StatusCallback FB_session_callback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
            if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                if (_pendingShareReauthorization) {
                    _pendingShareReauthorization = false;
                    share();
                } else if (_pendingLikeReauthorization) {
                    _pendingLikeReauthorization = false;
                    like();
                } else if (_pendingCommentReauthorization) {
                    _pendingCommentReauthorization = false;
                    comment();
                } else if (_pendingPhotoUploadReauthorization) {
                    _pendingPhotoUploadReauthorization = false;
                    postPhoto(_photoUploadUri, _photoUploadCallback);
                }
            }
        }
    };

    /**
     * Binds the actions to one activity and one item. The callback passed to the activity is how
     * login results reach sessionStatusCallback.
     */
    public FBSocialActions(final MainActivity act, final FeedItem item) {
        super();
        _item = item;
        _activity = act;
        // The application object must be an FBAppTemplateApplication, or this cast throws
        // ClassCastException.
        _app = (FBAppTemplateApplication) _activity.getApplication();
        _fbLogger = AppEventsLogger.newLogger(_activity);
        
        _activity.setFBSessionStatusCallback(new Session.StatusCallback() {
            @Override
            public void call(final Session session, final SessionState state, final Exception exception) {
                sessionStatusCallback(session, state, exception);
            }
        });
    }
    
    private boolean isFBAppInstalled() {
        return isFBAppInstalled(_activity);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which leaves the
     * result false.
     */
    public static boolean isFBAppInstalled(Context context) {
        boolean appExists = false;
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            appExists = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appExists;
    }

    /**
     * Progress is shown first. Every branch hides it again, except the branch that sends the
     * request, where the request callback hides it on completion.
     */
    public void like() {
        _activity.setProgressVisible(true);
        // The session is cached on first use and reused by later calls; checkFBSession tests the
        // active session, not this cached field.
        if (_session == null) {
            _session = Session.getActiveSession();
        }
        if (checkFBSession()) {
            List<String> permissions = _session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                _pendingLikeReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_activity, PERMISSIONS);
                _session.addCallback(FB_session_callback);
                _session.requestNewPublishPermissions(newPermissionsRequest);
                _activity.setProgressVisible(false);
            } else {
                // For example, an item id of "123_456" gives the Graph path "123_456/likes"; the
                // POST carries no parameters.
                String graphPath = String.format("%s/likes", _item._id);

                Request request = new Request(
                    _session,
                    graphPath,
                    null,
                    HttpMethod.POST,
                    getRequestCallBack(R.string.LIKE_SUCCESS, LOG_FB_LIKE)
                );

                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        } else {
            // Progress is hidden right after the login starts; if the login succeeds, the listener
            // calls like again, which then goes through the permission check.
            showFacebookLogIn(PERMISSIONS, new FBLoginListener() {
                @Override
                public void onLoginSuccess() {
                    like();
                }
                @Override
                public void onLoginFail() {
                    _activity.setProgressVisible(false);
                }
            });
            _activity.setProgressVisible(false);
        }
    }

    /**
     * Same session, permission and login steps as like, but the request is sent only after a
     * non-empty comment is entered.
     */
    public void comment() {
        _activity.setProgressVisible(true);
        if (_session == null) {
            _session = Session.getActiveSession();
        }
        if (checkFBSession()) {
            List<String> permissions = _session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                _pendingCommentReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_activity, PERMISSIONS);
                _session.addCallback(FB_session_callback);
                _session.requestNewPublishPermissions(newPermissionsRequest);
                _activity.setProgressVisible(false);
            } else {
                getComment(R.string.WRITE_YOUR_COMMENT, new CommentCallback() {
                    @Override
                    public void commentRecived(String comment) {
                        // TextUtils.isEmpty is true for both null (Cancel) and "" (Ok with no
                        // text), so either case stops without posting.
                        if (TextUtils.isEmpty(comment)) {
                            _activity.setProgressVisible(false);
                        } else {
                            Bundle postParams = new Bundle();
                            postParams.putString("message", comment);

                            String graphPath = String.format("%s/comments", _item._id);

                            Request request = new Request(
                                _session,
                                graphPath,
                                postParams,
                                HttpMethod.POST,
                                getRequestCallBack(R.string.COMMENT_SUCCESS, LOG_FB_COMMENT)
                            );

                            RequestAsyncTask task = new RequestAsyncTask(request);
                            task.execute();
                        }
                    }
                });
            }
        } else {
            showFacebookLogIn(PERMISSIONS, new FBLoginListener() {
                @Override
                public void onLoginSuccess() {
                    comment();
                }
                @Override
                public void onLoginFail() {
                    _activity.setProgressVisible(false);
                }
            });
            _activity.setProgressVisible(false);
        }
    }

    /**
     * When the Facebook app is installed, sharing goes through its native dialog, and no session,
     * permission or progress handling takes place. Otherwise the item is posted to the user's feed
     * via "me/feed".
     */
    public void share() {
        if (isFBAppInstalled()) {
            shareWithFBApp();
        } else {
            _activity.setProgressVisible(true);
            if (_session == null) {
                _session = Session.getActiveSession();
            }

            if (checkFBSession()) {
                List<String> permissions = _session.getPermissions();
                if (!isSubsetOf(PERMISSIONS, permissions)) {
                    _pendingShareReauthorization = true;
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_activity, PERMISSIONS);
                    _session.addCallback(FB_session_callback);
                    _session.requestNewPublishPermissions(newPermissionsRequest);
                    _activity.setProgressVisible(false);
                } else {
                    getComment(R.string.WRITE_SOMETHING, new CommentCallback() {
                        @Override
                        public void commentRecived(String comment) {
                            // Only Cancel (null) stops the share here; Ok with empty text still
                            // posts, with an empty message.
                            if (comment == null) {
                                _activity.setProgressVisible(false);
                            } else {
                                Bundle postParams = new Bundle();
                                // The post uses the app name as its title, the item message as
                                // both caption and description, the typed text as its message, and
                                // the item link.
                                postParams.putString("name", _activity.getString(R.string.app_name));
                                postParams.putString("caption", _item._message);
                                postParams.putString("description", _item._message);
                                postParams.putString("message", comment);
                                postParams.putString("link", _item._itemLink);

                                Request request = new Request(
                                    _session,
                                    "me/feed",
                                    postParams,
                                    HttpMethod.POST,
                                    getRequestCallBack(R.string.SHARE_SUCCESS, LOG_FB_SHARE)
                                );

                                RequestAsyncTask task = new RequestAsyncTask(request);
                                task.execute();
                            }
                        }
                    });
                }
            } else {
                showFacebookLogIn(PERMISSIONS, new FBLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        share();
                    }
                    @Override
                    public void onLoginFail() {
                        _activity.setProgressVisible(false);
                    }
                });
                _activity.setProgressVisible(false);
            }
        }
    }
    
    /**
     * Opens the feed web dialog with only the app name and item link. The active session is used
     * directly, and progress is hidden on any completion, including cancel or error.
     */
    public void share2() {
        _activity.setProgressVisible(true);
        Bundle postParams = new Bundle();
        postParams.putString("name", _activity.getString(R.string.app_name));
        postParams.putString("link", _item._itemLink);

        WebDialog.FeedDialogBuilder feedDialog = new WebDialog.FeedDialogBuilder(
            _activity,
            Session.getActiveSession(),
            postParams
        );

        feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(final Bundle values, final FacebookException exception) {
                _activity.setProgressVisible(false);
            }
        });

        feedDialog.build().show();
    }
    
    /**
     * Native share dialog with only the item link set; no result is handled here.
     */
    private void shareWithFBApp() {
        FacebookDialog dialog =
            (new FacebookDialog.ShareDialogBuilder(_activity))
                .setLink(_item._itemLink)
                .build();
        dialog.present();
    }
    
    /**
     * Sends a plain-text ACTION_SEND intent with an empty subject and the body from getEmalBody.
     * Any exception, such as no activity handling the intent, ends in a short toast.
     */
    public void share4() {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, getEmalBody(_item));
            emailIntent.putExtra("_item", _item);
            _activity.startActivity(emailIntent);

        } catch (Exception e) {
            Toast.makeText(_activity, "Application not found", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Builds a chooser-style share with an empty subject and the email body; if the Facebook
     * target is picked, share is called.
     */
    public void share5() {
        ShareHelper shareHelper = new ShareHelper(
            _activity,
            "",
            getEmalBody(_item),
            new ShareHelper.FBIntentListener() {
                @Override
                public void onFBShareSelected() {
                    share();
                }
            }
        );
        shareHelper.share();
    }
    
    protected String getEmalBody(final FeedItem item) {
        final StringBuilder sb = new StringBuilder();
        sb.append("\n");

        if (item._type.equals("photo")) {
            sb.append(item._itemLink);
        } else {
            sb.append("http://www.facebook.com/").append(item._id);
        }

        return sb.toString();
    }

    /**
     * The URI and callback are stored before any check, so a replay after reauthorization uses
     * them. The photo goes to the page id supplied by the application, with the entered text as
     * its caption; an empty caption or Cancel stops the upload.
     */
    public void postPhoto(final Uri photoUri, final PhotoUploadCallback photoCallback) {
        _activity.setProgressVisible(true);
        _photoUploadUri = photoUri;
        _photoUploadCallback = photoCallback;
        if (_session == null) {
            _session = Session.getActiveSession();
        }
        if (checkFBSession()) {
            List<String> permissions = _session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                _pendingPhotoUploadReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_activity, PERMISSIONS);
                _session.addCallback(FB_session_callback);
                _session.requestNewPublishPermissions(newPermissionsRequest);
                _activity.setProgressVisible(false);
            } else {
                getComment(R.string.WRITE_YOUR_COMMENT, new CommentCallback() {
                    @Override
                    public void commentRecived(String comment) {
                        if (TextUtils.isEmpty(comment)) {
                            _activity.setProgressVisible(false);
                        } else {
                            try {
                                // Only the URI's path is used, as a filesystem path. If no file
                                // exists there, getUploadPhotoRequestToPage throws
                                // FileNotFoundException, which is handled below.
                                String photoUriString = photoUri.getPath();
                                File file = new File(photoUriString);
                                Request request = getUploadPhotoRequestToPage(
                                    _app.getFBPageID(),
                                    _session,
                                    comment,
                                    file,
                                    getRequestCallBack(R.string.PHOTO_UPLOAD_SUCCESS, photoCallback, LOG_FB_PHOTO_UPLOAD)
                                );
                                RequestAsyncTask task = new RequestAsyncTask(request);
                                task.execute();
                            } catch (FileNotFoundException e) {
                                Toast.makeText(_activity, "Can not find photo for upload.", Toast.LENGTH_SHORT).show();
                                _activity.setProgressVisible(false);
                            }
                        }
                    }
                });
            }
        } else {
            showFacebookLogIn(PERMISSIONS, new FBLoginListener() {
                @Override
                public void onLoginSuccess() {
                    postPhoto(photoUri, photoCallback);
                }
                @Override
                public void onLoginFail() {
                    _activity.setProgressVisible(false);
                }
            });
            _activity.setProgressVisible(false);
        }
    }

    /**
     * Returns true when every element of subset is in superset, checked one element at a time; an
     * empty subset gives true.
     */
    private boolean isSubsetOf(final Collection<String> subset, final Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the dialog and returns at once; the callback runs later, on a button press. On Ok the
     * text is passed, with a guard mapping null to "". On Cancel, null is passed.
     */
    private void getComment(final int titleResId, final CommentCallback callback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(_activity);

        alert.setTitle(titleResId);

        final EditText input = new EditText(_activity);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                String value = input.getText().toString();
                if (value == null) {
                    value = "";
                }
                callback.commentRecived(value);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                callback.commentRecived(null);
            }
        });

        alert.show();
    }

    /**
     * Builds, but does not run, a POST to "<page id>/photos". For example, page "987" gives
     * "987/photos". The file is opened read-only and sent as the "picture" parameter, with the
     * caption as "message". If the file cannot be opened, FileNotFoundException propagates before
     * any request exists.
     */
    public static Request getUploadPhotoRequestToPage(
        final String FB_PAGE_ID,
        final Session session,
        final String message,
        final File file,
        final Request.Callback callback
    )
        throws FileNotFoundException
    {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        Bundle parameters = new Bundle(2);
        parameters.putParcelable("picture", descriptor);
        parameters.putString("message", message);

        return new Request(session, FB_PAGE_ID + "/photos", parameters, HttpMethod.POST, callback);
    }
    
    /**
     * Overload for requests without a photo callback.
     */
    private Request.Callback getRequestCallBack(final int successStringId, final String eventName) {
        return getRequestCallBack(successStringId, null, eventName);
    }
        
    /**
     * Builds the completion handler shared by all Graph requests here. It shows success or error
     * feedback, then always removes the session callback, hides progress, notifies the photo
     * callback if one was given, and logs the event.
     */
    private Request.Callback getRequestCallBack(
        final int successStringId,
        final PhotoUploadCallback photoCallback,
        final String eventName
    ) {
        return new Request.Callback() {
            @Override
            public void onCompleted(final Response response) {
                FacebookRequestError error = response.getError();

                if (error != null) {
                    // Only this exact error text is treated as a missing page posting right. It
                    // shows an info dialog and calls setCanPost(false). Any other error gets a
                    // short toast.
                    if (error.getErrorMessage().equals("(#200) Subject does not have permission to post photos on this page")) {
                        String message = _app.getApplicationNameForMail() + " " + _activity.getString(R.string.cannot_post_message);
                        DialogHelper.showInfoMessage(_activity, "", message);
                        _app.setCanPost(false);
                    } else {
                        String errorMessage = "Error occured";
                        // If reading the error message throws, the generic text assigned above is
                        // shown instead.
                        try {
                            errorMessage = "Error occured: " + error.getErrorMessage();
                        } catch (Exception e) {
                        }

                        Toast.makeText(
                            _activity.getApplicationContext(),
                            errorMessage,
                            Toast.LENGTH_SHORT
                        ).show();
                    }
                } else {
                    Toast.makeText(
                        _activity.getApplicationContext(),
                        _activity.getString(successStringId),
                        Toast.LENGTH_LONG
                    ).show();
                }
                // These steps run after both success and error, so the event is logged even when
                // the request failed.
                _session.removeCallback(FB_session_callback);
                _activity.setProgressVisible(false);
                if (photoCallback != null) {
                    photoCallback.onPhotoUploaded();
                }
                
                _fbLogger.logEvent(eventName);
            }
        };
    }
    /**
     * Stores the listener before the login starts, so sessionStatusCallback can find it. The login
     * is started by a programmatic click on a LoginButton that is never added to a layout.
     */
    private void showFacebookLogIn(final List<String> publishPermissions, final FBLoginListener loginListener) {
        this._loginListener = loginListener;

        // Login result arrives through sessionStatusCallback
        LoginButton authButton = new LoginButton(_activity);
        authButton.performClick();
    }
    
    /**
     * Any opened state, including a token update, stores the session and fires onLoginSuccess
     * once. A non-open state fires onLoginFail only when an exception is present; without one, the
     * listener stays pending.
     */
    protected void sessionStatusCallback(final Session session, final SessionState state, final Exception exception) {
        if (state.isOpened()) {
            _session = session;
            if (_loginListener != null) {
                _loginListener.onLoginSuccess();
                _loginListener = null;
            }
        } else if (exception != null) {
            if (_loginListener != null) {
                _loginListener.onLoginFail();
                _loginListener = null;
            }
        }
    }
    
    /**
     * True only when an active session exists and is open; it does not look at _session.
     */
    private boolean checkFBSession() {
        Session session = Session.getActiveSession();

        return session != null && session.isOpened();
    }
}
