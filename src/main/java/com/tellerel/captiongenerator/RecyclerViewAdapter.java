/*
 * Feeds a list of Caption objects to a RecyclerView and turns each position into one of three
 * kinds of row: a caption card, a native ad slot, or a loading row for a null entry.
 * getItemViewType picks the kind for each position, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder sends each holder to its filler method. Caption cards wire up copy,
 * favourite and share buttons. The favourite button keeps its on/off state in the icon's tag and
 * writes the new count back into the Caption and into FavouritesViewModel. The last adapter to
 * create a holder is kept in a static field for getInstance.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.tellerel.captiongenerator.ui.favourites.FavouritesViewModel;
import com.tellerel.captiongenerator.ui.menu.MenuFragment;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, read both at bind time and at click time; a null entry stands for a row that
     * is still loading. The constructor stores the caller's list object itself, so outside changes
     * appear after the next notify.
     */
    public ArrayList<Caption> mItemList;

    /**
     * Caption rows use their own position as the view type, so any value of 0 or more means a
     * caption card, while the negative codes mark loading and ad rows.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = -1;
    private final int VIEW_TYPE_AD = -2;
    /**
     * Holds the adapter that most recently created a view holder; it stays null until a holder has
     * been created.
     */
    private static RecyclerViewAdapter adapter;

    public RecyclerViewAdapter(ArrayList<Caption> mItemList) {
        this.mItemList = mItemList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The instance is recorded here, not in the constructor, so getInstance returns null until
        // the RecyclerView has asked this adapter for its first holder.
        adapter = this;
        // Caption types are row positions, which are all 0 or more, so this one test covers every
        // caption; -2 picks the ad layout and anything else, in practice -1, picks the loading
        // layout.
        if(viewType>=VIEW_TYPE_ITEM){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_caption,parent,false);
            return new ItemViewHolder(view);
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
        // Dispatch goes by holder class rather than view type, so each holder reaches the filler
        // that matches the layout it was built with.
        if(holder instanceof ItemViewHolder){
            populateItemRows((ItemViewHolder) holder, position);
        } else if(holder instanceof LoadingViewHolder){
            showLoadingView((LoadingViewHolder) holder, position);
        } else if(holder instanceof MyAdViewHolder){
            showAds((MyAdViewHolder) holder,position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound before a list is supplied.
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every eighth position after the first (8, 16, 24, ...) is an ad slot, and position 0
        // never is. For example, 16 % 8 == 0 gives VIEW_TYPE_AD, while 12 falls through. The
        // caption stored at an ad position is not shown as a card.
        if(position!=0){
            if(position%8==0){
                return VIEW_TYPE_AD;
            }
        }
        // A null entry becomes a loading row. Otherwise the position itself is returned as the
        // type, so each caption row has its own view type and holders are pooled per position
        // rather than shared between captions.
        return mItemList.get(position) == null ? VIEW_TYPE_LOADING : position;
    }


    /**
     * Gives other classes the adapter that last built a row, or null if none has been built yet.
     */
    public static RecyclerViewAdapter getInstance(){
        return adapter;
    }



    /**
     * Sends a fresh native ad request each time an ad row is bound, using the ad unit id from
     * string resources. When the ad arrives, it is placed into the TemplateView with id myTemplate
     * inside this row's view.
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
     * Loading rows show only their inflated layout; nothing is bound to them.
     */
    private void showLoadingView(LoadingViewHolder holder, int position) {
    }



    /**
     * Fills one caption card and wires its three buttons. The text is captured once here, so the
     * copy, favourite and share actions use the text the row had at bind time. The favourite
     * count, by contrast, is read from mItemList at click time.
     */
    private void populateItemRows(ItemViewHolder viewHolder,final int position) {


        // A position past the end of the list skips all binding, and the card keeps whatever the
        // recycled view last showed.
        if(!mItemList.isEmpty() && mItemList.size()>position){

            String item = mItemList.get(position).getText();

            viewHolder.tvItem.setText(item);

            // The checked colour value is stored as the icon's tag, and the favourite click
            // handler compares against that tag to choose between adding and removing. When the
            // caption is not a favourite, the tag is left as it was; a null tag counts as
            // unchecked.
            if(mItemList.get(position).isFavourite()){

                int favCheckedTag = ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),R.color.favouritesChecked);
                viewHolder.favItem.setTag(favCheckedTag);

                //Change color of favourites icon
                viewHolder.favItem.setColorFilter(
                        ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                R.color.favouritesChecked));
            }

            // A count of 0 or less leaves the count label untouched rather than writing 0.
            if(mItemList.get(position).getFavouriteCount()>0){
                viewHolder.count.setText(Integer.toString(mItemList.get(position).getFavouriteCount()));
            }

            viewHolder.copyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Double quote marks are removed before copying, so a caption stored with
                    // surrounding quotes is copied without them; the share action sends the text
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

                    // Read before the login check, from whatever entry sits at this position in
                    // the current list.
                    int count = mItemList.get(position).getFavouriteCount();

                    // A null uid from MenuFragment means no user is signed in, which leads
                    // straight to the sign-in toast.
                    if(uid!=null){

                        // A null or unchecked tag means the caption is not yet a favourite, so
                        // this branch adds it; a tag equal to the checked colour takes the removal
                        // branch below.
                        if(viewHolder.favItem.getTag()==null
                                || (int)viewHolder.favItem.getTag() == ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                R.color.favouritesUnchecked)){

                            // Only when addCaption returns true do the icon, tag and count change;
                            // a false result shows the sign-in toast instead.
                            if(FavouritesViewModel.getInstance().addCaption(item)){

                                int favCheckedTag = ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                        R.color.favouritesChecked);

                                viewHolder.favItem.setTag(favCheckedTag);

                                //Change color of favourites icon
                                viewHolder.favItem.setColorFilter(
                                        ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                                R.color.favouritesChecked));

                                // The new count is written back into the Caption so the next bind
                                // of this row shows the same number; for example, 3 becomes 4 and
                                // the label reads 4.
                                count++;
                                mItemList.get(position).setFavouriteCount(count);
                                viewHolder.count.setText(Integer.toString(count));

                                //Show toast to let the user know
                                Toast toast = Toast.makeText(GlobalState.getInstance().getMainActivity(), "Added to favourites!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
                                toast.show();

                            } else {
                                Toast toast = Toast.makeText(GlobalState.getInstance().getMainActivity(), "Sign In to save your favourite captions!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
                                toast.show();
                            }

                        } else if((int)viewHolder.favItem.getTag()==
                                ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                        R.color.favouritesChecked)){

                            int favUnCheckedTag = ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                    R.color.favouritesUnchecked);

                            viewHolder.favItem.setTag(favUnCheckedTag);

                            //Change color of favourites icon
                            viewHolder.favItem.setColorFilter(
                                    ContextCompat.getColor(GlobalState.getInstance().getMainActivity(),
                                            R.color.favouritesUnchecked));

                            // The removal result is not checked; the icon and count change either
                            // way.
                            FavouritesViewModel.getInstance().deleteCaption(item);

                            // For example, 1 becomes 0, and the else branch below blanks the label
                            // instead of showing 0.
                            count--;
                            mItemList.get(position).setFavouriteCount(count);

                            if(count>0){
                                viewHolder.count.setText(Integer.toString(count));
                            } else {
                                viewHolder.count.setText("");
                            }

                            Toast toast = Toast.makeText(GlobalState.getInstance().getMainActivity(), "Removed from favourites!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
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
                    // Builds a plain-text send intent with the caption as its body and opens the
                    // system chooser from the clicked view's context.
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
     * Row shown for a null list entry; it keeps a reference to its progress bar.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder{
       ProgressBar progressBar;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Looks up the caption card's views once per holder so that binding does no view lookups.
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
     * The ad row holds no cached views; the TemplateView is looked up when the ad arrives.
     */
    private class MyAdViewHolder extends RecyclerView.ViewHolder{

        MyAdViewHolder(View view){
            super(view);
        }
    }
}
