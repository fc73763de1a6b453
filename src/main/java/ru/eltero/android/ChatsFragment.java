/*
 * Lists this device's visible transport records from the trans table. Each row has a delete button
 * and a clickable area that opens a vehicle card. readData fills the static myList that the static
 * adapter is bound to, so a refresh is readData followed by adapter.notifyDataSetChanged. Deleting
 * a record that has a uuid goes through ServiceGPS.transDelCounter and hides the row; a record
 * without one is deleted at once. The floating button opens TransTypeDialog to add a transport.
 */
package ru.eltero.android;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatsFragment extends Fragment {

    /**
     * Stored at view creation so that the click listeners can build the confirm dialog later.
     */
    Context myContext;
    /**
     * Static so that code holding no reference to this fragment can still call
     * notifyDataSetChanged after readData.
     */
    public static SimpleAdapter adapter=null;
    FloatingActionButton fabAdd = null;
    // имена атрибутов для Map
    public final static String MESS_TITLE = "title";
    public final static String MESS_ID = "id";
    /**
     * The same _id goes under both keys so that it reaches two views, R.id.id2 and R.id.id; the
     * binder tells them apart by view class.
     */
    public final static String MESS_ID2 = "id2";
    public final static String MESS_TEXT = "text";


    public static ArrayList<HashMap<String, Object>> myList=new ArrayList<HashMap<String, Object>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view= inflater.inflate(R.layout.chatsfragment, null);
        myContext=getContext();

        ListView lvMain = view.findViewById(R.id.listTrans);

        // Must run before the adapter is created so the first bind already sees the rows.
        readData();
        adapter = new SimpleAdapter(getActivity(), myList,
                R.layout.chats_item, new String[] { MESS_ID2, MESS_ID, MESS_TITLE, MESS_TEXT },
                new int[] { R.id.id2, R.id.id, R.id.title, R.id.text});

        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view instanceof ImageButton & data instanceof String) {
                    ImageButton ib = (ImageButton) view;
                    String id = (String) data;
                    // The id is stored as a tag and read back on click, so a recycled row view
                    // acts on the row it was last bound to.
                    ib.setTag(id);
                    //Удаление транспорта из списка после подтверждения
                    ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String id = ((ImageButton)v).getTag().toString();
                            Functions.dialogYesNo(myContext,R.string.dialog_confirm,
                                    ServiceGPS.myFunctions.id2String(R.string.mess_transdel)+" "+
                                            ServiceGPS.myOperations.transportName(Integer.valueOf(id),false)+"?",
                                    new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // An empty uuid marks an unregistered record, which can be
                                    // deleted locally at once.
                                    String uuid= ServiceGPS.mySQL.getString("SELECT uuid FROM trans WHERE _id="+id);
                                    if(uuid.length()>0) {
                                        //Зарегистрированное устройство
                                        if (ServiceGPS.transDelCounter.activate(Integer.valueOf(id), uuid)) {
                                            ServiceGPS.transDelCounter.setProgress();
                                            //Снимаем отображение
                                            ServiceGPS.myOperations.updateIntId(
                                                    "trans", "fshow", 0, Integer.valueOf(id));
                                            ChatsFragment.readData();
                                            adapter.notifyDataSetChanged();
                                        } else //Удаление не запущено
                                            if(ServiceGPS.transDelCounter.getDbId()==Integer.valueOf(id))
                                                ServiceGPS.myFunctions.showToast(R.string.mess_already, -1);
                                            else ServiceGPS.myFunctions.showToast(R.string.tip_server_off0, -1);
                                    } else {
                                        //Незарегистрированное, удаляю сразу
                                        ServiceGPS.myOperations.deleteId(
                                                "trans", Integer.valueOf(id));
                                        ChatsFragment.readData();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                    return true;
                }
                else
                if (view instanceof LinearLayout & data instanceof String) {
                    LinearLayout ll = (LinearLayout) view;
                    String id = (String) data;
                    ll.setTag(id);
                    //Открываем карточку транспорта по его типу
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Class fragmentClass = null;
                            String key = ((LinearLayout) v).getTag().toString();
                            int type=ServiceGPS.mySQL.getInt("SELECT id_trans_vehicle FROM trans WHERE _id="+key);
                            // id_trans_vehicle 3 opens TransCar and 2 opens TransMoto; any other
                            // value, including 1, opens TransVelo.
                            if(type==3)  fragmentClass = TransCar.class;
                            else
                            if(type==2) fragmentClass = TransMoto.class;
                            else fragmentClass = TransVelo.class;
                            try {
                                MainActivity.fragment = (Fragment) fragmentClass.newInstance();
                            } catch (Exception e) {
                            }
                            //Аргументов нет, только тег
                            MainActivity.fm.beginTransaction().replace(R.id.flContent, MainActivity.fragment,
                                    key).commit();
                        }
                    });
                    return true;
                }
                return false;
            }
        });

        lvMain.setAdapter(adapter);

        fabAdd=view.findViewById(R.id.fabAddTrans);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the activity's manager, since the dialog is shown above the whole screen.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                TransTypeDialog transTypeDialog = TransTypeDialog.newInstance("");
                transTypeDialog.show(fm, "fragment_trans_add");
            }
        });

        return view;
    }
    // Прочитаем данные таблицы
    public static boolean readData() {
        // Returns true only if at least one row was added; a failing query leaves myList cleared
        // and returns false.
        boolean recordExist=false;
        try {
            myList.clear();
            // Keeps only rows whose hards field matches this device's id and whose fshow is 1,
            // oldest _id first.
            Cursor cursor = ServiceGPS.myOperations.transGet(
                    "hards='"+ServiceGPS.getDeviceIdJNI()+"' AND fshow=1 ORDER BY _id ASC");
            String title ="";
            String title2="";
            String key="";
            while (cursor.moveToNext()) {
                try {
                    key=cursor.getString(cursor.getColumnIndex("_id"));
                    String nameTrans=cursor.getString(cursor.getColumnIndex("model"));
                    int vehicle=cursor.getInt(cursor.getColumnIndex("id_trans_vehicle"));
                    int mark=cursor.getInt(cursor.getColumnIndex("id_trans_mark"));
                    // The row title is the vehicle name looked up in the trans_vehicle array by
                    // the vehicle number.
                    title= ServiceGPS.myFunctions.a2string(vehicle,R.array.trans_vehicle);
                    String vehicleString="";
                    // The mark is looked up in the map for the vehicle type: 1 uses the bicycle
                    // marks, 2 the motorcycle marks, and anything else the car marks.
                    if(vehicle==1) vehicleString= ServiceGPS.myFunctions.hm2string(mark,
                            ServiceGPS.myOperations.hMarkVelo);
                    else
                    if(vehicle==2) vehicleString= ServiceGPS.myFunctions.hm2string(mark,
                            ServiceGPS.myOperations.hMarkMoto);
                    else
                    vehicleString= ServiceGPS.myFunctions.hm2string(mark,
                            ServiceGPS.myOperations.hMarkAuto);
                    // A missing mark falls back to value_unknown, so vehicle 2 with an unknown
                    // mark gives the unknown text followed by the model.
                    if(vehicleString==null) vehicleString= ServiceGPS.myFunctions.id2String(R.string.value_unknown);
                    title2=vehicleString+" "+nameTrans;
                    HashMap<String, Object> hm = new HashMap<String, Object>();
                    //Привязка к таблице
                    hm.put(MESS_ID, key);
                    // Both keys carry the same _id string, one for the delete button and one for
                    // the clickable row area.
                    hm.put(MESS_ID2, key);
                    hm.put(MESS_TITLE, title);
                    hm.put(MESS_TEXT, title2);
                    myList.add(hm);
                    recordExist=true;
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
            // Closed only after a full read; an exception thrown earlier skips this line.
            cursor.close();
        } catch(Exception ex) {
        }
        return recordExist;
    }
}
