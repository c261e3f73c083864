/*
 * Shows the user's favourite captions in a RecyclerView, with a native ad slot at every eighth
 * position. The other rows are caption cards or, when FavouritesFragment reports polaroid mode,
 * polaroid cards with an image and add and save buttons. getItemViewType picks the kind of row,
 * onCreateViewHolder inflates its layout, and onBindViewHolder hands the holder to its filler.
 * Caption cards offer copy, a favourite toggle and share. Polaroid cards pick and save images
 * through FavouritesFragment. A text filter searches a snapshot of the list taken at construction
 * and rewrites the shown list in place.
 */
package com.tellerel.captiongenerator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.tellerel.captiongenerator.ui.favourites.FavouritesFragment;
import com.tellerel.captiongenerator.ui.favourites.FavouritesViewModel;
import com.tellerel.captiongenerator.ui.menu.MenuFragment;

import java.util.ArrayList;

public class RecyclerViewFavouritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * The rows are drawn from this list. It is the caller's list object, which the filter clears
     * and refills in place.
     */
    private ArrayList<Caption> mItemList;
    /**
     * Copied once in the constructor and never changed afterwards. Every filter run searches this
     * copy, so searches see the captions as they were when the adapter was made.
     */
    private ArrayList<Caption> mItemListFull;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = -1;
    private final int VIEW_TYPE_AD = -2;
    /**
     * Polaroid rows get their own negative code so they never collide with caption types, which
     * are row positions.
     */
    private final int VIEW_TYPE_POLAROID = -3;
    /**
     * Holds the adapter that most recently created a view holder; it stays null until one has been
     * created.
     */
    private static RecyclerViewFavouritesAdapter adapter;

    public RecyclerViewFavouritesAdapter (ArrayList<Caption> mItemList) {
        this.mItemList = mItemList;
        mItemListFull = new ArrayList<>(mItemList); //copy of original list
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Recorded here, so getInstance returns null until the first holder has been requested.
        adapter = this;
        // The checks run in order: types of 0 or more are captions, then -3 is a polaroid, -2 is
        // an ad, and anything else, in practice -1, is a loading row.
        if(viewType>=VIEW_TYPE_ITEM){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_caption,parent,false);
            return new ItemViewHolder(view);
        } else if (viewType==VIEW_TYPE_POLAROID){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.polaroid,parent,false);
            return new PolaroidViewHolder(view);
        } else if (viewType==VIEW_TYPE_AD){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_ad,parent,false);
            return new MyAdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_loading,parent,false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class, so each holder reaches the filler that matches the layout
        // it was inflated with.
        if(holder instanceof ItemViewHolder){
            populateItemRows((ItemViewHolder) holder, position);
        } else if (holder instanceof PolaroidViewHolder){
            populatePolaroidRows((PolaroidViewHolder) holder, position);
        } else if(holder instanceof LoadingViewHolder){
            showLoadingView((LoadingViewHolder) holder, position);
        } else if(holder instanceof MyAdViewHolder){
            showAds((MyAdViewHolder) holder,position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound before a list is supplied.
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 8, 16, 24 and so on are ad slots, and position 0 never is; the caption stored
        // at an ad position is not shown.
        if(position!=0){
            if(position%8==0){
                return VIEW_TYPE_AD;
            }
        }


        // Polaroid mode is checked after the ad test, so ad slots stay ads in both modes. It is
        // checked before the null test, so in polaroid mode every non-ad row becomes a polaroid,
        // whether its entry is null or not. FavouritesFragment.getInstance must return an instance
        // whenever a type is requested.
        if(FavouritesFragment.getInstance().isPolaroid()){
            return VIEW_TYPE_POLAROID;
        }

        // A null entry becomes a loading row; otherwise the position is the type, so each caption
        // row is its own view type.
        return mItemList.get(position) == null ? VIEW_TYPE_LOADING : position;
    }


    /**
     * Gives other classes the adapter that last built a row, or null if none has been built yet.
     */
    public static RecyclerViewFavouritesAdapter getInstance(){
        return adapter;
    }



    /**
     * Sends a fresh native ad request on each bind of an ad row, using the ad unit id string
     * resource. The loaded ad goes into the row's TemplateView with id myTemplate.
     */
    private void showAds(MyAdViewHolder viewHolder, int position) {
        MobileAds.initialize(viewHolder.itemView.getContext());
        AdLoader.Builder builder = new AdLoader.Builder(viewHolder.itemView.getContext(),
                viewHolder.itemView.getContext().getString(R.string.adunit_id));


        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {

                TemplateView template = viewHolder.itemView.findViewById(R.id.myTemplate);
                template.setNativeAd(nativeAd);
            }
        }).withAdListener(new AdListener() {
            // A failed load leaves the template as it is, and no retry is made.
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

            }
        });
        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());

    }


    /**
     * Loading rows show only their layout; nothing is bound to them.
     */
    private void showLoadingView(LoadingViewHolder holder, int position) {
    }



    /**
     * Fills one caption card and wires its buttons. Because the filter rewrites mItemList in
     * place, the index captured here can point to a different caption, or past the end, by the
     * time a button is clicked. The text held in item stays the one that was bound.
     */
    private void populateItemRows(ItemViewHolder viewHolder,final int position) {


        // A position past the end of the list skips binding entirely, and the recycled view keeps
        // its old content.
        if(!mItemList.isEmpty() && mItemList.size()>position){

            String item = mItemList.get(position).getText();

            viewHolder.tvItem.setText(item);

            // The checked colour is stored as the icon's tag, which the favourite handler reads to
            // choose between adding and removing; a null tag counts as unchecked.
            if(mItemList.get(position).isFavourite()){

                int favCheckedTag = ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),R.color.favouritesChecked);
                viewHolder.favItem.setTag(favCheckedTag);

                //Change color of favourites icon
                viewHolder.favItem.setColorFilter(
                        ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                R.color.favouritesChecked));
            }

            // A count of 0 or less leaves the label untouched.
            if(mItemList.get(position).getFavouriteCount()>0){
                viewHolder.count.setText(Integer.toString(mItemList.get(position).getFavouriteCount()));
            }

            viewHolder.copyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Quote marks are stripped only for the clipboard; sharing sends the text
                    // unchanged.
                    String textToBeCopied = item.replace("\"","");

                    ClipboardManager clipboard =
                            (ClipboardManager)GlobalState.getInstance()
                                    .getMainActivity()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label",textToBeCopied);
                    clipboard.setPrimaryClip(clip);
                    Toast toast = Toast.makeText(GlobalState.getInstance().getMainActivity(), "Caption copied!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
                    toast.show();

                }
            });

            viewHolder.favItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Get user instance to see if user is logged in
                    // and if he can use favourites feature
                    String uid = MenuFragment.getUid();

                    // The position is re-checked against the current list size. If a filter has
                    // shrunk the list below this row, for example 3 rows left and a click at
                    // position 5, the sign-in toast is shown and the list is not touched.
                    if(uid!=null && mItemList.size()>position) {

                        int count = mItemList.get(position).getFavouriteCount();

                        // A null or unchecked tag leads to adding; a tag equal to the checked
                        // colour leads to the removal branch.
                        if (viewHolder.favItem.getTag() == null
                                || (int) viewHolder.favItem.getTag() == ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                R.color.favouritesUnchecked)) {

                            // Icon, tag and count change only when addCaption returns true;
                            // otherwise the sign-in toast is shown.
                            if (FavouritesViewModel.getInstance().addCaption(item)) {

                                int favCheckedTag = ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                        R.color.favouritesChecked);

                                viewHolder.favItem.setTag(favCheckedTag);

                                //Change color of favourites icon
                                viewHolder.favItem.setColorFilter(
                                        ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                                R.color.favouritesChecked));

                                // The count is stored back into the Caption so later binds agree;
                                // for example, 2 becomes 3 and the label reads 3.
                                count++;
                                mItemList.get(position).setFavouriteCount(count);
                                viewHolder.count.setText(Integer.toString(count));

                                //Show toast to let the user know
                                Toast toast = Toast.makeText(GlobalState.getInstance().getMainActivity(), "Added to favourites!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                toast.show();

                            } else {
                                Toast toast = Toast.makeText(GlobalState.getInstance().getMainActivity(), "Sign In to save your favourite captions!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                toast.show();
                            }

                        } else if ((int) viewHolder.favItem.getTag() ==
                                ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                        R.color.favouritesChecked)) {

                            int favUnCheckedTag = ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                    R.color.favouritesUnchecked);

                            viewHolder.favItem.setTag(favUnCheckedTag);

                            //Change color of favourites icon
                            viewHolder.favItem.setColorFilter(
                                    ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                            R.color.favouritesUnchecked));

                            // The removal result is not checked; the icon and count update either
                            // way.
                            FavouritesViewModel.getInstance().deleteCaption(item);

                            // When the count reaches 0, the label is blanked rather than showing
                            // 0.
                            count--;
                            mItemList.get(position).setFavouriteCount(count);

                            if (count > 0) {
                                viewHolder.count.setText(Integer.toString(count));
                            } else {
                                viewHolder.count.setText("");
                            }

                            Toast toast = Toast.makeText(GlobalState.getInstance().getMainActivity(), "Removed from favourites!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();

                        }

                    } else {
                        Toast toast = Toast.makeText(GlobalState.getInstance().getMainActivity(), "Sign In to save your favourite captions!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
                        toast.show();
                    }
                }
            });

            viewHolder.shareItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the caption as plain text through the system chooser, started from the
                    // clicked view's context.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String subject = "Caption";
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
                    shareIntent.putExtra(Intent.EXTRA_TEXT,item);
                    v.getContext().startActivity(Intent.createChooser(shareIntent,"Share using"));
                }
            });
        }
    }

    /**
     * Fills a polaroid card. The Caption's polaroid-image flag marks a row for which the user has
     * picked an image. On bind, the row shows the image FavouritesFragment currently holds and the
     * flag is cleared, so any later rebind of the row falls back to the black placeholder.
     */
    private void populatePolaroidRows(PolaroidViewHolder holder, int position) {


        // Positions past the end of the list are left unbound.
        if(!mItemList.isEmpty() && mItemList.size()>position) {

            String item = mItemList.get(position).getText();

            holder.polaroidText.setText(item);

            if(mItemList.get(position).isPolaroidImage()){
                holder.polaroidImage.setImageURI(FavouritesFragment.getInstance().getSelectedImage());
                mItemList.get(position).setPolaroidImage(false);
            } else {
                holder.polaroidImage.setImageResource(R.drawable.black);
            }

            holder.addPolaroidImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks FavouritesFragment to start image selection using the fragment's own
                    // context.
                    FavouritesFragment.getInstance().selectImage(FavouritesFragment.getInstance().getContext());
                    mItemList.get(position).setPolaroidImage(true); //next image change for this row comes from this button
                }
            });

            holder.savePolaroidImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving is handed to FavouritesFragment with the row position captured at
                    // bind time.
                    FavouritesFragment.getInstance().saveImage(position);
                }
            });
        }
    }

    /**
     * Row shown for a null entry outside polaroid mode.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder{
        ProgressBar progressBar;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Looks up the caption card's views once so that binding does no view lookups.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder{

        TextView tvItem;
        ImageView copyItem, favItem, shareItem;
        TextView count;
        CardView card;

        public ItemViewHolder(View itemView) {
            super(itemView);

            tvItem = itemView.findViewById(R.id.tvItem);
            copyItem = itemView.findViewById(R.id.copy);
            favItem = itemView.findViewById(R.id.favourites);
            shareItem = itemView.findViewById(R.id.share);
            count = itemView.findViewById(R.id.count);
            card = itemView.findViewById(R.id.card);
        }
    }

    /**
     * Caches the polaroid card's views: the caption text, the image, the add and save buttons, and
     * both container views.
     */
    private class PolaroidViewHolder extends RecyclerView.ViewHolder{
        TextView polaroidText;
        ImageView polaroidImage, addPolaroidImage,savePolaroidImage;
        CardView card;
        CoordinatorLayout polaroidCard;

        public PolaroidViewHolder(View itemView) {
            super(itemView);

            polaroidText = itemView.findViewById(R.id.polaroidText);
            polaroidImage = itemView.findViewById(R.id.polaroidImage);
            card = itemView.findViewById(R.id.polaroid);
            addPolaroidImage = itemView.findViewById(R.id.polaroidAddImage);
            savePolaroidImage = itemView.findViewById(R.id.polaroidSave);
            polaroidCard = itemView.findViewById(R.id.polaroidCard);
        }
    }

        /**
         * The ad row caches nothing; its TemplateView is looked up when an ad arrives.
         */
        private class MyAdViewHolder extends RecyclerView.ViewHolder{

        MyAdViewHolder(View view){
            super(view);
        }
    }

    /**
     * Returns the same Filter object on every call, so successive searches go through one
     * instance.
     */
    @Override
    public Filter getFilter() {
        return favouritesFilter;
    }

    /**
     * Under Android's Filter contract, performFiltering runs off the main thread and
     * publishResults runs on it. Only the snapshot mItemListFull is read in the background step.
     */
    private Filter favouritesFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<Caption> filteredList = new ArrayList<>();

            FilterResults results = new FilterResults();

            // An empty constraint restores the whole snapshot, null entries included. The
            // constraint must be non-null because its length is read directly.
            if(constraint.length()==0){
                filteredList.addAll(mItemListFull);
            } else {

                // Matching is a case-insensitive substring test on trimmed text; for example, "
                // Sun " becomes "sun" and matches "Sunny days ahead".
                String filterPattern = constraint.toString().toLowerCase().trim();

                for(Caption item : mItemListFull){
                    // Null entries are dropped from the results only when a search term is given.
                    if(item == null){
                        continue;
                    }

                    if(item.getText().toLowerCase().trim().contains(filterPattern)){
                        filteredList.add(item);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if(results.values!=null) {
                // Writes into this adapter, which may not have shown a row yet; clearing and
                // refilling mItemList in place keeps the same list object the caller passed in.
                mItemList.clear(); //delete old content
                // The raw cast holds because results.values is the ArrayList of Caption built in
                // performFiltering.
                mItemList.addAll((ArrayList) results.values);
                // Every row is redrawn, since the filtered list can differ at any position.
                notifyDataSetChanged();
            }
        }
    };
}
