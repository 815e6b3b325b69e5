package com.solsalia.audio.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solsalia.callrecorderpro.R;

/**
 * Marks a range of an audio file (in ms, -1 when not set) as a band over the width between its
 * paddings, scaled by the file's duration from the AudioInfo. A start alone shows as a thin mark.
 */
public class RangeView extends View {

    private int rangeStart = -1;
    private int rangeEnd = -1;
    private AudioInfo audioInfo = null;
    private final Paint paint = new Paint();

    public RangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.clip_range));
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(int rangeStart) {
        this.rangeStart = rangeStart;
        invalidate();
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeEnd(int rangeEnd) {
        this.rangeEnd = rangeEnd;
        invalidate();
    }

    public void clearRange() {
        rangeStart = -1;
        rangeEnd = -1;
        invalidate();
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (audioInfo == null || audioInfo.getDuration() <= 0 || rangeStart < 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int end = rangeEnd < 0 ? rangeStart : rangeEnd;
        float x1 = getPaddingLeft() + width * (float) Math.min(rangeStart, end) / audioInfo.getDuration();
        float x2 = getPaddingLeft() + width * (float) Math.max(rangeStart, end) / audioInfo.getDuration();
        canvas.drawRect(x1, 0, Math.max(x2, x1 + 2), getHeight(), paint);
    }
}
