/*
 * Shows an image on the home screen, labels it with ML Kit's default labeller, and lists captions
 * found for those labels, paging more in as the user scrolls. On creation it picks a random
 * home_img picture from local storage, or from the drawables if storage has none, starts a shimmer
 * placeholder and runs the inner Analyzer. A pull-to-refresh or a gallery pick runs the Analyzer
 * again. Analyzer sorts the labels by confidence and passes them to HomeViewModel. initAdapter
 * receives the final lists and swaps the shimmer for the list; captions holds the rows on screen,
 * and allCaptions holds the full result that loadMore pages from.
 */
package com.tellerel.captiongenerator.ui.home;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.FirebaseApp;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.tellerel.captiongenerator.Caption;
import com.tellerel.captiongenerator.FirebaseImageDownloader;
import com.tellerel.captiongenerator.GlobalState;
import com.tellerel.captiongenerator.InternetConnectionChecker;
import com.tellerel.captiongenerator.R;
import com.tellerel.captiongenerator.RecyclerViewAdapter;
import com.tellerel.captiongenerator.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

public class HomeFragment extends Fragment {

    private View fragmentView;
    /**
     * Set to the newest view's fragment in onCreateView and returned by getInstance so other
     * classes can reach it; null until the first onCreateView.
     */
    private static HomeFragment fragment;
    private Context fragmentContext;
    /**
     * The image to label: a stored file, a drawable resource URI or a gallery pick. refreshData
     * labels whatever this holds again.
     */
    private Uri selectedImage = null;
    /**
     * Backs the adapter and grows as the user scrolls; initAdapter replaces it along with
     * allCaptions.
     */
    private ArrayList<Caption> captions = new ArrayList<>();
    private ArrayList<Caption> allCaptions = new ArrayList<>();
    private final Random rnd = new Random();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ShimmerFrameLayout shimmerFrameLayout;
    private RecyclerView recyclerView;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Set when a page load starts and cleared when it ends, so repeated scroll callbacks at the
     * bottom start only one load.
     */
    private boolean isLoading = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = this;
        fragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        fragmentContext = fragmentView.getContext();
        performInitialization();
        return fragmentView;
    }

    private void performInitialization() {
        checkInternetConnection();
        // The image must be chosen before setupShimmer, because the Analyzer that setupShimmer
        // starts reads selectedImage.
        setupImageView();
        setupShimmer();
        setupSwipeRefreshLayout();
        setHasOptionsMenu(true);
    }

    private void checkInternetConnection() {
        InternetConnectionChecker connectionChecker = new InternetConnectionChecker(fragmentContext);
        connectionChecker.checkInternetConnection();
    }

    private void setupImageView() {
        // nextInt returns 0 up to DISPLAY_IMAGE_COUNT - 1; with a count of 5 the name is home_img0
        // to home_img4. The same name is used for the stored file and the drawable fallback.
        String imageName = "home_img" + rnd.nextInt(Util.DISPLAY_IMAGE_COUNT);
        ImageView imageView = fragmentView.findViewById(R.id.imageDisplayView);
        FirebaseImageDownloader fid = new FirebaseImageDownloader(fragmentContext);
        // A download starts only when this image is missing from storage. Loading from storage is
        // still tried straight away, and a null result falls back to the bundled drawable.
        if (!Util.checkFilesInStorage(fragmentContext, imageName))
            fid.downloadImagesFromFirebase();
        selectedImage = fid.loadImageFromStorage(imageName, imageView);
        if (selectedImage == null)
            selectedImage = setImageViewFromDrawable(imageName, imageView);
        // Both lists are emptied so that no captions from an earlier image remain before the new
        // labelling.
        allCaptions.clear();
        captions.clear();
    }

    private Uri setImageViewFromDrawable(String imageName, ImageView imageView) {
        // Throws IllegalArgumentException when no drawable has this name.
        int resourceId = getResourceID(imageName, "drawable", fragmentContext);
        imageView.setImageDrawable(AppCompatResources.getDrawable(fragmentContext, resourceId));
        // The returned android.resource URI lets Analyzer open the drawable the same way as a
        // stored or picked image.
        return getURLForResource(resourceId);
    }

    private void setupShimmer() {
        shimmerFrameLayout = fragmentView.findViewById(R.id.shimmerLayout);
        shimmerFrameLayout.startShimmer();
        Analyzer analyzer = new Analyzer(fragmentContext, selectedImage);
        // Analyzer is called directly with no ImageProxy and reads the URI given to its
        // constructor instead.
        analyzer.analyze(null, 0);
    }

    private void refreshData() {
        // The lists are cleared inside the delayed task so the new results do not mix with the
        // old; the spinner stops only after 1.5 seconds, when labelling has been started again.
        new Handler().postDelayed(() -> {
            allCaptions.clear();
            captions.clear();
            Analyzer analyzer = new Analyzer(fragmentContext, selectedImage);
            analyzer.analyze(null, 0);
            mSwipeRefreshLayout.setRefreshing(false);
        }, 1500);
    }

    private void setupSwipeRefreshLayout() {
        mSwipeRefreshLayout = fragmentView.findViewById(R.id.homeRefreshContainer);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.black);
        mSwipeRefreshLayout.setOnRefreshListener(this::refreshData);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu, menu);
        MenuItem search = menu.findItem(R.id.button_item);
        // requireNonNull throws if the menu item has no action view, since the button is looked up
        // inside that view.
        ImageButton button = Objects.requireNonNull(search.getActionView()).findViewById(R.id.button);
        button.setOnClickListener(view -> selectImage(fragmentContext));
    }

    protected static int getResourceID(final String imageName, final String className, Context context) {
        // getIdentifier returns 0 when no resource matches, and that case is turned into an
        // exception instead of returning an invalid id.
        int id = context.getResources().getIdentifier(imageName, className, context.getApplicationInfo().packageName);
        if (id == 0) {
            throw new IllegalArgumentException("No resource string found with name " + imageName);
        } else {
            return id;
        }
    }

    public Uri getURLForResource(int resourceId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + Objects.requireNonNull(R.class.getPackage()).getName() + "/" + resourceId);
    }

    public static HomeFragment getInstance() {
        return fragment;
    }


    //////////////////////////////////////////////  IMAGE-SELECTION RELATED CODE ///////////////////////////////////////////////////////

    private final ActivityResultLauncher<Intent> imageSelectionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The launcher is registered as a field initializer, which runs while the
                        // fragment is constructed, as registerForActivityResult requires. Only a
                        // successful pick with a non-null URI replaces selectedImage, so
                        // cancelling keeps the current image for later refreshes.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                Uri selectedImageUri = data.getData();
                                if (selectedImageUri != null) {
                                    selectedImage = selectedImageUri;
                                    handleSelectedImage(selectedImageUri);
                                }
                            }
                        }
                    });

    private void selectImage(Context context) {
        final CharSequence[] options = new CharSequence[]{"Choose from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_choose_image);
        builder.setItems(options, (dialog, item) -> {
            // The gallery choice launches ACTION_PICK on external images; imageSelectionLauncher's
            // callback handles what comes back.
            if (options[item].equals("Choose from Gallery")) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageSelectionLauncher.launch(intent);
            } else if (options[item].equals("Cancel")) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void handleSelectedImage(Uri imageUri) {
        ImageView imageView = fragmentView.findViewById(R.id.imageDisplayView);
        Bitmap bitmap = null;
        try {
            // On an IOException, the toast is shown and the method returns, leaving the displayed
            // image and the list unchanged.
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(fragmentContext, "An error occurred. Please try again after sometime.", Toast.LENGTH_LONG).show();
            return;
        }
        // Scales to 1280 px wide keeping the aspect ratio: a 640x480 image becomes 1280x960.
        imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 1280, (int) (Objects.requireNonNull(bitmap).getHeight() * (1280.0 / bitmap.getWidth())), true));
        blink();
        // Only allCaptions is cleared here; captions keeps the old rows until initAdapter replaces
        // it.
        allCaptions.clear();
        Analyzer analyzer = new Analyzer(fragmentContext, imageUri);
        analyzer.analyze(null, 0);
    }

    public void blink() {
        ImageView imageView = fragmentView.findViewById(R.id.imageDisplayView);
        Animation startAnimation = AnimationUtils.loadAnimation(fragmentContext, R.anim.blink);
        imageView.startAnimation(startAnimation);
        // clearAnimation stops the blink 3 seconds after it starts.
        startAnimation.setDuration(1000);

        new Handler().postDelayed(() -> imageView.clearAnimation(), 3000);
    }
    //////////////////////////////////////////////  IMAGE-SELECTION RELATED CODE ///////////////////////////////////////////////////////


    //////////////////////////////////////////////  HOME-FRAGMENT SPECIFIVE IMAGE-ANALYSIS CODE /////////////////////////////////////////////////

    private class Analyzer implements ImageAnalysis.Analyzer {
        private final Context context;
        private final Uri selectedImage;

        /**
         * Implements CameraX's ImageAnalysis.Analyzer but ignores the ImageProxy and rotation,
         * labelling the image at the stored URI instead.
         */
        private Analyzer(Context context, Uri selectedImage) {
            this.context = context;
            this.selectedImage = selectedImage;
        }

        @Override
        public void analyze(ImageProxy image, int rotationDegrees) {
            FirebaseApp.initializeApp(GlobalState.getInstance().getMainActivity());
            InputImage inputImage = null;
            try {
                // If the file cannot be read, the failure toast is shown and nothing is labelled.
                inputImage = InputImage.fromFilePath(context, selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, "An error occurred. Please try again after sometime.", Toast.LENGTH_LONG).show();
                return;
            }
            // Each label's text maps to its confidence; if a text repeats, the last confidence
            // seen wins.
            ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS).process(Objects.requireNonNull(inputImage))
                    .addOnSuccessListener(imageLabels -> {
                        Map<String, Float> predictions = new HashMap<>();
                        for (ImageLabel label : imageLabels) {
                            predictions.put(label.getText(), label.getConfidence());
                        }

                        // To sort the list based on value
                        Map<String, Float> reverseSortedMap = predictions.entrySet()
                                .stream()
                                .sorted(Map.Entry.<String,Float>comparingByValue()
                                        .reversed())
                                .collect(Collectors.toMap(Map.Entry<String,Float>::getKey,
                                        Map.Entry<String,Float>::getValue,
                                        (e1, e2) -> e1, LinkedHashMap::new));
                        // Collecting into a LinkedHashMap keeps the descending order, so
                        // HomeViewModel takes tags from the most confident labels first; for
                        // example Dog 0.9, Grass 0.7, Pet 0.8 become Dog, Pet, Grass.
                        HomeViewModel hvm = new HomeViewModel();
                        hvm.populate(reverseSortedMap);
                    })
                    .addOnFailureListener(e -> {
                        Toast.makeText(context, "An error occurred. Please try again after sometime.", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    });
        }
    }
    //////////////////////////////////////////////  HOME-FRAGMENT SPECIFIVE IMAGE-ANALYSIS CODE /////////////////////////////////////////////////

    //////////////////////////////////////////////  RECYCLER-VIEW RELATED CODE ///////////////////////////////////////////////////////

    public void initAdapter(ArrayList<Caption> finalCaptions, ArrayList<Caption> allCaptionsCopy) {
        // The shimmer stops and is hidden, and the lists passed in replace the fragment's own, so
        // loadMore then pages through allCaptionsCopy.
        shimmerFrameLayout.stopShimmer();
        shimmerFrameLayout.setVisibility(View.GONE);
        allCaptions = allCaptionsCopy;
        captions = finalCaptions;
        // The adapter wraps captions itself, so rows that loadMore adds appear once the adapter is
        // notified.
        recyclerViewAdapter = new RecyclerViewAdapter(captions);
        recyclerView = fragmentView.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(recyclerViewAdapter);
        initScrollListener();
    }

    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // A load starts when the last fully visible row is the last item of captions; for
                // example, with 10 rows, position 9 starts it.
                if (!isLoading && layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == captions.size() - 1) {
                    //bottom of list!
                    loadMore();
                    isLoading = true;
                }
            }
        });
    }

    private void loadMore() {
        // A null entry serves as a placeholder row for one second and is removed before the next
        // page is added.
        captions.add(null);
        recyclerViewAdapter.notifyItemInserted(captions.size() - 1);
        new Handler().postDelayed(() -> {
            if (captions.size() > 0) {
                captions.remove(captions.size() - 1);
            }
            // The row count after the placeholder is removed is also the index in allCaptions of
            // the first caption not yet shown.
            int scrollPosition = captions.size();
            recyclerViewAdapter.notifyItemRemoved(scrollPosition);
            int nextLimit = scrollPosition + 10;
            // Copies indices scrollPosition through scrollPosition + 10 while allCaptions lasts;
            // with 10 rows shown and 30 captions in all, indices 10 to 20 are added, giving 21
            // rows.
            while (scrollPosition - 1 < nextLimit && scrollPosition < allCaptions.size()) {
                captions.add(allCaptions.get(scrollPosition));
                scrollPosition++;
            }
            // Posting puts the full rebind on a later turn of the main thread instead of running
            // it inside this callback.
            recyclerView.post(() -> recyclerViewAdapter.notifyDataSetChanged());
            // Cleared only after the page is added, so the next bottom-of-list check can start
            // another load.
            isLoading = false;
        }, 1000);
    }
    //////////////////////////////////////////////  RECYCLER-VIEW RELATED CODE ///////////////////////////////////////////////////////
}
