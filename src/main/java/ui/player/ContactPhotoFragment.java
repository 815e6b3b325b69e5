/*
 * Fills the player's photo area with either the contact picture or an ad layout, depending on
 * legacy-mode and device checks. onCreate takes the photo from the hosting PlayerHost activity and
 * picks the layout; onCreateView inflates it and, in the placeholder case, shows the photo or
 * falls back to the theme's large contact icon. Otherwise the inflated view is hidden and handed
 * to a loader created by AdControllerFactory, which onDestroy releases.
 */
package ui.player;

import ads.AdControllerFactory;
import ads.ContactPhotoLoader;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.solsalia.callrecordercore.AppSettings;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecorderpro.R;
import device.DeviceInfo;

public class ContactPhotoFragment extends Fragment {

    private Bitmap photo = null;
    private int layoutId = 0;
    private ContactPhotoLoader loader = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement PlayerHost, or this cast throws ClassCastException.
        photo = ((PlayerHost) getActivity()).getPhoto();

        // The layout is chosen once here. onCreateView inflates whatever was picked.
        if (usePlaceholder()) {
            layoutId = R.layout.player_contact_photo;
        } else {
            layoutId = AdControllerFactory.getLayoutId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);

        if (usePlaceholder()) {
            ImageView picture = (ImageView) view.findViewById(R.id.imageViewPlayer);
            if (layoutId == R.layout.player_contact_photo) {
                if (photo != null) {
                    picture.setImageBitmap(photo);
                } else {
                    // With no photo, the icon comes from the theme attribute contactBigIcon;
                    // getResourceId returns 0 when the theme does not define it.
                    TypedArray a = getActivity().getTheme().obtainStyledAttributes(
                            new int[]{
                                    R.attr.contactBigIcon /* index 0 */
                            }
                    );
                    if (a != null) {
                        int order = a.getResourceId(0, 0);
                        picture.setImageResource(order);
                    }
                }
            }
        }

        if (!RecordSettings.legacyModeEnabled && AppSettings.isIceCreamOrLater() && !DeviceInfo.isRecorderAvailable(getActivity()) && !AppSettings.isLegacyDevice(getActivity())) {
            // The view starts invisible and is passed to the loader as the container it works in.
            view.setVisibility(View.INVISIBLE);
            loader = AdControllerFactory.createController(getActivity(), (ViewGroup) view);
            loader.load();
        }
        return view;
    }


    @Override
    public void onDestroy() {
        // The loader is created only in the non-placeholder branch of onCreateView, hence the null
        // check.
        if (loader != null) loader.destroy();
        super.onDestroy();
    }

    /**
     * Same theme lookup as onCreateView, usable from any activity; returns 0 when the attribute is
     * absent.
     */
    public static int getContactIconId(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[]{R.attr.contactBigIcon /* index 0 */}
        );
        return a.getResourceId(0, 0);
    }

    private boolean usePlaceholder() {
        // Must stay the complement of the condition in onCreateView.
        return RecordSettings.legacyModeEnabled || !AppSettings.isIceCreamOrLater() || DeviceInfo.isRecorderAvailable(getActivity()) || AppSettings.isLegacyDevice(getActivity());
    }

}
