/*
 * Runs the moto entry form, either editing an existing trans row or creating a new one. The
 * fragment tag decides which: it holds the row _id when the entry is opened from TransFragment and
 * is empty for a new entry. The send item reads TransMoto2's static widgets and applies checks in
 * sequence, stopping at the first failure with a toast. When every check passes, it builds a
 * semicolon-separated record in saveTrans, stores it with trans2db and hands it to
 * transSetCounter. Image deletions and uploads then go through MyAddImages. TransMoto2's widgets
 * must already exist when send is tapped.
 */
package ru.eltero.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DecimalFormat;

//Новый MOTO
public class TransMoto extends Fragment
{
    /**
     * Vehicle type as a string. It becomes the second field of the record.
     */
    String selected = "0";

    /**
     * Built on send as uuid;type;mark;model;gearbox;motor;volume;year;0;have;also;images. A ";" is
     * added before it is stored.
     */
    public static String saveTrans = "";
    public static String uuid = "";
    /**
     * The _id of the row being edited, or 0 for a new entry. It decides whether the record starts
     * with the stored uuid.
     */
    public static int id = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set by TransFragment's replace call to the row _id when an entry is opened.
        String tag = getTag().toString();
        if (tag!=null && tag.length()>0)
        {
            // When editing, the type is read from the stored row rather than the dialog.
            selected = String.valueOf(ServiceGPS.mySQL.getInt("SELECT id_trans_vehicle FROM trans WHERE _id="+tag));
            id = Integer.valueOf(tag);
        }
        else
        {
            // For a new entry, the type comes from the choice made in TransTypeDialog.
            selected = String.valueOf(TransTypeDialog.selected);
            id = 0;
        }

        //раздуваем разметку
        View rootView = inflater.inflate(R.layout.trans_moto, null);

        MainActivity.toolbar.setTitle(R.string.trans_type_moto);

        //прижимаем меню навигации вниз
        int padding = Math.round( ServiceGPS.myFunctions.dp2px(50F) / 50F * 17F);

        BottomNavigationView bnv = rootView.findViewById(R.id.enter_bottom_navigation);
        bnv.setPadding(0, 0, 0, 0);
        // The label is found through the navigation item's own large-label view id.
        TextView itemView = bnv.findViewById(R.id.action_reg_send).findViewById(R.id.navigation_bar_item_large_label_view);
        itemView.setTextSize(16);
        itemView.setAllCaps(true);
        // padding is dp2px(50)/50*17, the pixel size of 17dp. At a density of 2 that is 100/50*17
        // = 34 px.
        itemView.setPadding(0, 0, 0, padding);

