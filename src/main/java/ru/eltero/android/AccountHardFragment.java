/*
 * Builds the device list screen from ServiceGPS.myOperations.listHards. readMess turns each entry
 * into a row map in the shared static myList, puts the entry whose id equals
 * AccountFragment.myHard first and the rest by title, then numbers the rows. onCreateView runs
 * readMess, fills the header through setTitle, and binds myList with a SimpleAdapter. Its
 * ViewBinder formats the Long timestamp as text and drives each row's Switch. Toggling a switch
 * records the new state in AccountFragment.changeHards, keyed by the row's hash.
 */
package ru.eltero.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AccountHardFragment extends Fragment
{
   /**
    * Created in onCreateView over myList, so it stays null until the view exists.
    */
   public SimpleAdapter adapter;
   private TextView textHeader = null;

   public static final String MESS_TITLE		= "title";
   public static final String MESS_TEXT		= "text";
   public static final String MESS_SUBTITLE	= "subtitle";
   public static final String MESS_ID			= "id";
   public static final String MESS_I			= "i";

   /**
    * Static, so every instance shares it; the adapter wraps this same list object, which is why
    * readMess clears and refills it in place instead of replacing it.
    */
   public static ArrayList<HashMap<String, Object>> myList = new ArrayList<>();   // список устройств для ListView

   /**
    * True only between onResume and onPause.
    */
   public static boolean work = false;

   /**
    * Pairs a row's hash with its enabled flag so the binder can set the switch state and tag from
    * one value.
    */
   private static class HardSwitch
   {
      public String hash;
      public boolean enabled;

      HardSwitch(String hash, boolean enabled)
      {
         this.hash = hash;
         this.enabled = enabled;
      }
   }

   @Override
   public void onPause()
   {
      work = false;
      super.onPause();
   }

   @Override
   public void onResume()
   {
      work = true;
      super.onResume();
   }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.hardfragment, container, false);
      ListView myListView = view.findViewById(R.id.listHards);

      // создали адаптер заголовка и массив полей
      LayoutInflater inflater2 = getLayoutInflater();
      // The header is inflated without a parent; ListView gives it layout params when it is added.
      View inflaterView = inflater2.inflate(R.layout.hard_item_header, null);
      textHeader = inflaterView.findViewById(R.id.textTitle);
      // readMess must run before setTitle, which needs its result, and before the adapter is built
      // over myList.
      boolean rez = readMess();
      setTitle(rez);   // вывести дату и заголовок
      // Older platform versions require header views to be added before setAdapter.
      myListView.addHeaderView(inflaterView);

      // создали массив полей
      String[] from = new String[] {MESS_TITLE, MESS_TEXT, MESS_SUBTITLE};
      // Paired by index: title text, the Long timestamp in MESS_TEXT and the HardSwitch in
      // MESS_SUBTITLE go to the three views in this order.
      int[] to = new int[] {R.id.title, R.id.text, R.id.subtitle};

      // сам адаптер
      adapter = new SimpleAdapter(getActivity(), myList, R.layout.hard_item, from, to);
      adapter.setViewBinder(new SimpleAdapter.ViewBinder()
      {
         @Override
         public boolean setViewValue(View view, Object data, String textRepresentation)
         {
            // дату и время преобразуем, если это дата
            if (view instanceof TextView & (data instanceof Long))
            {
               TextView tv = (TextView) view;
               long l = (long) data;
               // Only MESS_TEXT holds a Long. It is passed through GMTlong before formatting.
               String date = ServiceGPS.myFunctions.longDate2StringNow(ServiceGPS.myOperations.GMTlong(l));
               tv.setText(date);
               return true;
            }

            // Returning true here stops SimpleAdapter's own binding, which does not know
            // HardSwitch.
            if (view instanceof Switch & (data instanceof HardSwitch))
            {
               Switch s = (Switch) view;
               HardSwitch hardSwitch = (HardSwitch) data;
               s.setChecked(hardSwitch.enabled);
               // если это текущее устройство, то отключить переключатель
               s.setEnabled(!hardSwitch.hash.equals(AccountFragment.myHard));
               // The hash travels in the tag because row views are rebound as they scroll; reading
               // the tag at click time always gives the row currently shown.
               s.setTag(hardSwitch.hash);
               s.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(View v)
                  {
                     Switch sw = (Switch) v;
                     String hash = (String) sw.getTag();
                     boolean checked = sw.isChecked();
                     // Only records the choice; a second toggle of the same hash overwrites the
                     // first entry.
                     AccountFragment.changeHards.put(hash, checked);
                  }
               });
               return true;
            }
            // Plain values such as the title fall back to SimpleAdapter's default text binding.
            return false;
         }
      });

      myListView.setAdapter(adapter);

      // Runs every time the view is created, not only once per fragment.
      ServiceGPS.hardCounter.activate(ServiceGPS.myOptions.settingsUUID2);

      return view;
   }

   /**
    * Shows the date only when the list was read and dateHards is positive; otherwise shows the
    * absent message. Does nothing before onCreateView has set textHeader.
    */
   public void setTitle(boolean rez)
   {
      // вывести заголовок и дату
      if (textHeader != null)
         if (rez && ServiceGPS.myOperations.dateHards > 0)
         {
            String mess = getResources().getString(R.string.hard_header_date) + " "
                    + ServiceGPS.myFunctions.longDate2StringNow(ServiceGPS.myOperations.dateHards);
            textHeader.setText(mess);
         } else
            textHeader.setText(R.string.hard_header_absent);
   }


   //return true, если получили список хардов, false - если пустой список
   public boolean readMess()
   {
      // Becomes true once at least one row is added, so a list where every entry fails still
      // returns false.
      boolean ret = false;

      try
      {
         // Clearing first keeps repeated calls from duplicating rows.
         myList.clear();
         for (int i = 0; i < ServiceGPS.myOperations.listHards.size(); i++)
         {
            String hash, title;
            long apdate;
            boolean enable;
            try
            {
               MyHard hard = ServiceGPS.myOperations.listHards.get(i);
               hash = hard.hash;
               title = hard.name;
               // Seconds become milliseconds, and the 1000L factor makes the product a long; for
               // example 5 becomes 5000.
               apdate = hard.date * 1000L;
               enable = hard.enable;
            } catch (Exception e)
            {
               // A failing entry, such as a null element throwing on hard.hash, is skipped alone
               // and the loop goes on.
               continue;
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put(MESS_ID, hash);
            map.put(MESS_TITLE, title);
            map.put(MESS_TEXT, apdate);
            map.put(MESS_SUBTITLE, new HardSwitch(hash, enable));

            ret = true;
            myList.add(map);
         }
      }
      catch (Exception e)
      {
         // ignore e
      }

      // Rows whose fields are missing or of the wrong type compare as equal, because the exception
      // path returns 0.
      Collections.sort(myList, new Comparator()
      {
         @Override
         public int compare(Object o1, Object o2)
         {
            if (o1 == null || o2 == null)
               return 0;
            try
            {
               HashMap<String, Object> map1 = (HashMap<String, Object>) o1;
               HashMap<String, Object> map2 = (HashMap<String, Object>) o2;
               String id1 = (String) map1.get(MESS_ID);
               String id2 = (String) map2.get(MESS_ID);
               String title1 = (String) map1.get(MESS_TITLE);
               String title2 = (String) map2.get(MESS_TITLE);
               if (id1.equals(AccountFragment.myHard))
                  return -1;
               else if (id2.equals(AccountFragment.myHard))
                  return 1;
               // Case is ignored, so "alpha" sorts before "Beta".
               return title1.compareToIgnoreCase(title2);
            } catch (Exception e)
            {
               return 0;
            }
         }
      });

      // теперь в каждой map добавим значение порядкового номера (для выбора)
      for (int i = 0; i < myList.size(); i++)
      {
         HashMap<String, Object> map = myList.get(i);
         map.put(MESS_I, i);
         myList.set(i, map);
      }

      return (ret);
   }
}
