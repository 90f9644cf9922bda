package com.zenrovio.customer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base for the pushed screens: carries the {@link Session} and API client, and sets up the page
 * with its top bar (title and back arrow).
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Session session;
    protected final ApiClient api = new ApiClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so subclasses can use it once they have called super.onCreate.
        session = new Session(this);
    }

    /** Draw edge to edge, show the layout and fill in the top bar from the included top_bar. */
    protected void setPage(int layout, String title) {
        Ui.edgeToEdge(this);
        setContentView(layout);
        ((TextView) findViewById(R.id.top_title)).setText(title);
        Ui.onTap(findViewById(R.id.top_back), v -> finish());
        Ui.padTop(findViewById(R.id.top_bar));
    }

    /** Returns true when the request was unauthorised and the user was sent to sign in again. */
    protected boolean handledAuth(ApiClient.Response r) {
        if (r.status == 401) {
            session.clear();
            Intent to = new Intent(this, LoginActivity.class);
            // Clearing the task removes every signed-in screen, so Back can't return to them.
            to.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(to);
            return true;
        }
        return false;
    }
}
