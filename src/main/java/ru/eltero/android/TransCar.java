/*
 * Save screen for a car: a bottom-navigation button validates the inputs held in TransCar2's
 * static widgets, builds a semicolon-separated record and hands it to ServiceGPS.transSetCounter.
 * The fragment tag selects editing or creating. A non-empty tag is a trans row _id whose vehicle
 * type and uuid are read from the local database; an empty tag uses the type picked in
 * TransTypeDialog. saveTrans and id are static, so the last built record and the edited row id
 * outlive the fragment.
 */
package ru.eltero.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

//---------------------------------------------------------
public class TransCar extends Fragment {
    public static String saveTrans = "", uuid = "";
    public static int id = 0;

    /**
     * Vehicle type id as text; only "3" leads to a save.
     */
    String selected = "0";

    // ПРОЦЕДУРЫ
    @Override
    //---------------------------------------------------------
    // ПРИ СОЗДАНИИ ВЬЮХИ АКТИВИТИ
    //---------------------------------------------------------
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Берём id транспорта из тега
        String tag = getTag();
        // Если в теге не id транспорта, то новый вид транспорта, иначе редактируем
        if (tag != null && tag.length() > 0) {
            // The tag is joined into the SQL text as it is, so it must be a numeric row id.
            selected = String.valueOf(ServiceGPS.mySQL.getInt("SELECT id_trans_vehicle FROM trans WHERE _id=" + tag));
            // A non-numeric tag makes Integer.valueOf throw NumberFormatException.
            id = Integer.valueOf(tag);
        } else {
            selected = String.valueOf(TransTypeDialog.selected);
            // id 0 means a new vehicle, which later gives the record an empty uuid field.
            id = 0;
        }

