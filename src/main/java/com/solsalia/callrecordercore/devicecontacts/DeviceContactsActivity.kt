/*
 * Lets the user pick one phone contact and returns that contact's ID to the calling activity as
 * its result. onCreate reads every phone-number row from the contacts provider and builds a
 * DeviceContact for each, with a photo bitmap when the row has a photo URI. It then sorts them by
 * name and keeps only the first row per contact ID in contacts. filteredContacts is the list the
 * adapter displays, and the search view rebuilds it from contacts on each text change. The ad
 * controller is created in onCreate and paused, resumed and destroyed from the lifecycle
 * callbacks.
 */
package com.solsalia.callrecordercore.devicecontacts

import ads.AdController
import ads.AdControllerFactory
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solsalia.callrecordercore.AppSettings
import com.solsalia.callrecorderpro.R
import phonecontacts.DeviceContact
import phonecontacts.DeviceContactsAdapter
import java.util.Locale

class DeviceContactsActivity : AppCompatActivity(), DeviceContactsAdapter.OnContactClickListener {
    var contactsList: RecyclerView? = null
        private set
    /**
     * Full sorted, deduplicated list; onCreate reassigns it to the unique list, and search always
     * filters from it so cleared queries can restore every contact.
     */
    var contacts: MutableList<DeviceContact> = ArrayList()
    /**
     * The adapter is built on this exact instance, so filtering must clear and refill it in place;
     * replacing the list would leave the adapter showing stale data.
     */
    val filteredContacts: MutableList<DeviceContact> = ArrayList()
    private var adController: AdController? = null

    /**
     * Creates the controller only on the first call; it looks up R.id.adContainer, so it must run
     * after setContentView.
     */
    private fun setupAd(){
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        if (adController == null) {
            adController = AdControllerFactory.create(this, settings, findViewById<View>(R.id.adContainer) as ViewGroup)
            adController?.setScreenType(AppSettings.ScreenType.CONTACTS_SCREEN)
        }
    }

    @SuppressLint("RestrictedApi")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_contacts)

        //Set action bar
        val myToolbar = findViewById<View>(R.id.toolbar) as? Toolbar
        setSupportActionBar(myToolbar)

        //Set contact list view
        contactsList = findViewById(R.id.device_contacts_list)
        contactsList?.setLayoutManager(LinearLayoutManager(this))

        setupAd()

        //Find all contacts
        val cr = contentResolver
        // Null projection, selection and sort return every column of every phone row, so a contact
        // with several numbers yields several rows sharing one CONTACT_ID.
        val cur = cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            null,
            null,
            null
        )
        if (cur != null) {
            while (cur.moveToNext()) {
                val contactID =
                    cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)).toLong()
                val name =
                    cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                val number =
                    cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                val curContact = DeviceContact()
                curContact.id = contactID
                curContact.name = name
                curContact.number = number

                val photoUri =
                    cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI))
                // Rows without a photo URI leave photo unset on the contact.
                if (photoUri != null) {
                    val bitmap = MediaStore.Images.Media.getBitmap(
                        contentResolver,
                        Uri.parse(photoUri)
                    )
                    curContact.photo = bitmap
                }
                contacts.add(curContact)
            }
        }

        //Sort list & remove duplications
        val sortedContacts = contacts.sortedWith(NameComparator())
        val idSet: MutableSet<Long> = HashSet()
        val uniqueList: MutableList<DeviceContact> = ArrayList()
        for (contact in sortedContacts) {
            // HashSet.add returns false for an ID already seen, which drops later rows of the same
            // contact.
            if (idSet.add(contact.id)) {
                uniqueList.add(contact)
            }
        }
        contacts = uniqueList.toMutableList()
        // The list starts unfiltered, showing every unique contact.
        filteredContacts.addAll(contacts)

        //Set list view adapter
        contactsList?.setAdapter(DeviceContactsAdapter(filteredContacts, this, this))

        //Release  cursor
        cur?.close()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.device_contacts_menu, menu)
        val search = menu!!.findItem(R.id.search)
        if (search != null) {
            val searchView = search.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextChange(newText: String?): Boolean {
                    // A non-empty query keeps contacts whose name contains it, ignoring case in
                    // the default locale; "an" matches both "Anna" and "Dan". An empty query
                    // restores the full list.
                    if (newText!!.length > 0) {
                        filteredContacts.clear()
                        val filter = newText.lowercase(Locale.getDefault())
                        for (contact in contacts) {
                            if (contact.name.lowercase(Locale.getDefault())
                                    .contains(filter)
                            ) {
                                filteredContacts.add(contact)
                            }
                        }
                        // Relies on the adapter set in onCreate.
                        contactsList?.adapter!!.notifyDataSetChanged()

                    }
                    else {
                        filteredContacts.clear()
                        filteredContacts.addAll(contacts)
                        contactsList?.adapter!!.notifyDataSetChanged()
                    }
                    return true
                }

                // Returns true without touching the list; filtering is done only in onQueryTextChange.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }
            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // These calls assume setupAd already ran in onCreate; adController is not null-checked
        // here.
        adController!!.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        adController!!.pause()
        super.onPause()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        super.onTopResumedActivityChanged(isTopResumedActivity)
        // Called both when the activity gains and when it loses top-resumed position, and resume
        // is issued in either case.
        adController!!.resume()
    }

    //RecyclerView listener implementation
    override fun onContactClick(adapterPosition: Int, contactID: Long) {
        val returnIntent = Intent()
        // The caller reads the picked contact from the "contactID" Long extra.
        returnIntent.putExtra("contactID", contactID)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return super.onOptionsItemSelected(item)
    }

    /**
     * compareValues orders null names first, and a null contact compares as a null name; ordering
     * is case-sensitive, so "bob" sorts after "Zoe".
     */
    private class NameComparator : Comparator<DeviceContact?> {
        override fun compare(a: DeviceContact?, b: DeviceContact?): Int {
            return compareValues(a?.name, b?.name)
        }
    }
}
