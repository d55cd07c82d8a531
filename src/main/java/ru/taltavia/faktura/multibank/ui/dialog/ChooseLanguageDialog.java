/*
 * Lists the interface languages in a RecyclerView and switches the app language when one is
 * picked. The same fragment works in two modes chosen by its tag. Shown with tag "up", it acts as
 * a dialog and closes itself after a choice. Otherwise it is embedded in a BaseActivity and sets
 * the toolbar title. The language list is built once, saved as Parcelables in the instance state,
 * restored from there on recreation, and handed to LanguageAdapter together with the mode flag.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.TitleInterface;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.adapter.LanguageAdapter;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class ChooseLanguageDialog extends DialogFragment implements TitleInterface {
    private boolean isDialog;
    private ArrayList<Language> languages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The mode must be known before setTitle runs and before the adapter is created, since
        // both read it.
        isDialog = "up".equals(getTag());
        setTitle();
        View v = inflater.inflate(R.layout.recycler_view, container, false);
        RecyclerView recycle = v.findViewById(R.id.recycler);
        recycle.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The key must match the one written in onSaveInstanceState; a missing bundle or entry
        // falls back to building the fixed list.
        languages = savedInstanceState == null ? null : savedInstanceState.getParcelableArrayList("langs"); // NON-NLS
        if (languages == null) {
            createLanguagesArray();
        }
        recycle.setAdapter(new LanguageAdapter(inflater, this, languages, isDialog));
        return v;
    }

    @Override
    public void setTitle() {
        // In embedded mode the host activity has to be a BaseActivity, otherwise this cast fails.
        if (!isDialog) {
            ((BaseActivity) getActivity()).getToolbar().setTitle(R.string.choose_language);
        }
    }

    private void createLanguagesArray() {
        languages = new ArrayList<>(6);
        languages.add(new Language(R.drawable.ic_language_ru, "Русский", "ru")); // NON-NLS
        languages.add(new Language(R.drawable.ic_language_en, "English", "en")); // NON-NLS
        languages.add(new Language(R.drawable.ic_language_uz, "O'zbek tili", "uz")); // NON-NLS
        languages.add(new Language(R.drawable.ic_language_ky, "Кыргыз тил", "ky")); // NON-NLS
        languages.add(new Language(R.drawable.ic_language_tg, "Забон тоҷикӣ", "tg")); // NON-NLS
    }

    /**
     * Applies the language through FakturaApp, then dismisses only in dialog mode. The return
     * value is the opposite of the mode flag, so it is true only when the fragment stays on screen
     * as an embedded page.
     */
    public boolean onSelectLanguage(String lang) {
        FakturaApp.setLanguage(lang);
        boolean flag = isDialog;
        if (flag) {
            dismiss();
        }
        return !flag;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("langs", languages); // NON-NLS
    }

    public static class Language implements Parcelable {
        int icon;
        String name, code;

        protected Language(int icon, String name, String code) {
            this.icon = icon;
            this.name = name;
            this.code = code;
        }

        public int getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        /**
         * Fields are read in the same order writeToParcel writes them (icon, name, code); changing
         * one side without the other would mix up the values.
         */
        protected Language(Parcel in) {
            icon = in.readInt();
            name = in.readString();
            code = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(icon);
            dest.writeString(name);
            dest.writeString(code);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Language> CREATOR = new Creator<Language>() {
            @Override
            public Language createFromParcel(Parcel in) {
                return new Language(in);
            }

            @Override
            public Language[] newArray(int size) {
                return new Language[size];
            }
        };
    }
}
