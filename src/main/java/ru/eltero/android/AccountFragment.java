/*
 * Hosts the account screen: a two-page ViewPager, with account editing on page 0 and devices on
 * page 1, and a bottom navigation button that submits whichever page is showing. For page 0 it
 * validates fields read from AccountEditFragment's static views, stores hashed and plain values in
 * ServiceGPS.myOptions, starts the signup counter and, if needed, a thumbnail upload or delete,
 * then saves the settings. For page 1 it serialises the changeHards map into a "hashes;flags"
 * string for hardSetCounter. The selected page is written to settingsAccountPage on every change
 * and restored when the view is built.
 */
package ru.eltero.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountFragment extends Fragment {

    private View view;
    public static ViewPager viewPager;
    private TabLayout tabLayout;
    private AccountPagerAdapter myViewPageAdapter;
    /**
     * Static list that is rebuilt on each onCreateView. Index 0 is the edit page and index 1 is
     * the devices page, matching getPageTitle.
     */
    public static ArrayList<Fragment> fragments;

    /**
     * Maps a device id to the flag chosen for it. The devices-page submit reads it; entries are
     * added elsewhere.
     */
    public static HashMap<String, Boolean> changeHards = new HashMap<>();
    /**
     * Evaluated once, when the class is initialised. Map entries equal to this id are left out of
     * the devices submit.
     */
    public static final String myHard = ServiceGPS.getDeviceIdJNI();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Activated with settingsUUID2 every time the view is built, before any page is shown.
        ServiceGPS.hardCounter.activate(ServiceGPS.myOptions.settingsUUID2);
        view = inflater.inflate(R.layout.enter_fragment, null);
        tabLayout = view.findViewById(R.id.tab);

        viewPager = view.findViewById(R.id.viewpager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stores the page so that the same tab opens the next time this view is built.
                ServiceGPS.myOptions.settingsAccountPage = viewPager.getCurrentItem();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        fragments = new ArrayList<>();
        AccountEditFragment accountEditFragment = new AccountEditFragment();
        fragments.add(accountEditFragment);
        AccountHardFragment accountHardFragment = new AccountHardFragment();
        fragments.add(accountHardFragment);

        myViewPageAdapter = new AccountPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(myViewPageAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Takes dp2px(50), divides it by 50 and multiplies by 17, then rounds. For example, if
        // dp2px(50) returns 100, the padding is 34.
        int padding = Math.round(ServiceGPS.myFunctions.dp2px(50.0f) / 50.0f * 17.0f);
        BottomNavigationView bnav = view.findViewById(R.id.enter_bottom_navigation);
        bnav.setPadding(0,0,0, 0);

        // Gets the large label view inside the send item by Material's label id, then enlarges it,
        // capitalises it and pads its bottom.
        TextView tv = bnav.findViewById(R.id.action_reg_send).findViewById(R.id.navigation_bar_item_large_label_view);
        tv.setTextSize(16);
        tv.setAllCaps(true);
        tv.setPadding(0, 0, 0, padding);

        // BottomNavigationView shows an item as selected only when this returns true. The
        // validation failures return true, while successful submits and other items fall through
        // to false.
        bnav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                if (item.getItemId() == R.id.action_reg_send) {

                    int page = viewPager.getCurrentItem();

                    // The "[yet]" marker in settingsAdd blocks submission from both pages with a
                    // warning alert.
                    if (ServiceGPS.myOptions.settingsAdd.indexOf("[yet]") >= 0) {
                        ServiceGPS.myOperations.setAlert(MyAlert.ALERT_WARNING, ServiceGPS.myFunctions.id2String(R.string.alert_yet), ServiceGPS.myFunctions.id2String(R.string.tip_yet), 0, ServiceGPS.myOptions.settingsUUID2);
                        return true;
                    }

                    // account data page
                    if (page == 0) {
                        // The checks run in this order and each failure returns early, so
                        // myOptions is changed only after every check passes.
                        if (!ServiceGPS.myFunctions.lenEdit(AccountEditFragment.editPassword, AccountEditFragment.MIN_LOGIN, ServiceGPS.myFunctions.okAndWarn(R.string.reg_text_passw, R.string.reg_short_passw),  0, false)) {
                            AccountEditFragment.passwStates.setText(R.string.reg_short_passw);
                            return true;
                        }
                        if (!AccountEditFragment.editPassword.getText().toString().equals(AccountEditFragment.editPassword2.getText().toString())) {
                            AccountEditFragment.passwStates.setText(R.string.reg_noeq_passw2);
                            ServiceGPS.myOperations.clearToast(AccountEditFragment.textPassword.getText().toString(), 1);
                            return true;
                        }
                        if (!ServiceGPS.myFunctions.trimEdit(AccountEditFragment.editSec, 0, null, 0, false)) {
                            AccountEditFragment.textSec.setTextColor(getResources().getColor(R.color.red));
                            ServiceGPS.myOperations.clearToast(AccountEditFragment.textSec.getText().toString(), 1);
                            return true;
                        }
                        else
                            AccountEditFragment.textSec.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));

                        // An empty email is accepted; only a non-empty one must pass checkEmail.
                        if ((AccountEditFragment.editEmail.getText().toString().length() > 0) && (!ServiceGPS.myFunctions.checkEmail(AccountEditFragment.editEmail.getText().toString()))) {

                            AccountEditFragment.emailStates.setText(R.string.reg_bad_email);

                            ServiceGPS.myOperations.clearToast(AccountEditFragment.textEmail.getText().toString(), 1);
                            return true;
                        }

                        // A red email label, coloured elsewhere, acts as an error flag and blocks
                        // the submit.
                        if (AccountEditFragment.textEmail.getCurrentTextColor() == getResources().getColor(R.color.red)) {
                            ServiceGPS.myOperations.clearToast(AccountEditFragment.textEmail.getText().toString(), 1);
                            return true;
                        }

                        // Refuses when settingsNewAccount is already true and the send counter's
                        // saved state equals SAVE_SENDING, before any setting is overwritten.
                        if (ServiceGPS.myOptions.settingsNewAccount && (ServiceGPS.sendCounter.saved == ServiceGPS.SAVE_SENDING)) {
                            ServiceGPS.myFunctions.showToast(R.string.reg_error_reg, 0);
                            return true;
                        }

                        // A non-empty password is stored only as getHashJNI(text, 0); an empty one
                        // stores "".
                        if (AccountEditFragment.editPassword.getText().toString().length() > 0)
                            ServiceGPS.myOptions.settingsPassw = ServiceGPS.getHashJNI(AccountEditFragment.editPassword.getText().toString(), 0);
                        else
                            ServiceGPS.myOptions.settingsPassw = "";

                        // The phrase is normalised before hashing: it is trimmed, each space
                        // becomes a comma, and it is lowercased. For example, " Red  Blue "
                        // becomes "red,,blue".
                        if (AccountEditFragment.editSec.getText().toString().trim().length() > 0)
                            ServiceGPS.myOptions.settingsSec = ServiceGPS.getHashJNI(AccountEditFragment.editSec.getText().toString().trim().replaceAll(" ", ",").toLowerCase(), 0);
                        else
                            ServiceGPS.myOptions.settingsSec = "";

                        ServiceGPS.myOptions.settingsEmail = AccountEditFragment.editEmail.getText().toString();
                        ServiceGPS.myOptions.settingsAbout = AccountEditFragment.editAbout.getText().toString();
                        // Set before sendCounter is activated, so a repeated tap while its saved
                        // state is SAVE_SENDING is caught by the check above.
                        ServiceGPS.myOptions.settingsNewAccount = true;

                        ServiceGPS.sendCounter.activate();
                        ServiceGPS.sendCounter.setProgress(); // -> send signup

                        // The avatar is compressed as JPEG at quality 75 and Base64-encoded with
                        // the DEFAULT flags. Any exception, such as the drawable not being a
                        // BitmapDrawable, skips only the thumbnail steps; the save below still
                        // runs.
                        if (ServiceGPS.myOptions.settingsNewThumb) {
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                BitmapDrawable bitmapDrawable = ((BitmapDrawable) AccountEditFragment.imageAvatar.getDrawable());
                                Bitmap bitmap = bitmapDrawable.getBitmap();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
                                byte[] byteArray = byteArrayOutputStream .toByteArray();
                                ServiceGPS.myOptions.settingsPhoto = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                ServiceGPS.myOptions.settingsSendThumb = true;

                                ServiceGPS.thumbCounter.activate();
                                ServiceGPS.thumbCounter.setProgress(); // -> send thumb
                            } catch (Exception e) {}
                        }
                        else if (ServiceGPS.myOptions.settingsDelThumb) {
                            // Reached only when there is no new thumbnail: it clears the stored
                            // photo and requests its deletion.
                            ServiceGPS.myOptions.settingsPhoto = "";
                            ServiceGPS.myOptions.settingsSendDelThumb = true;
                            ServiceGPS.thumbDelCounter.activate();
                            ServiceGPS.thumbDelCounter.setProgress(); // -> send del thumb
                        }

                        // Saves once, after all fields and send flags are set, so they are
                        // persisted together.
                        ServiceGPS.myOptions.saveSettings();

                        if (ServiceGPS.internet)
                            ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                        else
                            ServiceGPS.myFunctions.showToast(R.string.tip_account, -1);


                    } else if (page == 1) {

                        // devices page
                        String hashes = "";
                        String flags = "";
                        // Builds parallel comma lists in HashMap iteration order. For example,
                        // {A=true, B=false} yields "A,B" and "1,0", giving "A,B;1,0".
                        for (Map.Entry<String, Boolean> entry : changeHards.entrySet()) {
                            final String hard = entry.getKey();
                            if (hard.equals(myHard)) continue; // own device is skipped

                            final boolean flag = entry.getValue();
                            hashes = hashes + hard + ",";
                            if (flag)
                                flags = flags + "1,";
                            else
                                flags = flags + "0,";
                        }
                        // When no entries remain after skipping the own device, both lists are
                        // empty and dataHards becomes just ";".
                        if ((hashes.length() <= 1) || (flags.length() <= 1)) {
                            ServiceGPS.myOperations.dataHards = ";";
                        }
                        else {
                            hashes = hashes.substring(0, hashes.length() - 1);
                            flags = flags.substring(0, flags.length() - 1);
                            ServiceGPS.myOperations.dataHards = hashes + ";" + flags;
                        }

                        // The payload is settingsUUID2, then ";", then dataHards. dataHards is
                        // cleared only when activate returns true; otherwise the tip_sending toast
                        // is shown and the string is kept.
                        if (ServiceGPS.hardSetCounter.activate(ServiceGPS.myOptions.settingsUUID2 + ";" + ServiceGPS.myOperations.dataHards)) {
                            ServiceGPS.hardSetCounter.setProgress(); // -> send SET
                            ServiceGPS.myOperations.dataHards = "";
                            if (ServiceGPS.internet)
                                ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                            else
                                ServiceGPS.myFunctions.showToast(R.string.tip_account, -1);
                        } else {
                            ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                        }
                    }
                }

                return false;
            }
        });

        viewPager.setCurrentItem(ServiceGPS.myOptions.settingsAccountPage);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Serves the shared fragments list as pages in list order; the page count follows the list
     * size.
     */
    public class AccountPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments;

        public AccountPagerAdapter(@NonNull FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @SuppressLint("NewApi")
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get a null title.
            switch (position) {
                case 0:
                    return ServiceGPS.myFunctions.id2String(R.string.account_edit);
                case 1:
                    return ServiceGPS.myFunctions.id2String(R.string.account_hard);
            }
            return(null);
        }
    }
}