        bnv.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                // Only the send item is handled; any other item returns false.
                if (item.getItemId() == R.id.action_reg_send)
                {
                        //собираем все даннные
                        int year;
                        int gearbox, motor, v;
                        String mark, model, have;
                        String also;
                        //проверяем на правильность
                        boolean ok;
                        //марка
                        mark = String.valueOf(ServiceGPS.myOperations.linked2Id(TransMoto2.spinnerMark.getAdapter().getItem(TransMoto2.spinnerMark.getSelectedItemPosition())));
                        //модель
                        model = TransMoto2.editModel.getText().toString().trim();
                        //коробка передач
                        gearbox = TransMoto2.spinnerGearbox.getSelectedItemPosition();
                        //мотор
                        motor = TransMoto2.spinnerMotor.getSelectedItemPosition();
                        //объем
                        v = TransMoto2.spinnerV.getSelectedItemPosition();
                        //год выпуска
                        year = TransMoto2.spinnerYear.getSelectedItemPosition();
                        //защита
                        have = TransMoto2.myMultispinner.getSelectedIdsAsString1();
                        // The "not specified" placeholder from the multispinner is stored as an
                        // empty field.
                        if (have.equals(ServiceGPS.myFunctions.id2String(R.string.value_notspec2))) have = "";
                        //другое
                        also = TransMoto2.editAlso.getText().toString().trim();

                        //проверка...
                        ok=true;
                        // Each check runs only while ok is still true, so only the first failing
                        // check shows its toast.
                        if (ok)
                        {
                            // A mark id of "0" means no mark resolved from the spinner, so the
                            // entry is rejected.
                            if (mark.equals("0"))
                            {
                                ok = false;
                                ServiceGPS.myFunctions.showToast(ServiceGPS.myOperations.textAndSpinner(TransMoto2.textMark, TransMoto2.spinnerMark), Toast.LENGTH_LONG);
                            }
                        }
                        if (ok)
                        {
                            // Motor position 0 is rejected.
                            if (motor==0)
                            {
                                ok = false;
                                ServiceGPS.myFunctions.showToast(ServiceGPS.myOperations.textAndSpinner(TransMoto2.textMotor, TransMoto2.spinnerMotor), Toast.LENGTH_LONG);
                            }
                        }
                        if (ok)
                        {
                            //проверка на кол-во транспорта пользователя
                            int trans = ServiceGPS.mySQL.getIntNA("SELECT count(_id) FROM trans WHERE hards='" + ServiceGPS.getDeviceIdJNI() + "'");
                            // A new entry counts the row it will add. For example, with 2 existing
                            // rows a new one makes 3, which fails the limit of 2 when
                            // settingsUUID2 is empty.
                            if (tag.length()==0) trans++;
                            // The limit is 2 entries when settingsUUID2 is empty and 4 when it is
                            // set.
                            if (ServiceGPS.myOptions.settingsUUID2.length()==0 && trans>2) //друг мод
                            {
                                ok = false;
                                ServiceGPS.myFunctions.showToast(getResources().getString(R.string.error_ntrans) + " " + 2, Toast.LENGTH_LONG);
                            }
                            else if (ServiceGPS.myOptions.settingsUUID2.length()>0 && trans>4) //друг про
                            {
                                ok = false;
                                ServiceGPS.myFunctions.showToast(getResources().getString(R.string.error_ntrans) + " " + 4, Toast.LENGTH_LONG);
                            }
                        }
                        if (ok)
                        {
                            //проверка на кол-во фотографий
                            String str = MyAddImages.listImages(0);
                            // The image count is the number of commas plus one for a non-empty
                            // list. For example, "a,b" has 1 comma and counts as 2.
                            int size = ServiceGPS.myFunctions.countChars(str, ',');
                            if (str.length()>0) size++;
                            // A new entry adds one more to the count, so "a,b" counts as 3 and
                            // hits the limit of 3 when settingsUUID2 is empty.
                            if (tag.length()==0) size++;
                            // The limit is 3 images when settingsUUID2 is empty and 4 when it is
                            // set.
                            if (ServiceGPS.myOptions.settingsUUID2.length()==0 && size>3) //друг мод
                            {
                                ok = false;
                                ServiceGPS.myFunctions.showToast(getResources().getString(R.string.error_nimages) + " " + 3, Toast.LENGTH_LONG);
                            }
                            else if (ServiceGPS.myOptions.settingsUUID2.length()>0 && size>4) //друг про
                            {
                                ok = false;
                                ServiceGPS.myFunctions.showToast(getResources().getString(R.string.error_nimages) + " " + 6, Toast.LENGTH_LONG);
                            }
                        }
                        //если все ОК - отправляем данные на сервер
                        if (ok)
                        {
                            // Editing puts the row's stored uuid first. A new entry starts with an
                            // empty first field.
                            if (id>0)
                            {
                                saveTrans = ServiceGPS.mySQL.getString("SELECT uuid FROM trans WHERE _id=" + id); //uuid
                            }
                            else
                            {
                                saveTrans = "";
                            }
                            //vals
                            saveTrans = saveTrans + ";" + selected + ";" + mark + ";" + model + ";" + gearbox + ";" + motor + ";";
                            // Volume position 0 writes 0; any other position writes the spinner
                            // text converted from ml.
                            if (v==0)
                            {
                                saveTrans += "0;";
                            }
                            else //convert ml->l
                            {
                                // The spinner text is in millilitres. For example, 125 becomes
                                // 0.125 and is formatted as "0.125".
                                double dV = Integer.valueOf(TransMoto2.spinnerV.getSelectedItem().toString());
                                double dMl = dV / 1000;
                                DecimalFormat df = new DecimalFormat("0.000");
                                // DecimalFormat uses the locale's decimal separator, so a comma is
                                // turned into a dot.
                                String sml = df.format(dMl).replaceAll(",", ".");
                                saveTrans = saveTrans + sml + ";";
                            }
                            // Year position 0 writes 0; otherwise the selected year text is
                            // written.
                            if (year==0)
                            {
                                saveTrans += "0;";
                            }
                            else
                            {
                                saveTrans += TransMoto2.spinnerYear.getSelectedItem().toString() + ";";
                            }
                            // The field after the year is always 0. The current image list from
                            // listImages(0) ends the record.
                            saveTrans = saveTrans + "0;" + have + ";" + also + ";" + MyAddImages.listImages(0);
                            //отправить все данные на сервер
                            int dbID = ServiceGPS.myOperations.trans2db(saveTrans + ";", "", 4);
                            // If the counter refuses the record, a "sending" toast is shown and
                            // the form stays open.
                            if (!ServiceGPS.transSetCounter.activate(dbID, saveTrans))
                            {
                                ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1); //индикатор отправки данных
                                // Returning false keeps the send item unselected and the form
                                // open.
                                return false;
                            }
                            //заставляем транполоску бежать
                            ServiceGPS.transSetCounter.setProgress();
                            //переходим на транспорт
                            MainActivity.driverMenu = R.id.nav_transport;
                            //информируем юзера
                            if (ServiceGPS.internet == true) ServiceGPS.myFunctions.showToast(R.string.mess_sending,-1);
                            else ServiceGPS.myFunctions.showToast(R.string.tip_account,-1);
                            //удаляем все фотки удаления
                            MyAddImages.delImages(ServiceGPS.transSetCounter, MyAddImages.listImages(-1));
                            //грузим все фотки нового
                            MyAddImages.saveImages(ServiceGPS.transSetCounter, MyAddImages.listImages(1));

                            // The record is accepted, and driverMenu already points to the
                            // transport screen.
                            return true; //переходим на транс
                        }
                        else
                        {
                            // At least one check failed, and its toast has already been shown.
                            return false; //остаемся на регистрации
                        }
                }
                // Any item other than send is not handled here.
                return false;
            }
        });

        return rootView;
    }
}
