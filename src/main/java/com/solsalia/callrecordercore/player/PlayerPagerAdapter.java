package com.solsalia.callrecordercore.player;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solsalia.callrecordercore.RecordingEntry;
import com.solsalia.callrecorderpro.R;

import ui.player.CommentsFragment;
import ui.player.ContactPhotoFragment;

/**
 * The player's pages: the contact photo, the bookmarks and the comments of the recording. Only the
 * shown page is resumed, so the bookmarks reload when their page comes back after a change and the
 * comments save when their page is left.
 */
public class PlayerPagerAdapter extends FragmentPagerAdapter {

    /**
     * Set when bookmarks were added while their page was not shown; BookmarksFragment reloads on
     * resume and clears it.
     */
    public static boolean refreshPending = false;

    private static final int[] TITLES = {R.string.player_page_contact, R.string.player_page_bookmarks, R.string.player_page_notes};

    private final Context context;
    private final RecordingEntry entry;

    public PlayerPagerAdapter(Context context, FragmentManager fragmentManager, RecordingEntry entry) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.entry = entry;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ContactPhotoFragment();
            case 1:
                return new BookmarksFragment(entry);
            default:
                return new CommentsFragment();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }
}
