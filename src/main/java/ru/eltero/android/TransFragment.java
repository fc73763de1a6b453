/*
 * Shows this device's transport entries as a list and routes taps to open, delete or add an entry.
 * readData refills the static myList from trans rows matching the device id with fshow=1, and
 * onCreateView binds that list through the static adapter. The adapter's ViewBinder attaches click
 * handlers to each row's ImageButton (delete) and LinearLayout (open), with the row's _id stored
 * as the view tag. After a delete, the handler calls readData and then notifyDataSetChanged on the
 * same static adapter. The floating button opens TransTypeDialog to start a new entry.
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

//Транспорт
public class TransFragment extends Fragment
{
    /**
     * Looked up in onCreateView and given a click handler there that shows TransTypeDialog.
     */
    FloatingActionButton fabAdd = null;
    /**
     * Captured in onCreateView so the delete handler, which runs later, can build its confirmation
     * dialog.
     */
    Context myContext;

    /**
     * Static so the delete callback and readData's callers can notify it; it is only non-null
     * after onCreateView has run once.
     */
    public static SimpleAdapter adapter; //адаптер данных
    /**
     * Static and cleared in place by readData, so the adapter created over this same list object
     * sees the new rows after notifyDataSetChanged.
     */
    public static ArrayList<HashMap<String, Object>> myList = new ArrayList<HashMap<String, Object>>(); //массив данных

    //имена атрибутов для Map
    public static final String MESS_ID = "id",
               MESS_ID2 = "id2",
               MESS_TITLE = "title",
               MESS_TEXT = "text";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //раздуваем разметку
        View rootView = inflater.inflate(R.layout.transfragment, null);
        // Stored in a field rather than read at click time, so the dialog uses the context from
        // when the view was built.
        myContext = getContext();

        //ищем ListView из нашего layout
        ListView lvInstalled = rootView.findViewById(R.id.listTrans);
        //заполняем данные
        readData();
        //создаем адаптер, передаем в него элементы
        String[] from = {MESS_ID2, MESS_ID, MESS_TITLE, MESS_TEXT};
        // Matched to from index by index. MESS_ID and MESS_ID2 both hold the row's _id, so
        // whichever view a key maps to receives that id.
        int[] to = {R.id.id2, R.id.id, R.id.title, R.id.text};
        adapter = new SimpleAdapter(getActivity(), myList, R.layout.trans_item, from, to);
        // The binder receives each view and value; returning true skips SimpleAdapter's default
        // binding for that view.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation)
            {
                // A button paired with a string value is the delete control for that row.
                if ((view instanceof ImageButton) & (data instanceof String))
                {
                    ImageButton imgBtn = (ImageButton) view;
                    String str = (String) data;
                    // The row id is kept on the view so the click handler reads it when tapped
                    // instead of capturing it.
                    imgBtn.setTag(str);

                    //!!!все это нужно для удаления транспорта!!!
                    View.OnClickListener oclBtn = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v1)
                        {
                            String id = ((ImageButton) v1).getTag().toString();
                            // The confirmation text joins the delete message and the transport
                            // name looked up by id.
                            Functions.dialogYesNo(myContext, R.string.dialog_confirm, ServiceGPS.myFunctions.id2String(R.string.mess_transdel) + " " +
                                ServiceGPS.myOperations.transportName(Integer.valueOf(id), false) + "?", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        // The uuid decides the path. A non-empty uuid goes through
                                        // transDelCounter, and an empty one deletes the row
                                        // locally.
                                        String uuid = ServiceGPS.mySQL.getString("SELECT uuid FROM trans WHERE _id=" + id);
                                        //включить транполоску удаления
                                        if ((uuid.length() > 0) && (ServiceGPS.transDelCounter.activate(Integer.valueOf(id), uuid)))
                                        {
                                            //заставляем транполоску бежать
                                            ServiceGPS.transDelCounter.setProgress();
                                            //устанавливаем индикатор удаленных данных
                                            ServiceGPS.myOperations.updateIntId("trans", "fshow", 0, Integer.valueOf(id));
                                            //перечитываем данные
                                            TransFragment.readData();
                                            // The row is now hidden by fshow=0, which readData
                                            // filters on, so it drops out of the list.
                                            adapter.notifyDataSetChanged();
                                        }
                                        else if (uuid.length() == 0) //если uuid не обнаружен
                                        {
                                            //удаляем
                                            ServiceGPS.myOperations.deleteId("trans", Integer.valueOf(id));
                                            TransFragment.readData();
                                            adapter.notifyDataSetChanged();
                                        }
                                        else if (ServiceGPS.transDelCounter.getDbId() == Integer.valueOf(id)) //если уже удаляется...
                                        {
                                            //сообщаем об этом
                                            ServiceGPS.myFunctions.showToast(R.string.mess_already,-1);
                                        } else
                                        {
                                            // Reached when activate refused and a different id is
                                            // the one being deleted.
                                            ServiceGPS.myFunctions.showToast(R.string.tip_server_off0,-1);
                                        }
                                    }
                                });

                        }
                    };
                    imgBtn.setOnClickListener(oclBtn);
                    // The button's drawable is left untouched.
                    return true;
                }
                else if ((view instanceof LinearLayout) & (data instanceof String))
                {
                    LinearLayout lnLay = (LinearLayout) view;
                    String str = (String) data;
                    lnLay.setTag(str);

                    //!!!все это нужно для открытия транспорта!!!
                    View.OnClickListener oclBtn = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v1)
                        {
                            Class fragmentClass;
                            String id = ((LinearLayout) v1).getTag().toString();
                            int id_trans_vehicle = ServiceGPS.mySQL.getInt("SELECT id_trans_vehicle FROM trans WHERE _id="+id);
                            // Vehicle 3 opens TransCar, 2 opens TransMoto, and any other value
                            // opens TransVelo.
                            if (id_trans_vehicle == 3) fragmentClass = TransCar.class; else if
                                (id_trans_vehicle == 2) fragmentClass = TransMoto.class; else fragmentClass = TransVelo.class;
                            try
                            {
                                // If instantiation throws, MainActivity.fragment keeps its
                                // previous value, and the next line shows that fragment.
                                MainActivity.fragment = (Fragment) fragmentClass.newInstance();
                            } catch (Exception ignored)
                            { }
                            // The row's _id becomes the fragment tag. TransMoto reads it with
                            // getTag() to load that row, and an empty tag means a new entry.
                            MainActivity.fm.beginTransaction().replace(R.id.flContent, MainActivity.fragment, id).commit();
                        }
                    };
                    lnLay.setOnClickListener(oclBtn);
                    return true;
                }
                // Other views, such as text fields, get SimpleAdapter's default text binding.
                return false;
            }
        });

        // устанавливаем созданный адаптер
        lvInstalled.setAdapter(adapter);

        // обрабатываем нажатие кнопки
        fabAdd = rootView.findViewById(R.id.fabAddTrans);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                TransTypeDialog transTypeDialog = TransTypeDialog.newInstance("");
                transTypeDialog.show(fm, "fragment_trans_add");
            }
        });

        return rootView;
    }

    //перечитывание данных
    public static boolean readData()
    {
        // Becomes true once at least one row has been added, so an empty result or a failed query
        // returns false.
        boolean ret = false;
        try
        {
            // Cleared first, so a failed query leaves the list empty rather than stale.
            myList.clear();
            Cursor cursor = ServiceGPS.myOperations.transGet("hards='" + ServiceGPS.getDeviceIdJNI() + "' AND " +
                "fshow=1 ORDER BY _id ASC");
            while (cursor.moveToNext())
            {
                try
                {
                    HashMap<String, Object> m;
                    // Kept as a string because it goes into the map under two keys and later
                    // becomes a view tag.
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    String title;
                    String text;
                    int id_trans_vehicle = cursor.getInt(cursor.getColumnIndex("id_trans_vehicle"));
                    int id_trans_mark = cursor.getInt(cursor.getColumnIndex("id_trans_mark"));
                    // The title is the vehicle type's entry in the trans_vehicle string array.
                    title = ServiceGPS.myFunctions.a2string(id_trans_vehicle, R.array.trans_vehicle);
                    // Vehicle 1 reads marks from hMarkVelo, 2 from hMarkMoto, and anything else
                    // from hMarkAuto.
                    if (id_trans_vehicle == 1)
                    {
                        text = ServiceGPS.myFunctions.hm2string(id_trans_mark, ServiceGPS.myOperations.hMarkVelo);
                    }
                    else if (id_trans_vehicle == 2)
                    {
                        text = ServiceGPS.myFunctions.hm2string(id_trans_mark, ServiceGPS.myOperations.hMarkMoto);
                    }
                    else //auto
                    {
                        text = ServiceGPS.myFunctions.hm2string(id_trans_mark, ServiceGPS.myOperations.hMarkAuto);
                    }
                    // An unmatched mark id shows the "unknown" string, so the model is still
                    // appended.
                    if (text == null) text = ServiceGPS.myFunctions.id2String(R.string.value_unknown);
                    // The text shows the mark name, a space, then the model column.
                    text += " " + cursor.getString(cursor.getColumnIndex("model"));
                    //создаем массив пока пустой
                    m = new HashMap<String, Object>();
                    //его нужно заполнить данными
                    m.put(MESS_ID, id);
                    // The same id goes under both keys so the button and the layout each get it.
                    m.put(MESS_ID2, id);
                    m.put(MESS_TITLE, title);
                    m.put(MESS_TEXT, text);
                    //и добавляем в адаптер
                    myList.add(m);
                    ret = true;
                } catch (Exception ignored) { }
            }
            // A row that throws is skipped by the inner catch, and the loop goes on to the next
            // row.
            cursor.close();
        } catch (Exception ignored) { }
        return ret;
    }
}
