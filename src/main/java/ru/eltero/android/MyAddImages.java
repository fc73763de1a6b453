/*
 * Manages the strip of photo thumbnails shown while a marker is added or edited, and queues the
 * photos for saving or deletion. The constructor builds a horizontal LinearLayout inside the given
 * scroll view, and optionally adds a fixed "add" tile tagged "0" that opens a camera/gallery menu.
 * Each photo is a view whose tag is its integer key; addImage, replaceImage, ids2images and the
 * per-photo popup menu keep three things in step: that tag, the static key-to-bitmap map
 * hashImages, and the static list saveImages of keys that still need writing. The static fields
 * are reset by every constructor call, so the static methods listImages, delImages and saveImages
 * always act on the most recently built instance.
 */
package ru.eltero.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.joooonho.SelectableRoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//Класс со списком изображений добавляемых при добавлении/изменении маркеров и складирования фотографий
public class MyAddImages {
    /**
     * Photo key to bitmap for photos handled in this session; a key mapped to null marks a photo
     * deleted from the strip, and listImages(-1) reports those keys.
     */
    public static HashMap<Integer, Bitmap> hashImages;
    /**
     * Keys whose bitmaps must still be written, in the order they were added or last changed;
     * listImages(1) returns them.
     */
    public static ArrayList<Integer> saveImages;
    private PopupMenu popupAdd = null;
    private Fragment fragment;
    private HorizontalScrollView container;
    private static LinearLayout linearImages;
    /**
     * cameraTag holds the key of the tile that started the camera or gallery request, with 0
     * meaning the "add" tile; it is set before the permission request so it survives until
     * getCameraTag is read.
     */
    private int imageAdd, id, cameraTag = 0;
    /**
     * Static, so delImages and saveImages, which have no instance, use the value from the last
     * setUuid call; ids2images does nothing while it is empty.
     */
    private static String uuid;                                                 //Идентификатор фотографий маркера
    /**
     * New photos are capped at LIMIT_NOAUTH_PHOTO while settingsUUID2 is empty and at
     * LIMIT_AUTH_PHOTO otherwise; the cap is checked only in addImage with key 0.
     */
    public final static int LIMIT_NOAUTH_PHOTO = 2, LIMIT_AUTH_PHOTO = 6;       //Количество добавляемых графическиз файлов к маркеру
    public final static int PERMISSION_REQUEST_CODE = 2;

    public MyAddImages(Fragment fragment, HorizontalScrollView container, int imageAdd, int id) {                   //Конструктор класса
        // Replacing the static collections here drops whatever an earlier instance had collected.
        hashImages = new HashMap();
        saveImages = new ArrayList();
        this.fragment = fragment;
        this.container = container;
        this.imageAdd = imageAdd;
        this.id = id;
        uuid = "";

        linearImages = new LinearLayout(this.fragment.getContext());
        linearImages.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, Math.round(ServiceGPS.myFunctions.dp2px(3*6)));
        linearImages.setLayoutParams(params);
        // Inserted at index 0 so the photo strip sits before any views already in the container.
        this.container.addView(linearImages, 0);

