package ru.eltero.android;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

/**
 * Окно увеличиния картинки
 */

public class ImageDetailDialog extends DialogFragment {

    // В поле передается готовая детальная картинка
    public Bitmap image = null;
    // UUIDабонента
    public String UUID = "";
    // ID картинки
    public int idImage = 0;
    // Вариант отображения при отсутствии фото
    public int defImage = 0;

    // Экземпляр окна
    private View view = null;
    private ImageView imgDetail = null;


    /**
     * Create a new instance of DialogFragment, providing "id"
     * as an argument
     *
     * @param imege
     * @return
     */
    public static ImageDetailDialog newInstance(String imege) {
        // Callers set image, UUID, idImage and defImage on the returned instance before its view
        // is created; an empty argument shows the user's own avatar instead of image.
        ImageDetailDialog f = new ImageDetailDialog();

        // Supply DialogFragment as an argument
        Bundle args = new Bundle();
        args.putString("id", imege);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_image, null);
        imgDetail = view.findViewById(R.id.image);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Отображение фото аватар пользователя или кого-то нужно при переаедаче ID
        Bitmap b = null;

        // getArguments() is null unless built through newInstance. A missing "id" defaults to "0",
        // so only an explicitly empty string selects the avatar.
        if (getArguments().getString("id", "0").length() == 0) {
            // Выводим фото пользователя
            b = ServiceGPS.myOptions.bitmapAvatar;
        } else {
            // Если просто выводим фото, то переодаем
            b = image;
        }

        // With UUID, idImage and defImage all set, the getThumb result replaces whichever bitmap
        // was chosen above.
        if (UUID != null && UUID.length() > 0 && idImage != 0 && defImage != 0) {
            b = ServiceGPS.myOperations.getThumb(UUID,
                    view,
                    imgDetail.getId(),
                    defImage,
                    idImage);
        }

        // Anonymous picture when no bitmap was found, so the view never receives null.
        if (b == null) b = BitmapFactory.decodeResource(getResources(), R.drawable.anonim1);

        imgDetail.setImageBitmap(b);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
