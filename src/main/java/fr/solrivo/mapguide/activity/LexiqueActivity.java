/*
 * Shows a glossary of entries read from an XML resource and lets the user filter it by typing in a
 * search field. onCreate parses the entries with parse, hands them to a LexiqueAdapter and
 * connects the search field so that each edit re-filters the adapter. If the intent carries a
 * reference, the list opens already filtered by it. onClickSearch shows or hides the search field.
 * The first visible row is kept in mSavedPosition across onStop, onSaveInstanceState and onStart.
 */
package fr.solrivo.mapguide.activity;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import fr.solrivo.data.Lexique;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.adapter.LexiqueAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class LexiqueActivity extends BaseActivity {


    /**
     * Returns false: this screen never asks for the user's location.
     */
    public boolean needsUserLocation() {
        return false;

    }

    @Override
    protected int getMainLayout() {
        return R.layout.lexique;
    }

    private static final int NO_POSITION = -1;
    private static final String INSTANCE_STATE_SCROLL_POSITION = "_instance_state_scroll_position";

    LexiqueAdapter mAdapter;

    ListView mListView;
    /**
     * Row restored in onStart, written in onStop and read back from a saved bundle.
     */
    int mSavedPosition = NO_POSITION;

    int loadRef = -1;

    ImageButton btnSearch;
    EditText inputSearch;

    Animation mSlideTopDownAnimation;
    Animation mSlideTopUpAnimation;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A bundle that lacks the key gives 0, so the list reopens at the top; this happens
            // when mListView was null while saving.
            mSavedPosition = savedInstanceState.getInt(INSTANCE_STATE_SCROLL_POSITION, 0);
        }

        setContentView(getMainLayout());

        TextView title = (TextView) findViewById(R.id.titlebar_title);
        if (title != null)
            title.setText(getActivityTitle());


        // Parsing runs on the creating thread, and a parse error still yields the entries
        // completed before it.
        ArrayList<Lexique> lexiqueList = parse(R.xml.lexique);

        mAdapter = new LexiqueAdapter(this, lexiqueList);

        mListView = (ListView) findViewById(R.id.list);
        if (mListView != null) {
            mListView.setDividerHeight(0);
            mListView.setAdapter(mAdapter);
            // A tap hides the keyboard and, when no search text is typed, collapses the search
            // field and restores the plain search icon; the tapped row is not used further here.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    inputSearch.clearFocus();

                    if (inputSearch.getText().length() < 1) {
                        inputSearch.setVisibility(View.GONE);
                        btnSearch.setImageResource(R.drawable.search_button);

                    }


                }
            });
        }

        // These views are looked up after the click listener is set, which works because the
        // listener reads them only when a row is tapped.
        btnSearch = (ImageButton) findViewById(R.id.btn_search);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.setVisibility(View.GONE);

        // Every edit passes the whole current text to the adapter filter; the other two callbacks
        // are left empty.
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // When user changed the Text
                mAdapter.getFilter().filter(cs);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });


        // A supplied reference filters the list at once, and hiding the search button leaves the
        // user no way to change that filter.
        String ref = getIntent().getStringExtra("INTENT_EXTRA_LEXIQUE_REF");
        if (ref != null) {
            Log.i("LEXIQUE ACTIVITY", "ref provided: " + ref);
            mAdapter.getFilter().filter(ref);
            ImageButton searchButton = (ImageButton) findViewById(R.id.btn_search);
            searchButton.setVisibility(View.GONE);
        }

        // When a returnValue extra exists, it is stored and the switch button is shown with the
        // label from the switchName extra.
        Bundle b = getIntent().getExtras();
        if (b != null && b.get("returnValue") != null) {
            returnValue = b.getInt("returnValue");
            Button switchButton = (Button) findViewById(R.id.switch_btn);
            if (switchButton != null) {
                switchButton.setVisibility(View.VISIBLE);
                switchButton.setText(b.getString("switchName"));
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mListView = null;
        mAdapter = null;
    }

    public String getActivityTitle() {
        return getString(R.string.lexique);
    }

    protected void onRowSelected(Lexique lexique) {
    }

    public void onClickSearch(View v) {
        // Jumps to the first row before either opening or closing the search field.
        mListView.setSelection(0);
        if (inputSearch.isShown()) {

            btnSearch.setImageResource(R.drawable.search_button);
            inputSearch.setVisibility(View.GONE);
            // Closing restores the full data, then empties the text; that edit also reaches the
            // text watcher and filters on an empty string.
            mAdapter.resetData();
            inputSearch.setText("");
            InputMethodManager imm = (InputMethodManager) Application.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            inputSearch.clearFocus();

        } else {

            btnSearch.setImageResource(R.drawable.search_button_selected);
            inputSearch.setVisibility(View.VISIBLE);
            // The keyboard is asked for the focused field, so it opens to type into.
            inputSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) Application.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputSearch, 0);
        }
    }

    protected void onStop() {
        super.onStop();
        // The first visible row saved here is given back to the list in onStart.
        mSavedPosition = mListView.getFirstVisiblePosition();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mListView != null) {
            outState.putInt(INSTANCE_STATE_SCROLL_POSITION, mListView.getFirstVisiblePosition());
        }
    }

    protected void onStart() {
        super.onStart();

        mListView.setSelectionFromTop(mSavedPosition, 0);
    }

    /**
     * Uses the application context, so it needs no activity instance. Events are read until the
     * document ends or the closing lexiquelist tag appears. Tag names are lowercased first, so
     * LEXIQUE and lexique match alike.
     */
    static ArrayList<Lexique> parse(int xmlResId) {
        XmlResourceParser xml = Application.getContext().getResources().getXml(xmlResId);
        ArrayList<Lexique> list = new ArrayList<Lexique>();

        try {
            int eventType = xml.getEventType();
            boolean lexiqueListFinished = false;
            Lexique lexique = null;
            // XML tag name -> Lexique field filled by reflection
            String[][] stringMembers = new String[][]{
                    {"title", "mTitle"},
                    {"description", "mDescription"},
                    {"imagefilename", "mImageFileName"}
            };

            while (eventType != XmlPullParser.END_DOCUMENT && !lexiqueListFinished) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = xml.getName().toLowerCase();
                        if (name.equals("lexique")) {
                            // Each opening lexique tag starts a fresh entry and copies its ref
                            // attribute.
                            lexique = new Lexique();

                            lexique.setRef(xml.getAttributeValue(null, "ref"));
                        }

                        // The field named beside the tag is found by reflection and set only while
                        // it is still null or empty, so the first value wins: with two title
                        // elements in one entry, the first title stays. nextText leaves the parser
                        // on that element's end tag, which the next call to next() then skips.
                        for (int i = 0; i < stringMembers.length; ++i) {
                            if (name.equals(stringMembers[i][0])) {
                                Field field = lexique.getClass().getDeclaredField(stringMembers[i][1]);
                                String value = (String) field.get(lexique);
                                if (value == null || value.length() == 0) {
                                    field.set(lexique, xml.nextText());
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = xml.getName().toLowerCase();
                        if (name.equals("lexique")) {
                            // Only a closing lexique tag adds the entry to the list.
                            list.add(lexique);
                            lexique = null;
                        }
                        // Content after the closing lexiquelist tag is never read.
                        if (name.equals("lexiquelist")) {
                            lexiqueListFinished = true;
                        }

                        break;

                    default:
                        break;
                }

                eventType = xml.next();
            }
        }
        catch (Exception e) {
            // Any failure, from the XML or from reflection, is logged here, and the entries added
            // so far are still returned.
            Log.e(Lexique.class.getCanonicalName(), "Error parsing Lexique list.", e);
        }
        // Closing happens after the catch, so the parser is released whether or not an error was
        // logged.
        xml.close();

        return list;
    }

}
