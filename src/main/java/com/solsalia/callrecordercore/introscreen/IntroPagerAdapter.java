/*
 * Feeds the intro pager with views inflated from the manager's layout ids, and lets the manager
 * bind a page object to each view as it is created.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

class IntroPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;

    private List<Integer> pageIds;

    AppCompatActivity activity;

    public IntroPagerAdapter(AppCompatActivity act) {
        super();

        this.activity = act;
        // The activity must be an IntroductionActivity whose introPageManager is already set. The
        // id list is taken once here, so getCount does not see later changes.
        this.pageIds = ((IntroductionActivity)act).introPageManager.getPageIds();
    }

    @Override
    public int getCount() {
        return pageIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The inflated view itself is the pager's key object, which is why isViewFromObject compares
     * identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(pageIds.get(position), container, false);
        ((IntroductionActivity)activity).introPageManager.createPage(activity, view, position);
        container.addView(view);
        return view;
    }
}
