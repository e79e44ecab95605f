/*
 * Runs the last step of a recording, where the user attaches up to four images, sets the private
 * and anonymous switches, picks users to mention, and then either publishes the recording or saves
 * it as a local draft. onCreate fetches an upload token through a Parse cloud function, and the
 * publish button waits for it. Publishing uploads the mixed master track and the vocal track,
 * either from files on disk or from bytes stored in a Realm draft, along with any images. The
 * uploads are joined through DispatchGroup enter, leave and notify calls, and then a
 * VM_MusicClipPost object and one notification per mentioned user are saved. Much of the recording
 * state is read from the hosting RecordActivity, which getActivity() is cast to.
 */
package com.torlalix.voicemash.ui.record;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torlalix.voicemash.ParseRemoteFile;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.VoicemashApp;
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.db.RLMUserMusicPostWorkDraft;
import com.torlalix.voicemash.dialog.AtUserSelectionDialogFragment;
import com.torlalix.voicemash.ui.view.AttachImageCell;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.DispatchGroup;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import com.parse.ParseCloud;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class PublishFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Caps the attached images. addCellToArray drops extra cells, and layoutAttachImageCells
     * leaves out the add button once the list holds this many.
     */
    public static final int MAX_ATTACH_IMAGE_COUNT = 4;
    /**
     * Bundle key under which setArguments looks for a parcelable list of ParseUser objects to
     * mention. When the list is present it replaces atUsers.
     */
    public static final String ARG_AT_USERS = "atusers";

    /**
     * Realm-managed draft loaded in onCreate when the from_draft argument is true, and null
     * otherwise. The success path in saveParseObject checks it for null to decide whether to mark
     * a draft as uploaded.
     */
    private RLMUserMusicPostWorkDraft draftObj;
    /**
     * Selects the source in several places: audio bytes from the draft instead of files on disk,
     * pointers rebuilt from stored ids instead of the activity's objects, and whether the
     * back-press prompt is registered.
     */
    private boolean isFromDraft;
    private TextView progressTitleTextView;
    private Button publishButton;
    private LinearLayout attachImagesLinearLayout;
    private ConstraintLayout progressWrapper;
    private Switch usePrivateSwitch;
    private Switch useAnonymousSwitch;
    private ImageView authorImageView;
    private TextView authorNameTextView;
    private TextView songNameTextView;
    private EditText descEditText;
    private TextView atDescTextView;
    private LinearLayout atWrapperView;

    /**
     * Opened only in draft mode, to query draftObj. Every close is guarded by isClosed, so both
     * teardown callbacks can attempt it.
     */
    private Realm realm;

    /**
     * Mirror the two switches. saveParseObject reads them: usePrivate becomes an UnPublish status,
     * and useAnonymous is stored as it is.
     */
    private boolean useAnonymous = false;
    private boolean usePrivate = false;
    /**
     * Users to mention. The list starts empty so the size checks work, and setArguments may
     * replace it. updateAtDescText summarises it, saveParseObject stores it under at, and each
     * user gets a notification after a successful save.
     */
    private List<ParseUser> atUsers = new ArrayList<>();
    /**
     * Token from the qnupToken cloud function. saveToCloud passes it to every audio and image
     * upload.
     */
    private String qnUploadToken;
    /**
     * Single add-button cell, created lazily and reused on every re-layout, so its placeholder
     * image is loaded only once.
     */
    private AttachImageCell sharedDefaultAttachImageCell;
    /**
     * Side length of each square thumbnail cell. It is 60dp until the first global layout replaces
     * it with the strip's measured height.
     */
    private int attachImageCellHeightInPixel = AndroidUtilities.dp(60f);
    /**
     * Filled by the image upload callbacks with successful uploads only, in the order the uploads
     * complete rather than the order the images were picked.
     */
    private ArrayList<ParseRemoteFile> coverPics = new ArrayList<>();

    /**
     * Random object names for the two audio uploads, generated on each publish. saveParseObject
     * builds the remote file references from them.
     */
    private String masterQNFileKey;
    private String vocalQNFileKey;
    /**
     * Ends up true if either audio upload reports failure. It is reset at the start of
     * saveToCloud, and image failures never set it.
     */
    private boolean audioUploadFailed;

    /**
     * Upload fractions per track, from 0 to 1. The global value is the plain mean of the two, so
     * master at 0.8 and vocal at 0.4 give a title of 60%.
     */
    public double globalAudioUploadProgress = 0.0;
    public double masterAudioUploadProgress = 0.0;
    public double vocalAudioUploadProgress = 0.0;

    /**
     * Decor view flags saved in onCreateView and restored in onDestroy, undoing the fullscreen
     * change made while this form is shown.
     */
    private int previousSystemUIVisiablity;

    private String mParam1;
    private String mParam2;

    public PublishFragment() {
        // Required empty public constructor
    }

    // pitch of the post, offset by the followed post's reference pitch when there is one
    private float getpostAbsolutePitch() {
        // With no followed post, or a followed post without a refPitch field, the current pitch is
        // returned unchanged.
        if (getRecordActivity().followSingPost == null
                || getRecordActivity().followSingPost == null
                || !getRecordActivity().followSingPost.keySet().contains("refPitch")) {
            return getRecordActivity().getCurrentPitch();

        } else {
            // A zero current pitch stays zero instead of taking on the reference offset.
            if (getRecordActivity().getCurrentPitch() == 0f) {
                return 0f;
            }
            // Example: a refPitch of 2 and a current pitch of -1 give 1. A missing or non-numeric
            // value from getNumber counts as 0.
            Number refPitch = getRecordActivity().followSingPost.getNumber("refPitch");
            return (float) ((refPitch == null ? 0.0 : refPitch.doubleValue()) + getRecordActivity().getCurrentPitch());

        }
    }

    /**
     * Silently ignores cells past the cap. With two images attached and three more picked, only
     * the first two new ones are kept, because the size goes from 2 to 3 to 4 and the third call
     * returns early.
     */
    private void addCellToArray(AttachImageCell cell) {
        if (imageCells.size() >= MAX_ATTACH_IMAGE_COUNT) {
            return;
        }
        imageCells.add(cell);
    }

    /**
     * Does nothing when the list is empty or does not contain the cell.
     */
    private void removeCellFromArray(AttachImageCell cell) {
        if (imageCells.size() <= 0) {
            return;
        }
        if (imageCells.contains(cell)) {
            imageCells.remove(cell);
        }
    }

    /**
     * Picked image cells in display order. The shared add-button cell is never stored here; only
     * cells created from picker results are.
     */
    private ArrayList<AttachImageCell> imageCells = new ArrayList<>();
    /**
     * Rebuilds the strip from scratch: it removes all views, re-adds each image cell with a fresh
     * close listener, then appends the add button while under the cap. It runs after every change
     * and once the strip's real height is known.
     */
    private void layoutAttachImageCells() {
        attachImagesLinearLayout.removeAllViews();
        for (AttachImageCell cell: imageCells) {
            attachImagesLinearLayout.addView(cell);
            // The listener is replaced on each pass. It removes this cell and re-runs the layout,
            // which brings the add button back once the list drops below the cap.
            cell.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeCellFromArray(cell);
                    layoutAttachImageCells();
                }
            });
            // Cells are square, with sides of attachImageCellHeightInPixel, and have a 16 pixel
            // gap on the right.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(attachImageCellHeightInPixel, attachImageCellHeightInPixel);
            params.setMargins(0, 0, 16, 0);
            cell.setLayoutParams(params);
        }
        // With four images the add button is left out, so no more images can be picked from the
        // strip.
        if (imageCells.size() < MAX_ATTACH_IMAGE_COUNT) {
            AttachImageCell cell = getDefaultAddAttachImageCell();
            cell.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openImagePickerIntent();
                }
            });
            attachImagesLinearLayout.addView(cell);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(attachImageCellHeightInPixel, attachImageCellHeightInPixel);
            params.setMargins(0, 0, 16, 0);
            cell.setLayoutParams(params);
        }
        attachImagesLinearLayout.requestLayout();
    }

    /**
     * Asks any content provider for JPEG or PNG images and allows multiple selection. Request code
     * 22 ties the result back to onActivityResult.
     */
    private void openImagePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, 22);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 22) {
            if (resultCode == Activity.RESULT_OK) {
                // A multiple selection arrives as ClipData, while a single pick may come only
                // through getData, which the else branch handles.
                if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                    // Existing plus new items decide only whether the warning is shown. The loop
                    // still offers every item, and addCellToArray drops those over the cap.
                    int maxAvaliblePosition = data.getClipData().getItemCount() + imageCells.size();
                    if (maxAvaliblePosition > MAX_ATTACH_IMAGE_COUNT) {
                        // show not allow snack tip
                        VMUtil.showSnackBar(getView(), "最多选4张图", getContext());
                    }
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        // Each returned content URI is wrapped in a new cell, which keeps the URI
                        // for the upload step.
                        AttachImageCell cell = new AttachImageCell(getContext(), data.getClipData().getItemAt(i).getUri());
                        addCellToArray(cell);
                    }
                    layoutAttachImageCells();
                } else {
                    if (data.getData() != null) {
                        AttachImageCell cell = new AttachImageCell(getContext(), data.getData());
                        addCellToArray(cell);
                        layoutAttachImageCells();
                    }
                }
            }
        }
    }

    private void prepareQNUploadToken() {
        HashMap<String, Object> params = new HashMap<>();
        // The publish button is enabled only once the upload token arrives. If the call fails, the
        // button stays disabled and an alert says so.
        ParseCloud.callFunctionInBackground("qnupToken", params, new FunctionCallback<String>() {
            @Override
            public void done(String object, ParseException e) {
                if (e == null) {
                    // Kept for saveToCloud, which passes the token to every upload.
                    qnUploadToken = object;
                    publishButton.setEnabled(true);
                } else {
                    VMUtil.showAlert("保存出错", "稍后重试", getContext());
                }
            }
        });
    }

    /**
     * Reads the arguments, loads the draft when asked to, starts the token fetch and, for fresh
     * recordings, hooks the back button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            isFromDraft = getArguments().getBoolean("from_draft");
            if (isFromDraft) {
                // Kept in the field because draftObj is a managed Realm object, which is read
                // through an open instance until publishing finishes.
                realm = Realm.getDefaultInstance();
                RealmQuery<RLMUserMusicPostWorkDraft> query = realm.where(RLMUserMusicPostWorkDraft.class);
                // Looks the draft up by the draft_id argument; Realm's findFirst returns null when
                // nothing matches.
                query.equalTo("id", getArguments().getString("draft_id"));
                draftObj = query.findFirst();
                // The draft is published at the pitch it was saved with.
                getRecordActivity().setCurrentPitch(draftObj.getPostRefPitch());
            }
        }
        prepareQNUploadToken();

        // Back press opens a dialog. The negative button finishes the activity without saving, and
        // the positive button calls saveToLocalDraft, which finishes the activity once the draft
        // is written.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("要退出吗？").setMessage("要退出吗？").setNegativeButton("不保存退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                }).setPositiveButton("存草稿并退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveToLocalDraft();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        };
        // Only fresh recordings get this prompt; when a draft is being published, back falls
        // through to the default handling. Passing this as the owner ties the callback to the
        // fragment's lifecycle.
        if (!isFromDraft) {
            requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        }

        // The callback can be enabled or disabled here or in handleOnBackPressed()
    }

    /**
     * Builds the form and leaves fullscreen so the status bar shows, saving the earlier decor
     * flags first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish, container, false);
        previousSystemUIVisiablity = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        FrameLayout statusBarFrameLayout = view.findViewById(R.id.status_bar_framelayout);
        // The status bar strip is sized to the status bar height and pulled up by the same amount
        // with a negative margin, while the toolbar is pushed down by it.
        statusBarFrameLayout.getLayoutParams().height = ViewUtil.getStatusBarSize();
        ((ViewGroup.MarginLayoutParams)statusBarFrameLayout.getLayoutParams()).topMargin = -ViewUtil.getStatusBarSize();

        Toolbar toolbar = view.findViewById(R.id.publish_toolbar);
        ((ViewGroup.MarginLayoutParams)toolbar.getLayoutParams()).topMargin = ViewUtil.getStatusBarSize();

        attachImagesLinearLayout  = view.findViewById(R.id.attachimages_linear_layout);
        // Cell size depends on the strip's real height, which is known only after layout. The
        // listener removes itself so that the resize and the first cell layout happen once.
        attachImagesLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                attachImagesLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                attachImageCellHeightInPixel = attachImagesLinearLayout.getMeasuredHeight();
                layoutAttachImageCells();
            }
        });
        usePrivateSwitch = view.findViewById(R.id.private_switch);
        usePrivateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                usePrivate = b;
            }
        });
        useAnonymousSwitch = view.findViewById(R.id.anonymous_switch);
        useAnonymousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                useAnonymous = b;
            }
        });

        publishButton = view.findViewById(R.id.publish_button);
        // Covers a token that is already present, for example when the view is recreated while the
        // fragment survives.
        publishButton.setEnabled((qnUploadToken != null && qnUploadToken.length() > 0));
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled to block double submits. A missing local file, a failed
                // audio upload or a failed save re-enables it.
                publishButton.setEnabled(false);
                showProgress(true);
                try {
                    // An IOException here comes from opening or closing an attached image's stream
                    // in saveToCloud. It is logged under a key built from the current user's
                    // object id.
                    saveToCloud();
                } catch (IOException e) {
                    publishButton.setEnabled(true);
                    VMUtil.ParseHelper.logError(e.getMessage(), "u_" + ParseUser.getCurrentUser().getObjectId() + "_func_saveToCloud", VMUtil.ErrorGrade_Error);

                }
            }
        });

        authorImageView = view.findViewById(R.id.author_image_view);
        // The avatar is fetched as a 100 by 100 thumbnail and drawn with 4dp rounded corners.
        ParseFile authorHeadPic = ParseUser.getCurrentUser().getParseFile("userHeadPic");

        Glide.with(view).
                load(VMUtil.getThumbnailURLForFile(100, 100, authorHeadPic)).
                transform(new RoundedCorners(AndroidUtilities.dp(4f))).
                into(authorImageView);

        authorNameTextView = view.findViewById(R.id.authorname_textview);
        authorNameTextView.setText(ParseUser.getCurrentUser().getString("nickname"));

        songNameTextView = view.findViewById(R.id.songname_textview);
        // The song name comes from the draft when one is being published, and otherwise from the
        // activity's base clip.
        if (isFromDraft) {
            songNameTextView.setText(draftObj.getSongName());
        } else {
            songNameTextView.setText(getRecordActivity().baseMusicClipObject.getString("clipOriginalSongName"));
        }

        descEditText = view.findViewById(R.id.desc_edittext);

        progressWrapper = view.findViewById(R.id.progress_wrapper);
        progressTitleTextView = view.findViewById(R.id.progress_title_textview);

        atWrapperView = view.findViewById(R.id.publish_at_wrapper_view);
        // Opens the mention picker seeded with the current atUsers list.
        atWrapperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             AtUserSelectionDialogFragment dialog = AtUserSelectionDialogFragment.newInstance(atUsers);
             dialog.show(getParentFragmentManager(), null);
            }
        });
        atDescTextView = view.findViewById(R.id.publish_at_desc_textview);

        // Shows a summary for any mentions already set through the arguments, and hides the
        // progress overlay until publishing starts.
        updateAtDescText();
        showProgress(false);

        return view;
    }

    /**
     * Fills a format string with the first user's nickname and the total count; for example, three
     * users give the first nickname and 3. With no users the line is hidden.
     */
    private void updateAtDescText() {
        if (atUsers != null && atUsers.size() > 0) {
            ParseUser mainUser = atUsers.get(0);
            atDescTextView.setText(getResources().getString(R.string.at_user_desc_format,
                    mainUser.getString("nickname"), atUsers.size()));
            atDescTextView.setVisibility(View.VISIBLE);
        } else {
            atDescTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Overridden so that a bundle carrying a mention list updates the list and its summary
     * whenever arguments are set.
     */
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        ArrayList<ParseUser> parcelAtUsers = bundle.getParcelableArrayList(ARG_AT_USERS);
        if (parcelAtUsers !=  null) {
            atUsers = bundle.getParcelableArrayList(ARG_AT_USERS);
            updateAtDescText();
        }
    }

    /**
     * Clears the strip, restores the decor flags saved in onCreateView and closes the draft Realm
     * if it is still open.
     */
    @Override
    public void onDestroy() {
        // remove all attach image cell
        attachImagesLinearLayout.removeAllViews();
        getActivity().getWindow().getDecorView().setSystemUiVisibility(previousSystemUIVisiablity);
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Saves the fresh recording as a Realm draft. It copies the ids of the related objects, the
     * song data, the absolute pitch, both audio files as bytes and the cover image, then finishes
     * the activity. The write waits for the cover fetch and runs on the UI thread whether the
     * fetch fails or succeeds; the only difference is whether cover bytes are stored.
     */
    private void saveToLocalDraft() {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setTitle("保存中");
        dialog.show();
        RLMUserMusicPostWorkDraft draft = new RLMUserMusicPostWorkDraft();
        // A new random id on each call, so every save adds a draft instead of overwriting an
        // earlier one.
        draft.setId(UUID.randomUUID().toString());
        draft.setAuthorName(ParseUser.getCurrentUser().getString("nickname"));
        draft.setBaseMusicClipObjectId(getRecordActivity().baseMusicClipObject.getObjectId());
        draft.setInviteObjectId(getRecordActivity().inviteObject != null ? getRecordActivity().inviteObject.getObjectId() : null);
        draft.setFollowSingPostObjectId(getRecordActivity().followSingPost != null ? getRecordActivity().followSingPost.getObjectId() : null);
        draft.setLyricWorkObjectId(getRecordActivity().lyricWorkObject != null ? getRecordActivity().lyricWorkObject.getObjectId() : null);
        draft.setDraftedAt(new Date());
        draft.setSongName(getRecordActivity().baseMusicClipObject.getString("clipOriginalSongName"));
        draft.setOriginalSingerName(getRecordActivity().baseMusicClipObject.getString("clipOriginalSingerName"));
        // Stored as the absolute pitch, so reopening the draft in onCreate sets the activity to
        // the same value that publishing would send.
        draft.setPostRefPitch(getpostAbsolutePitch());
        // Both tracks are read from the fixed per-clip folder works/<clip id> under the app's
        // files directory; saveToCloud builds the same paths.
        String masterBounceFilePath =
                VoicemashApp.applicationContext.getFilesDir().getAbsolutePath()
                        + File.separator + "works" + File.separator +
                        getRecordActivity().baseMusicClipObject.getObjectId() + File.separator + "master.mp3";
        String vocalBounceFilePath =
                VoicemashApp.applicationContext.getFilesDir().getAbsolutePath()
                        + File.separator + "works" + File.separator +
                        getRecordActivity().baseMusicClipObject.getObjectId() + File.separator + "vocal.mp3";
        File masterBounceFile  = new File(masterBounceFilePath);
        File vocalBounceFile = new File(vocalBounceFilePath);

        // The audio bytes are held in the draft itself, so publishing it later does not read these
        // files.
        draft.setBounceAudio(VMUtil.readFileToByteArray(masterBounceFile));
        draft.setVocalAudio(VMUtil.readFileToByteArray(vocalBounceFile));
        draft.setDuration(VMUtil.getAudioFileTimeDuration(masterBounceFilePath));

        // Called with the current user before the writes below open Realm.getDefaultInstance, so
        // the draft lands in the default Realm set here.
        VMUtil.RealmHelper.setDefaultRealmDataBaseForUser(ParseUser.getCurrentUser());

        ParseFile songCoverFile = getRecordActivity().baseMusicClipObject.getParseFile("songCoverFile");

        // Loads the cover as a 200 by 200 thumbnail bitmap. submit() starts the request without a
        // view target, so only the listener sees the result.
        RequestBuilder<Bitmap> builder = Glide.with(getContext()).asBitmap();
        builder.load(VMUtil.getThumbnailURLForFile(200, 200, songCoverFile));

        builder.listener(new RequestListener<Bitmap>() {
                             @Override
                             public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                 // Glide listener callbacks for a submitted request may run off
                                 // the main thread, so the write, the dismiss and the finish are
                                 // posted to the UI thread.
                                 getRecordActivity().runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         // try-with-resources closes this short-lived instance.
                                         // copyToRealmOrUpdate stores the unmanaged draft by its
                                         // primary key.
                                         try (Realm defaultRealm = Realm.getDefaultInstance()) {
                                             defaultRealm.beginTransaction();
                                             defaultRealm.copyToRealmOrUpdate(draft);
                                             defaultRealm.commitTransaction();
                                         }
                                         dialog.dismiss();
                                         getRecordActivity().finish();
                                     }
                                 });

                                 // Returning false lets Glide carry on with its normal handling
                                 // after this listener.
                                 return false;
                             }

                             @Override
                             public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                 ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                 // Encodes the cover as JPEG at quality 100. The bytes are
                                 // attached to the draft inside the UI-thread block, just before
                                 // the write.
                                 resource.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                 getRecordActivity().runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         try (Realm defaultRealm = Realm.getDefaultInstance()) {
                                             draft.setSongCoverImageData(stream.toByteArray());
                                             defaultRealm.beginTransaction();
                                             defaultRealm.copyToRealmOrUpdate(draft);
                                             defaultRealm.commitTransaction();
                                         }
                                         dialog.dismiss();
                                         getRecordActivity().finish();
                                     }
                                 });
                                 return false;
                             }
                         }
        );
        builder.submit();
    }

    /**
     * Starts every upload and returns at once. The results are joined through DispatchGroup notify
     * callbacks, which end in either saveParseObject or an error alert.
     */
    private void saveToCloud() throws IOException {
        // config upload handler
        Configuration config = new Configuration.Builder()
                .connectTimeout(10)           // 链接超时
                .responseTimeout(60)          // 服务器响应超时
                .build();
        // One upload manager per publish attempt, with a 10 connect timeout and a 60 response
        // timeout in the library's own units.
        UploadManager uploadManager = new UploadManager(config);

        String masterBounceFilePath;
        String vocalBounceFilePath;


        // Each track reports its own fraction, and both handlers recompute the mean, so one
        // finished track alone shows as 50%.
        UpProgressHandler masterProgressHander = new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                masterAudioUploadProgress = percent;
                globalAudioUploadProgress = (masterAudioUploadProgress + vocalAudioUploadProgress) / 2;
                showProgress(true, "音频上传" + (int)(globalAudioUploadProgress * 100) + "%");
            }
        };
        UpProgressHandler vocalProgressHander = new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                vocalAudioUploadProgress = percent;
                globalAudioUploadProgress = (masterAudioUploadProgress + vocalAudioUploadProgress) / 2;
                showProgress(true, "音频上传" + (int)(globalAudioUploadProgress * 100) + "%");
            }
        };
        // Separate options per track, so each progress handler updates only its own field.
        UploadOptions masterPhUploadOptions = new UploadOptions(new HashMap<String, String>(), "audio/mpeg",
                true, masterProgressHander, null);
        UploadOptions vocalPhUploadOptions = new UploadOptions(new HashMap<String, String>(), "audio/mpeg",
                true, vocalProgressHander, null);

        // dpGlobal is entered once for audio and once more when there are images. saveParseObject
        // runs only after both groups have left, and only when both audio uploads succeeded.
        DispatchGroup dpGlobal = new DispatchGroup();
        audioUploadFailed = false;

        // Draft mode uploads the byte arrays stored in draftObj, while a fresh recording uploads
        // the bounce files by path.
        if (isFromDraft) {

            dpGlobal.enter();
            DispatchGroup dpAudio = new DispatchGroup();

            // master audio
            {

                // publish draft obj to cloud
                dpAudio.enter();
                // Object names are random UUIDs ending in .mp3, so each publish attempt uploads
                // under new names.
                masterQNFileKey = UUID.randomUUID().toString() + ".mp3";
                uploadManager.put(draftObj.getBounceAudio(),
                        masterQNFileKey, qnUploadToken, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                // The OR-assignment keeps the flag set after one failed track even
                                // if the other track succeeds.
                                audioUploadFailed |= !info.isOK();
                                dpAudio.leave();
                            }
                        }, masterPhUploadOptions);
            }
            // vocal Audio
            {

                // publish draft obj to cloud
                dpAudio.enter();
                vocalQNFileKey = UUID.randomUUID().toString() + ".mp3";
                uploadManager.put(draftObj.getVocalAudio(),
                        vocalQNFileKey, qnUploadToken, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                audioUploadFailed |= !info.isOK();
                                dpAudio.leave();
                            }
                        }, vocalPhUploadOptions);
            }
            // Runs after both audio completions and releases dpGlobal's audio entry.
            dpAudio.notify(new Runnable() {
                @Override
                public void run() {
                    // finish all audio upload
                    dpGlobal.leave();
                }
            });
        } else {

            dpGlobal.enter();
            // The same paths that saveToLocalDraft reads: master.mp3 and vocal.mp3 in works/<clip
            // id> under the app's files directory.
            masterBounceFilePath =
                    VoicemashApp.applicationContext.getFilesDir().getAbsolutePath()
                            + File.separator + "works" + File.separator +
                            getRecordActivity().baseMusicClipObject.getObjectId() + File.separator + "master.mp3";
            vocalBounceFilePath =
                    VoicemashApp.applicationContext.getFilesDir().getAbsolutePath()
                            + File.separator + "works" + File.separator +
                            getRecordActivity().baseMusicClipObject.getObjectId() + File.separator + "vocal.mp3";

            DispatchGroup dpAudio = new DispatchGroup();


            dpAudio.enter();
            masterQNFileKey = UUID.randomUUID().toString() + ".mp3";
            uploadManager.put(masterBounceFilePath,
                    masterQNFileKey, qnUploadToken, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            audioUploadFailed |= !info.isOK();
                            dpAudio.leave();
                        }
                    }, masterPhUploadOptions);

            dpAudio.enter();
            vocalQNFileKey = UUID.randomUUID().toString() + ".mp3";
            uploadManager.put(vocalBounceFilePath,
                    vocalQNFileKey, qnUploadToken, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            audioUploadFailed |= !info.isOK();
                            dpAudio.leave();
                        }
                    }, vocalPhUploadOptions);

            // The same join as in the draft branch: once both tracks report back, the audio entry
            // of dpGlobal is released.
            dpAudio.notify(new Runnable() {
                @Override
                public void run() {
                    // finish all audio upload
                    dpGlobal.leave();
                }
            });
        }

        // Images enter dpGlobal only when there are any, so with no images the final notify waits
        // on audio alone.
        if (imageCells.size() > 0) {
            dpGlobal.enter();
            DispatchGroup coverGrp = new DispatchGroup();
            for (int idx = 0; idx < imageCells.size(); idx ++) {
                AttachImageCell imageCell = imageCells.get(idx);
                coverGrp.enter();
                // The mime type reported by the content resolver picks both the encoder and the
                // file extension below.
                String mimiType = getContext().getContentResolver().getType(imageCell.imageUri);
                // Copy of the loop index for the progress callback. The title counts from 1, so
                // the second image shows as number 2.
                int finalIdx = idx;
                UploadOptions phUploadOptions = new UploadOptions(new HashMap<String, String>(), mimiType, true, new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        showProgress(true, "上传第" + (finalIdx + 1) + "张图片"+ (int)(percent * 100) + "%");
                    }
                }, null);
                // Each image is decoded whole and re-encoded before upload, and its stream is
                // closed right after decoding. Quality 40 affects only JPEG, since Android ignores
                // the quality value for lossless PNG.
                InputStream ins = getContext().getContentResolver().openInputStream(imageCell.imageUri);
                // 获取图片的Bitmap对象
                Bitmap bitmap = BitmapFactory.decodeStream(ins);
                ins.close();
                String coverFileKey = UUID.randomUUID().toString();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (mimiType.contains("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 40, stream);
                    coverFileKey += ".png";
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
                    coverFileKey += ".jpeg";
                }

                // The uploads run in parallel. Each completion leaves coverGrp whether or not it
                // succeeded, and only successful uploads reach coverPics.
                uploadManager.put(stream.toByteArray(), coverFileKey, qnUploadToken, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        if (info.isOK()) {
                            // The remote file is built from the media host prefix plus the object
                            // name, with the picked mime type.
                            coverPics.add(ParseRemoteFile.ParseRemoteFileFrom("http://media.host.example/" + key, mimiType, key));
                        }
                        coverGrp.leave();
                    }
                }, phUploadOptions);
            }
            // Fires after every image completion and releases dpGlobal's image entry.
            coverGrp.notify(new Runnable() {
                @Override
                public void run() {
                    dpGlobal.leave();
                }
            });
        }
        dpGlobal.notify(new Runnable() {
            @Override
            public void run() {
                // A post without its audio cannot be played: it is not saved.
                if (audioUploadFailed) {
                    showProgress(false);
                    publishButton.setEnabled(true);
                    VMUtil.showAlert("保存出错", "稍后重试", getContext());
                } else {
                    // Image failures never reach this check, so the post is saved with whichever
                    // covers did upload.
                    saveParseObject();
                }
            }
        });
    }

    /**
     * Builds and saves the VM_MusicClipPost from the uploaded keys and the form state. On success
     * it marks any draft as uploaded, saves notifications for the mentioned users and shows an
     * alert that finishes the activity.
     */
    private void saveParseObject() {
        // Both remote references reuse the keys generated in saveToCloud, so this runs only after
        // those uploads have completed without failure.
        ParseRemoteFile masterFile = ParseRemoteFile.ParseRemoteFileFrom("http://media.host.example/" + masterQNFileKey, "audio/mpeg", masterQNFileKey);
        ParseRemoteFile vocalFile = ParseRemoteFile.ParseRemoteFileFrom("http://media.host.example/" + vocalQNFileKey, "audio/mpeg", vocalQNFileKey);

        ParseObject postParseObject = ParseObject.create("VM_MusicClipPost");
        // The current user is written as both author and cuser.
        postParseObject.put("author", ParseUser.getCurrentUser());
        postParseObject.put("cuser", ParseUser.getCurrentUser());
        postParseObject.put("attachedAudioFileMedium", masterFile);
        postParseObject.put("dryVoiceFile", vocalFile);
        // A private post is still saved to the cloud, with publishStatus set to UnPublish.
        postParseObject.put("publishStatus", usePrivate == true ? "UnPublish" : "Published");
        postParseObject.put("useAnonymous", useAnonymous);
        // The description is set only when non-empty, so blank text leaves the field absent.
        if (descEditText.getText() != null && descEditText.getText().length() > 0) {
            postParseObject.put("desc", descEditText.getText().toString());
        }
        // A fresh post points at the activity's live objects. A draft rebuilds pointers from
        // stored ids with createWithoutData and skips any id that is null or empty.
        if (isFromDraft == false) {
            postParseObject.put("refMusicClip", getRecordActivity().baseMusicClipObject);
            if (getRecordActivity().followSingPost != null) {
                postParseObject.put("followSingPost", getRecordActivity().followSingPost);
            }
            if (getRecordActivity().inviteObject != null) {
                postParseObject.put("refInvite", getRecordActivity().inviteObject);
            }
            if (getRecordActivity().lyricWorkObject != null) {
                postParseObject.put("refLyricWork", getRecordActivity().lyricWorkObject);
            }
        } else {
            postParseObject.put("refMusicClip", ParseObject.createWithoutData("BaseMusicClip", draftObj.getBaseMusicClipObjectId()));
            if (draftObj.getFollowSingPostObjectId() != null && draftObj.getFollowSingPostObjectId().length() > 0) {
                postParseObject.put("followSingPost", ParseObject.createWithoutData("VM_MusicClipPost", draftObj.getFollowSingPostObjectId()));
            }
            if (draftObj.getInviteObjectId() != null && draftObj.getInviteObjectId().length() > 0) {
                postParseObject.put("refInvite", ParseObject.createWithoutData("VM_Invite", draftObj.getInviteObjectId()));
            }
            if (draftObj.getLyricWorkObjectId() != null && draftObj.getLyricWorkObjectId().length() > 0) {
                postParseObject.put("refLyricWork", ParseObject.createWithoutData("VM_LyricWork", draftObj.getLyricWorkObjectId()));
            }

        }

        // The field is written only when at least one image upload succeeded.
        if (coverPics != null && coverPics.size() > 0) {
            postParseObject.put("coverPics", coverPics);
        }

        // Uses the same absolute pitch rule as the draft. For a draft, onCreate already set the
        // activity's pitch to the stored value, so when the activity has no followed post that
        // value is sent unchanged.
        postParseObject.put("refPitch", getpostAbsolutePitch());

        // Mentions are stored only when the list is non-empty, so a post with no mentions has no
        // at field.
        if (atUsers.size() > 0) {
            postParseObject.put("at", atUsers);
        }

        SaveCallback onSavePost = new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    showProgress(false);
                    // mark the local draft as uploaded
                    if (draftObj != null) {
                        // Sets the uploaded flag inside a write transaction on a default Realm
                        // instance, which try-with-resources closes afterwards.
                        try (Realm ralm = Realm.getDefaultInstance()) {
                            ralm.beginTransaction();
                            draftObj.setUploaded(true);
                            ralm.commitTransaction();
                        }
                    }

                    // Create VM_Notification
                    List<ParseObject> saveObjects = new ArrayList<>();
                    // One PostAtSB notification per mentioned user, pointing from the current user
                    // to the new post. They are saved together in the background, and the success
                    // alert does not wait for that save.
                    for (ParseUser u : atUsers) {
                        ParseObject notification = ParseObject.create("VM_Notification");
                        notification.put("notiType", "PostAtSB");

                        notification.put("toUser", u);
                        notification.put("fromUser", ParseUser.getCurrentUser());
                        notification.put("onPost", postParseObject);
                        saveObjects.add(notification);
                    }
                    if (saveObjects.size() > 0) {
                        ParseObject.saveAllInBackground(saveObjects);
                    }
                    // The activity finishes only when the success alert is dismissed through its
                    // button.
                    VMUtil.showAlert("好了", "发布成功", getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getActivity().finish();
                        }
                    });
                } else {
                    // On a failed save, the overlay is hidden and the button is re-enabled for a
                    // retry. The next attempt uploads the audio again under new keys.
                    showProgress(false);
                    publishButton.setEnabled(true);
                    VMUtil.showAlert("保存出错", "稍后重试", getContext());
                }
            }
        };
        postParseObject.saveInBackground(onSavePost);
    }

    /**
     * Sets the overlay's visibility and, only when it is shown, its title. Calls from upload
     * callbacks off the main thread are posted to the UI thread, and calls on the main thread run
     * at once.
     */
    private void showProgress(boolean visible, String progressTitle) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressWrapper.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    if (visible) {
                        progressTitleTextView.setText(progressTitle);
                    }
                }
            });
        } else {
            progressWrapper.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            if (visible) {
                progressTitleTextView.setText(progressTitle);
            }
        }

    }

    /**
     * Handles threads the same way but always sets the generic uploading title, even when hiding
     * the overlay.
     */
    private void showProgress(boolean visible) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressWrapper.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    progressTitleTextView.setText("上传中...");
                }
            });
        } else {
            progressWrapper.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            progressTitleTextView.setText("上传中...");
        }
    }

    /**
     * Casts the host activity. Every read of the followed post, pitch or base clip in this class
     * goes through this cast.
     */
    private RecordActivity getRecordActivity() {
        return (RecordActivity) getActivity();
    }

    /**
     * Creates the add-button cell once, with no close button, a placeholder image and the
     * default-add-button flag set. Later calls return the same instance, which
     * layoutAttachImageCells re-adds after clearing the strip.
     */
    public AttachImageCell getDefaultAddAttachImageCell() {
        if (sharedDefaultAttachImageCell == null) {
            sharedDefaultAttachImageCell = new AttachImageCell(getContext());
            sharedDefaultAttachImageCell.setShowCloseButton(false);

            Glide
                    .with(VoicemashApp.applicationContext)
                    .load(R.drawable.ic_add_image_placeholder)
                    .into(sharedDefaultAttachImageCell.imageView);

            sharedDefaultAttachImageCell.isDefaultAddButton = true;
        }

        return sharedDefaultAttachImageCell;
    }
}
