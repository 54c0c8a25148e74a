/*
 * Shows a help page: the raw resource id comes from the "file" extra, and the whole resource is
 * read as text and loaded into the WebView as HTML.
 */
package com.main;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import calcEclipsi2.src.R;

import java.io.InputStream;
import java.util.Scanner;

public class Help extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        int fileId = (int) extras.get("file");
        setContentView(R.layout.help_layout);
        try {
            WebView wv = (WebView) findViewById(R.id.helpwebview);
            InputStream inputFile = getResources().openRawResource(fileId);
            // The \A delimiter makes the whole stream a single token; an empty resource gives "".
            Scanner s = new Scanner(inputFile).useDelimiter("\\A");
            String str = s.hasNext() ? s.next() : "";
            s.close();
            wv.loadData(str, "text/html; UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
