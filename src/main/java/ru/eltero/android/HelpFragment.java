/*
 * Shows a help page from the app's assets in a WebView. The fragment's tag is used as the page's
 * base name, and the page's language suffix comes from ServiceGPS.myFunctions. An English page is
 * used as the fallback.
 */
package ru.eltero.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class HelpFragment extends Fragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_help, null);

        // Выводим текст справки
        webView = view.findViewById(R.id.help);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String fileName = getTag();
        // A missing tag becomes an empty base name, so the page looked up is then "_en.htm" or a
        // similar name.
        if (fileName == null) fileName = "";

        getResources().getString(R.string.app_name);

        ServiceGPS.myFunctions.getVersion(true);

        // Выводим текст справки
        webView.getSettings().setJavaScriptEnabled(true);

        // With tag "main" and a language code "de", this gives "main_de.htm"; if that asset is
        // absent, "main_en.htm" is loaded.
        String html = fileName + "_" + ServiceGPS.myFunctions.getLanguage(true) + ".htm";
        // Если указанного языка нет, выводим на англ.
        if (!ServiceGPS.myFunctions.existAssets(html)) html = fileName + "_en.htm";

        webView.loadUrl("file:///android_asset/" + html);
    }

}
