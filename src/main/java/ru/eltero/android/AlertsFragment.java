/*
 * Shows stored alerts on four tabbed pages: notify, warning, error and message. Each page is an
 * AlertsShowFragment that fills its own list through the static readMess from
 * ServiceGPS.myOptions.settingsAlerts. onCreateView builds the pages and stores this instance, the
 * pager and the page list in static fields so the pages can call back into it. It then picks the
 * starting tab and wires the bottom button, which calls delAlerts for the current page's type,
 * rereads that page and resets its tab title. Tab titles get a count in parentheses while alerts
 * exist, and the start-tab choice looks for that parenthesis.
 */
package ru.eltero.android;

import android.os.Bundle;
import android.text.Html;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AlertsFragment extends Fragment {
    // имена атрибутов для хэш-мапа
    public final static String MESS_TITLE = "title";
    /**
     * Holds the alert date as a long, not text; the sort in readMess and the view binder in
     * AlertsShowFragment both depend on that type.
     */
    public final static String MESS_SUBTITLE = "subtitle";
    public final static String MESS_TEXT = "text";
    public final static String MESS_AUTHOR = "author";
    /**
     * Holds the alert's notify number as an int; a row click reads it back under the literal key
     * "id" to open the detail dialog.
     */
    public final static String MESS_ID = "id";
    /**
     * This is the index into settingsAlerts, not the row's position after sorting; the scroll
     * listener uses it to find the alert to mark read.
     */
    public final static String MESS_I = "i"; // порядковый номер сообщения в списке

    /**
     * These statics point at the most recently created view and are overwritten on each
     * onCreateView; AlertsShowFragment reaches this fragment through alertsFragment.
     */
    public static ViewPager viewPager;
    public static MyPagerAdapter myViewPageAdapter;
    public static ArrayList<Fragment> fragments;
    public static AlertsFragment alertsFragment;

    private View view;
    private TabLayout tabLayout;

    public AlertsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before any page exists so that row clicks on the pages can reach showAlert.
        alertsFragment = this;
        view= inflater.inflate(R.layout.alerts_fragment, null);

        tabLayout = view.findViewById(R.id.tab);

        viewPager = view.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override //запоминаем выбранную вкладку
            public void onPageSelected(int position) {
                // The selected tab is kept in settingsAlertsPage and becomes the fallback start
                // tab the next time the view is built.
                ServiceGPS.myOptions.settingsAlertsPage=viewPager.getCurrentItem();

            }
        });
        // Page order 0 to 3 (notify, warning, error, message) must match the page checks in the
        // bottom button handler and the cases in getPageTitle. Each page gets its alert type only
        // from the "id" argument that AlertsShowFragment.onCreateView maps to a MyAlert type.
        fragments=new ArrayList<Fragment>();
        Bundle bundle = null;

        bundle = new Bundle();
        bundle.putString("id", "notify");
        AlertsShowFragment alertsShowFragment=new AlertsShowFragment();
        alertsShowFragment.setArguments(bundle);
        fragments.add(alertsShowFragment);

        bundle = new Bundle();
        bundle.putString("id", "warning");
        alertsShowFragment=new AlertsShowFragment();
        alertsShowFragment.setArguments(bundle);
        fragments.add(alertsShowFragment);

        bundle = new Bundle();
        bundle.putString("id", "error");
        alertsShowFragment=new AlertsShowFragment();
        alertsShowFragment.setArguments(bundle);
        fragments.add(alertsShowFragment);

        bundle = new Bundle();
        bundle.putString("id", "message");
        alertsShowFragment=new AlertsShowFragment();
        alertsShowFragment.setArguments(bundle);
        fragments.add(alertsShowFragment);


        // The child fragment manager is used because the pages are nested inside this fragment.
        myViewPageAdapter = new MyPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(myViewPageAdapter);
        // setupWithViewPager builds the tabs from getPageTitle, so the counts in the titles are
        // fixed at this point until a title is reset below.
        tabLayout.setupWithViewPager(viewPager);

        // Gives 17 dp in pixels, rounded: if dp2px(50) returns 100, then 100 / 50 * 17 = 34 px of
        // bottom padding under the label.
        int padding=Math.round((ServiceGPS.myFunctions.dp2px(50))/50f*17);
        BottomNavigationView bottomNavigationView =  view.findViewById(R.id.enter_bottom_navigation);
        bottomNavigationView.setPadding(0,0,0,0);
        // This reaches the bottom navigation's internal label view by the Material library's own
        // id to restyle the single action item.
        View menu = bottomNavigationView.findViewById(R.id.action_alerts_send);
        TextView textName = menu.findViewById(R.id.navigation_bar_item_large_label_view);
        textName.setTextSize(16);
        textName.setAllCaps(true);
        textName.setPadding(0,0,0,padding);


        bottomNavigationView.setOnNavigationItemSelectedListener (
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    if(item.getItemId()==R.id.action_alerts_send) {
                        // The fragments entry is the live page because
                        // MyPagerAdapter.instantiateItem swaps in whichever instance the manager
                        // actually attached.
                        int page = viewPager.getCurrentItem();
                        AlertsShowFragment alertsShowFragmentTmp=(AlertsShowFragment)fragments.get(page);
                        if(page==0) {
                            ServiceGPS.myOperations.delAlerts(MyAlert.ALERT_NOTIFY);
                            // readMess refills the page's myList in place, and that list is the
                            // one bound to the page's adapter, so notifyDataSetChanged shows the
                            // new contents.
                            readMess(MyAlert.ALERT_NOTIFY, alertsShowFragmentTmp.myList, getResources().getString(R.string.app_this));
                            alertsShowFragmentTmp.adapter.notifyDataSetChanged();
                            // The title is reset to the bare name without the count that
                            // setupWithViewPager placed there.
                            TabLayout.Tab t = tabLayout.getTabAt(0);
                            t.setText(R.string.alerts_notify);
                        } else if(page==1) {
                            ServiceGPS.myOperations.delAlerts(MyAlert.ALERT_WARNING);
                            readMess(MyAlert.ALERT_WARNING, alertsShowFragmentTmp.myList, getResources().getString(R.string.app_this));
                            alertsShowFragmentTmp.adapter.notifyDataSetChanged();
                            TabLayout.Tab t = tabLayout.getTabAt(1);
                            t.setText(R.string.alerts_warning);
                        } else if(page==2) {
                            ServiceGPS.myOperations.delAlerts(MyAlert.ALERT_ERROR);
                            readMess(MyAlert.ALERT_ERROR, alertsShowFragmentTmp.myList, getResources().getString(R.string.app_this));
                            alertsShowFragmentTmp.adapter.notifyDataSetChanged();
                            TabLayout.Tab t = tabLayout.getTabAt(2);
                            t.setText(R.string.alerts_error);
                        } else if(page==3) {
                            ServiceGPS.myOperations.delAlerts(MyAlert.ALERT_MESSAGE);
                            readMess(MyAlert.ALERT_MESSAGE, alertsShowFragmentTmp.myList, getResources().getString(R.string.app_this));
                            alertsShowFragmentTmp.adapter.notifyDataSetChanged();
                            TabLayout.Tab t = tabLayout.getTabAt(3);
                            t.setText(R.string.alerts_message);
                        }
                        // Persists the alert settings after the category has been changed.
                        ServiceGPS.myOptions.saveSettingsAlerts();

                    }
                    // Returning false leaves the item unselected, so the button acts as a one-off
                    // action.
                    return false;
                }
            }
        );

        // First pass, in the order message, error, warning, notify: take a tab whose title shows a
        // count and whose type has new alerts by newAlerts. Second pass, in the same order: take
        // any tab with a count. Otherwise use the saved page. For example, if only warnings exist,
        // with 2 and none new, the title reads "... (2)" and the second pass picks page 1.
        if(tabLayout.getTabAt(3).getText().toString().indexOf('(')>=0 &&
                ServiceGPS.myOperations.newAlerts(MyAlert.ALERT_MESSAGE)) viewPager.setCurrentItem(3);
        else
        if(tabLayout.getTabAt(2).getText().toString().indexOf('(')>=0 &&
                ServiceGPS.myOperations.newAlerts(MyAlert.ALERT_ERROR)) viewPager.setCurrentItem(2);
        else if(tabLayout.getTabAt(1).getText().toString().indexOf('(')>=0 &&
                ServiceGPS.myOperations.newAlerts(MyAlert.ALERT_WARNING)) viewPager.setCurrentItem(1);
        else if(tabLayout.getTabAt(0).getText().toString().indexOf('(')>=0 &&
                ServiceGPS.myOperations.newAlerts(MyAlert.ALERT_NOTIFY)) viewPager.setCurrentItem(0);

        else if(tabLayout.getTabAt(3).getText().toString().indexOf('(')>=0) viewPager.setCurrentItem(3);
        else if(tabLayout.getTabAt(2).getText().toString().indexOf('(')>=0) viewPager.setCurrentItem(2);
        else if(tabLayout.getTabAt(1).getText().toString().indexOf('(')>=0) viewPager.setCurrentItem(1);
        else if(tabLayout.getTabAt(0).getText().toString().indexOf('(')>=0) viewPager.setCurrentItem(0);
        else viewPager.setCurrentItem(ServiceGPS.myOptions.settingsAlertsPage);

        return view;

    }

    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Serves the ready-made pages; a page the child fragment manager still holds from an earlier
     * view is reused instead and takes its place in the list. Titles are rebuilt from the current
     * alert counts each time the tab layout asks for them.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
    /**
     * This is the same list object as the outer static fragments, so set() in instantiateItem also
     * updates what the bottom button handler reads.
     */
    private ArrayList<Fragment> fragments;

    public MyPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {

        super(fm);
        this.fragments=fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its manager holds no fragment for the
        // position, so the prebuilt page is returned.
        return this.fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Without this, the list could keep a never-attached page whose adapter is still null and
        // whose myList is empty, and the bottom button handler would act on it.
        this.fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Example: if nAlerts returns 3 for warnings, the title is the warning name plus " (3)";
        // if it returns 0, it is the bare name. Positions past 3 give null.
        switch (position) {
            case 0:
                int cnt = ServiceGPS.myOperations.nAlerts(MyAlert.ALERT_NOTIFY);
                if(cnt>0) return ServiceGPS.myFunctions.id2String(R.string.alerts_notify)+" ("+cnt+")";
                else return ServiceGPS.myFunctions.id2String(R.string.alerts_notify);
            case 1:
                cnt = ServiceGPS.myOperations.nAlerts(MyAlert.ALERT_WARNING);
                if(cnt>0) return ServiceGPS.myFunctions.id2String(R.string.alerts_warning)+" ("+cnt+")";
                else return ServiceGPS.myFunctions.id2String(R.string.alerts_warning);
            case 2:
                cnt = ServiceGPS.myOperations.nAlerts(MyAlert.ALERT_ERROR);
                if(cnt>0) return ServiceGPS.myFunctions.id2String(R.string.alerts_error)+" ("+cnt+")";
                else return ServiceGPS.myFunctions.id2String(R.string.alerts_error);
            case 3:
                cnt = ServiceGPS.myOperations.nAlerts(MyAlert.ALERT_MESSAGE);
                if(cnt>0) return ServiceGPS.myFunctions.id2String(R.string.alerts_message)+" ("+cnt+")";
                else return ServiceGPS.myFunctions.id2String(R.string.alerts_message);
            default:
                return null;
                }
        }
    }

    //Перечитать сообщения по параметру ALERT_..., входной параметр - список для заполнения
    public static boolean readMess(int iAlert, ArrayList<HashMap<String, Object>> myList, String author) {

        // The caller's list is cleared and refilled rather than replaced, because a SimpleAdapter
        // may already be bound to this exact object.
        myList.clear();
        String author1="";
        for(int i = 0; i< ServiceGPS.myOptions.settingsAlerts.size(); i++) {
            try {
                MyAlert myAlert = ServiceGPS.myOptions.settingsAlerts.get(i);
                // Keeps only alerts of the requested type, while i still counts across all
                // settings so MESS_I stays a valid settingsAlerts index.
                if (myAlert.type != iAlert) continue;
                //Если сообщение адресовано этому устройству или многоадресное - нужно показать, иначе нет
                String uuid = myAlert.recipient;
                // A 36-character recipient is shown only when settingsUUID2 is also 36 characters
                // and equal to it. It is skipped when settingsUUID2 is empty. A recipient of any
                // other length is shown on every device.
                if (uuid.length() == 36 && ServiceGPS.myOptions.settingsUUID2.length() == 36
                        && !uuid.equals(ServiceGPS.myOptions.settingsUUID2)) continue;
                if (uuid.length() == 36 && ServiceGPS.myOptions.settingsUUID2.length() == 0) continue;
                String title = myAlert.name;
                // Line breaks are flattened to spaces before Html.fromHtml turns any markup into
                // plain text.
                String subtitle = myAlert.oper.replaceAll("\r", "").replaceAll("\n", " ");
                // An empty author falls back to the author argument, which the callers pass as the
                // app_this string.
                if (myAlert.author.length() > 0) author1 = myAlert.author;
                else author1 = author;
                long datetime = myAlert.date;
                int notify = myAlert.notify;
                int repeat=myAlert.repeat;

                // The title shows repeat plus one, so repeat 1 appends " (2)"; repeat 0 adds
                // nothing.
                if(repeat>0) {
                    repeat+=1;
                    title+=" ("+repeat+")";
                }
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put(MESS_ID, notify);
                hm.put(MESS_TITLE, title);
                hm.put(MESS_TEXT, Html.fromHtml(subtitle).toString());
                hm.put(MESS_AUTHOR, author1);
                hm.put(MESS_SUBTITLE, datetime);
                hm.put(MESS_I, i);
                myList.add(hm);
            } catch(Exception ex) {
                //Не сумели извлечь сообщение, ничего не делаем
            }

        }
        // Сортировать по времени
        Collections.sort(myList, new Comparator() {
            // Sorts newest first: dates 100 and 200 sort as 200, then 100. Rows with a missing or
            // non-long date compare as equal.
            public int compare(Object o1, Object o2) {
                if(o1==null ||  o2==null) return 0;
                //Сортирует наоборот
                try {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> hashMap1 = (HashMap<String, Object>)o1;
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> hashMap2 = (HashMap<String, Object>) o2;
                    long l1=(long)hashMap1.get(MESS_SUBTITLE);
                    long l2=(long)hashMap2.get(MESS_SUBTITLE);
                    if(l1<l2)return 1;
                    if(l1>l2)return -1;
                } catch (Exception e) {
                    return 0;
                }
                return 0;
            }
        });

        // The result is always true.
        return true;
    }

    /**
     * Opens AlertDetailDialog with the notify number passed as a string, shown through this
     * fragment's own fragment manager.
     */
    public void showAlert(int notify) {
        FragmentManager fm = getFragmentManager();
        AlertDetailDialog alertDialog = AlertDetailDialog.newInstance(String.valueOf(notify));
        alertDialog.show(fm, "fragment_alert");
    }


}
