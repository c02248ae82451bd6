package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.my.mail.R;

/**
 * The start screen. Opened with the "check_access" action it names the account
 * ("account_login") whose access is to be checked.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        String login = getIntent().getStringExtra("account_login");
        text.setText(login == null ? getString(R.string.app_name) : login);
        setContentView(text);
    }
}
