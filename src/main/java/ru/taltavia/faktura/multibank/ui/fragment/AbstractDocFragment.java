package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.DocViewRequest;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.multibank.ui.PropsHelper;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.network.request.Request;

/**
 * Базовая детальная страница подписанного документа (заявки): запрашивает данные документа
 * и даёт отправить печатную форму на почту или отозвать заявку.
 */
public abstract class AbstractDocFragment extends DataDroidFragment {

    private static final String DOC_KEY = "arg_doc_for_fragment_key";

    protected Document doc;
    protected ViewState viewState;
    protected PropsHelper propsHelper;

    /**
     * Заполняет страницу данными документа
     *
     * @param bundle содержит данные документа по ключу "saved_bundle_data", null - данных нет
     */
    public abstract void setDocViewData(Bundle bundle);

    public abstract DialogFragment createSendPrintedFormDialog();

    // Открывает отзыв заявки, для документов, которые можно отозвать
    public void createRevokeReasonFragment() {
    }

    public Document getDoc() {
        Bundle args = getArguments();
        return args == null ? null : (Document) args.getParcelable(DOC_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        doc = getDoc();
        View view = inflater.inflate(R.layout.fragment_doc_detail, container, false);
        viewState = new ViewState(view, savedInstanceState, true);
        propsHelper = new PropsHelper(view.findViewById(R.id.props));
        if (savedInstanceState != null) {
            if (requestList.isEmpty()) {
                setDocViewData(savedInstanceState);
            }
        } else {
            Request request = DocViewRequest.requestDoc(doc.getKind(), doc.getId());
            if (request == null) {
                setDocViewData(null);
            } else {
                sendRequest(request.addListener(new DocViewListener(this)));
            }
        }
        return view;
    }

    @Override
    public void setTitle() {
        Document document = getDoc();
        if (document != null) {
            setTitle(document.getName(getContext()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_send_application, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_btn) {
            DialogFragment dialog = createSendPrintedFormDialog();
            if (dialog != null) {
                showDialog(dialog);
            }
            return true;
        } else if (item.getItemId() == R.id.revoke_btn) {
            createRevokeReasonFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    protected static class DocViewListener extends InsteadOfContentRequestListener<AbstractDocFragment> {

        DocViewListener(AbstractDocFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.setDocViewData(bundle);
        }
    }
}
