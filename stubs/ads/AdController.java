/*
 * Stand-in for the app's ad-SDK wrapper (ads.AdController): no ad network is used; a controller
 * shows nothing, never blocks and only keeps its state.
 */
package ads;

import com.solsalia.callrecordercore.AppSettings;

public class AdController {

    private AppSettings.ScreenType screenType;
    private boolean active = false;
    private boolean destroyed = false;

    public void setScreenType(AppSettings.ScreenType screenType) {
        this.screenType = screenType;
    }

    public AppSettings.ScreenType getScreenType() {
        return screenType;
    }

    public void start() {
        active = !destroyed;
    }

    public void resume() {
        active = !destroyed;
    }

    public void pause() {
        active = false;
    }

    public void destroy() {
        active = false;
        destroyed = true;
    }

    public boolean isActive() {
        return active;
    }
}
