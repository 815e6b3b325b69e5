/*
 * Stand-in for the app's ad-SDK wrapper (ads.AdController): no ad network is used; a controller
 * shows nothing and never blocks.
 */
package ads;

import com.solsalia.callrecordercore.AppSettings;

public class AdController {

    public void setScreenType(AppSettings.ScreenType screenType) {
    }

    public void start() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
