package ru.taltavia.faktura.network.listener;

import android.content.Context;
import android.os.Bundle;

import java.util.EventListener;

import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public interface RequestListener extends EventListener {

    int SPECIAL = 0;            //особый тип
    int OVER_CONTENT = 1;       //показываем поверх контента(полноэкранное диалоговое окно)
    int INSTEAD_OF_CONTENT = 2; //показываем вместо контента(операции над временными счетами)
    int PART_OF_CONTENT = 3;    //показываем в составе контента(подгрузка инфы об историю операций в мобильном банке)
    int NOT_VISIBLE = 4;        //не видно - особый(аутентификация)

    Context getContext();

    int getType();

    void onRequestFinished(Request request, Bundle bundle);

    void onRequestConnectionError(Request request, String message);

    void onRequestCustomError(Request request, CustomRequestException e);

    void onProgress(double progress);
}
