/*
 * Feeds a two-column grid in which position 0 is always a header (promo image, screenshot strip,
 * rating card and apply button) and the remaining rows are either one cell per loaded model or a
 * single loading/empty placeholder. The constructor starts Loader.loadAll at once, and the
 * onSuccess/onError callbacks replace the list, clear isLoading and redraw every row. Clicks in
 * the header and item cells are routed back to the owning BaseActivity for full-screen previews,
 * the options menu, rating and applying. ScreenAdapter keeps a static list of asset paths that
 * BaseActivity's full-screen pager also reads, so a screenshot index means the same image in both
 * places.
 */
package com.zalterix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Adapter extends RecyclerView.Adapter<Adapter.Holder> implements Loader.LoadListener {
    /**
     * Package-visible because BaseActivity's span lookup compares against it: item cells take one
     * of the two columns, and every other type spans both.
     */
    static int TYPE_ITEM = 1;
    private static int TYPE_HEADER = 2;
    private static int TYPE_EMPTY = 3;
    private static int TYPE_LOADING = 4;
    private final BaseActivity activity;
    private final List<Loader.Model> modelList = new ArrayList<>();
    private final LayoutInflater mInflater;
    /**
     * Starts true because the constructor fires a load right away. While it is true, load()
     * ignores calls and the placeholder row shows the loading layout instead of the empty one.
     */
    private boolean isLoading = true;
    /**
     * Shown in the header until onSuccess overwrites it with the loaded value.
     */
    private long downloads = 500L;

    Adapter(BaseActivity context) {
        this.activity = context;
        this.mInflater = context.getLayoutInflater();
        internalLoad(context);
    }

    /**
     * Retry entry point for the empty row and BaseActivity's dialogs; it is skipped only while the
     * constructor's load has not yet reported back.
     */
    void load(Context context) {
        if (!isLoading) internalLoad(context);
    }

    private void internalLoad(Context context) {
        Loader.loadAll(context, this);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 6 models, positions 1 to 6 are items; with none, position 1 is the loading
        // row until a callback arrives and the empty row afterwards.
        if (position == 0) return TYPE_HEADER;
        else if (getCount() > 0) return TYPE_ITEM;
        else return isLoading ? TYPE_LOADING : TYPE_EMPTY;
    }

    @Override
    public Adapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than header, loading and empty falls through to an item cell.
        if (viewType == TYPE_HEADER)
            return new Header(mInflater.inflate(R.layout.item_header, parent, false), activity);
        else if (viewType == TYPE_LOADING)
            return new Holder(mInflater.inflate(R.layout.item_loading, parent, false));
        else if (viewType == TYPE_EMPTY)
            return new Holder(mInflater.inflate(R.layout.item_empty, parent, false));
        else
            return new Item(mInflater.inflate(R.layout.item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The header occupies position 0, so positions are shifted down by one: position 1 binds
        // modelList.get(0).
        if (holder.getItemViewType() == TYPE_ITEM && (holder instanceof Item)) {
            Item item = (Item) holder;
            item.bind(modelList.get(position - 1));
            setAnimation(item.imageView, position);
        } else if (holder.getItemViewType() == TYPE_HEADER && (holder instanceof Header)) {
            ((Header) holder).bind(getCount(), downloads, activity.shouldShowRating());
        } else if (holder.getItemViewType() == TYPE_EMPTY) {
            // Tapping the empty placeholder retries the load.
            holder.itemView.setOnClickListener(v -> load(v.getContext()));
        }
    }

    /**
     * Highest item position animated so far, which keeps rows from replaying the animation when
     * scrolling back up.
     */
    private int lastPosition = 0;

    /**
     * Example: after scrolling down to position 10 and back up to 1, lastPosition drops to 1
     * again, so positions 2, 3 and onward animate once more on the next scroll down.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.item_animation_fall_up);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        } else if (position < 2) lastPosition = position;
    }

    @Override
    public int getItemCount() {
        int count = getCount();
        // One extra row for the header, e.g. 6 models give 7 rows; with no models it is 2, the
        // header plus the loading or empty placeholder.
        if (count > 0) count++;
        else count = 2;
        return count;
    }

    private int getCount() {
        return modelList.size();
    }

    @Override
    public void onSuccess(long downloads, List<Loader.Model> list) {
        this.downloads = downloads;

        // Clearing first keeps a retry from appending duplicates to the earlier results.
        modelList.clear();
        modelList.addAll(list);

        isLoading = false;
        // A full refresh is needed because the row count and the view types change together.
        notifyDataSetChanged();
    }

    @Override
    public void onError(String errorData) {
        // Dropping isLoading turns the placeholder into the clickable empty row, which offers a
        // retry.
        isLoading = false;
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up its views and wires its clicks once when created; bind only refreshes the values
     * that change between binds.
     */
    static class Header extends Holder {
        private final View ratingLayout;
        private final RatingBar mRatingBar;
        private final ImageView imageView;
        private final TextView downloads;
        private final TextView ratings;
        private final View bottomInfo;
        private final TextView adText;

        Header(View itemView, final BaseActivity activity) {
            super(itemView);
            Resources resources = itemView.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();

            ratingLayout = itemView.findViewById(R.id.card_rating);
            mRatingBar = itemView.findViewById(R.id.rating_bar);
            imageView = itemView.findViewById(R.id.header_promo);
            downloads = itemView.findViewById(R.id.tv_downloads);
            ratings = itemView.findViewById(R.id.tv_rating);
            bottomInfo = itemView.findViewById(R.id.header_bottom);
            adText = itemView.findViewById(R.id.adtext);

            RecyclerView recyclerView = itemView.findViewById(R.id.header_recycler_screens);
            recyclerView.setAdapter(new ScreenAdapter(activity));

            // The promo image is half the screen width tall, and the screenshot strip is 1.2 times
            // that. Example: a 1080 px wide screen gives a 540 px promo and a 648 px strip.
            int screenHeight = displayMetrics.widthPixels / 2;
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight));
            // -1 tells openFullScreen to keep the pager on whatever page it is already showing.
            imageView.setOnClickListener(v -> activity.openFullScreen(-1));

            recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 1.2f)));

            itemView.findViewById(R.id.btn_overlay).setOnClickListener(activity::showOptions);
            Button laterButton = itemView.findViewById(R.id.btn_later);
            Button applyButton = itemView.findViewById(R.id.btn_apply);

            // The "(Ad)" suffix is added when Loader.isInstalled reports that the launcher package
            // is absent.
            applyButton.setText(activity.getString(R.string.apply_button) + (Loader.isInstalled(activity, Loader.LAUNCHER_PACKAGE) ? "" : "(Ad)"));

            laterButton.setOnClickListener(v -> activity.hideRate());
            applyButton.setOnClickListener(v -> activity.onApply());
            Button submit = itemView.findViewById(R.id.btn_submit);
            // Stays disabled until the user picks a rating above zero; programmatic rating changes
            // are ignored by the listener.
            submit.setEnabled(false);
            mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                if (fromUser) {
                    submit.setEnabled(rating > 0);
                }
            });
            submit.setOnClickListener(v -> {
                // Ratings below 4 open the feedback email; 4 and above open the store page.
                if (mRatingBar.getRating() < 4) {
                    activity.feedback();
                } else activity.goToRate();
            });
        }

        /**
         * Resets the stars on every bind; the rating card follows the activity's shouldRate, and
         * the bottom info is hidden while no models are loaded.
         */
        void bind(int count, long downloads, boolean shouldRating) {
            mRatingBar.setRating(0f);
            ratingLayout.setVisibility(shouldRating ? View.VISIBLE : View.GONE);
            Picasso.get().load("file:///android_asset/preview/promo.webp").into(imageView);
            // e.g. 500 is shown as "500+".
            this.downloads.setText(downloads + "+");
            ratings.setText("4.8");
            adText.setText(R.string.ad);
            bottomInfo.setVisibility(count <= 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Corner radius and margin are 3 dp and 2 dp converted to pixels, e.g. density 2.0 gives
     * radius 6 and margin 4.
     */
    static class Item extends Holder {
        private final CardView cardView;
        private final ImageView imageView;
        private final TextView textView;
        int radius;
        int margin;

        Item(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card);
            imageView = itemView.findViewById(R.id.iv_thumb);
            textView = itemView.findViewById(R.id.tv_name);
            float density = itemView.getResources().getDisplayMetrics().density;
            radius = (int) (density * 3);
            margin = (int) (density * 2);
        }

        void bind(Loader.Model model) {
            final ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = margin;
            params.bottomMargin = margin;
            // The header spans both columns, so odd positions fall in the left column and even
            // positions in the right. Outer edges get four times the margin and the inner sides
            // get one, e.g. position 1 gets left 4m and right m.
            params.leftMargin = getAdapterPosition() % 2 == 0 ? margin : margin * 4;
            params.rightMargin = getAdapterPosition() % 2 == 1 ? margin : margin * 4;
            cardView.setLayoutParams(params);
            textView.setText(model.name);
            Picasso.get()
                    .load(model.thumb)
                    .transform(new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.TOP))
                    .into(imageView);
            // Opens the store app's page for the model's package and falls back to model.link when
            // nothing handles the market scheme.
            itemView.setOnClickListener(v -> {
                try {
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + model.pack)));
                } catch (ActivityNotFoundException e) {
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.link)));
                }
            });
        }
    }

    /**
     * Fills the horizontal screenshot strip inside the header; each tap opens the same index in
     * the activity's full-screen pager.
     */
    static class ScreenAdapter extends RecyclerView.Adapter<ScreenAdapter.Holder> {
        static final List<String> screens = new ArrayList<>();

        private BaseActivity activity;
        private LayoutInflater inflater;


        static {
            screens.addAll(Arrays.asList("preview/screen_1.webp", "preview/screen_2.webp", "preview/screen_3.webp", "preview/screen_4.webp", "preview/screen_5.webp"));
        }

        ScreenAdapter(BaseActivity activity) {
            this.activity = activity;
            inflater = activity.getLayoutInflater();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(inflater.inflate(R.layout.item_screen, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, final int position) {
            String uri = "file:///android_asset/" + screens.get(position);
            Picasso.get().load(uri).into(holder.imageView);
            holder.itemView.setOnClickListener(v -> activity.openFullScreen(position));
        }

        @Override
        public int getItemCount() {
            return screens.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            private final ImageView imageView;

            Holder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_screen);
            }
        }
    }
}
