package ru.taltavia.faktura.multibank.ui.dialog;

import android.os.Bundle;

import androidx.annotation.Nullable;

public interface ISimpleDialogListener {
    /**
     * Вызывается при нажатии на кнопку ОК
     * @param requestCode уникальный код запроса по которому можно определить на задачу отреагировать
     * @param bundle произвольные данные, которые надо было передать при создании
     * @return флаг, говорящий надо ли закрыть Dialog
     */
    boolean onPositiveButtonClicked(int requestCode, @Nullable Bundle bundle);

    /**
     * Вызывается при нажатии на кнопку Cancel
     * @param requestCode уникальный код запроса по которому можно определить на задачу отреагировать
     * @return флаг, говорящий надо ли закрыть Dialog
     */
    boolean onCancelButtonClicked(int requestCode);

}