        View mView = inflater.inflate(R.layout.trans_car, null);
        // Создаём вью и затачиваем кнопки
        MainActivity.toolbar.setTitle(R.string.trans_type_car);
        // Учитываем для бара снизу
        int padding = Math.round(ServiceGPS.myFunctions.dp2px(50.0f) / 50.0f * 17.0f);
        // Вставляем нижние кнопки для отработки
        BottomNavigationView enter_bottom_navigation = mView.findViewById(R.id.enter_bottom_navigation);
        enter_bottom_navigation.setPadding(0, 0, 0, 0);
        // The save item's label view is found through the material library's internal view id so
        // that its size, case and bottom padding can be set.
        TextView text = enter_bottom_navigation.findViewById(R.id.action_reg_send).findViewById(R.id.navigation_bar_item_large_label_view);
        text.setTextSize(16);
        text.setAllCaps(true);
        // padding is dp2px(50) scaled by 17/50; if dp2px(50) returns 100, the padding is
        // round(34.0) = 34.
        text.setPadding(0, 0, 0, padding);
        // Проверка нажатий на нижние кнопок бара регистрации или воста.
        enter_bottom_navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            //----------------------------------------------------
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Если нажата "сохранить"
                if (item.getItemId() == R.id.action_reg_send) {
                    // Only type "3" is handled; for any other type, or any other item, the
                    // listener returns false.
                    if (selected.equals("3")) {
                        boolean send = true; // Признак отправки
                        // The mark spinner's item is turned into an id by linked2Id; 0 is treated
                        // below as "not chosen".
                        int i_mark = ServiceGPS.myOperations.linked2Id(TransCar2.spinnerMark.getAdapter().getItem(TransCar2.spinnerMark.getSelectedItemPosition()));
                        String model = TransCar2.editModel.getText().toString().trim();
                        int i_gearbox = TransCar2.spinnerGearbox.getSelectedItemPosition();
                        int i_engine = TransCar2.spinnerMotor.getSelectedItemPosition();
                        int i_V = TransCar2.spinnerV.getSelectedItemPosition();
                        int i_year = TransCar2.spinnerYear.getSelectedItemPosition();
                        int i_color = TransCar2.spinnerColor.getSelectedItemPosition();
                        String sHave = TransCar2.myMultispinner.getSelectedIdsAsString1();
                        // The "not specified" text of the multi-spinner is stored as an empty
                        // equipment list.
                        if (sHave.equals(ServiceGPS.myFunctions.id2String(R.string.value_notspec2))) {
                            sHave = "";
                        }
                        String also = TransCar2.editAlso.getText().toString().trim();

                        // Mandatory fields are checked in the order mark, model, gearbox, engine,
                        // color, and only the first failure is shown. Volume, year, equipment and
                        // notes are optional, and index 0 means "not chosen".
                        if (i_mark == 0) {
                            send = false;
                            ServiceGPS.myFunctions.showToast(ServiceGPS.myOperations.textAndSpinner(TransCar2.textMark, TransCar2.spinnerMark), Toast.LENGTH_LONG);
                        } else if (model.length() == 0) {
                            send = false;
                            ServiceGPS.myFunctions.showToast(ServiceGPS.myOperations.delOblig(TransCar2.textModel) + " " + ServiceGPS.myFunctions.id2String(R.string.unit_oblig2), Toast.LENGTH_LONG);
                        } else if (i_gearbox == 0) {
                            send = false;
                            ServiceGPS.myFunctions.showToast(ServiceGPS.myOperations.textAndSpinner(TransCar2.textGearbox, TransCar2.spinnerGearbox), Toast.LENGTH_LONG);
                        } else if (i_engine == 0) {
                            send = false;
                            ServiceGPS.myFunctions.showToast(ServiceGPS.myOperations.textAndSpinner(TransCar2.textMotor, TransCar2.spinnerMotor), Toast.LENGTH_LONG);
                        } else if (i_color == 0) {
                            send = false;
                            ServiceGPS.myFunctions.showToast(ServiceGPS.myOperations.textAndSpinner(TransCar2.textColor, TransCar2.spinnerColor), Toast.LENGTH_LONG);
                        } else {
                            // Посчитаем количество картинок
                            String listCars = MyAddImages.listImages(0);
                            // Image count is commas plus one for a non-empty list: "a,b,c" has 2
                            // commas, giving 3; an empty list gives 0.
                            int imageCount = ServiceGPS.myFunctions.countChars(listCars, ',');
                            if (listCars.length() > 0) {
                                imageCount++;
                            }

                            // Проверим лимит картинок
                            if (ServiceGPS.myOptions.settingsUUID2.length() == 0) {
                                if (imageCount > 2) {
                                    send = false;
                                    ServiceGPS.myFunctions.showToast(getResources().getString(R.string.error_ntrans) + " 2", Toast.LENGTH_LONG);
                                }
                            }
                            // С UUID2 лимит больше
                            if (ServiceGPS.myOptions.settingsUUID2.length() > 0) {
                                if (imageCount > 4) {
                                    send = false;
                                    ServiceGPS.myFunctions.showToast(getResources().getString(R.string.error_ntrans) + " 4", Toast.LENGTH_LONG);
                                }
                            }
                        }
                        // Добавляем машину для отправки
                        if (send) {
                            if (id > 0) {
                                // Editing reuses the stored uuid of the row as the record's first
                                // field.
                                saveTrans = ServiceGPS.mySQL.getString("SELECT uuid FROM trans WHERE _id=" + id);
                            } else {
                                saveTrans = "";
                            }
                            // Record layout:
                            // uuid;type;mark;model;gearbox;engine;volume;year;colorIdx;have;also;images.
                            // A new vehicle has an empty uuid, so the record starts with ";". Text
                            // fields are joined without escaping.
                            saveTrans = saveTrans + ";" + selected + ";" + i_mark + ";" + model + ";" + i_gearbox + ";" + i_engine + ";";
                            // Index 0 is written as "0"; any other choice writes the spinner's
                            // displayed text.
                            if (i_V == 0) {
                                saveTrans = saveTrans + "0;";
                            } else {
                                saveTrans = saveTrans + TransCar2.spinnerV.getSelectedItem().toString() + ";";
                            }
                            if (i_year == 0) {
                                saveTrans = saveTrans + "0;";
                            } else {
                                saveTrans = saveTrans + TransCar2.spinnerYear.getSelectedItem().toString() + ";";
                            }
                            // The image list goes last with no trailing ";"; a ";" is appended
                            // only in the copy passed to trans2db below.
                            saveTrans = saveTrans + i_color + ";" + sHave + ";" + also + ";" + MyAddImages.listImages(0);

                            // When activate refuses, a "sending" tip is shown and the listener
                            // falls through to false. On success the progress mark is set and the
                            // transport menu is chosen. The toast depends on the internet flag,
                            // listImages(-1) is passed for deletion and listImages(1) for saving.
                            if (!ServiceGPS.transSetCounter.activate(ServiceGPS.myOperations.trans2db(saveTrans + ";", "", 4), saveTrans)) {
                                ServiceGPS.myFunctions.showToast(R.string.tip_sending, -1);
                            } else {
                                // Метку нажатия
                                ServiceGPS.transSetCounter.setProgress();
                                // Сразу будем на транспорте
                                MainActivity.driverMenu = R.id.nav_transport;
                                // Вывод сообщения об отправке
                                if (ServiceGPS.internet) {
                                    ServiceGPS.myFunctions.showToast(R.string.mess_sending, -1);
                                } else {
                                    ServiceGPS.myFunctions.showToast(R.string.tip_account, -1);
                                }

                                // Удалим недобавленные картинки
                                MyAddImages.delImages(ServiceGPS.transSetCounter, MyAddImages.listImages(-1));
                                // Добавим картинки
                                MyAddImages.saveImages(ServiceGPS.transSetCounter, MyAddImages.listImages(1));

                                return true;
                            }
                        }
                    }
                }
                // Reached by every path that did not hand a record to the counter: another item,
                // another type, failed validation or a refused activate.
                return false;
            }
        });
        return mView;
    }
}
