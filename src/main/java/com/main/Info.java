/*
 * About screen: the back button finishes it, the privacy-policy text gets clickable links, and a
 * translation credit is revealed only for some language codes in Settings.languageCode.
 */
package com.main;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import calcEclipsi2.src.R;

public class Info extends AppCompatActivity implements View.OnClickListener {

    /**
     * Registered only on buttonInfoTornar, so the view is not checked.
     */
    public void onClick(View view) {
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_layout);
        findViewById(R.id.buttonInfoTornar).setOnClickListener(this);
        ((TextView) findViewById(R.id.politicaPrivacitat)).setMovementMethod(LinkMovementMethod.getInstance());
        TextView traduccio = (TextView) findViewById(R.id.traduccio);
        if ("da".equals(Settings.languageCode) || "pl".equals(Settings.languageCode) || "pt".equals(Settings.languageCode)) {
            // The translation credit is shown only for the da, pl and pt
            // languages.
            traduccio.setVisibility(View.VISIBLE);
        }
    }
}
