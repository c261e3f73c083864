// Stand-in for FirebaseUI Auth's sign-in screen (a sign-in service, not rebuilt): a plain form
// built in code, an email field, a name field and a Sign in button, that makes the current user
// a google.com user with those details and finishes with RESULT_OK and a new token.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.UUID;

public class SignInActivity extends Activity {
    static final String PACKAGE = "com.tellerel.captiongenerator";
    static final String EXTRA_LOGO = "logo";
    static final String EXTRA_PROVIDER = "provider";
    static final String EXTRA_TOKEN = "token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(getIntent().getIntExtra(EXTRA_LOGO, android.R.drawable.sym_def_app_icon));
        EditText email = new EditText(this);
        email.setHint("Email");
        EditText name = new EditText(this);
        name.setHint("Name");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // With no current Firebase user it cancels, unlike FirebaseUI, which signs a user in.
            if (user == null) {
                setResult(RESULT_CANCELED);
            } else {
                user.signInWithProvider(GoogleAuthProvider.PROVIDER_ID, email.getText().toString(), name.getText().toString());
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PROVIDER, GoogleAuthProvider.PROVIDER_ID)
                        .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString()));
            }
            finish();
        });
        form.addView(logo);
        form.addView(email);
        form.addView(name);
        form.addView(signIn);
        setContentView(form);
    }
}
