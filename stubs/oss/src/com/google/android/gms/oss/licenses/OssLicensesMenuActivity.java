/*
 * Stand-in for Google's open-source-licences menu activity
 * (com.google.android.gms.oss.licenses.OssLicensesMenuActivity). That library is not served from
 * any registry here, so this plain screen lists a fixed set of the open-source libraries the app
 * uses, each with its licence, in a ListView built in code (no layout resource). The title comes
 * from the intent extra "title" when given. Like any activity, it must be declared in the app's
 * manifest.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {

    private static final String[] LIBRARIES = {
            "AndroidX AppCompat \u2014 Apache License 2.0",
            "Material Components for Android \u2014 Apache License 2.0",
            "Fuel \u2014 MIT License",
            "Result \u2014 MIT License",
            "Gson \u2014 Apache License 2.0",
            "Kotlin Standard Library \u2014 Apache License 2.0",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent() != null ? getIntent().getStringExtra("title") : null;
        if (title != null) {
            setTitle(title);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
