/*
 * Hosts three child pages (EnterRegFragment, EnterAuthFragment, EnterRestFragment) in a tabbed
 * ViewPager, plus one bottom-navigation send button whose action depends on the visible page. The
 * page index is written to settingsRegPage on every change and restored when the view is rebuilt.
 * On send, the handler reads the children's input widgets through their static fields and
 * validates them. It then writes the results into ServiceGPS.myOptions, saves the settings and
 * activates sendCounter, authCounter or restCounter. The child views must exist before the button
 * is used, because their static fields are read directly.
 */
package ru.eltero.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class EnterFragment extends Fragment {

    private View view;

    /**
     * Static so other classes can reach the pager; each onCreateView replaces it.
     */
    public static ViewPager viewPager;
    private TabLayout tabLayout;
    private EnterPagerAdapter myViewPageAdapter;

    /**
     * The order of this list fixes the tab indices 0, 1 and 2 that the send handler and
     * getPageTitle rely on.
     */
    public static ArrayList<Fragment> fragments;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.enter_fragment, null);
        tabLayout = view.findViewById(R.id.tab);
        viewPager = view.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stored so that a rebuilt view reopens the same tab through setCurrentItem.
                ServiceGPS.myOptions.settingsRegPage = viewPager.getCurrentItem();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        fragments = new ArrayList<>();
        fragments.add(new EnterRegFragment());
        fragments.add(new EnterAuthFragment());
        fragments.add(new EnterRestFragment());
        // Using the child fragment manager makes the pages belong to this fragment rather than to
        // the activity.
        myViewPageAdapter = new EnterPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(myViewPageAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Same padding calculation as the cleaning screen: p is 17 scaled by dp2px(50)/50, so p is
        // 34 when dp2px(50) returns 100.
        float s = ServiceGPS.myFunctions.dp2px(50);
        float r = s/50;
        int p = Math.round(r*17);

        BottomNavigationView bottomNavigationView = view.findViewById(R.id.enter_bottom_navigation);

        bottomNavigationView.setPadding(0,0,0,0);
        View menu = bottomNavigationView.findViewById(R.id.action_reg_send);
        TextView smallLabel = menu.findViewById(R.id.navigation_bar_item_large_label_view);
        smallLabel.setTextSize(16);
        smallLabel.setAllCaps(true);
        smallLabel.setPadding(0,0,0, p);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                // Each validation failure below returns true at once; reaching the end of the
                // handler returns false.
                if (id == R.id.action_reg_send) {
                    int page = viewPager.getCurrentItem();
                    if (page == 0) {
                        // Registration is checked in this order: login length at least MIN_LOGIN,
                        // login label not red, password length, matching passwords, secret field
                        // accepted by trimEdit, email empty or well-formed, email label not red.
                        // The first failure shows a state message or a toast and stops.
                        if (!ServiceGPS.myFunctions.trimEdit(EnterRegFragment.editLogin, EnterRegFragment.MIN_LOGIN, ServiceGPS.myFunctions.okAndWarn(R.string.reg_text_login, R.string.reg_login_short), 0, true)) {
                            EnterRegFragment.loginStates.setText(R.string.reg_login_short);
                            return true;
                        } else {
                            // The red colour of the label is the error signal. Because colours are
                            // compared directly, the label must use exactly R.color.red to block
                            // sending.
                            if (EnterRegFragment.textLogin.getCurrentTextColor() == getResources().getColor(R.color.red)) {
                                ServiceGPS.myOperations.clearToast(EnterRegFragment.textLogin.getText().toString(), 1);
                                return true;
                            } else {
                                // The password minimum reuses MIN_LOGIN.
                                if (!ServiceGPS.myFunctions.lenEdit(EnterRegFragment.editPassword, EnterRegFragment.MIN_LOGIN, ServiceGPS.myFunctions.okAndWarn(R.string.reg_text_passw, R.string.reg_short_passw), 0, true)) {
                                    EnterRegFragment.passwStates.setText(R.string.reg_short_passw);
                                    return true;
                                } else {
                                    if (!EnterRegFragment.editPassword.getText().toString().equals(EnterRegFragment.editPassword2.getText().toString())) {
                                        EnterRegFragment.passwStates.setText(R.string.reg_noeq_passw2);
                                        ServiceGPS.myOperations.clearToast(EnterRegFragment.textPassword.getText().toString(), 1);
                                        return true;
                                    } else {
                                        // On failure the secret label turns red; on success it
                                        // goes back to the default tab text colour.
                                        if (!ServiceGPS.myFunctions.trimEdit(EnterRegFragment.editSec, 0, null, 0, true)) {
                                            EnterRegFragment.textSec.setTextColor(getResources().getColor(R.color.red));
                                            ServiceGPS.myOperations.clearToast(EnterRegFragment.textSec.getText().toString(), 1);
                                            return true;
                                        } else {
                                            EnterRegFragment.textSec.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                                            // Email is optional: an empty field skips the format
                                            // check.
                                            if (EnterRegFragment.editEmail.getText().toString().length() > 0 && !ServiceGPS.myFunctions.checkEmail(EnterRegFragment.editEmail.getText().toString())) {
                                                EnterRegFragment.emailStates.setText(R.string.reg_bad_email);
                                                ServiceGPS.myOperations.clearToast(EnterRegFragment.textEmail.getText().toString(), 1);
                                                return true;
                                            } else {
                                                if (EnterRegFragment.textEmail.getCurrentTextColor() == getResources().getColor(R.color.red)) {
                                                    ServiceGPS.myOperations.clearToast(EnterRegFragment.textEmail.getText().toString(), 1);
                                                    return true;
                                                } else {
                                                    // All checks passed. The login is stored as typed,
                                                    // while the password and secret are stored only as
                                                    // getHashJNI values, or as empty strings when blank.
                                                    ServiceGPS.myOptions.settingsLogin = EnterRegFragment.editLogin.getText().toString();
                                                    if (EnterRegFragment.editPassword.getText().toString().length() > 0) {
                                                        ServiceGPS.myOptions.settingsPassw = ServiceGPS.getHashJNI(EnterRegFragment.editPassword.getText().toString(), 0);
                                                    } else {
                                                        ServiceGPS.myOptions.settingsPassw = "";
                                                    }
                                                    if (EnterRegFragment.editSec.getText().toString().trim().length() > 0) {
                                                        // The secret is trimmed, spaces become commas and it
                                                        // is lowercased before hashing, so "Blue Sky"
                                                        // becomes "blue,sky". The restore page normalizes
                                                        // the same way, so the same phrase yields the same
                                                        // hash.
                                                        ServiceGPS.myOptions.settingsSec = ServiceGPS.getHashJNI(EnterRegFragment.editSec.getText().toString().trim().replaceAll(" ", ",").toLowerCase(), 0);
                                                    } else {
                                                        ServiceGPS.myOptions.settingsSec = "";
                                                    }
                                                    ServiceGPS.myOptions.settingsEmail = EnterRegFragment.editEmail.getText().toString();
                                                    ServiceGPS.myOptions.settingsAbout = EnterRegFragment.editAbout.getText().toString();
                                                    ServiceGPS.myOptions.settingsExpir = EnterRegFragment.seekExpir.getProgress();
                                                    // Flags a new account and starts sendCounter's
                                                    // progress.
                                                    ServiceGPS.myOptions.settingsNewAccount = true;
                                                    ServiceGPS.sendCounter.activate();
                                                    ServiceGPS.sendCounter.setProgress();
                                                    // A new avatar is sent as a Base64 JPEG at quality
                                                    // 75, while a removed avatar clears settingsPhoto
                                                    // and flags the deletion. If the avatar drawable is
                                                    // not a BitmapDrawable, the exception is swallowed
                                                    // and no thumbnail is queued, but registration still
                                                    // proceeds.
                                                    if (ServiceGPS.myOptions.settingsNewThumb) {
                                                        try {
                                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                            Bitmap btm = ((BitmapDrawable) EnterRegFragment.imageAvatar.getDrawable()).getBitmap();
                                                            btm.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
                                                            byte[] byteArray = byteArrayOutputStream.toByteArray();
                                                            ServiceGPS.myOptions.settingsPhoto = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                                            ServiceGPS.myOptions.settingsSendThumb = true;
                                                            ServiceGPS.thumbCounter.activate();
                                                            ServiceGPS.thumbCounter.setProgress();
                                                        } catch (Exception ignored) {
                                                        }
                                                    } else if (ServiceGPS.myOptions.settingsDelThumb) {
                                                        ServiceGPS.myOptions.settingsPhoto = "";
                                                        ServiceGPS.myOptions.settingsSendDelThumb = true;
                                                    }
                                                    // Settings are saved whether or not the device is
                                                    // online; ServiceGPS.internet only chooses the toast
                                                    // text.
                                                    ServiceGPS.myOptions.saveSettings();
                                                    if (ServiceGPS.internet) {
                                                        ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                                                    } else {
                                                        ServiceGPS.myFunctions.showToast(R.string.tip_account, -1);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (page == 1) {
                        // Login page: the login is trimmed but may be empty, and only an empty
                        // password is rejected. Credentials go to settingsLogin2 and
                        // settingsPassw2, separate from the registration fields.
                        String login = EnterAuthFragment.editLogin.getText().toString().trim();
                        String passw = EnterAuthFragment.editPassword.getText().toString();
                        if (passw.length() == 0) {
                            ServiceGPS.myFunctions.showToast(R.string.reg_error_passw, 0);
                            return true;
                        } else {
                            ServiceGPS.myOptions.settingsLogin2 = login;
                            ServiceGPS.myOptions.settingsPassw2 = ServiceGPS.getHashJNI(passw, 0);
                            ServiceGPS.myOptions.saveSettings();
                            // When activate() returns false, setProgress is skipped and the
                            // tip_sending toast is shown; the credentials are saved either way.
                            if( ServiceGPS.authCounter.activate() ) {
                                ServiceGPS.authCounter.setProgress();
                                if (ServiceGPS.internet) {
                                    ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                                } else {
                                    ServiceGPS.myFunctions.showToast(R.string.tip_auth, -1);
                                }
                            } else {
                                ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                            }
                        }
                    } else if (page == 2) {
                        // Restore page: the secret phrase gets the registration normalization, and
                        // its hash goes into settingsPassw2, the same field the login page uses
                        // for the password hash. An empty phrase is still hashed.
                        String login = EnterRestFragment.editLogin.getText().toString().trim();
                        String sec = EnterRestFragment.editSec.getText().toString().trim().replaceAll(" ",",").toLowerCase();
                        // Only an empty login is rejected.
                        if (login.trim().length() == 0) {
                            ServiceGPS.myFunctions.showToast(R.string.reg_error_loginemail, 0);
                            return true;
                        } else {
                            ServiceGPS.myOptions.settingsLogin2 = login;
                            ServiceGPS.myOptions.settingsPassw2 = ServiceGPS.getHashJNI(sec, 0);
                            ServiceGPS.myOptions.saveSettings();
                            if( ServiceGPS.restCounter.activate() ) {
                                ServiceGPS.restCounter.setProgress();
                                if (ServiceGPS.internet) {
                                    ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                                } else {
                                    ServiceGPS.myFunctions.showToast(R.string.tip_rest, -1);
                                }
                            } else {
                                ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Reopens the last visited tab; this must follow setAdapter, because the pager needs an
        // adapter before it can move to a page.
        viewPager.setCurrentItem(ServiceGPS.myOptions.settingsRegPage);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Serves pages straight from the list passed in, which is the same list as the static
     * fragments field. Titles are fixed per index, and any index past 2 gets a null title.
     */
    public class EnterPagerAdapter extends FragmentPagerAdapter {


        private ArrayList<Fragment> fragments;

        public EnterPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch(position) {
                case 0:
                    return ServiceGPS.myFunctions.id2String(R.string.enter_reg);
                case 1:
                    return ServiceGPS.myFunctions.id2String(R.string.enter_auth);
                case 2:
                    return ServiceGPS.myFunctions.id2String(R.string.enter_rest);
            }
            return null;
        }
    }
}
