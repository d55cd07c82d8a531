package ru.taltavia.faktura.multibank.util.image;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Невидимый фрагмент, переживающий пересоздание активити: хранит загруженные списки
 * и кэши картинок в памяти (ImageCache).
 */
public class FragmentCache extends Fragment {
    static final String TAG = "FragmentCache";

    private static final Map<FragmentManager, FragmentCache> pending = new WeakHashMap<>();

    private final HashMap<String, ArrayList<?>> lists = new HashMap<>();
    final HashMap<String, ImageCache> imageCaches = new HashMap<>();

    public static FragmentCache getInstance(FragmentManager fm) {
        FragmentCache cache = (FragmentCache) fm.findFragmentByTag(TAG);
        if (cache == null) {
            cache = pending.get(fm);
        }
        if (cache == null) {
            cache = new FragmentCache();
            pending.put(fm, cache);
            fm.beginTransaction().add(cache, TAG).commitAllowingStateLoss();
        }
        return cache;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pending.values().remove(this);
        setRetainInstance(true);
    }

    public void put(String key, ArrayList<?> list) {
        lists.put(key, list);
    }

    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> get(String key) {
        return (ArrayList<T>) lists.get(key);
    }
}
