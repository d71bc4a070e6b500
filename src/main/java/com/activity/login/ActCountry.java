/*
 * Builds a list of every ISO country named in the device language, sorted by that language's
 * collation, and hands the tapped one back to the caller as JSON. onLayoutInit loads the
 * countries, then copies their names into a second list for the adapter, so a row's position
 * indexes both lists alike. onItemClick relies on that to pick the CountryItem and finishes with
 * RESULT_OK. Leaving with the back button finishes without a result.
 */
package com.activity.login;

import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.basic.ActBasic;
import com.almeDor.lxImg;
import com.mjx.holystone.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Country or region picker for registration. The picked item goes back as the extra
 * "elxCountryItemKey" (CountryItem as JSON text).
 */
public class ActCountry extends ActBasic implements AdapterView.OnItemClickListener {
    public static final String TAG = "ActCountry";
    /**
     * The caller reads the extra under this key and turns it back into an item with
     * CountryItem.parse.
     */
    public static final String ITEM_KEY = "elxCountryItemKey";

    /**
     * One country: its name in the app's language and its ISO region code (e.g. "DE").
     */
    public static class CountryItem {
        public String name = "";
        public String region = "";

        public CountryItem() {
        }

        public CountryItem(String name, String region) {
            this.name = name;
            this.region = region;
        }

        /** Reads toJson's text; 0 when it was an item, -1 otherwise (the item is left as it was). */
        public int parse(String text) {
            if (TextUtils.isEmpty(text)) {
                return -1;
            }
            try {
                JSONObject obj = new JSONObject(text);
                // Missing keys read as empty strings, so any JSON object counts as an item; for
                // example "{}" gives an empty name and region and still returns 0.
                name = obj.optString("name", "");
                region = obj.optString("region", "");
                return 0;
            } catch (JSONException e) {
                return -1;
            }
        }

        /**
         * Gives text such as {"name":"Germany","region":"DE"}; if a put fails an empty string
         * comes back, which parse then rejects with -1.
         */
        public String toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", name);
                obj.put("region", region);
            } catch (JSONException e) {
                return "";
            }
            return obj.toString();
        }

        public String getName() {
            return name;
        }

        public String getRegion() {
            return region;
        }
    }

    public ViewGroup container = null;
    public TextView titleView = null;
    public lxImg backButton = null;
    public ListView listView = null;
    public final List<CountryItem> countries = new ArrayList<>();

    @Override
    public void onLayoutInit() {
        container = getViewGroup(0);
        if (container == null) {
            return;
        }
        container.setVisibility(View.VISIBLE);
        container.setBackgroundColor(0xffffffff);

        // Must run before the names are copied, since the adapter's list is built from countries
        // in their sorted order.
        loadCountries();
        List<String> names = new ArrayList<>();
        for (CountryItem item : countries) {
            names.add(item.getName());
        }

        titleView = ViewFactory.addTextView(this, container, getString(R.string.register_selCountry), 0xff000000, 0, null);
        backButton = ViewFactory.addImgBtn(this, container, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView = new ListView(this);
        container.addView(listView);
        // The adapter holds only names, so countries must not be reordered or reloaded without
        // rebuilding this adapter, or a tap would return the wrong item.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
    }

    /** All ISO countries with their names in the current language, sorted by name. */
    public final void loadCountries() {
        countries.clear();
        Locale locale = Locale.getDefault();
        for (String code : Locale.getISOCountries()) {
            // A locale with only a region gives that region's name in the current language, e.g.
            // "DE" gives "Germany" in English and "Deutschland" in German; codes with no name are
            // skipped.
            String name = new Locale("", code).getDisplayCountry(locale);
            if (!TextUtils.isEmpty(name)) {
                countries.add(new CountryItem(name, code));
            }
        }
        // The collator orders names by the language's rules rather than by raw character codes.
        final Collator collator = Collator.getInstance(locale);
        Collections.sort(countries, new Comparator<CountryItem>() {
            @Override
            public int compare(CountryItem a, CountryItem b) {
                return collator.compare(a.getName(), b.getName());
            }
        });
    }

    @Override
    public void onLayoutChanged(float width, float height) {
        if (titleView == null) {
            return;
        }
        // The title bar is 8.5% of the shorter side, the list fills the rest.
        float d = Math.min(width, height) * 0.085f;
        AppUtils.setViewFrame(0, 0, width, d, titleView);
        AppUtils.setViewFrame(0, 0, d, d, backButton);
        AppUtils.setViewFrame(0, d, width, height - d, listView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * 0.35f);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra(ITEM_KEY, countries.get(position).toJson());
        // RESULT_OK with the JSON tells the caller a country was picked.
        setResult(RESULT_OK, data);
        finish();
    }
}
