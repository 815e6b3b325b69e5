package com.solsalia.audio.editui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.solsalia.audio.common.AudioInfo;
import com.solsalia.audio.common.RangeView;

/**
 * View that combines a SeekBar along with the range indicator
 * That way, the range view will have the same padding as the seek bar.
 *
 */
public class AudioSeekBar extends FrameLayout {

    private SeekBar seekBar;
    private RangeView rangeView;

    public AudioSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews(attrs);
    }

    private void initViews(AttributeSet set) {

        // Create the seek bar within this view
        seekBar = new SeekBar(getContext(), set);

        // Create the range view
        rangeView = new RangeView(getContext(), set);
        // The range view copies the seek bar's padding so range positions line up with the thumb
        // track.
        rangeView.setPadding(seekBar.getPaddingLeft(), seekBar.getPaddingTop(), seekBar.getPaddingRight(), seekBar.getPaddingBottom());


        // 32dp converted to pixels for the screen density, e.g. 64px at density 2.0.
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

        addView(rangeView, LayoutParams.MATCH_PARENT, (int) height);
        // Added after the range view, so the FrameLayout draws the seek bar on top of it.
        addView(seekBar);

    }


    /**
     * The first call marks the range start at the current progress; while a start exists (above
     * -1), later calls move the range end.
     */
    public void setRangeFromProgress() {
        int currentPosition =  seekBar.getProgress();

        if(currentPosition > -1) {
            if(rangeView.getRangeStart() > -1) {
                // If the range had already started, set the range's end.
                rangeView.setRangeEnd(currentPosition);
            } else {
                // Otherwise, set the range's start.
                rangeView.setRangeStart(currentPosition);
            }
        }
    }

    public void clearRange() {
        rangeView.clearRange();
    }

    public int getRangeEnd() {
        return rangeView.getRangeEnd();
    }

    public int getRangeStart() {
        return rangeView.getRangeStart();
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public void setAudioInfo(AudioInfo decodedInfo) {
        rangeView.setAudioInfo(decodedInfo);
    }

}
