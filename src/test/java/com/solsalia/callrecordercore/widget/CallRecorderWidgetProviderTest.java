package com.solsalia.callrecordercore.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.solsalia.audioservice.MediaService;
import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.MainActivity;
import com.solsalia.callrecorderpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import static app.recordings.RecordingListTest.record;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallRecorderWidgetProviderTest.SystemWidgets.class)
public class CallRecorderWidgetProviderTest {

    /** As Android does (Robolectric leaves it out): an update for the provider updates each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class SystemWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsInboxAndSavedCountsAndItsTapsOpenThoseTabs() throws Exception {
        record("5550101", "Alice", 2);
        record("5550102", "Bob", 1);
        int carol = record("5550103", "Carol", 0);
        CallDatabase db = new CallDatabase(app);
        db.openWritable();
        db.markSaved(db.getById(carol));
        db.close();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(CallRecorderWidgetProvider.class, R.layout.widget_layout_pro);
        View widget = widgets.getViewFor(id);
        assertEquals("Inbox\n2", text(widget, R.id.widgetInboxText));
        assertEquals("Saved\n1", text(widget, R.id.widgetSavedText));

        AppSettings.putBooleanPref(app, "user_agree_to_terms", true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                Robolectric.buildService(MediaService.class).create().get().onBind(new Intent(app, MediaService.class)));
        widget.findViewById(R.id.widgetSavedText).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ViewPager pager = main.get().findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Saved", text(main.get().getWindow().getDecorView(), R.id.titleLable));
        widget.findViewById(R.id.widgetInboxText).performClick();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        main.pause();
    }
}
