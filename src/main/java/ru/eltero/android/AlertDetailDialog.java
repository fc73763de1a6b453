/*
 * Shows one alert, looked up by the id passed in its arguments, as a dialog. It shows the title
 * with a repeat count, the HTML description with its links, the author and the time. A tap inside
 * the range of one of the first two links runs an action chosen by the alert's type. Depending on
 * that type, the action sets menu fields, centres the map on a marker, opens a user dialog or the
 * marker help panel, or opens the store page. When an author is given, a reply button opens a
 * message dialog prefilled with a "Re: " title. On dismissal the id is removed from
 * ServiceGPS.myOptions.showAlerts and the alert is marked read.
 */
package ru.eltero.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class AlertDetailDialog extends DialogFragment
{
   /**
    * Static marker row id written by the marker lookup; reset to 0 in each onCreateView, and a
    * value above 0 means the lookup found a row.
    */
   public static int id = 0;
   /**
    * Self reference used by the listeners to dismiss the dialog.
    */
   private AlertDetailDialog alertDetailDialog = null;

   private MyAlert alert = null;
   private LinearLayout layout;
   private TextView title, author, subtitle;
   private EditText text;
   private ImageView imageRe;
   /**
    * Copy of alert.idOper that selects the action a link tap performs.
    */
   private int tipOper = 0;
   /**
    * Plain-text copy built from the name, the raw description, the author and the time.
    */
   private String all = "";
   /**
    * -1 means no link. The first pair holds the first link's character range and the second pair
    * the second link's.
    */
   private int posStart = -1;
   private int posEnd = -1;
   private int posStart2 = -1;
   private int posEnd2 = -1;

   private URLSpan[] urls = null;

   public static boolean work = false;

   /**
    * The id is stored as a string argument, so onViewCreated and onDismiss both read it again when
    * the fragment is recreated.
    */
   public static AlertDetailDialog newInstance(String alertID)
   {
      AlertDetailDialog f = new AlertDetailDialog();

      Bundle args = new Bundle();
      args.putString("id", alertID);
      f.setArguments(args);

      return f;
   }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Set while the dialog is shown; onDismiss sets it back to false.
      work = true;
      id = 0;
      alertDetailDialog = this;

      View v = inflater.inflate(R.layout.dialog_alert, null);

      layout = v.findViewById(R.id.layout);
      title = v.findViewById(R.id.title);
      text = v.findViewById(R.id.text);
      author = v.findViewById(R.id.author);
      subtitle = v.findViewById(R.id.subtitle);
      imageRe = v.findViewById(R.id.imageRe);

      return v;
   }

   @Override public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      int id = Integer.valueOf(getArguments().getString("id", "0"));

      alert = ServiceGPS.myOperations.getAlert(id);
      if (alert != null)
      {
         tipOper = alert.idOper;

         // вывод имени
         String repeatText = "";
         // repeat counts extra showings, so the label adds one; a repeat of 2 shows as 3.
         if (alert.repeat > 0)
            repeatText = " (" + getResources().getString(R.string.value_repeat) + ": " + (alert.repeat + 1) + ")";

         title.setText(alert.name + repeatText);

         all = alert.name + repeatText + "\n";

         // крутим ссылки в описании сообщения
         Spanned spanned = Html.fromHtml(alert.oper.replaceAll("\n", "<br/>"));
         SpannableStringBuilder builder = new SpannableStringBuilder(spanned);

         urls = (builder.getSpans(0, spanned.length(), URLSpan.class));

         // Only the first two links get ranges; further links stay in urls but a tap on them never
         // passes the range check.
         int cnt = 0;
         for (URLSpan url : urls)
         {
            if (cnt == 0)
            {
               posStart = builder.getSpanStart(url);
               posEnd = builder.getSpanEnd(url);
            } else if (cnt == 1)
            {
               posStart2 = builder.getSpanStart(url);
               posEnd2 = builder.getSpanEnd(url);
            }
            cnt++;
         }

         text.setText(builder);
         // The tap moves the EditText cursor, so the selection after the tap tells where the text
         // was touched.
         text.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // если кликнули в область ссылки
               if (((posStart > -1 & posEnd > -1) || (posStart2 > -1 & posEnd2 > -1)))
               {
                  int start = text.getSelectionStart();
                  int end = text.getSelectionEnd();
                  // With no selection start and end both equal the cursor; a link spanning 10 to
                  // 20 and a tap at 15 gives 15 and 15, which is inside.
                  if ((start >= posStart & end <= posEnd) || (start >= posStart2 & end <= posEnd2))
                  {
                     // Only sets the static menu fields of MainActivity; the dialog itself does
                     // not navigate.
                     if (tipOper == MyAlert.ALERT_TIP_DEVICES)
                     {
                        alertDetailDialog.dismiss();
                        MainActivity.driverMenu = R.id.nav_account;
                        MainActivity.pageMenu = 1;
                     } else if (tipOper == MyAlert.ALERT_TIP_MYMARKER)
                     {
                        alertDetailDialog.dismiss();
                        // The first link's URL is used as the marker uuid whichever link was
                        // tapped.
                        String uuid = urls[0].getURL();
                        if (ServiceGPS.myFunctions.str(uuid))
                        {
                           // найти 'id' для uuid
                           Cursor cu = ServiceGPS.mySQL.getQuery("SELECT * FROM markers WHERE uuid='"
                                   + uuid.replace("'", "''") + "'");
                           double lon = 0;
                           double lat = 0;
                           if (cu.moveToNext())
                           {
                              try
                              {
                                 // A failure while reading the columns resets the id to 0, which
                                 // leads to the no-marker toast below.
                                 AlertDetailDialog.id = cu.getInt(cu.getColumnIndex("_id"));
                                 lat = cu.getFloat(cu.getColumnIndex("lat"));
                                 lon = cu.getFloat(cu.getColumnIndex("lon"));
                              } catch (Exception e)
                              {
                                 AlertDetailDialog.id = 0;
                              }
                           }
                           cu.close();
                           if (AlertDetailDialog.id > 0)
                           {
                              // показать панель маркеров
                              MainActivity.showPanelMarkers = true;
                              // переместить фокус камеры на маркер
                              MainActivity.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
                           } else
                              ServiceGPS.myFunctions.showToast(R.string.error_nomarker, 0);
                        }
                     } else if (tipOper == MyAlert.ALERT_TIP_MYCOMPLAIN)
                     {
                        alertDetailDialog.dismiss();

                        String uuid;
                        // если кликнули на первый URL
                        if (start >= posStart & end <= posEnd && urls.length == 2)
                        {
                           uuid = urls[0].getURL();
                           if (ServiceGPS.myFunctions.str(uuid) && uuid.length() == 36)
                           {
                              FragmentManager fm = getActivity().getSupportFragmentManager();
                              UserDetailDialog userDetailDialog = UserDetailDialog.newInstance(uuid);
                              userDetailDialog.show(fm, "fragment_user_detail");
                           }
                        } else   // если кликнули на второй URL
                        {
                           // Every other tap lands here: the second link when there are two,
                           // otherwise the only link.
                           if (urls.length == 2)
                              uuid = urls[1].getURL();
                           else
                              uuid = urls[0].getURL();
                           if (ServiceGPS.myFunctions.str(uuid))
                           {
                              int id = ServiceGPS.mySQL.getInt("SELECT _id FROM markers WHERE uuid='"
                                      + uuid.replace("'", "''") + "'");
                              if (id > 0)
                              {
                                 // найти маркер
                                 Marker marker = ServiceGPS.myOperations.findMarkerMy(id);
                                 if (marker != null)
                                 {
                                    // The previously raised marker is lowered before the new one
                                    // is raised, so one marker at a time sits at ZINDEX_MED.
                                    if (MainActivity.lastMarkerLow != null)
                                       MainActivity.lastMarkerLow.setZIndex(MainActivity.ZINDEX_LOW);
                                    MainActivity.lastMarkerLow = marker;
                                    marker.setZIndex(MainActivity.ZINDEX_MED);      // чуть выше, чем остальные

                                    MainActivity.showPanelMarkers = true;
                                    // переместить фокус камеры на нужный маркер
                                    MainActivity.mMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                                    // показать MarkerHelpFragment для этого маркера
                                    try
                                    {
                                       // If instantiation throws, fragment2 keeps its earlier
                                       // value and that fragment is used in the transaction below.
                                       MainActivity.fragment2 = MarkerHelpFragment.class.newInstance();
                                    } catch (Exception ignored)
                                    {
                                    }
                                    // The fragment is tagged with the marker id as text.
                                    MainActivity.fm2.beginTransaction().replace(R.id.marker, MainActivity
                                       .fragment2, String.valueOf(id)).commit();

                                 } else
                                    ServiceGPS.myFunctions.showToast(R.string.error_nomarker, 0);
                              } else
                                 ServiceGPS.myFunctions.showToast(R.string.error_nomarker, 0);
                           }
                        }
                     } else if (tipOper == MyAlert.ALERT_TIP_UPDATE)
                     {
                        alertDetailDialog.dismiss();
                        String url = "";
                        // Debuggable builds open the test store address; other builds open the
                        // regular one.
                        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.
                           FLAG_DEBUGGABLE)
                           url = getResources().getString(R.string.app_play_test);
                        else
                           url = getResources().getString(R.string.app_play);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                     }
                  }
               }
            }
         });
         // Adds the raw description text, not the rendered HTML.
         all += alert.oper + "\n";

         // если автор не указан, то автор - само приложение
         if (alert.author.length() == 0)
            author.setText(getResources().getString(R.string.app_this));
         else
            author.setText(alert.author);
         all += author.getText().toString() + " ";

         // The alert time passes through GMTlong before it is formatted.
         subtitle.setText(ServiceGPS.myFunctions.longDate2String2(ServiceGPS.myOperations.GMTlong(alert.date)));
         all += subtitle.getText().toString();

         // ответить можно, только если указан автор
         if (alert.author.length() > 0)
         {
            imageRe.setOnLongClickListener(new View.OnLongClickListener()
            {
               public boolean onLongClick(View view)
               {
                  ServiceGPS.myFunctions.showToast(R.string.alert_re, 0);
                  return true;
               }
            });
            imageRe.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  String s = "";
                  // Adds the prefix only when the title does not already start with "Re:" in any
                  // case; "re: Hi" stays as it is and "Hi" becomes "Re: Hi".
                  if (!title.getText().toString().regionMatches(true, 0, "Re:", 0, 3))
                     s = "Re: ";
                  String hash = "";
                  // The hard value is passed on only when it has exactly 32 characters; otherwise
                  // an empty string is sent.
                  if (alert.hard.length() == 32)
                     hash = alert.hard;

                  // вывести MessageDialog
                  ServiceGPS.myOperations.messageDialog(getContext(), alert.author, s + title.getText().toString(), null, hash);
               }
            });
         } else
            imageRe.setVisibility(View.GONE);
      } else
      {
         // No alert for this id, so fallback texts are shown instead.
         title.setText(getResources().getString(R.string.error_noalert));
         text.setText(getResources().getString(R.string.tip_noalert));
      }

      if (MainActivity.visibleKBD)
         ServiceGPS.myFunctions.visibleKBD(false);
   }

   @Override public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      // отказаться от заголовка
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      // requestFeature has to be called before the window gets its content, which is why it
      // happens here before the dialog view is attached.
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.setCanceledOnTouchOutside(true);

      return dialog;
   }

   @Override public void onDismiss(DialogInterface dialog)
   {
      // Parsed again from the arguments because the alert may never have loaded.
      int id = Integer.valueOf(getArguments().getString("id", "0"));

      // удалить оповещение из списка отображения
      if (ServiceGPS.myOptions.showAlerts.contains(id))
         for (int i = 0; i < ServiceGPS.myOptions.showAlerts.size(); i++)
            if (ServiceGPS.myOptions.showAlerts.get(i) == id)
            {
               ServiceGPS.myOptions.showAlerts.remove(i);
               break;
            }
      // отметить оповещение как прочитанное
      ServiceGPS.myOperations.readAlert(id);

      work = false;

      dismiss();
   }
}
