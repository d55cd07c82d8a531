package ru.taltavia.faktura.multibank.api.datadroid.listener;

import android.os.Bundle;

import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;

public class EmptyOverContentRequestListener extends OverContentRequestListener<DataDroidFragment> {

    public EmptyOverContentRequestListener(DataDroidFragment context) {
        super(context);
    }

    @Override
    public void setBundle(Bundle bundle) {
    }
}
