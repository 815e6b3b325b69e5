package res;

import com.solsalia.callrecorderpro.R;

/**
 * String ids used by the media and player services.
 */
public final class AppStrings {
    public static final int appName = R.string.app_name;
}
