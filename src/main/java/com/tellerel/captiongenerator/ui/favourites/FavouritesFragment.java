/*
 * Shows the user's favourite captions in a list that can switch to a polaroid layout. The user can
 * pick a gallery image for the polaroids and save a rendered polaroid card as a PNG in the device
 * gallery. On view creation the fragment clears its lists and asks FavouritesViewModel to load
 * favourites. populateData, given the favourites and likes maps, builds Caption objects with null
 * slots and an "End" item, then initAdapter installs a new RecyclerViewFavouritesAdapter and stops
 * the shimmer placeholder. The polaroid flag and selected image are exposed through public
 * getters, and each change to them is followed by a reload or an adapter refresh.
 */
package com.tellerel.captiongenerator.ui.favourites;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.tellerel.captiongenerator.Caption;
import com.tellerel.captiongenerator.GlobalState;
import com.tellerel.captiongenerator.R;
import com.tellerel.captiongenerator.RecyclerViewFavouritesAdapter;
import com.tellerel.captiongenerator.Util;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class FavouritesFragment extends Fragment {
    ShimmerFrameLayout shimmerFrameLayout;
    RecyclerViewFavouritesAdapter recyclerViewAdapter = null;
    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set in onCreateView, so getInstance returns null until a view has been created and
     * afterwards returns the most recently created instance.
     */
    private static FavouritesFragment fragment;
    private View view;
    private Context context = null;
    /**
     * Both lists hold the same entries after populateData, but only allCaptions is given to the
     * adapter.
     */
    ArrayList<Caption> captions = new ArrayList<>();
    ArrayList<Caption> allCaptions = new ArrayList<>();
    /**
     * Uri of the image chosen in the gallery picker; null until one is picked.
     */
    private Uri selectedImage = null;
    private boolean polaroid = false;
    /**
     * Registered in onCreateView and launched by selectImage, so selectImage must not run before
     * the view has been created.
     */
    private ActivityResultLauncher<Intent> launcher;
    boolean isLoading = false;

    public boolean isPolaroid() {
        return polaroid;
    }

    public void setPolaroid(boolean polaroid) {
        this.polaroid = polaroid;
    }

    /**
     * The selected image to be printed on a Polaroid, or null.
     *
     * @return {@link Uri}
     */

    public Uri getSelectedImage() {
        return selectedImage;
    }

    public void setSelectedImage(Uri selectedImage) {
        this.selectedImage = selectedImage;
    }

    public static FavouritesFragment getInstance() {
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The static instance and both lists are reset on every view creation, so a recreated view
        // does not keep entries from the previous one.
        fragment = this;
        captions.clear();
        allCaptions.clear();
        view = inflater.inflate(R.layout.fragment_favourites, container, false);
        context = view.getContext();
        FavouritesViewModel favouritesViewModel = new FavouritesViewModel();
        // Starts the favourites load with an empty list; the shimmer keeps running until
        // initAdapter stops it.
        favouritesViewModel.populate(new ArrayList<>(), Util.FRAGMENT.FAVOURITE);
        setHasOptionsMenu(true);
        shimmerFrameLayout = view.findViewById(R.id.shimmerLayoutFav);
        shimmerFrameLayout.startShimmer();
        search();
        mSwipeRefreshLayout = view.findViewById(R.id.favouriteRefreshContainer);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.black);
        mSwipeRefreshLayout.setOnRefreshListener(this::refreshData);
        // The callback stores the picked image's Uri and redraws every row. A cancelled pick or
        // missing data leaves the previous image in place.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            setSelectedImage(data.getData());
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                });
        return view;
    }

    private void refreshData() {
        // Does not reload data: after a fixed 1500 ms delay it redraws the existing adapter's rows
        // through its static instance and hides the refresh spinner.
        new Handler().postDelayed(() -> {
            RecyclerViewFavouritesAdapter.getInstance().notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
        }, 1500);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.polaroid_menu, menu);
        MenuItem item = menu.findItem(R.id.polaroid_button_item);
        // Throws if the menu item has no action view, since the click target is the button inside
        // that view.
        View actionView = Objects.requireNonNull(item.getActionView());
        ImageButton button = actionView.findViewById(R.id.polaroid_image_button);
        button.setOnClickListener((v) -> createPolaroid(context));
    }

    private void createPolaroid(Context context) {
        final CharSequence[] items = {"View polaroids", "View captions", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Create polaroids");
        // Both view choices set the mode flag first and then reload the favourites from scratch;
        // "Cancel" only closes the dialog.
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals("View polaroids")) {
                setPolaroid(true);
                populateFavouritesView();
            } else if (items[item].equals("View captions")) {
                setPolaroid(false);
                populateFavouritesView();
            } else if (items[item].equals("Cancel")) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The view must already be laid out, because a zero width or height makes createBitmap throw.
     * The bitmap holds what the view draws at its current size.
     */
    Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Makes a bitmap larger by padding on every side, fills it gray and draws the source in the
     * middle. With padding 1, a 300x400 bitmap becomes 302x402 with a one-pixel gray frame.
     */
    private Bitmap addBorder(Bitmap resource, int padding) {
        Bitmap dest = Bitmap.createBitmap(resource.getWidth() + padding * 2,
                resource.getHeight() + padding * 2, resource.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawColor(Color.GRAY);
        canvas.drawBitmap(resource, padding, padding, null);
        return dest;
    }

    /**
     * Renders the polaroid card of the row at adapterPosition and saves it as a PNG named by a
     * random UUID in a DCIM subfolder. Any failure, including a row that is not currently laid
     * out, ends in the catch and shows the storage-permission toast.
     */
    public void saveImage(int adapterPosition) {
        try {
            Bitmap bitmap;
            OutputStream fos;

            RecyclerView.ViewHolder holder = Objects.requireNonNull(recyclerView.findViewHolderForAdapterPosition(adapterPosition));
            View cardView = holder.itemView.findViewById(R.id.polaroidCard);
            bitmap = getBitmapFromView(cardView);
            String filename = UUID.randomUUID().toString();
            // From Android 10 the image is inserted through MediaStore with a relative path. Older
            // versions write a file directly into the public DCIM folder, creating the subfolder
            // when it is absent.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ContentResolver resolver = GlobalState.getInstance().getMainActivity().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + Util.IMAGES_FOLDER_NAME);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                fos = resolver.openOutputStream(imageUri);
            } else {
                String imagesDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).toString() + File.separator + Util.IMAGES_FOLDER_NAME;
                File file = new File(imagesDir);
                if (!file.exists()) {
                    file.mkdir();
                }
                // The ".png" suffix is added only on this path; on the MediaStore path the MIME
                // type gives the format.
                File image = new File(imagesDir, filename + ".png");
                fos = Files.newOutputStream(image.toPath());
            }
            // The border is added after the stream is opened, so the saved PNG is one pixel larger
            // on every side than the on-screen card; PNG is lossless, so quality 100 has no
            // effect.
            bitmap = addBorder(bitmap, 1);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Toast.makeText(GlobalState.getInstance().getMainActivity(), "Image saved in gallery", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(GlobalState.getInstance().getMainActivity(), "Please grant storage permissions in settings.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a dialog helping select an image to draw.
     *
     * @param context {context to use.}
     */

    public void selectImage(Context context) {
        final CharSequence[] options = {"Choose from Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose the image");
        // Picking launches the system picker through the launcher registered in onCreateView, and
        // its result arrives in that callback rather than here.
        builder.setItems(options, (dialog, item) -> {
            if (options[item].equals("Choose from Gallery")) {
                Intent pickImageIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                launcher.launch(pickImageIntent);
            } else if (options[item].equals("Cancel")) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void setPolaroidBlackImage() {
        // Builds a Uri with scheme "res" whose path is the numeric resource id of the black
        // drawable, and stores it as the selected image.
        setSelectedImage(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.black)).build());
    }

    public void search() {
        SearchView searchView = view.findViewById(R.id.searchFavourites);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Non-empty text filters the current adapter, which is skipped while no adapter
                // exists yet. Clearing the text reloads all favourites instead of resetting the
                // filter.
                if (!TextUtils.isEmpty(newText)) {
                    if (recyclerViewAdapter != null)
                        recyclerViewAdapter.getFilter().filter(newText);
                } else {
                    populateFavouritesView();
                }
                return true;
            }
        });
    }

    private void populateFavouritesView() {
        // The lists are cleared before the reload so that populateData appends to empty lists.
        allCaptions.clear();
        captions.clear();
        FavouritesViewModel favouritesModel = new FavouritesViewModel();
        favouritesModel.populate(new ArrayList<>(), Util.FRAGMENT.FAVOURITE);
    }

    /**
     * Every favourite becomes a Caption marked as a favourite with the polaroid image off. It
     * takes a like count only when likesMap is non-null and has the key. Entries with a null key
     * add no caption but still advance count.
     */
    public void populateData(Map<String, Integer> favouritesMap, Map<String, Integer> likesMap) {
        int count = 0;
        for(Map.Entry<String, Integer> entry: favouritesMap.entrySet()) {
            // The added null also increments count, so the first null comes after 8 entries and
            // each later one after 7. Entries 1 to 8 raise count to 8, the ninth sees 8, adds a
            // null and brings count to 10, and the next null comes when count reaches 16.
            if(count != 0) {
                if (count % 8 == 0) {
                    allCaptions.add(null); // null placeholder after every 8 entries
                    count++;
                }
            }
            Caption caption = new Caption();
            String key = entry.getKey();
            if (key != null) {
                caption.setText(key);
                caption.setFavourite(true);
                caption.setPolaroidImage(false);
                if (likesMap != null) {
                    if (likesMap.containsKey(key))
                        caption.setFavouriteCount(likesMap.get(key));
                }
                allCaptions.add(caption);
            }
            count++;
        }
        // The closing "End" caption is marked as a favourite, but its polaroid flag is left at
        // Caption's default.
        Caption caption = new Caption();
        caption.setText("\"End\"");
        caption.setFavourite(true);
        allCaptions.add(caption);
        captions.clear();
        captions.addAll(allCaptions);
        initAdapter(allCaptions);
    }

    /**
     * A new adapter is created on every call, so any filter applied to the previous one is
     * dropped. The shimmer is stopped and hidden only once data has arrived.
     */
    private void initAdapter(ArrayList<Caption> allCaptions) {
        shimmerFrameLayout.stopShimmer();
        shimmerFrameLayout.setVisibility(View.GONE);
        recyclerViewAdapter = new RecyclerViewFavouritesAdapter(allCaptions);
        recyclerView = view.findViewById(R.id.recyclerViewFavourites);
        recyclerView.setAdapter(recyclerViewAdapter);
    }
}
