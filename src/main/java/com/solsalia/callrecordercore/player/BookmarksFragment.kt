/*
 * Shows the bookmarks of one recording in a list, lets the user edit or delete a single bookmark's
 * comment through a bottom sheet, and supports multi-select through an action mode. The recording
 * is the RecordingEntry kept in callback: onStart loads its items and builds an adapter, while
 * loadBookmarks re-reads bookmarks from CallDatabase into callback.items and installs a fresh
 * adapter. A confirmed comment edit is written to the database, sets the dirty flag that isDirty
 * and setDirty expose, and reloads the list. onResume reloads with deleteAll true when the shared
 * PlayerPagerAdapter.refreshPending flag is set, clearing that flag first.
 */
package com.solsalia.callrecordercore.player

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.player.Bookmark
import ui.player.BookmarkActions
import ui.player.BookmarksAdapter
import com.solsalia.callrecordercore.CallDatabase
import com.solsalia.callrecordercore.RecordSettings
import com.solsalia.callrecordercore.RecordingEntry
import com.solsalia.callrecorderpro.R
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * With a null callback no adapter is created, so the list stays empty until loadBookmarks receives
 * an entry.
 */
class BookmarksFragment(private var callback: RecordingEntry? = null) : Fragment(),
    BookmarkActions.BookmarkActionsListener, ActionMode.Callback {

    private var bookmarksAdapter: BookmarksAdapter? = null
    private var actionMode: ActionMode? = null
    private lateinit var bookmarksRecyclerView: RecyclerView
    /**
     * Assigned in onCreate and used by the edit dialog and the delete actions; writes open it and
     * close it again around each update.
     */
    private lateinit var recordingsManager: CallDatabase
    /**
     * Set true after a saved comment edit; only setDirty resets it.
     */
    private var dirty = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recordingsManager = CallDatabase.get(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        var rootView = inflater.inflate(R.layout.bookmarks_fragment, container, false)
        // bookmarksRecyclerView is lateinit, so onStart and loadBookmarks depend on this view
        // having been created first.
        bookmarksRecyclerView = rootView.findViewById(R.id.bookmarks_recycler_view)!!
        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Clearing the shared flag before reloading means one resume consumes each pending
        // refresh.
        if (PlayerPagerAdapter.refreshPending) {
            PlayerPagerAdapter.refreshPending = false
            refreshBookmarks(true)
        }
    }

    override fun onStart() {
        super.onStart()

        requireActivity().intent
        callback?.loadItems()

        //Setup recycler view
        bookmarksRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // A new adapter is built on every start, so any earlier selection state is dropped.
        bookmarksAdapter = callback?.let { BookmarksAdapter(it, R.layout.bookmarks_row_layout, this, activity) }
        bookmarksRecyclerView.adapter = bookmarksAdapter
    }

    /**
     * Nulling actionMode makes a repeated call a no-op; loadBookmarks calls this so a reload
     * always leaves selection mode.
     */
    override fun finishActionMode() {
        if (actionMode != null) {
            actionMode?.finish()
            actionMode = null
        }
    }

    override fun startActionMode() {
        // If the fragment is detached, activity is null and actionMode stays null.
        actionMode = activity?.startActionMode(this)
    }

    override fun editBookmark(bookmarkNumber: Int, bookmarkComment: String) {
        //Show tag editor dialog
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.bookmarks_bottom_sheet, null)
        // Starts true so closing by Cancel, back, an outside tap or a tap on the sheet leaves the
        // bookmark unchanged; OK and Delete set it false so the dismiss listener saves the current
        // text.
        var cancelFlag = true
        val dialog = BottomSheetDialog(requireContext(), R.style.AppBottomSheetDialogTheme)

        dialog.setContentView(view)
        val bookmarkEdit: EditText = view.findViewById(R.id.bookmark_edit)!!
        bookmarkEdit.setupClearButtonWithAction()

        bookmarkEdit.setOnEditorActionListener{ _: TextView?, actionId: Int, _: KeyEvent? ->
            var handled = false
            // Done only hides the keyboard and consumes the action; it neither saves nor closes
            // the sheet.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm: InputMethodManager? = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
                handled = true
            }

            handled
        }

        // An empty comment leaves the field blank rather than setting empty text.
        if (bookmarkComment.length > 0) {
            bookmarkEdit.setText(bookmarkComment)
        }

        val bookmarkDelete: TextView = view.findViewById(R.id.bookmark_delete)!!
        bookmarkDelete.setOnClickListener{
            // Once Delete is pressed, any later dismissal of this sheet writes the field's text
            // and reloads the list.
            cancelFlag = false
            RecordSettings.showDeleteBookmarksDialog(this, dialog, recordingsManager,
                bookmarkNumber, null)
        }

        val cancelButton: Button = view.findViewById<AppCompatButton>(R.id.bookmark_cancel)!!
        val okButton: Button = view.findViewById<AppCompatButton>(R.id.bookmark_ok)!!

        cancelButton.setOnClickListener{
            dialog.dismiss()
        }

        okButton.setOnClickListener{
            cancelFlag = false
            dialog.dismiss()
        }

        view.setOnClickListener{
            dialog.dismiss()
        }

        dialog.setOnDismissListener {
            // Cancelled dialogs leave the bookmark unchanged
            if (cancelFlag) {
                return@setOnDismissListener
            }
            // The finally block closes the database even if the update throws; the reload then
            // runs with deleteAll false.
            recordingsManager.openWritable()
            try {
                recordingsManager.updateBookmarkComment(bookmarkNumber, bookmarkEdit.text.toString())
                dirty = true
            } finally {
                recordingsManager.close()
            }
            refreshBookmarks(false)
        }

        dialog.show()
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Delete has order 1 and Select all order 0, so Select all is placed first; Delete passes
        // the adapter's current selection to the delete dialog.
        menu!!.add(0, 1, 1, R.string.delete).setIcon(R.drawable.ic_baseline_delete_forever_24).setOnMenuItemClickListener { item ->
            if (item.itemId == 1) {
                RecordSettings.showDeleteRecordingsDialog(this, recordingsManager,
                    bookmarksAdapter?.getSelectedBookmarks())
            }
            false
        }

        menu.add(0, 2, 0, R.string.select_all).setIcon(R.drawable.ic_baseline_select_all_24).setOnMenuItemClickListener { item ->
            if (item.itemId == 2) {
                bookmarksAdapter?.selectAll()
            }
            false
        }

        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // The menu is never changed after creation, so there is nothing to update here.
        return false
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // Runs whenever the mode ends, including through finishActionMode, so no selection
        // outlives the action bar.
        bookmarksAdapter?.clearSelection()
    }

    /**
     * A non-null entry replaces the stored recording; null reloads the one already held in
     * callback.
     */
    fun loadBookmarks(entry: RecordingEntry?, deleteAll: Boolean) {
        if (entry != null) {
            callback = entry
        }
        val entry = callback

        //Get bookmarks data
        finishActionMode()
        val db = CallDatabase(activity)
        // Passed to every bookmark query: 1 when the entry has a saved playback position,
        // otherwise 0, including when entry is null.
        val mediaPlayed: Int = if (entry != null && entry.isPositionSet) 1 else 0

        db.openWritable()
        val curBookmarks: MutableList<Bookmark>? =
            try{
                // Here the head bookmark is fetched and flagged. It is put at index 0 ahead of the
                // list that getBookmarksExcept returns for the others. If either is null, the whole
                // result is null.
                if (deleteAll){
                    var headBookmark =
                        entry?.let { db.getBookmark(it.recordingNumber, mediaPlayed) }
                    if (headBookmark != null)
                        headBookmark.isFlagged = true

                    var bookmarks =
                        if (entry != null && headBookmark != null)
                            db.getBookmarksExcept(entry.recordingNumber, mediaPlayed, headBookmark.mode)
                        else null
                    if (headBookmark != null && bookmarks != null) {
                        bookmarks.add(0, headBookmark)
                    }
                    bookmarks
                }
                else
                    entry?.let { db.getBookmarks(it.recordingNumber, mediaPlayed) }
            } finally {
                db.close()
            }

        //Setup recycler view
        callback?.items = curBookmarks
        // Replacing the adapter rather than notifying the old one discards its selection.
        bookmarksAdapter = callback?.let { BookmarksAdapter(it, R.layout.bookmarks_row_layout, this, activity) }
        bookmarksRecyclerView.adapter = bookmarksAdapter
    }

    /**
     * Shows a clear icon at the end of the field only while it has text; resource 0 removes the
     * drawable when the field is empty.
     */
    fun EditText.setupClearButtonWithAction() {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val clearButtonImage =
                    if (editable != null && editable.isNotEmpty()) R.drawable.ic_baseline_clear_vector_24
                    else 0
                setCompoundDrawablesWithIntrinsicBounds(0, 0, clearButtonImage, 0)
            }
        })

        setOnTouchListener { _: View?, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP) {
                // An ACTION_UP whose rawX falls at or beyond right minus compoundPaddingRight
                // counts as a tap on the icon: the text is cleared and the touch consumed, while
                // other touches fall through to normal editing.
                if (event.rawX >= right - compoundPaddingRight) {
                    //Clear button pressed
                    setText("")
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    fun isDirty(): Boolean{
        return dirty
    }

    /**
     * Keeps the current recording and only reloads its bookmarks.
     */
    fun refreshBookmarks(deleteAll: Boolean) {
        loadBookmarks(null, deleteAll)
    }

    fun setDirty(isDirty: Boolean){
        dirty = isDirty
    }
}
