package com.solsalia.callrecordercore;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsalia.callrecorderpro.R;

/**
 * Screen of one contact rule list, named by the extra "type" (contacts_to_record,
 * contacts_to_ignore, contacts_to_autosave, contacts_list_spam, contacts_list_alert); the list
 * itself is a ContactFragment. Picker results (request code 11) are passed on to it.
 */
public class ContactActivity extends AppCompatActivity {

    private ContactFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String listName = getIntent().getStringExtra("type");
        setTitle(getListTitle(listName));

        fragment = (ContactFragment) getSupportFragmentManager().findFragmentById(R.id.contact_fragment_container);
        if (fragment == null) {
            fragment = ContactFragment.newInstance(listName);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contact_fragment_container, fragment)
                    .commit();
        }
    }

    private int getListTitle(String listName) {
        if (listName != null) {
            switch (listName) {
                case "contacts_to_ignore":
                    return R.string.contacts_to_ignore_title;
                case "contacts_to_autosave":
                    return R.string.contacts_to_autosave_title;
                case "contacts_list_spam":
                    return R.string.spam;
                case "contacts_list_alert":
                    return R.string.reminder;
            }
        }
        return R.string.contacts_to_record_title;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onContactPicked(requestCode, resultCode, data);
    }
}
