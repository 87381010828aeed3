// Stand-in for Google's OssLicensesMenuActivity (com.google.android.gms:play-services-oss-licenses), because it is not on Maven Central.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Lists the open-source libraries the app bundles with their licences, in one scrolling text.
 */
public class OssLicensesMenuActivity extends Activity {
    /**
     * This stub shows a fixed list of library and licence names in one text, unlike Google's
     * activity, which lists libraries from resources its Gradle plugin generates and opens each
     * licence text.
     */
    private static final String[][] LICENSES = {
            {"AndroidX (AppCompat, Core, Fragment, Lifecycle, Room, RecyclerView, ConstraintLayout, Biometric, Browser, Data Binding)", "Apache License 2.0"},
            {"Material Components for Android", "Apache License 2.0"},
            {"Kotlin Standard Library", "Apache License 2.0"},
            {"RxJava", "Apache License 2.0"},
            {"RxAndroid", "Apache License 2.0"},
            {"Retrofit", "Apache License 2.0"},
            {"OkHttp", "Apache License 2.0"},
            {"Gson", "Apache License 2.0"},
            {"Butter Knife", "Apache License 2.0"},
            {"Dagger", "Apache License 2.0"},
            {"OpenCV", "Apache License 2.0"},
            {"AndroidPdfViewer", "Apache License 2.0"},
            {"FragNav", "Apache License 2.0"},
            {"RxPermissions", "Apache License 2.0"},
            {"CWAC-Cam2", "Apache License 2.0"},
            {"TextDrawable", "MIT License"},
    };

    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        if (activityTitle != null) {
            setTitle(activityTitle);
            text.append(activityTitle).append("\n\n");
        }
        for (String[] license : LICENSES) {
            text.append(license[0]).append('\n').append(license[1]).append("\n\n");
        }
        TextView textView = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text.toString().trim());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
