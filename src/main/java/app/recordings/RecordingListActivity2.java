/*
 * Activity that shows one recording list chosen by the intent action: each action maps to a list
 * type and a title. The fragment made for it reads its data through HostActivity's callback for
 * that type. The history action also needs a "phone-number" extra, which is passed on in the
 * fragment arguments. A missing intent, action or history number finishes the activity before any
 * fragment is created.
 */
package app.recordings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecorderpro.R;

/**
 * Activity for displaying lists
 */
public class RecordingListActivity2 extends HostActivity {

    private RecordingListFragment listFragment;
    private int listType;
    private String listTitle;
    private Bundle listArgs;
    
    // -----------------------------------------------------------------------------
    private void readIntentAction() {

        Intent intent= getIntent();
        // Calls finish and returns early; onCreate then sees isFinishing and stops.
        if (intent ==null) { finish(); return; }

        String action= intent.getAction();
        if (action ==null) { finish(); return; }

        // An action that matches no branch leaves listType at its field default of 0 and listTitle
        // null.
        listArgs = new Bundle();
        if (action.equals("history")) {

            listType = 2;
            listTitle = "History";
            String phoneNumber= intent.getStringExtra("phone-number");
            if (phoneNumber ==null) { finish(); return; }

            listArgs.putString("phone-number", phoneNumber);    
        } 

        else if (action.equals("inbox")) {   
            listType = 0; 
            listTitle = "Inbox";
        }

        else if (action.equals("saved")) {
            listType = 1; 
            listTitle = "Saved";
        }

        else if (action.equals("voice")) {
            listType = 7; 
            listTitle = "Voice";
        }

        else if (action.equals("trash")) {
            listType = 3; 
            listTitle = "Trash";
        }

        else if (action.equals("spam")) {
            listType = 4; 
            listTitle = "Spam";
        }

        else if (action.equals("alert")) {
            listType = 5; 
            listTitle = "Alert";
        }
    }

    // -----------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_recording_list);         
        
        Toolbar commandBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(commandBar);
        
        readIntentAction();
        if (isFinishing()) return;
        setTitle(listTitle);
        
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only when none is found.
        listFragment= (RecordingListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (listFragment == null) {
            listFragment= RecordingListFragment.newInstance(listType, listTitle, listArgs);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentContainer, listFragment);
            transaction.commit();
        }
    }

    
    // -----------------------------------------------------------------------------
    // refresh the list
    @Override
    protected void refreshLists() {
        // Called by HostActivity's receivers while resumed; listFragment is set in onCreate.
        listFragment.reloadRecordings();
    }


    // -----------------------------------------------------------------------------
    @Override
    public void onResume() 
    {
        // The superclass runs first to register the receivers and load the account; only the trash
        // list (type 3) then sets the current screen to 0.
        super.onResume();
        
        // trash list
        if (listType == 3)
            AppSettings.setCurrentScreen(0);
    }
}
