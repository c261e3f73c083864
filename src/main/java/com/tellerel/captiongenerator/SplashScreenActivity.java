/*
 * Applies the splash theme, then immediately starts MainActivity and finishes itself, so pressing
 * back from MainActivity does not return here.
 */
package com.tellerel.captiongenerator;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppSplashScreen);

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
