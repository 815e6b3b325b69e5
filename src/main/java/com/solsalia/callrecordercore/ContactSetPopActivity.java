package com.solsalia.callrecordercore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorderpro.R;

import app.recordings.CallRecord;
import app.recordings.RecordingListFragment;

/**
 * Popup to pick the contact of a recording from the contact set. Its result goes back to the
 * list with request code 11 (CallRecord.handlePickResult): "result" 14 with "contact_id" for a
 * contact of the set, or the system picker's result for "Other contact".
 */
public class ContactSetPopActivity extends AppCompatActivity {

    private int activityType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ScreenLayoutSelector(this).getLayoutResource(ScreenLayoutSelector.IntroScreen.CONTACT_SET));
        activityType = getIntent().getIntExtra("activity_type", 1);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contactSetContainer, ContactSetFragment.newInstance(activityType))
                    .commit();
        }

        Button okButton = findViewById(R.id.okButton);
        // Mode 1 returns on the tap itself; the other modes confirm the selection here.
        okButton.setVisibility(activityType == 1 ? View.GONE : View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long contactId = RecordingListFragment.getLastRecording() != null
                        ? RecordingListFragment.getLastRecording().getContactSetId() : 0L;
                Intent data = new Intent();
                data.putExtra("result", 14);
                data.putExtra("contact_id", contactId);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.otherContactButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallRecord.launchPhonePicker(ContactSetPopActivity.this, null);
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The system picker's answer goes on to the list as this popup's result.
        if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
