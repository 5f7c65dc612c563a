/*
 * Builds the navigation drawer panel, which shows the current user's name, picture and the app
 * version. Taps on its rows become ITEM_* codes handed to the host activity through
 * Listener.onMenuSelected. The host must implement Listener, which onAttach checks before any view
 * exists. The activation switch is backed by the PREF_ACTIVATE preference: setupViews reads the
 * stored value into the switch, and onCheckedChanged writes each change back and updates the label
 * beside it. The privacy policy link is the only control handled inside the fragment, by opening a
 * URL.
 */
package com.dravabex.sylvain.pimpmywall.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.utils.PackageUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class DrawerFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "DrawerFragment";

    /**
     * Codes that onClick passes to Listener.onMenuSelected, one for each control the fragment does
     * not handle itself.
     */
    public static final int ITEM_EDIT_USER = 0;
    public static final int ITEM_LOGOUT = 1;
    public static final int ITEM_RESTORE_WALL = 2;
    public static final int ITEM_SHARE = 3;
    public static final int ITEM_SUGGESTION = 4;
    public static final int ITEM_SETTINGS = 5;
    public static final int ITEM_TUTORIAL = 6;
    public static final int ITEM_FAQ = 7;

    private TextView userNameTextView;
    private TextView versionTextView;
    private TextView privacyPolicyTextView;
    private CircleImageView userImageView;
    private TextView activateTextView;

    private FrameLayout logoutLayout;
    private FrameLayout restoreWallpaperLayout;
    private FrameLayout shareLayout;
    private FrameLayout suggestionLayout;
    private FrameLayout settingsLayout;
    private FrameLayout tutorialLayout;
    private FrameLayout faqLayout;

    private FrameLayout activateLayout;

    private SwitchCompat activateSwitch;

    private ImageButton editUserImageButton;

    /**
     * Host activity, set in onAttach. onClick calls it without a null check, so clicks rely on
     * onAttach having run first.
     */
    private Listener listener;

    public interface Listener {
        void onMenuSelected(int selected);
    }

    private View rootView;

    public DrawerFragment() {
    }


    public static DrawerFragment newInstance() {
        return new DrawerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_drawer, container, false);
        // Views must be bound before setupUser runs, because it writes into userNameTextView and
        // userImageView.
        setupViews(rootView);
        setupUser();
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host cannot receive menu selections, instead of failing at
        // the first click.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    private void setupViews(View view) {
        userNameTextView = view.findViewById(R.id.user_name_textview);
        versionTextView = view.findViewById(R.id.version_textview);
        privacyPolicyTextView = view.findViewById(R.id.privacy_policy_textview);
        activateTextView = view.findViewById(R.id.activate_textview);

        privacyPolicyTextView.setOnClickListener(this);
        // The version label is the installed package's version name, formatted into the
        // drawer_version string.
        versionTextView.setText(getString(R.string.drawer_version, PackageUtils.getVersionName(getActivity())));

        userImageView = view.findViewById(R.id.user_imageview);

        logoutLayout = view.findViewById(R.id.logout_layout);
        restoreWallpaperLayout = view.findViewById(R.id.restore_wall_layout);
        shareLayout = view.findViewById(R.id.share_layout);
        suggestionLayout = view.findViewById(R.id.suggestion_layout);
        settingsLayout = view.findViewById(R.id.settings_layout);
        activateLayout = view.findViewById(R.id.activate_layout);
        tutorialLayout = view.findViewById(R.id.tutorial_layout);
        faqLayout = view.findViewById(R.id.faq_layout);
        logoutLayout.setOnClickListener(this);
        restoreWallpaperLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        suggestionLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        activateLayout.setOnClickListener(this);
        tutorialLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);

        editUserImageButton = view.findViewById(R.id.edit_user_imagebutton);
        editUserImageButton.setOnClickListener(this);

        activateSwitch = view.findViewById(R.id.activate_switch);
        // The listener is attached before setChecked. If the stored value differs from the
        // switch's initial state, onCheckedChanged runs, saves that same value again and sets the
        // label text.
        activateSwitch.setOnCheckedChangeListener(this);

        // PREF_ACTIVATE defaults to true, so with nothing stored the switch starts on.
        boolean activate = PreferencesManager.getInstance(getContext()).getPref(PreferencesManager.PREF_ACTIVATE, true);
        activateSwitch.setChecked(activate);
    }

    /**
     * Public, so the host can refresh the header after the user changes. With no user, the name
     * and picture keep whatever the layout sets. Picasso shows the placeholder drawable until the
     * image URL has loaded.
     */
    public void setupUser() {
        User user = UserProvider.getInstance().getUser(getContext());
        if (user != null) {
            userNameTextView.setText(user.getUserName());
            Picasso.get().
                    load(user.getImageUrl()).
                    placeholder(ContextCompat.getDrawable(getContext(), R.drawable.user_background_2)).
                    into(userImageView);
        }
    }

    private void startPrivacyPolicyIntent() {
        // Opens the privacy_therms_url string with ACTION_VIEW and leaves the choice of app, such
        // as a browser, to the system.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_therms_url))));
    }

    private void saveActivation(boolean activate) {
        PreferencesManager preferencesManager = PreferencesManager.getInstance(getContext());
        preferencesManager.savePref(PreferencesManager.PREF_ACTIVATE, activate);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields bound in setupViews. A view not listed
        // here does nothing.
        if (view == editUserImageButton) {
            listener.onMenuSelected(ITEM_EDIT_USER);
        } else if (view == logoutLayout) {
            listener.onMenuSelected(ITEM_LOGOUT);
        } else if (view == restoreWallpaperLayout) {
            listener.onMenuSelected(ITEM_RESTORE_WALL);
        } else if (view == shareLayout) {
            listener.onMenuSelected(ITEM_SHARE);
        } else if (view == suggestionLayout) {
            listener.onMenuSelected(ITEM_SUGGESTION);
        } else if (view == settingsLayout) {
            listener.onMenuSelected(ITEM_SETTINGS);
        } else if (view == privacyPolicyTextView) {
            startPrivacyPolicyIntent();
        } else if (view == activateLayout) {
            // The activate row only flips the switch. Saving and relabelling then happen in
            // onCheckedChanged, so the row and the switch share one code path.
            activateSwitch.toggle();
        } else if (view == tutorialLayout) {
            listener.onMenuSelected(ITEM_TUTORIAL);
        } else if (view == faqLayout) {
            listener.onMenuSelected(ITEM_FAQ);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Saves the new state before relabelling, so the stored flag follows every toggle, whether
        // it comes from the switch, the row or setupViews.
        if (compoundButton == activateSwitch) {
            saveActivation(isChecked);
            if (isChecked) {
                activateTextView.setText(getString(R.string.drawer_activated));
            } else {
                activateTextView.setText(getString(R.string.drawer_deactivated));
            }
        }
    }
}
