/*
 * Pages through the rows of a quote cursor, inflating one pager_item layout per page with the
 * message, the author and a like button whose icon shows the favourite flag. With two or more rows
 * it reports 1000 pages and maps each position onto a row by modulo, so swiping wraps around the
 * cursor again and again. Clicks on the like button go to the fragment passed to the constructor.
 * swapCursor replaces the data, and because getItemPosition returns POSITION_NONE, every page is
 * rebuilt.
 */
package com.prinero.ursus.devita.eng.free.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinero.ursus.devita.eng.free.QuoteContentProvider;
import com.prinero.ursus.devita.eng.free.R;

public class CursorPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private Cursor cursor;
    private OnLikeButtonClickListener listener;

    public CursorPagerAdapter(final Context context, final Cursor cursor, final Fragment fragment) {
        super();
        // The fragment must implement OnLikeButtonClickListener, or this cast throws
        // ClassCastException.
        listener = (OnLikeButtonClickListener) fragment;
        this.cursor = cursor;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void swapCursor(final Cursor newCursor) {
        this.cursor = newCursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public void destroyItem(final View container, final int position, final Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        final int cursorCount;
        // A single row gives one page, so the pager cannot swipe. Any larger count is reported as
        // 1000; for example, 101 rows give 1000 pages, so each row repeats about ten times.
        if (cursor == null || cursor.getCount() == 0)
            cursorCount = 0;
        else
            cursorCount = cursor.getCount() == 1 ? 1 : 1000;
        return cursorCount;
    }

    @Override
    public int getItemPosition(final Object object) {
        // Makes the pager destroy and recreate every page after notifyDataSetChanged, so swapped
        // data shows up.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(final View container, final int position) {
        // Example: position 205 with 101 rows maps to row 3. The cursor is shared, so the column
        // reads below must follow this move directly.
        final int cursorIndex = position % cursor.getCount();
        cursor.moveToPosition(cursorIndex);
        final LinearLayout pageItemLayout = (LinearLayout) inflater.inflate(R.layout.pager_item, null);
        final TextView messageTextView = (TextView) pageItemLayout.findViewById(R.id.message_textview);
        final TextView authorTextView = (TextView) pageItemLayout.findViewById(R.id.author_textview);
        final ImageButton likeButton = (ImageButton) pageItemLayout.findViewById(R.id.like_button);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                listener.onLikeButtonClick((ImageButton) view);
            }
        });
        messageTextView.setText(cursor.getString(cursor.getColumnIndex(QuoteContentProvider.COLUMN_MESSAGE)));
        authorTextView.setText(cursor.getString(cursor.getColumnIndex(QuoteContentProvider.COLUMN_AUTHOR)));
        final int favourite = cursor.getInt(cursor.getColumnIndex(QuoteContentProvider.COLUMN_FAVOURITE));
        // The flag is read as 0 or 1; any other value keeps the layout's default icon and is only
        // logged.
        if (favourite == 0)
            likeButton.setImageResource(R.drawable.icon_not_favourite);
        else if (favourite == 1)
            likeButton.setImageResource(R.drawable.icon_favourite);
        else
            Log.d("MainActivity", "Error. Favourite is: " + favourite);

        ((ViewPager) container).addView(pageItemLayout);
        return pageItemLayout;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return (view == object);
    }

    public interface OnLikeButtonClickListener {
        void onLikeButtonClick(ImageButton button);
    }

}
