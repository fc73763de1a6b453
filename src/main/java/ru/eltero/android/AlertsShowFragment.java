/*
 * One alerts page. It reads its alert type from the "id" argument, fills myList through
 * AlertsFragment.readMess and shows the list in a ListView through a SimpleAdapter bound to that
 * same list. AlertsFragment reaches myList and adapter directly to refill the page after clearing
 * it. Tapping a row opens the detail dialog through the static AlertsFragment.alertsFragment. Each
 * scroll callback marks at most one visible unread alert as read and raises changeAlerts.
 */
package ru.eltero.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertsShowFragment extends Fragment {
    private View view;
    /**
     * Shared with the adapter and with AlertsFragment; it must be refilled in place and never
     * reassigned, or the adapter keeps showing the old list.
     */
    public ArrayList<HashMap<String, Object>> myList=new ArrayList<HashMap<String, Object>>();
    public SimpleAdapter adapter;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> itemHashMap = (HashMap<String, Object> ) parent
                    .getItemAtPosition(position);
            // The value under "id" is MESS_ID, which readMess puts in as the int notify number, so
            // the Integer cast matches it.
            Integer key = (Integer) itemHashMap.get("id");
            AlertsFragment.alertsFragment.showAlert(key);
        }
    };


    public AlertsShowFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.alertsfragment, null);
        // An unrecognised or missing id matches none of the branches below, leaving myList empty
        // and the page blank.
        String id = getArguments().getString("id");
        if(id==null) id="";

        if(id.equals("notify")) AlertsFragment.readMess(MyAlert.ALERT_NOTIFY, myList, getResources().getString(R.string.app_this));
        else if(id.equals("warning")) AlertsFragment.readMess(MyAlert.ALERT_WARNING, myList, getResources().getString(R.string.app_this));
        else if(id.equals("error")) AlertsFragment.readMess(MyAlert.ALERT_ERROR, myList, getResources().getString(R.string.app_this));
        else if(id.equals("message")) AlertsFragment.readMess(MyAlert.ALERT_MESSAGE, myList, getResources().getString(R.string.app_this));
        ListView lvMain = view.findViewById(R.id.listAlerts);

        adapter = new SimpleAdapter(getActivity(), myList,
                R.layout.alert_item, new String[] { AlertsFragment.MESS_TITLE, AlertsFragment.MESS_TEXT,
                AlertsFragment.MESS_AUTHOR, AlertsFragment.MESS_SUBTITLE },
                new int[] { R.id.title, R.id.text, R.id.author, R.id.subtitle });

        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Only the Long date under MESS_SUBTITLE takes this path: it is converted with
                // GMTlong and then formatted. Returning false lets SimpleAdapter bind the other
                // columns as plain text.
                if (view instanceof TextView & data instanceof Long) {
                    TextView tv = (TextView) view;
                    long l1=(long) data;
                    l1=ServiceGPS.myOperations.GMTlong(l1);
                    tv.setText(ServiceGPS.myFunctions.longDate2StringNow(l1));
                    return true;
                }
                return false;
            }
        });

        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(itemClickListener);
        //При прокрутке видимое непрочитанное сообщение помечается прочитанным
        lvMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean lChanged=false;
                // Walks only the visible rows and stops at the first unread one. A row whose
                // stored index no longer holds an alert with the same notify number is skipped,
                // for example after settingsAlerts has changed since the list was read.
                for(int i=firstVisibleItem; i<(firstVisibleItem+visibleItemCount); i++) {
                    try {
                        HashMap<String, Object> row=myList.get(i);
                        int id=(Integer)row.get("id");
                        int alertIndex=(Integer)row.get("i");
                        MyAlert tmpAlert=ServiceGPS.myOptions.settingsAlerts.get(alertIndex);
                        if(tmpAlert!=null && tmpAlert.notify==id) {
                            if(!tmpAlert.read) {
                                //Изменяем признак чтения, достаточно одного сообщения
                                tmpAlert.read=true;
                                ServiceGPS.myOptions.settingsAlerts.set(alertIndex, tmpAlert);
                                lChanged=true;
                                break;
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                if(lChanged) {
                    // Only the changeAlerts flag is raised here; nothing in this listener saves or
                    // refreshes the list.
                    if (!ServiceGPS.myOptions.changeAlerts) ServiceGPS.myOptions.changeAlerts = true;
                }
            }
        });
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
