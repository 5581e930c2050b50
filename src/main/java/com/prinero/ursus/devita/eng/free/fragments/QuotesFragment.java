/*
 * Shows quote rows from QuoteContentProvider in a ViewPager, loaded by a CursorLoader whose
 * selection depends on the constructor's mode: all rows, favourite rows, or rows whose author or
 * text contains a keyword. onActivityCreated starts the loader and attaches a CursorPagerAdapter
 * with no cursor, and onLoadFinished swaps in the result and positions the pager. The current page
 * can be toggled as favourite through the adapter's like callback, shared as plain text, or posted
 * to the Facebook feed. The Facebook token and expiry are kept in the activity's private
 * preferences.
 */
package com.prinero.ursus.devita.eng.free.fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.prinero.ursus.devita.eng.free.QuoteContentProvider;
import com.prinero.ursus.devita.eng.free.R;
import com.prinero.ursus.devita.eng.free.adapters.CursorPagerAdapter;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class QuotesFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, CursorPagerAdapter.OnLikeButtonClickListener {

    /**
     * Holds FLAG_ALL, FLAG_FAVOURITES or FLAG_SEARCH. It chooses the loader selection, the action
     * bar title and the empty-result message.
     */
    private int mode;
    /**
     * Read only in FLAG_SEARCH mode to build the LIKE selection.
     */
    private String keyword;

    public final static String MODE_KEY = "mode";
    public final static int FLAG_ALL = 1;
    public final static int FLAG_FAVOURITES = 2;
    public final static int FLAG_SEARCH = 3;

    private final static int LOADER_ID = 2;
    private final static int INDEX_NOT_SET = -1;

    private ViewPager pager;
    private CursorPagerAdapter adapter;
    /**
     * Pager position to show after a load. It stays INDEX_NOT_SET until the first load unless it
     * was restored from saved state.
     */
    private int currentIndex;
    private LoaderManager loaderManager;
    private Context context;
    private TextView noRowsTextView;
    private Animation animation;

    private String[] permissions;
    /**
     * Set when a Facebook post is requested without a valid session, so the login listener posts
     * once authorization completes.
     */
    private boolean postStatusUpdatePending = false;
    private SharedPreferences prefs;
    private Facebook fb;

    /**
     * Defaults to showing all quotes.
     */
    public QuotesFragment() {
        this(FLAG_ALL);
    }

    public QuotesFragment(int mode) {
        this.mode = mode;
    }

    public QuotesFragment(int mode, String keyword) {
        this(mode);
        this.keyword = keyword;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // Restores the page that onSaveInstanceState stored under the same key.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("index");
        } else {
            currentIndex = INDEX_NOT_SET;
        }

        setHasOptionsMenu(true);

        animation = AnimationUtils.loadAnimation(context, R.anim.fadein);
        permissions = new String[]{
                "publish_actions"
        };
        // Created here so that onActivityCreated can apply the stored token before any share
        // request is made.
        fb = new Facebook(getString(R.string.app_id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quotes, container, false);

        pager = (ViewPager) view.findViewById(R.id.viewPager);
        noRowsTextView = (TextView) view.findViewById(R.id.noRowsTextView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loaderManager = getLoaderManager();

        //Facebook keys
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        String access_token = prefs.getString("access_token", null);
        long access_expires = prefs.getLong("access_expires", 0);

        if (access_token != null) {
            fb.setAccessToken(access_token);
        }

        // Zero is the default returned when nothing was stored, so it counts as no saved expiry.
        if (access_expires != 0) {
            fb.setAccessExpires(access_expires);
        }

        //ActionBar Stuff
        final ActionBar actionBar = ((SherlockFragmentActivity) getActivity())
                .getSupportActionBar();

        if (mode == FLAG_ALL) {
            actionBar.setDisplayShowTitleEnabled(false);
            loaderManager.initLoader(LOADER_ID, null, this);
        } else if (mode == FLAG_FAVOURITES) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(context.getString(R.string.actionbar_title_favourite));

            Bundle args = new Bundle();
            // The selection travels in the args bundle under "selection", which onCreateLoader
            // reads back.
            args.putString("selection", "oblubene=1");

            loaderManager.initLoader(LOADER_ID, args, this);
        } else if (mode == FLAG_SEARCH) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(context.getString(R.string.actionbar_title_search));

            // Double single quotes so the keyword stays inside the SQL string literal
            String escapedKeyword = keyword != null ? keyword.replace("'", "''") : null;

            Bundle args = new Bundle();
            // Matches rows whose autor or vyrok column contains the keyword anywhere. For the
            // keyword it's, the clause is autor LIKE '%it''s%' OR vyrok LIKE '%it''s%'.
            args.putString(
                    "selection",
                    "autor LIKE " + "'%" + escapedKeyword + "%'"
                    + " OR "
                    + "vyrok LIKE " + "'%" + escapedKeyword + "%'");

            loaderManager.initLoader(LOADER_ID, args, this);
        }

        // Starts with no cursor; onLoadFinished supplies one through swapCursor.
        adapter = new CursorPagerAdapter(context, null, this);
        pager.setAdapter(adapter);
    }

    private String assembleQuoteForShare() {
        String quote = null;
        Cursor cursor = adapter.getCursor();

        // An empty result returns null, which both share paths treat as nothing to share.
        if (cursor.getCount() > 0) {
            // Pager positions are reduced modulo the row count, so with 5 rows, position 12 reads
            // row 2.
            cursor.moveToPosition(pager.getCurrentItem() % cursor.getCount());

            String author = cursor.getString(cursor.getColumnIndex(QuoteContentProvider.COLUMN_AUTHOR));
            String text = cursor.getString(cursor.getColumnIndex(QuoteContentProvider.COLUMN_MESSAGE));

            // The quote is built as the text in double quotes, then a blank line, then a dash and
            // the author.
            quote = "\"" + text + "\"" + "\n\n" + "- " + author;
        }

        return quote;
    }

    public void shareOnOthers() {
        String quote = assembleQuoteForShare();
        if (quote != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, quote);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.dialog_share)));
        }
    }

    //------------------------------------------------------------------
    //FACEBOOK
    //------------------------------------------------------------------
    private void shareOnFacebook() {
        // Without a session, the post is deferred until the login listener completes.
        if (!fb.isSessionValid()) {
            postStatusUpdatePending = true;
            login();
        } else {
            assembleAndPostTask();
        }
    }

    private void login() {
        // On completion, the new token and expiry are saved so later instances restore the session
        // in onActivityCreated. The pending flag is cleared before posting, so one request
        // produces one post.
        fb.authorize(getActivity(), permissions, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("access_token", fb.getAccessToken());
                editor.putLong("access_expires", fb.getAccessExpires());
                editor.commit();

                if (postStatusUpdatePending) {
                    postStatusUpdatePending = false;
                    assembleAndPostTask();
                }
            }

            @Override
            public void onFacebookError(FacebookError e) {
            }

            @Override
            public void onError(DialogError e) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void assembleAndPostTask() {
        String quote = assembleQuoteForShare();
        if (quote != null) {
            // The network request runs off the main thread inside the task.
            new PostStatusUpdateTask().execute(quote);
        }
    }

    protected void postStatusUpdate(String message) throws FileNotFoundException,
            MalformedURLException, IOException {
        // Without a valid session, this returns without sending anything.
        if (fb.isSessionValid()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            // Posts the message to the user's feed and returns the response body as a string.
            String response = fb.request("me/feed", bundle, "POST");
            // The Graph service answers a refused post with an error object instead of an id.
            if (response.contains("\"error\"")) {
                throw new IOException(response);
            }
        }
    }

    private class PostStatusUpdateTask extends AsyncTask<String, Void, Void> {

        private ProgressDialog dialog;
        /**
         * Holds any failure from doInBackground so that onPostExecute, on the main thread, can
         * choose which toast to show.
         */
        private Exception e = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.dialog_posting_facebook));
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Only the first argument is posted.
                postStatusUpdate(params[0]);
            } catch (Exception e) {
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A fragment that is no longer added has lost its activity, and the dialog its window.
            if (isAdded() && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (e != null) {
                Toast.makeText(
                        context,
                        context.getString(R.string.toast_facebook_error),
                        Toast.LENGTH_LONG).show();
                Log.e("MainActivity", e.getMessage(), e);
            } else {
                Toast.makeText(
                        context,
                        context.getString(R.string.toast_facebook_success),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs after every load. On a first load the pager starts at the middle of the adapter's
     * count, for example page 5 of 10, and fades in. Otherwise it returns to the restored or last
     * liked page without smooth scrolling.
     */
    private void setPagerIndex() {
        if (currentIndex == INDEX_NOT_SET) {
            currentIndex = adapter.getCount() / 2;
            pager.startAnimation(animation);
        }
        pager.setCurrentItem(currentIndex, false);
    }

    @Override
    public void onLikeButtonClick(ImageButton likeButton) {
        // Saved so that setPagerIndex keeps this page if the update leads to a reload.
        currentIndex = pager.getCurrentItem();

        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(currentIndex % cursor.getCount());

        String id = cursor.getString(cursor
                .getColumnIndex(QuoteContentProvider.COLUMN_ID));
        int isMarkedAsFavorite = cursor.getInt(cursor
                .getColumnIndex(QuoteContentProvider.COLUMN_FAVOURITE));

        ContentValues values = new ContentValues();
        // A stored 1 becomes 0, and any other value becomes 1.
        values.put(QuoteContentProvider.COLUMN_FAVOURITE, isMarkedAsFavorite == 1 ? 0
                : 1);

        // Updates only the row whose id matches the current page's id.
        context.getContentResolver().update(QuoteContentProvider.CONTENT_URI,
                values, "id=" + id, null);
    }

    /**
     * Hands an activity result to Facebook authorization in the same way onActivityResult does,
     * for callers that receive the result themselves.
     */
    public void myCallBack(int requestCode, int resultCode, Intent data) {
        fb.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_share:
                shareOnOthers();
                break;
            case R.id.menu_share_fb:
                shareOnFacebook();
                break;
            default:
                // Unknown items return false so that other handlers can take them.
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putInt("index", pager.getCurrentItem());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fb.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null selection loads every row, as in FLAG_ALL mode, where no args are passed.
        String selection = null;

        if (args != null) {
            selection = args.getString("selection");
        }

        // Rows are sorted by poradie, then by id.
        return new CursorLoader(context, QuoteContentProvider.CONTENT_URI,
                                null, selection, null,
                                "poradie,id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty result hides the pager and shows a mode-specific message. The cursor is still
        // swapped in and the index set below.
        if (cursor.getCount() == 0) {
            pager.setVisibility(View.GONE);
            noRowsTextView.setVisibility(View.VISIBLE);

            if (mode == FLAG_ALL) {
                noRowsTextView.setText(context.getString(R.string.textview_misc_error));
            } else if (mode == FLAG_FAVOURITES) {
                noRowsTextView.setText(context.getString(R.string.textview_no_favourites));
            } else if (mode == FLAG_SEARCH) {
                noRowsTextView.setText(context.getString(R.string.textview_no_found));
            }
        }

        adapter.swapCursor(cursor);
        setPagerIndex();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor that the loader is releasing.
        adapter.swapCursor(null);
    }
}
