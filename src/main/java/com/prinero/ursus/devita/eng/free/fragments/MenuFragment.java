/*
 * Builds the side menu: a header row and two entries whose clicks replace the main content with a
 * QuotesFragment for all or favourite quotes, plus a search field whose search action opens a
 * QuotesFragment filtered by the typed keyword. Views are found in onCreateView and wired in
 * onActivityCreated, so the listeners are attached only once the host activity exists. Every
 * content change goes through switchFragment, which passes the new fragment to the host only when
 * the host is a MainActivity.
 */
package com.prinero.ursus.devita.eng.free.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinero.ursus.devita.eng.free.HeaderItem;
import com.prinero.ursus.devita.eng.free.Item;
import com.prinero.ursus.devita.eng.free.ListItem;
import com.prinero.ursus.devita.eng.free.R;
import com.prinero.ursus.devita.eng.free.activities.MainActivity;
import com.prinero.ursus.devita.eng.free.adapters.MenuAdapter;

import java.util.ArrayList;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    private ListView listView;
    private EditText editText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        listView = (ListView) view.findViewById(R.id.menuListView);
        editText = (EditText) view.findViewById(R.id.searchEditText);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();
        Resources res = getResources();

        //Create List of items for MenuAdapter
        ArrayList<Item> items = new ArrayList<Item>();

        // Row order fixes the positions handled in onItemClick: position 0 is the header, 1 is all
        // quotes and 2 is favourites.
        items.add(new HeaderItem(context.getString(R.string.sidemenu_title)));
        items.add(new ListItem(context.getString(R.string.sidemenu_all),
                res.getDrawable(R.drawable.menu_icon_all)));
        items.add(new ListItem(context.getString(R.string.sidemenu_favourite),
                res.getDrawable(R.drawable.menu_icon_favourites)));

        //Create and set adapter
        MenuAdapter adapter = new MenuAdapter(getActivity(), items);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        // Checked after setAdapter, which clears the checked state.
        listView.setItemChecked(0, true);

        editText.clearFocus();
        editText.setOnEditorActionListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Marks the tapped row in single-choice mode. A tap on the header at position 0 is also
        // checked, but it opens nothing because the switch has no case for it.
        listView.setItemChecked(position, true);

        switch (position) {
            case 1:
                switchFragment(new QuotesFragment(QuotesFragment.FLAG_ALL));
                break;
            case 2:
                switchFragment(new QuotesFragment(QuotesFragment.FLAG_FAVOURITES));
                break;
        }
    }

    private void switchFragment(Fragment fragment) {
        // Does nothing when the fragment is detached or when the host is some other kind of
        // activity.
        if (getActivity() == null)
            return;
        if (getActivity() instanceof MainActivity) {

            ((MainActivity) getActivity()).switchContent(fragment);

        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumedEvent = false;

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = editText.getText().toString();

            // Keywords shorter than three characters, for example "ab", get a toast and stay in
            // the field. An accepted keyword clears the field after the switch.
            if (keyword != null && !keyword.equals("") && keyword.length() >= 3) {
                switchFragment(new QuotesFragment(QuotesFragment.FLAG_SEARCH, keyword));
                editText.setText(null);
                consumedEvent = true;
            } else {
                Toast.makeText(getActivity(), getString(R.string.toast_invalid_keyword),
                        Toast.LENGTH_LONG).show();
            }
        }

        // The keyboard is hidden and focus is dropped for every editor action, not just search,
        // and whether or not the keyword was accepted.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        editText.clearFocus();

        // Returning false for a rejected or non-search action leaves the event to default
        // handling.
        return consumedEvent;
    }
}
