/*
 * Country picker started for a result. It reads a serialized List<Country> from the "countries"
 * extra and shows the names in a simple list. A tap returns the Country at that position in the
 * "Country" extra with RESULT_OK, then the screen finishes.
 */
package de.obvovex.starks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.obvovex.BaseActivity;
import de.obvovex.model.Country;
import de.obvovex.starks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries passed in the "countries" extra by name; a tap returns the chosen Country in
 * the "Country" extra with RESULT_OK.
 */
public class SelectCountryActivity extends BaseActivity {

    private static final String COUNTRY = "Country";

    /**
     * Kept as a field so the click listener can map a list position back to its Country.
     */
    private List<Country> countries;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        // The starter must put the list under "countries"; the loop below iterates it directly.
        countries = (List<Country>) getIntent().getSerializableExtra("countries");
        List<String> names = new ArrayList<>();
        // Names are added in list order, so adapter position i matches countries.get(i).
        for (Country country : countries) {
            names.add(country.getName());
        }
        ListView list = (ListView) findViewById(R.id.select_country_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Country is Serializable, so it goes into the result Intent as it is.
                intent.putExtra(COUNTRY, countries.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