        // imageAdd is a drawable resource id; 0 means the strip is view-only, which also hides the
        // edit items in each photo's menu.
        if (this.imageAdd != 0) { //Если параметр imageAdd не передан, то нет и Add-картинки
            SelectableRoundedImageView imagePhoto = new SelectableRoundedImageView(this.fragment.getContext());
            imagePhoto.setId(ServiceGPS.myFunctions.generateViewId());
            imagePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imagePhoto.setCornerRadiiDP(10, 10, 10, 10);
            imagePhoto.setBorderWidthDP(0);
            float sizej75 = ServiceGPS.myFunctions.dp2px(75);
            LinearLayout.LayoutParams paramj = new LinearLayout.LayoutParams(Math.round(sizej75), Math.round(sizej75));
            paramj.setMargins(0, 0, 10, 0);
            imagePhoto.setLayoutParams(paramj);
            Bitmap bmp = BitmapFactory.decodeResource(this.fragment.getContext().getResources(), this.imageAdd);
            imagePhoto.setImageBitmap(bmp);
            if (bmp != null) imagePhoto.setImageBitmap(bmp);
            imagePhoto.setOval(false);
            // Tag "0" marks the add tile, so every loop that counts or lists photos skips it.
            imagePhoto.setTag("0");
            imagePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // popupAdd is created a few lines below, before the tile is attached, so it
                    // exists by the time a click can happen.
                    popupAdd.show();
                }
            });

            popupAdd = new PopupMenu(this.fragment.getActivity(), imagePhoto);
            popupAdd.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Item 0 is the camera; without the CAMERA permission it only requests it and
                    // records cameraTag 0, so the camera is not opened on this tap.
                    if (item.getItemId() == 0) {
                        // Проверка разрешений
                        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            cameraTag = 0;
                            ActivityCompat.requestPermissions(
                                    fragment.getActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
                            return false;
                        } else
                            return startCamera(0);

                    } else if (item.getItemId() == 1) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                            // cameraTag 0 marks the gallery pick as a new photo rather than a
                            // replacement.
                            cameraTag = 0;
                            fragment.startActivityForResult(intent, Options.SELECT_PICTURE);
                        }
                        return true;
                    }
                    return false;
                }
            });
            popupAdd.getMenu().clear();

            String[] avatarValues = this.fragment.getContext().getResources().getStringArray(R.array.avatar_values);
            // Labels come from avatar_values: index 0 is the camera item, index 1 the gallery
            // item, matching the item ids checked in the listener.
            popupAdd.getMenu().add(0, 0, 0, avatarValues[0]);
            popupAdd.getMenu().add(0, 1, 0, avatarValues[1]);

            // Index 0 here; later photos are also inserted at index 0, which pushes this tile to
            // the right end.
            linearImages.addView(imagePhoto, 0);
        }
    }


    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    /**
     * Detaches the whole strip from the container; any failure is ignored, so calling it twice
     * does no harm.
     */
    public void remove() { //Удаляем фотографии
        try {
            container.removeView(linearImages);
        } catch (Exception e) {}
    }

    //Перенос строкового списка с идентификаторами фотографий в список изображений
    public void ids2images(String list) {
        String[] ids;
        int tag;

        // Skipped when the list is empty or no uuid is set, because thumbnails are fetched by
        // uuid.
        if ( (list == null) || (list.length() <= 0) || (uuid.length() <= 0) ) return;
        ids = list.split(",");
        // Walks the ids backwards because addImage inserts at index 0; for "5,7" it adds 7 then 5,
        // leaving the strip in list order 5, 7.
        for (int i = ids.length - 1; i >= 0; i--)
        {
            // A non-zero key bypasses the photo limit and leaves hashImages and saveImages
            // untouched, since these photos already exist remotely; a non-numeric id throws
            // NumberFormatException.
            tag = addImage(id, null, Integer.valueOf(ids[i]));
            for (int j = 0; j < linearImages.getChildCount(); j++)
            {
                SelectableRoundedImageView imagePhoto = (SelectableRoundedImageView) linearImages.getChildAt(j);
                if (
                        (imagePhoto.getTag() != null)
                                &&
                                ( imagePhoto.getTag().equals(String.valueOf(tag)) )
                )
                {
                    // getThumb receives the strip and the view id along with the key and default
                    // image id to produce the thumbnail for this view.
                    imagePhoto.setImageBitmap(ServiceGPS.myOperations.getThumb(uuid, linearImages, imagePhoto.getId(), id, tag));
                }
            }
        }
    }

    //Добавление изображения в список
    public int addImage(int imageAdd, Bitmap img, int key) {
        // Returns the key of the added tile: the given key, a newly assigned one when key is 0, or
        // 0 when the limit is hit or creation fails.
        int lastId = 0, count = 0, i;

        // Finds the highest existing photo tag and counts photos, skipping the add tile; with tags
        // "0","1","3" count is 2 and lastId becomes 4.
        for (i = 0; i < linearImages.getChildCount(); i++) //Присваиваем уникальное название тагу
        {
            SelectableRoundedImageView imagePhoto = (SelectableRoundedImageView) linearImages.getChildAt(i);
            if (
                    (imagePhoto.getTag() != null)
                            &&
                            ( !imagePhoto.getTag().equals("0") )
            )
            {
                count++;
                if (Integer.valueOf(imagePhoto.getTag().toString()) > lastId) lastId = Integer.valueOf(imagePhoto.getTag().toString());
            }
        }
        lastId++;

        // Only new photos (key 0) are limited; an unauthorised user with 2 photos gets the toast,
        // and key stays 0 as the return value.
        if (
                (key == 0)
                        &&
                        (ServiceGPS.myOptions.settingsUUID2.length() == 0)
                        &&
                        (count >= LIMIT_NOAUTH_PHOTO)
        )
            ServiceGPS.myFunctions.showToast(fragment.getContext().getResources().getString(R.string.tip_limit_photo) + " " + LIMIT_NOAUTH_PHOTO, Toast.LENGTH_LONG);
        else if (
                (key == 0)
                        &&
                        (ServiceGPS.myOptions.settingsUUID2.length() > 0)
                        &&
                        (count >= LIMIT_AUTH_PHOTO)
        )
            ServiceGPS.myFunctions.showToast(fragment.getContext().getResources().getString(R.string.tip_limit_photo) + " " + LIMIT_AUTH_PHOTO, Toast.LENGTH_LONG);
        else {
            try {
                SelectableRoundedImageView imagePhoto = new SelectableRoundedImageView(fragment.getContext());
                imagePhoto.setId(ServiceGPS.myFunctions.generateViewId());
                imagePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imagePhoto.setCornerRadiiDP(10, 10, 10, 10);
                imagePhoto.setBorderWidthDP(0);
                float sizej75 = ServiceGPS.myFunctions.dp2px(75);
                LinearLayout.LayoutParams paramj = new LinearLayout.LayoutParams(Math.round(sizej75), Math.round(sizej75));
                paramj.setMargins(0, 0, 10, 0);
                imagePhoto.setLayoutParams(paramj);
                // With no bitmap the drawable resource imageAdd is shown instead, as ids2images
                // does before its thumbnail arrives.
                if (img != null) imagePhoto.setImageBitmap(img);
                else imagePhoto.setImageResource(imageAdd);
                imagePhoto.setOval(false);
                // New photos take lastId as their tag; existing ones keep their given key so it
                // matches the stored id.
                if (key == 0) imagePhoto.setTag(String.valueOf(lastId));
                else imagePhoto.setTag(String.valueOf(key));
                // Index 0 puts the newest tile at the left of the strip.
                linearImages.addView(imagePhoto, 0);

                if (key == 0) { //Добавленному изображению присвоим ключ в коллекции изображений
                    // Only new photos are recorded; the bitmap is stored under lastId and the key
                    // queued for saving.
                    hashImages.put(lastId, img);
                    saveImages.add(lastId);
                    key = lastId;
                }

                //менюшка
                menuImage(key, imagePhoto);

            } catch (Exception e) {
                // On failure the toast is shown and 0 is returned, the same value the callers get
                // when the limit blocks a new photo.
                ServiceGPS.myFunctions.showToast(R.string.error_addphoto, Toast.LENGTH_LONG);
                key = 0;
            }
        }

        return key;
    }

    //Замена изображения в списке
    public int replaceImage(int imageAdd, Bitmap img, int key) {
        // Swaps the picture of the existing tile tagged key; returns key on success, or 0 when no
        // tile matches or the update throws.
        int i;

        SelectableRoundedImageView imagePhoto = null;
        // Searches only photo tiles; the tag check against "0" also keeps a key of 0 from matching
        // the add tile.
        for (i = 0; i < linearImages.getChildCount(); i++) //Вычисляем imagePhoto
        {
            SelectableRoundedImageView child = (SelectableRoundedImageView) linearImages.getChildAt(i);
            if (
                    (child.getTag() != null)
                            &&
                            ( !child.getTag().equals("0") )
                            &&
                            (child.getTag().equals(String.valueOf(key)))
            ) {
                imagePhoto = child;
                break;
            }
        }

        if (imagePhoto == null) {
            ServiceGPS.myFunctions.showToast(fragment.getContext().getResources().getString(R.string.tip_no_replace_photo), Toast.LENGTH_LONG);
            key = 0;
        } else {
            try {
                if (img != null) imagePhoto.setImageBitmap(img);
                else imagePhoto.setImageResource(imageAdd);

                //Заменённому изображению сохраним ключ в коллекции изображений
                if (hashImages.containsKey(key)) hashImages.remove(key);
                // A null img is stored as null, which listImages(-1) then reports as a deletion.
                hashImages.put(key, img);

                // Removing by Integer value, not index, then re-adding moves the key to the end of
                // the save queue without a duplicate.
                if (saveImages.contains(key)) saveImages.remove(Integer.valueOf(key));
                saveImages.add(key);

            } catch (Exception e){
                ServiceGPS.myFunctions.showToast(R.string.error_replphoto, Toast.LENGTH_LONG);
                key = 0;
            }
        }

        return key;
    }


    //Перечисление фотографий
    public static String listImages(int type) {
        String ret = "";

        if (type == -1)
        {
            for (Map.Entry entry: hashImages.entrySet())
            {
                if (entry.getValue() == null)
                {
                    if (ret.length() > 0) ret = ret + ",";
                    ret = ret + entry.getKey();
                }
            }
        } else if (type == 1) {
            for(int i = 0; i < saveImages.size(); i++)
            {
                if (ret.length() > 0) ret = ret + ",";
                ret = ret + String.valueOf(saveImages.get(i));
            }
        } else
            for (int i = 0; i < linearImages.getChildCount(); i++) {   //Имеющиеся на момент фотографии
                SelectableRoundedImageView imagePhoto = (SelectableRoundedImageView) linearImages.getChildAt(i);
                if (!imagePhoto.getTag().equals("0")) {
                    if (ret.length() > 0) ret = ret + ",";
                    ret = ret + imagePhoto.getTag();
                }
            }

        return ret;
    }


    //УДАЛЕНИЕ указанных изображений
    public static void delImages(ServiceGPS.MyCounter counter, String list) {
        MySaveImage task;
        String[] ids;

        if ( (list == null) || (list.length() <= 0) ) return;
        ids = list.split(",");
        for (int i = 0; i < ids.length; i++)
        {
            // new Integer throws NumberFormatException on a non-numeric id, which ends the loop
            // with the earlier tasks already queued.
            task = new MySaveImage(counter, null, new Integer(ids[i]), uuid);
            ServiceGPS.saveImages.add(task);
        }
    }


    //ЗАПИСЬ указанных изображений
    public static void saveImages(ServiceGPS.MyCounter counter, String list) {
        MySaveImage task;
        Bitmap bitmap;
        String[] ids;

        if ( (list == null) || (list.length() <= 0) ) return;
        ids = list.split(",");
        for (int i = 0; i < ids.length; i++)
        {
            bitmap = MyAddImages.hashImages.get(new Integer(ids[i]));
            task = new MySaveImage(counter, bitmap, new Integer(ids[i]), uuid);
            ServiceGPS.saveImages.add(task);
        }
    }


    // rotate the photo
    public void onRotatePhoto(float angle, int serial) {
        Bitmap rotatedBitmap, currentBitmap;

        try {
            // A key with no bitmap in hashImages, such as a photo loaded only as a thumbnail,
            // makes the next call throw and ends in the error toast.
            currentBitmap = MyAddImages.hashImages.get(serial);
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // The last argument asks for filtering while the rotation matrix is applied; width and
            // height swap for 90-degree turns.
            rotatedBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);
            MyAddImages.hashImages.put(serial, rotatedBitmap);

            for (int i = 0; i < linearImages.getChildCount(); i++) {
                SelectableRoundedImageView imagePhoto = (SelectableRoundedImageView) linearImages.getChildAt(i);
                if (imagePhoto.getTag().equals(String.valueOf(serial))) {
                    imagePhoto.setImageBitmap(rotatedBitmap);
                    break;
                }
            }

            // Queued once only; repeated rotations do not add the key again.
            if (MyAddImages.saveImages.indexOf(serial) < 0) MyAddImages.saveImages.add(serial);
        } catch (Exception e) {
            ServiceGPS.myFunctions.showToast(R.string.error_oper, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Key recorded by the last camera or gallery request from this strip, 0 for the add tile.
     */
    public int getCameraTag() {
        return cameraTag;
    }

    @SuppressLint("RestrictedApi")
    private boolean menuImage(int search, SelectableRoundedImageView imagePhoto) {

        PopupMenu popupImage = new PopupMenu(fragment.getContext(), imagePhoto);
        popupImage.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int i, group = item.getGroupId();
                Bitmap bitmap = null;
                SelectableRoundedImageView child = null;
                ImageDetailDialog dialog;

                Uri photo = null;

                switch (item.getItemId()) {
                    case 0:     //ФОТО
                        // Проверка разрешений
                        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            // Without permission the key is stored in cameraTag before requesting
                            // it, so the camera is not started on this tap.
                            cameraTag = Integer.valueOf(imagePhoto.getTag().toString());
                            ActivityCompat.requestPermissions(
                                    fragment.getActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
                            return false;
                        } else
                            return startCamera(Integer.valueOf(imagePhoto.getTag().toString()));

                    case 1:     //ПАЛИТРА
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        if (intent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
                            cameraTag = Integer.valueOf(imagePhoto.getTag().toString());
                            fragment.startActivityForResult(intent, Options.SELECT_PICTURE);
                        }
                        return true;

                    case 2:     //налево
                        // Negative angle turns left, positive turns right.
                        onRotatePhoto(-90f, group);
                        return true;

                    case 3:     //направо
                        onRotatePhoto(90f, group);
                        return true;

                    case 4:     //ПРОСМОТР
                        dialog = ImageDetailDialog.newInstance("*");
                        // A bitmap held in hashImages is shown directly; otherwise the dialog gets
                        // uuid, key and default image id to load the picture itself.
                        if (hashImages.containsKey(group)) {
                            dialog.image = hashImages.get(group);
                        } else {
                            dialog.UUID = uuid;
                            dialog.idImage = group;
                            dialog.defImage = id;
                        }
                        dialog.show(fragment.getActivity().getSupportFragmentManager(), "fragment_image");
                        return true;

                    case 5:     //УДАЛЕНИЕ
                        // Removing by Integer object, not index, drops the key from the save
                        // queue; the null value left in hashImages marks it for listImages(-1).
                        saveImages.remove(new Integer(group));
                        hashImages.put(group, null);
                        for (i = 0; i < linearImages.getChildCount(); i++) {
                            SelectableRoundedImageView imagePhoto = (SelectableRoundedImageView) linearImages.getChildAt(i);
                            if (imagePhoto.getTag().equals(String.valueOf(group))) {
                                linearImages.removeViewAt(i);
                                break;
                            }
                        }
                        return true;

                    case 6:     //ПЕРВЕНСТВО
                        // Moves the photo to the front: its tile is removed here and re-added at
                        // index 0 by addImage; after the break child holds the removed tile, whose
                        // id getThumb uses when no bitmap is held.
                        for (i = 0; i < linearImages.getChildCount(); i++) {
                            child = (SelectableRoundedImageView) linearImages.getChildAt(i);
                            if (child.getTag().equals(String.valueOf(group))) {
                                linearImages.removeViewAt(i);
                                break;
                            }
                        }
                        bitmap = hashImages.get(group);
                        if (bitmap == null)
                            bitmap = ServiceGPS.myOperations.getThumb(uuid, linearImages, child.getId(), id, group);
                        else bitmap = hashImages.get(group);
                        // Passing the existing key skips the limit check and leaves hashImages and
                        // saveImages unchanged; addImage also builds a new popup for the new tile.
                        addImage(id, bitmap, group);
                        return true;

                    case 7:     //Отправка
                        // A key in hashImages gives that bitmap, which is null for a deleted
                        // photo; otherwise a stored image is fetched through getThumb.
                        if (hashImages.containsKey(group))
                            bitmap = hashImages.get(group);
                        else
                            bitmap = ServiceGPS.myOperations.getThumb(uuid, group, true);

                        if (bitmap != null) {
                                String cashFolder = ServiceGPS.myFunctions.externalCashDir("tmp");

                                File foto = new File(cashFolder);
                                try {
                                    File f = File.createTempFile("IMG_",".jpg", foto);
                                    Uri uri;
                                    if (Build.VERSION.SDK_INT < 24)
                                        uri = Uri.fromFile(f);
                                    else {
                                        // Начиная с API 24 файл передаётся через FileProvider
                                        uri = FileProvider.getUriForFile(fragment.getActivity(), "ru.eltero.android.provider", f);
                                    }

                                    FileOutputStream file = new FileOutputStream(f);
                                    // The JPEG is written at quality 100; if any step throws,
                                    // photo stays null and the error toast below is shown.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, file);
                                    file.close();
                                    photo = uri;
                                } catch (Exception e) {}
                            }

                        if ( (bitmap != null) && (photo != null) ) {
                            Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);
                            intent2.setAction(Intent.ACTION_SEND);
                            intent2.setType("image/jpeg");

                            intent2.putExtra(Intent.EXTRA_STREAM, photo);
                            Intent chooser = Intent.createChooser(intent2, fragment.getContext().getResources().getString(R.string.nav_share2));
                            fragment.startActivity(chooser);
                            return true;
                        }
                        ServiceGPS.myFunctions.showToast(R.string.error_noimage, Toast.LENGTH_LONG);
                        return false;
                }

                return false;
            }
        });

        String[] avatarValues = fragment.getContext().getResources().getStringArray(R.array.avatar_values);
        // The edit items (camera, gallery, rotations, move to front, delete) are added only when
        // the strip is editable; view (4) and share (7) are always added.
        if (imageAdd != 0) popupImage.getMenu().add(search, 0, 0, avatarValues[0]);
        if (imageAdd != 0) popupImage.getMenu().add(search, 1, 0, avatarValues[1]);
        if (imageAdd != 0) popupImage.getMenu().add(search, 2, 0, avatarValues[2]);
        if (imageAdd != 0) popupImage.getMenu().add(search, 3, 0, avatarValues[3]);
        popupImage.getMenu().add(search, 4, 0, avatarValues[4]);
        // Item 6 is added before item 5, and all orders are 0, so "first" appears above "delete"
        // in the menu.
        if (imageAdd != 0) popupImage.getMenu().add(search, 6, 0, avatarValues[6]);
        if (imageAdd != 0) popupImage.getMenu().add(search, 5, 0, avatarValues[5]);
        popupImage.getMenu().add(search, 7, 0, avatarValues[7]);

        imagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Item 6 is disabled when this tile is already leftmost, comparing its tag with
                // the tag of child 0.
                MenuItem subm = popupImage.getMenu().findItem(6);
                if (subm != null) {
                    int firstId = 0;
                    if (linearImages.getChildCount() > 0)
                        firstId = Integer.valueOf(((SelectableRoundedImageView) linearImages.getChildAt(0)).getTag().toString());

                    if (firstId == Integer.valueOf(view.getTag().toString()))
                        subm.setEnabled(false);
                    else subm.setEnabled(true);
                }

                popupImage.show();
            }
        });

        return false;
    }


    /**
     * key is the tile to fill (0 for a new photo) and is stored in cameraTag; the capture target
     * Uri goes to ServiceGPS.myOptions.mOutputFileUri. Returns false with a toast when the
     * temporary file or Uri cannot be made or the launch throws.
     */
    public boolean startCamera(int key)
    {
        try
        {
            Intent captureImage = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraTag = key;

            String cashFolder = ServiceGPS.myFunctions.externalCashDir("tmp");

            File foto = new File(cashFolder);
            try
            {
              // The camera writes its full image to this temporary file in the external cache
              // "tmp" folder.
              File f = File.createTempFile("IMG_",".jpg", foto);
              if (Build.VERSION.SDK_INT < 24)
                  ServiceGPS.myOptions.mOutputFileUri = Uri.fromFile(f);
              else {
                  // Начиная с API 24 файл передаётся через FileProvider
                  ServiceGPS.myOptions.mOutputFileUri = FileProvider.getUriForFile(fragment.getContext(), "ru.eltero.android.provider", f);
              }
            }
            catch (Exception e)
            {
                ServiceGPS.myFunctions.showToast(R.string.mess_nocamera0, Toast.LENGTH_SHORT);
                return false;
            }
            if (ServiceGPS.myOptions.mOutputFileUri != null) {
                captureImage.putExtra(MediaStore.EXTRA_OUTPUT, ServiceGPS.myOptions.mOutputFileUri);
                fragment.startActivityForResult(captureImage, Options.CAMERA_CAPTURE);
            }
        }
        catch (Exception e)
        {
            ServiceGPS.myFunctions.showToast(R.string.mess_nocamera2, Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

}
