package ru.taltavia.faktura.multibank.api.datadroid.listener;

import android.os.Bundle;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.ConversionInOutPair;
import ru.taltavia.faktura.multibank.model.ConversionRates;
import ru.taltavia.faktura.multibank.model.Courses;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class GetConversionSpansRequestListener extends FragmentListener<DataDroidFragment> {
    private Courses courses;

    public GetConversionSpansRequestListener(DataDroidFragment contex) {
        super(contex);
    }

    @Override
    public void reattachContext(DataDroidFragment context) {
        super.reattachContext(context);
        if (context instanceof Courses.CoursesView) {
            courses = ((Courses.CoursesView) context).getCourses();
        }
    }

    @Override
    public void setBundle(Bundle bundle) {
        ConversionInOutPair pair = bundle.getParcelable("com.ftc.faktura.extra.ConversionSpansPair");
        ConversionRates response = bundle.getParcelable("com.ftc.faktura.extra.ConversionSpansResponse");
        courses.put(pair, response);
    }

    @Override
    public void onRequestConnectionError(Request request, String error) {
        if (!requestList.contains(request)) {
            return;
        }
        requestList.remove(request);
        courses.clearCurrentCalculatedSum(R.string.currency_exchange_empty_course);
    }

    @Override
    public void onRequestCustomError(Request request, CustomRequestException exception) {
        onRequestConnectionError(request, null);
        fragment.showCustomErrorDialog(exception, request, getType());
    }

    @Override
    public int getType() {
        return SPECIAL;
    }

    @Override
    public void onProgress(double progress) {
    }
}
