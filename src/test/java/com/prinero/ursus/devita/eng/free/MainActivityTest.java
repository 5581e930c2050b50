package com.prinero.ursus.devita.eng.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.prinero.ursus.devita.eng.free.activities.MainActivity;
import com.prinero.ursus.devita.eng.free.adapters.CursorPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each feature of the app, run from MainActivity as the launcher starts it, over the bundled database.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /** Idles the main looper, while background work runs, until {@code done} holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The loaded cursor of the shown pager, or null while there is none. */
    private static Cursor cursor(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        CursorPagerAdapter adapter = pager == null ? null : (CursorPagerAdapter) pager.getAdapter();
        return adapter == null ? null : adapter.getCursor();
    }

    /** Waits for the shown pager to hold a loaded cursor other than {@code old}. */
    static Cursor awaitCursor(Activity activity, Cursor old) throws InterruptedException {
        await(() -> cursor(activity) != null && cursor(activity) != old);
        return cursor(activity);
    }

    @Before
    public void start() throws InterruptedException {
        activity = Robolectric.setupActivity(MainActivity.class);
        awaitCursor(activity, null);
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.viewPager);
    }

    private Cursor cursor() {
        return cursor(activity);
    }

    /** The page that the pager shows: the child that stands at its scroll position. */
    private View shownPage() {
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page is shown");
    }

    private String shownText(int viewId) {
        return ((TextView) shownPage().findViewById(viewId)).getText().toString();
    }

    private int shownIcon() {
        return shadowOf(((ImageButton) shownPage().findViewById(R.id.like_button)).getDrawable()).getCreatedFromResId();
    }

    /** The cursor at the row that the current page stands for. */
    private Cursor shownRow() {
        Cursor cursor = cursor();
        cursor.moveToPosition(pager().getCurrentItem() % cursor.getCount());
        return cursor;
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    private static String sharedText(Cursor row) {
        return "\"" + column(row, QuoteContentProvider.COLUMN_MESSAGE) + "\"\n\n- "
                + column(row, QuoteContentProvider.COLUMN_AUTHOR);
    }

    private Cursor query(String selection) {
        return activity.getContentResolver().query(QuoteContentProvider.CONTENT_URI, null, selection, null, "id DESC");
    }

    private int favourite(String id) {
        Cursor cursor = query("id=" + id);
        cursor.moveToFirst();
        return cursor.getInt(cursor.getColumnIndex(QuoteContentProvider.COLUMN_FAVOURITE));
    }

    private void like(String id) {
        ContentValues values = new ContentValues();
        values.put(QuoteContentProvider.COLUMN_FAVOURITE, 1);
        activity.getContentResolver().update(QuoteContentProvider.CONTENT_URI, values, "id=" + id, null);
    }

    /** The action bar's title, or null while it is hidden. */
    private String title() {
        ActionBar actionBar = activity.getSupportActionBar();
        boolean shown = (actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
        return shown ? actionBar.getTitle().toString() : null;
    }

    /** Gives the view's scroll or slide the frames that it needs to end. */
    private static void finishScroll(View view) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    private boolean menuOpen() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        finishScroll(drawer);
        return drawer.isDrawerOpen(activity.findViewById(R.id.menu_frame));
    }

    private Cursor clickMenu(int position) throws InterruptedException {
        Cursor old = cursor();
        shadowOf((ListView) activity.findViewById(R.id.menuListView)).performItemClick(position);
        return awaitCursor(activity, old);
    }

    private EditText searchFor(String keyword) {
        EditText editText = (EditText) activity.findViewById(R.id.searchEditText);
        editText.setText(keyword);
        editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return editText;
    }

    private Cursor search(String keyword) throws InterruptedException {
        Cursor old = cursor();
        searchFor(keyword);
        return awaitCursor(activity, old);
    }

    private String noRowsText() {
        TextView noRows = (TextView) activity.findViewById(R.id.noRowsTextView);
        assertEquals(View.GONE, pager().getVisibility());
        assertEquals(View.VISIBLE, noRows.getVisibility());
        return noRows.getText().toString();
    }

    @Test
    public void startShowsAllQuotesAtTheMiddlePage() {
        assertEquals(query(null).getCount(), cursor().getCount());
        assertEquals(1000, pager().getAdapter().getCount());
        assertEquals(500, pager().getCurrentItem());
        assertNull(title());
        assertEquals(column(shownRow(), QuoteContentProvider.COLUMN_MESSAGE), shownText(R.id.message_textview));
    }

    @Test
    public void swipingShowsTheNextRow() {
        String before = shownText(R.id.message_textview);
        ViewPager pager = pager();
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        finishScroll(pager);

        assertEquals(501, pager.getCurrentItem());
        Cursor row = shownRow();
        assertEquals(501 % row.getCount(), row.getPosition());
        assertEquals(column(row, QuoteContentProvider.COLUMN_MESSAGE), shownText(R.id.message_textview));
        assertEquals(column(row, QuoteContentProvider.COLUMN_AUTHOR), shownText(R.id.author_textview));
        assertNotEquals(before, shownText(R.id.message_textview));
    }

    @Test
    public void likeButtonTogglesTheShownQuote() throws InterruptedException {
        String id = column(shownRow(), QuoteContentProvider.COLUMN_ID);
        assertEquals(R.drawable.icon_not_favourite, shownIcon());

        shownPage().findViewById(R.id.like_button).performClick();
        awaitCursor(activity, cursor());
        assertEquals(1, favourite(id));
        assertEquals(id, column(shownRow(), QuoteContentProvider.COLUMN_ID));
        assertEquals(R.drawable.icon_favourite, shownIcon());

        shownPage().findViewById(R.id.like_button).performClick();
        awaitCursor(activity, cursor());
        assertEquals(0, favourite(id));
        assertEquals(R.drawable.icon_not_favourite, shownIcon());
    }

    @Test
    public void sideMenuShowsFavouritesAndAll() throws InterruptedException {
        ListView menu = (ListView) activity.findViewById(R.id.menuListView);
        View header = menu.getAdapter().getView(0, null, menu);
        assertEquals(activity.getString(R.string.sidemenu_title),
                ((TextView) header.findViewById(R.id.headerTextView)).getText().toString());
        TextView entry = (TextView) menu.getAdapter().getView(2, null, menu).findViewById(R.id.itemTextView);
        assertEquals(activity.getString(R.string.sidemenu_favourite), entry.getText().toString());
        assertTrue(entry.getCompoundDrawables()[0] != null);
        assertFalse(menu.getAdapter().isEnabled(0));
        assertTrue(menu.getAdapter().isEnabled(2));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(menuOpen());
        assertEquals(0, clickMenu(2).getCount());
        assertFalse(menuOpen());
        assertEquals(activity.getString(R.string.textview_no_favourites), noRowsText());
        assertEquals(0, pager().getAdapter().getCount());

        like("4");
        assertEquals(1, clickMenu(2).getCount());
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals("4", column(shownRow(), QuoteContentProvider.COLUMN_ID));
        assertEquals(activity.getString(R.string.actionbar_title_favourite), title());

        assertEquals(query(null).getCount(), clickMenu(1).getCount());
        assertNull(title());
    }

    @Test
    public void searchShowsTheQuotesThatHoldTheKeyword() throws InterruptedException {
        Cursor found = search("Socrates");
        assertEquals(2, found.getCount());
        while (found.moveToNext()) {
            assertEquals("Socrates", column(found, QuoteContentProvider.COLUMN_AUTHOR));
        }
        assertEquals(activity.getString(R.string.actionbar_title_search), title());

        found = search("That's");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertTrue(column(found, QuoteContentProvider.COLUMN_MESSAGE).contains("That's"));

        assertEquals(0, search("xyzzy").getCount());
        assertEquals(activity.getString(R.string.textview_no_found), noRowsText());

        EditText editText = searchFor("So");
        assertEquals(activity.getString(R.string.toast_invalid_keyword), ShadowToast.getTextOfLatestToast());
        assertEquals("So", editText.getText().toString());
    }

    @Test
    public void shareSendsTheShownQuoteThroughAChooser() {
        String expected = sharedText(shownRow());

        shadowOf(activity).clickMenuItem(R.id.menu_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(expected, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Sends the Facebook action and waits for its toast; the stand-in logs each post. */
    private void postOnFacebook() throws InterruptedException {
        String expected = sharedText(shownRow());
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_share_fb);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_facebook_success), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("Facebook");
        assertTrue(posts.get(posts.size() - 1).msg.endsWith(expected));
    }

    @Test
    public void facebookSignsInKeepsTheSessionAndPosts() throws InterruptedException {
        postOnFacebook();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        String token = prefs.getString("access_token", null);
        assertTrue(token != null && prefs.getLong("access_expires", 0) > System.currentTimeMillis());

        activity.finish();
        start();
        postOnFacebook();
        assertEquals(2, ShadowLog.getLogsForTag("Facebook").size());
        assertEquals(token, activity.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));

        // The screen turns while the post is sent; its result still shows.
        List<Runnable> sends = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(sends::add);
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_share_fb);
        activity.recreate();
        sends.get(0).run();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_facebook_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bundledDatabaseIsCopiedShuffledAndReplacedOnAnotherVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(activity.getDatabasePath("devita_eng_free.db").exists());
        assertEquals(1, prefs.getInt("database_version", 0));

        // Asked for by id, the rows still come by poradie, then id; the asset's poradie are all 0.
        Cursor rows = query(null);
        int previousOrder = -1;
        int previousId = 0;
        boolean shuffled = false;
        while (rows.moveToNext()) {
            int order = rows.getInt(rows.getColumnIndex(QuoteContentProvider.COLUMN_ORDER));
            int id = rows.getInt(rows.getColumnIndex(QuoteContentProvider.COLUMN_ID));
            assertTrue(order > previousOrder || (order == previousOrder && id > previousId));
            shuffled |= order != 0;
            previousOrder = order;
            previousId = id;
        }
        assertTrue(shuffled);

        like("1");
        assertEquals(1, favourite("1"));
        prefs.edit().putInt("database_version", 2).commit();
        Robolectric.setupContentProvider(QuoteContentProvider.class, "com.prinero.ursus.devita.eng.free.provider");
        assertEquals(0, favourite("1"));
        assertEquals(1, prefs.getInt("database_version", 0));

        // A copy that fails partway stores no version, so the next start copies the asset again.
        like("1");
        prefs.edit().remove("database_version").commit();
        Robolectric.setupContentProvider(QuoteContentProvider.class, "com.prinero.ursus.devita.eng.free.provider");
        assertEquals(0, favourite("1"));
    }
}
