/*
 * Pages intro screens in a RecyclerView, binding each screen's image, optional title and text
 * resource ids into R.layout.intro_screen. IntroScreen is Parcelable so the screen list can travel
 * in a Bundle or Intent. It writes and reads its three ints in one fixed order: image, title,
 * text.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;

public class IntroAdapter extends RecyclerView.Adapter<IntroAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private List<IntroScreen> data;

    /**
     * With a null context nothing is stored and the adapter reports no items.
     */
    public IntroAdapter(Context context, List<IntroScreen> data) {
        if (context != null) {
            inflater = LayoutInflater.from(context);
            this.data = data;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        return new ViewHolder(inflater.inflate(R.layout.intro_screen, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        IntroScreen screen = data.get(i);
        viewHolder.imageView.setImageResource(screen.image);
        // A title of 0 means none, since the two-argument constructor leaves it 0, and 0 is not a
        // valid resource id, so R.string.empty is shown instead.
        viewHolder.titleView.setText(screen.title == 0 ? R.string.empty : screen.title);
        viewHolder.textView.setText(screen.text);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView titleView;
        private TextView textView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.title);
            textView = itemView.findViewById(R.id.text);
        }
    }

    public static class IntroScreen implements Parcelable {
        private int image;
        private int text;
        private int title;

        public static final Creator<IntroScreen> CREATOR = new Creator<IntroScreen>() {
            @Override
            public IntroScreen createFromParcel(Parcel in) {
                return new IntroScreen(in);
            }

            @Override
            public IntroScreen[] newArray(int size) {
                return new IntroScreen[size];
            }
        };

        /**
         * Leaves title at 0, which onBindViewHolder treats as no title.
         */
        public IntroScreen(int image, int text) {
            this.image = image;
            this.text = text;
        }

        public IntroScreen(int image, int title, int text) {
            this.image = image;
            this.title = title;
            this.text = text;
        }

        /**
         * Must read in the same order writeToParcel writes; changing one side requires changing
         * the other.
         */
        protected IntroScreen(Parcel in) {
            image = in.readInt();
            title = in.readInt();
            text = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(image);
            dest.writeInt(title);
            dest.writeInt(text);
        }
    }
}
