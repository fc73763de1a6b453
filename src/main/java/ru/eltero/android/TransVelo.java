/*
 * Hosts the bicycle form's send action. It decides whether a new or an existing vehicle is being
 * edited, and on send collects the widgets that TransVelo2 exposes as statics and validates them.
 * It then packs the values into one semicolon-separated record and hands it to transSetCounter,
 * together with image deletions and saves. The fragment tag sets the mode: the empty tag committed
 * by TransTypeDialog means a new vehicle typed from TransTypeDialog.selected, while a non-empty
 * tag is taken as the row _id. saveTrans and id are static and shared across instances.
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

public class TransVelo extends Fragment {

    static public String saveTrans = "", uuid ="";
    public static int id;
    String selected = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A non-empty tag is treated as the trans row _id: the vehicle type is read from that row
        // and id is set, so saving reuses the row's uuid.
        String tag = this.getTag().toString();
        if(tag!=null && tag.length()>0) {
            selected = String.valueOf(ServiceGPS.mySQL.getInt("SELECT id_trans_vehicle FROM trans WHERE _id=" + tag));
            id = Integer.valueOf(tag);
        }else {
            selected = String.valueOf(TransTypeDialog.selected);
            id = 0;
        }

        View rootView = inflater.inflate(R.layout.trans_velo, null);

        MainActivity.toolbar.setTitle(R.string.trans_type_bike);

        // This scales 17 by dp2px(50)/50. For example, if dp2px(50) returns 100, padding is 34.
        int padding = Math.round(ServiceGPS.myFunctions.dp2px(50f)/50f*17f);

        BottomNavigationView bottomNavigationView = rootView.findViewById(R.id.enter_bottom_navigation);
        // The send item's label is found by the Material library's internal view id, then given
        // 16sp all-caps text and the scaled bottom padding.
        bottomNavigationView.setPadding(0,0,0,0);
        View view = bottomNavigationView.findViewById(R.id.action_reg_send); // menu item id

        TextView label = view.findViewById(R.id.navigation_bar_item_large_label_view);

        label.setTextSize(16);
        label.setAllCaps(true);
        label.setPadding(0,0,0,padding);


        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
           @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                if (menuItem.getItemId() == R.id.action_reg_send) {
                    boolean isOK = false;
                    // The mark id is derived from the selected adapter item; an id of 0 fails
                    // validation below.
                    int nMark = ServiceGPS.myOperations.linked2Id(TransVelo2.spinnerMark.getAdapter().getItem(TransVelo2.spinnerMark.getSelectedItemPosition()));
                    String vModel = TransVelo2.editModel.getText().toString().trim();
                    int nKipp = TransVelo2.spinnerGearbox.getSelectedItemPosition();
                    // A non-zero gearbox position is shifted by 10, so position 2 is stored as 12,
                    // while 0 (not specified) stays 0.
                    nKipp = nKipp>0? nKipp + 10 : nKipp; //прибавить 10
                    int nYear = TransVelo2.spinnerYear.getSelectedItemPosition();
                    String vImTransHave = TransVelo2.myMultispinner.getSelectedIdsAsString1();
                    // The multi-spinner's placeholder text counts as no options selected and is
                    // stored as an empty field.
                    if(vImTransHave.equals(ServiceGPS.myFunctions.id2String(R.string.value_notspec2))) vImTransHave = "";
                    String vHaveOther = TransVelo2.editAlso.getText().toString().trim();
                    // Without a mark, the toast text is built from the mark label and spinner, and
                    // isOK stays false, so nothing is sent.
                    if(nMark==0){
                        ServiceGPS.myFunctions.showToast(ServiceGPS.myOperations.textAndSpinner(TransVelo2.textMark, TransVelo2.spinnerMark), Toast.LENGTH_LONG);

                    } else {
                        isOK = true;
                        // The image count is the number of commas plus one for a non-empty list:
                        // "a,b,c" gives 2 + 1 = 3, and an empty string gives 0.
                        int countImages = ServiceGPS.myFunctions.countChars(TransVelo2.addImages.listImages(0), ',');
                        countImages = (TransVelo2.addImages.listImages(0).length() > 0) ? countImages + 1 : countImages;
                        //Если uuid2 == 0 то меньше или равно 2 изображений
                        if (ServiceGPS.myOptions.settingsUUID2.length() == 0 && countImages > 2) {
                            ServiceGPS.myFunctions.showToast(TransVelo.this.getResources().getString(R.string.error_ntrans) + " " + "2", Toast.LENGTH_LONG);
                            isOK = false;
                            countImages = 0;
                        }
                        //Если uuid2 != 0 то меньше или равно 4 изображений
                        if (ServiceGPS.myOptions.settingsUUID2.length() > 0 && countImages > 4) {
                            ServiceGPS.myFunctions.showToast(TransVelo.this.getResources().getString(R.string.error_ntrans) + " " + "4", Toast.LENGTH_LONG);
                            isOK = false;
                            countImages = 0;
                        }
                    }

                    if (isOK == true) {
                        //если трансп. средство уже существует в базе то получаем его uuid
                        if (id > 0) saveTrans = ServiceGPS.mySQL.getString("SELECT uuid FROM trans WHERE _id=" + id);
                        else saveTrans = "";
                        // For a new bicycle with mark 5, model X, no gearbox and no year, the
                        // record becomes ";1;5;X;0;0;0;0;0;;;" followed by the image list. An
                        // existing vehicle has its uuid before the first ";".
                        saveTrans = saveTrans + ";"
                                + selected + ";"                        //0  Тип тр. средства
                                + nMark + ";"                           //* 1  Марка
                                + vModel + ";"                          //* 2  Модель
                                + nKipp + ";"                           //* 3  Кпп
                                + 0 + ";"                               //* 4
                        ;
                        // Power, and later price, are always written as 0 for bicycles.
                        saveTrans = saveTrans + "0" + ";"; //5  Мощность
                        if (nYear==0) { //если не указано год то подставляем 0
                            saveTrans +="0" + ";"; //6  Год
                        } else { //получаем значение из спинера
                            saveTrans += TransVelo2.spinnerYear.getSelectedItem().toString() + ";"; //6  Год
                        }
                        saveTrans += "0"               + ";" //7  Цена
                                + vImTransHave + ";" //8  Особое оборудование
                                + vHaveOther + ";" //9 Описание оборудование
                                + TransVelo2.addImages.listImages(0);

                        // If activate refuses the record, the tip_sending toast is shown and false
                        // is returned, so the item is not marked selected and no image work
                        // happens.
                        if (ServiceGPS.transSetCounter.activate(ServiceGPS.myOperations.trans2db(saveTrans + ";", "", 4), saveTrans))
                            ServiceGPS.transSetCounter.setProgress();
                        else {
                            ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                            return false;
                        }

                        // Records the transport menu entry in MainActivity.driverMenu once the
                        // record has been accepted.
                        MainActivity.driverMenu = R.id.nav_transport;

                        if (ServiceGPS.internet)
                            ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                        else ServiceGPS.myFunctions.showToast(R.string.tip_account, -1);
                        // Images in listImages(-1) are deleted and those in listImages(1) are
                        // saved, both through the same transSetCounter that took the record.
                        TransVelo2.addImages.delImages(ServiceGPS.transSetCounter, TransVelo2.addImages.listImages(-1));
                        TransVelo2.addImages.saveImages(ServiceGPS.transSetCounter, TransVelo2.addImages.listImages(1));
                        return true;

                    }
                }
                // Returning false for any other item leaves it unselected in the navigation bar.
                return false;
            }
        });
        return rootView;
    }
}
