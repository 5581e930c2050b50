package com.prinero.ursus.devita.eng.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.prinero.ursus.devita.eng.free.activities.MainActivity;
import com.prinero.ursus.devita.eng.free.adapters.CursorPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Waits for the shown pager to hold a loaded cursor other than {@code old}. */
    static Cursor awaitCursor(Activity activity, Cursor old) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
            CursorPagerAdapter adapter = pager == null ? null : (CursorPagerAdapter) pager.getAdapter();
            if (adapter != null && adapter.getCursor() != null && adapter.getCursor() != old) {
                return adapter.getCursor();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the quotes did not load");
    }

    @Test
    public void startShowsAllQuotesAtTheMiddlePage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Cursor cursor = awaitCursor(activity, null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(12, cursor.getCount());
        assertEquals(500, pager.getCurrentItem());
    }
}
