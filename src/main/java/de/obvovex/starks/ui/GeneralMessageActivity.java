/*
 * Shows the text passed in the MESSAGE_SUCCESS extra and closes when its OK button is pressed.
 */
package de.obvovex.starks.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.obvovex.BaseActivity;
import de.obvovex.starks.R;

/**
 * Shows the message passed in the "MESSAGE_SUCCESS" extra; OK closes the screen.
 */
public class GeneralMessageActivity extends BaseActivity {

    /**
     * The key under which starters must put the message text.
     */
    private static final String MESSAGE_SUCCESS_EXTRAS = "MESSAGE_SUCCESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set first, or the findViewById lookups below find nothing.
        setContentView(R.layout.activity_general_message);
        ((TextView) findViewById(R.id.general_message_text)).setText(getIntent().getStringExtra(MESSAGE_SUCCESS_EXTRAS));
        findViewById(R.id.general_message_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
