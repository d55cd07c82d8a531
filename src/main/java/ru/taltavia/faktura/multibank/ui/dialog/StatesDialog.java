/*
 * Shows a processing history as a list of State entries in a dialog, with an icon that appears
 * only while the view model's operation reports isFps. newInstance puts the states in the
 * arguments, and onCreateDialog hands them to StatesAdapter, which wraps each one in a StateView
 * through StateHolder. The view model comes from Koin in the constructor, and its operation data
 * is observed with this fragment as the lifecycle owner.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PfmOperation;
import ru.taltavia.faktura.multibank.model.State;
import ru.taltavia.faktura.multibank.ui.inner.DividerDecoration;
import ru.taltavia.faktura.multibank.ui.view.StateView;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * История обработки операции
 */
public class StatesDialog extends DialogFragment {

	private static final String STATES_KEY = "accounts_item_key";

	private IStatesDialogViewModel statesDialogViewModel;
	private PfmOperation operation;

	public StatesDialog() {
		// Obtained in the no-argument constructor, so an instance the framework recreates also
		// gets a view model.
		statesDialogViewModel = KoinJavaComponent.get(IStatesDialogViewModel.class);
	}

	/**
	 * The list must be non-null, since the adapter calls size() on it.
	 */
	public static StatesDialog newInstance(ArrayList<State> states) {
		StatesDialog dialog = new StatesDialog();
		Bundle args = new Bundle();
		args.putParcelableArrayList(STATES_KEY, states);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context ctx = getContext();

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		View root = View.inflate(ctx, R.layout.dialog_choose, null);

		// When FakturaApp.isAbsolut() is true, the back arrow is shown and closes the dialog.
		if (FakturaApp.isAbsolut()) {
			View backButton = root.findViewById(R.id.chooseDialogBackArrow);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(v -> dismiss());
		}

		TextView title = root.findViewById(R.id.chooseDialogTitle);
		title.setText(R.string.history_of_processing);
		RecyclerView states = root.findViewById(R.id.chooseDialogList);
		states.addItemDecoration(new DividerDecoration(getContext()));
		states.setLayoutManager(new LinearLayoutManager(getContext()));
		states.setAdapter(new StatesAdapter(getContext(), getArguments().getParcelableArrayList(STATES_KEY)));

		ImageView fpsIcon = root.findViewById(R.id.fpsIcon);
		// The stored operation is replaced on every update; a null operation, or one whose isFps
		// is false, hides the icon.
		statesDialogViewModel.pfmOperationData().observe(this, operation -> {
			this.operation = operation;
			fpsIcon.setVisibility(this.operation != null && this.operation.isFps() ? View.VISIBLE : View.GONE);
		});

		builder.setView(root);
		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
	}

	protected static class StateHolder extends RecyclerView.ViewHolder {
		/**
		 * Padding is added once, when the holder's view is created, rather than on each bind.
		 */
		StateHolder(StateView view) {
			super(view);
			view.addPadding();
		}

		public void setData(State state) {
			((StateView) itemView).setState(state);
		}
	}

	/**
	 * Raw adapter type, so onBindViewHolder casts each holder; every holder comes from
	 * onCreateViewHolder, which ignores viewType and always builds a StateHolder.
	 */
	protected static class StatesAdapter extends RecyclerView.Adapter{
		private Context context;
		private ArrayList<State> states;

		StatesAdapter(Context context, ArrayList<State> states) {
			this.context = context;
			this.states = states;
		}

		@Override
		public int getItemCount() {
			return states.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new StateHolder(new StateView(context));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((StateHolder) holder).setData(states.get(position));
		}
	}
}
