/*
 * Hosts a settings screen. The activity places SettingsFragment in its layout and closes itself on
 * up or back. The fragment loads root_preferences and binds each row to a field of the current
 * Parse user: head picture, cover picture, nickname, bio and sex, plus a row that copies a group
 * number from the app's base config. Picture rows open a system image picker. onActivityResult
 * routes the chosen image by request code to saveImageToCurrentUser, which uploads through the
 * Qiniu SDK with the token prepareQNUploadToken fetched when the preferences were created, then
 * saves the new file on the user. A current Parse user must exist, since every binding reads it.
 */
package com.torlalix.voicemash.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.torlalix.voicemash.ParseRemoteFile;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.VoicemashApp;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.VMUtil;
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

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setTitle("设置");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace, not add, so a re-created activity ends with one SettingsFragment in
        // R.id.settings instead of stacking another on the restored one.
        fragmentTransaction.replace(R.id.settings, new SettingsFragment());
        fragmentTransaction.commit();

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar; the up arrow is then
        // skipped.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        TextView versionTextview = findViewById(R.id.setting_version);
        versionTextview.setText("Version 1.1");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply closes this activity.
        finish();
        return super.onSupportNavigateUp();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Request codes passed to startActivityForResult and matched in onActivityResult: 1 picks
         * a head picture, 2 a cover picture.
         */
        public static final int requestcode_read_pic = 1;
        public static final int requestcode_read_pic_forusercoverImage = 2;

        /**
         * Values for saveImageToCurrentUser's saveImageType; any value other than 1 is handled as
         * the head picture.
         */
        public static final int saveImageType_userHead = 0;
        public static final int saveImageType_userCover = 1;

        /**
         * Both picture rows use the same preference class, and its key decides which user field it
         * shows. They are kept here so the upload callback can reload the new image into the right
         * row.
         */
        private UserHeadImagePreference userHeadImagePreference;
        private UserHeadImagePreference userCoverImagePreference;

        /**
         * Set asynchronously by prepareQNUploadToken. It stays null until the cloud call succeeds
         * and keeps its old value if a later call fails.
         */
        private String qnUploadToken;

        /**
         * Both pickers ask for one JPEG or PNG image. Only the request code differs, and
         * onActivityResult uses it to tell the results apart.
         */
        private void openImagePicker() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            startActivityForResult(intent, requestcode_read_pic);
        }

        private void openImagePickerForUserCoverImage() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            startActivityForResult(intent, requestcode_read_pic_forusercoverImage);
        }

        private void prepareQNUploadToken() {
            HashMap<String, String> params = new HashMap<String, String>();

            // Calls the qnupToken cloud function with no parameters; an error leaves the token as
            // it was.
            com.parse.ParseCloud.callFunctionInBackground("qnupToken", params, new FunctionCallback<String>() {
                @Override
                public void done(String object, ParseException e) {
                    if (e == null) {
                        qnUploadToken = object;
                    }
                }
            });
        }

        /**
         * Re-encodes the picked image and uploads it under a random UUID name. It then points the
         * user's picture field at the uploaded key and saves the user. The dialog closes only
         * after that save succeeds; on a failed save its title changes instead, and a failed upload
         * closes it with an alert.
         */
        private void saveImageToCurrentUser(Uri data, int saveImageType) throws IOException {
            final ProgressDialog dialog = new ProgressDialog(getContext());

            // Any type other than the cover type is titled as a head-picture upload.
            if (saveImageType == saveImageType_userCover) {
                dialog.setTitle("上传封面中");
            } else {
                dialog.setTitle("上传头像中");
            }

            // The MIME type from the content resolver decides the output format below and is sent
            // with the upload and the file record.
            final String imageMime = getContext().getContentResolver().getType(data);
            Configuration config = new Configuration.Builder()
                    .connectTimeout(10)
                    .responseTimeout(60)
                    .build();
            // A new UploadManager is built for each upload, with a connect timeout of 10 and a
            // response timeout of 60.
            UploadManager uploadManager = new UploadManager(config);
            // The options carry the MIME type and an empty parameter map; the progress handler
            // does nothing.
            UploadOptions uploadOptions = new UploadOptions(new HashMap<String, String>(), imageMime, true, new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {

                }
            }, null);
            InputStream inputStream = getContext().getContentResolver().openInputStream(data);
            // The whole image is decoded into memory and re-encoded, so the picked file's own
            // bytes are not what gets uploaded.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            // A random UUID gives each upload a new key, such as "<uuid>.png", so a new picture
            // does not reuse an earlier key.
            String img_name = UUID.randomUUID().toString();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A MIME type containing "png" is re-encoded as PNG with a .png suffix. Every other
            // type becomes JPEG at quality 40. PNG is lossless, so Android ignores the 40 for it.
            if (imageMime.contains("png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 40, baos);
                img_name = img_name.concat(".png");
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                img_name = img_name.concat(".jpeg");
            }
            // Shown once the image is read, so a picture that cannot be read leaves no dialog open.
            dialog.show();
            uploadManager.put(baos.toByteArray(), img_name, qnUploadToken, new UpCompletionHandler() {
                @Override
                public void complete(String key, final ResponseInfo info, JSONObject response) {
                    // On success, key is the uploaded name. A ParseRemoteFile is built from the
                    // media host plus that key and stored in the user field chosen by
                    // saveImageType.
                    if (info.isOK()) {
                        ParseFile userPic = ParseRemoteFile.ParseRemoteFileFrom("http://media.example/" + key, imageMime, key);
                        if (saveImageType == saveImageType_userCover) {
                            ParseUser.getCurrentUser().put("userpageCoverFile", userPic);
                        } else {
                            ParseUser.getCurrentUser().put("userHeadPic", userPic);
                        }
                        ParseObject currentUserObject = ParseUser.getCurrentUser();
                        // After a good save, the row's thumbnail is reloaded at 100x100 from the
                        // new file; the head picture gets 20dp rounded corners.
                        SaveCallback saveCallback = new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    if (saveImageType == saveImageType_userCover) {
                                        Glide.with(getContext())
                                                .load(VMUtil.getThumbnailURLForFile(100,100, userPic))
                                                .into(userCoverImagePreference.imageView);
                                    } else {
                                        Glide.with(getContext())
                                                .load(VMUtil.getThumbnailURLForFile(100,100, userPic))
                                                .transform(new RoundedCorners(AndroidUtilities.dp(20)))
                                                .into(userHeadImagePreference.imageView);
                                    }
                                    dialog.dismiss();
                                } else {
                                    // On a failed save the dialog stays open with a failure title,
                                    // and the new picture remains set on the local user object.
                                    dialog.setTitle("上传失败");
                                }
                            }
                        };
                        currentUserObject.saveInBackground(saveCallback);
                    } else {
                        dialog.dismiss();
                        VMUtil.showAlert("上传失败", info.error, getContext());
                    }
                }
            }, uploadOptions);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            super.onActivityResult(requestCode, resultCode, resultData);
            // Only RESULT_OK is handled; a cancelled picker does nothing.
            if (requestCode == requestcode_read_pic && resultCode == Activity.RESULT_OK) {
                Uri currentImageUri = resultData.getData();
                try {
                    // Catches errors thrown before the upload starts, such as failing to open or
                    // read the image. Upload and save failures are reported inside
                    // saveImageToCurrentUser instead.
                    saveImageToCurrentUser(currentImageUri, saveImageType_userHead);
                } catch (Exception e) {
                    VMUtil.showAlert("保存头像失败", e.getMessage(), getContext());
                }
            } else if (requestCode == requestcode_read_pic_forusercoverImage && resultCode == Activity.RESULT_OK) {
                Uri currentImageUri = resultData.getData();
                try {
                    saveImageToCurrentUser(currentImageUri, saveImageType_userCover);
                } catch (Exception e) {
                    VMUtil.showAlert("保存封面失败", e.getMessage(), getContext());
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // The results of findPreference are used without null checks, so root_preferences must
            // define every key looked up here.
            userHeadImagePreference = findPreference("headpic");
            // The head row opens the picker from both its image and the row itself. The cover row
            // sets no image listener and opens only from the row.
            userHeadImagePreference.setImageClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImagePicker();
                }
            });

            userHeadImagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openImagePicker();
                    return true;
                }
            });

            userCoverImagePreference = findPreference("usercover");
            userCoverImagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openImagePickerForUserCoverImage();
                    return true;
                }
            });

            EditTextPreference nicknameTextPreference = findPreference("nickname");
            // Shows the user's stored nickname as the preference's current text.
            nicknameTextPreference.setText(ParseUser.getCurrentUser().getString("nickname"));
            nicknameTextPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    editText.setHint("昵称不要超过20字");
                }
            });
            nicknameTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String nickanme = (String) newValue;
                    // Checks run in order: the listed word alerts and rejects, empty text rejects
                    // silently, and more than 20 UTF-16 units alerts. Example: a 21-character name
                    // is refused with an alert, while a 20-character one is saved. Returning false
                    // keeps the old value in the preference.
                    if (nickanme.contains("匿名")) {
                        VMUtil.showAlert("包含不合规字符", "", getContext());
                        return false;
                    }

                    if (nickanme.isEmpty()) {
                        return false;
                    }

                    if (nickanme.length() > 20) {
                        VMUtil.showAlert("昵称最长20字", "", getContext());
                        return false;
                    } else {
                        ParseUser.getCurrentUser().put("nickname", newValue);
                        // Saved in the background without a callback. Returning true stores the
                        // new value in the preference at once.
                        ParseUser.getCurrentUser().saveInBackground();
                        return true;
                    }
                }
            });

            EditTextPreference signatureTextPreference = findPreference("signature");
            signatureTextPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // When a bio exists it fills both the text and the hint; otherwise only the
                    // hint is set.
                    if (ParseUser.getCurrentUser().getString("bio") != null) {
                        editText.setText(ParseUser.getCurrentUser().getString("bio"));
                        editText.setHint(ParseUser.getCurrentUser().getString("bio"));
                    } else {
                        editText.setHint("请输入20字以内简介");
                    }
                }
            });

            signatureTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String bio = (String) newValue;

                    // Same rules as the nickname except the word check: empty text is rejected
                    // silently, and more than 20 characters alerts.
                    if (bio.isEmpty()) {
                        return false;
                    }

                    if (bio.length() > 20) {
                        VMUtil.showAlert("请输入20字以内简介", "", getContext());
                        return false;
                    } else {
                        ParseUser.getCurrentUser().put("bio", newValue);
                        ParseUser.getCurrentUser().saveInBackground();
                        return true;
                    }
                }
            });

            ListPreference sexListPreference = findPreference("sex");

            // A stored sex of 1 shows "male"; any other value shows "female".
            if (ParseUser.getCurrentUser().getInt("sex") == 1) {
                sexListPreference.setValue("male");
            } else {
                sexListPreference.setValue("female");
            }

            sexListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The reverse mapping: "male" stores 1, and any other entry value stores 0.
                    if (newValue.equals("male")) {
                        ParseUser.getCurrentUser().put("sex", 1);
                    } else {
                        ParseUser.getCurrentUser().put("sex", 0);

                    }
                    ParseUser.getCurrentUser().saveInBackground();
                    return true;
                }
            });

            Preference qqQunPreference = findPreference("qqgroup");
            qqQunPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Copies the uin found under qqQun in the base config. Any failure, such as a
                    // missing key, is swallowed, and then no toast appears.
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    try {
                        ClipData clip = ClipData.newPlainText("qq", VoicemashApp.getBaseConfig().getJSONObject("qqQun").getString("uin"));
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {

                    }
                    return false;
                }
            });

            // Requests the upload token that saveImageToCurrentUser passes to the uploader.
            prepareQNUploadToken();
        }

        @Override
        public void onPause() {
            // The change listener is registered only between onResume and onPause. Its callback is
            // empty; saving happens in each preference's own change listener.
            getPreferenceManager()
                    .getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager()
                    .getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {

        }
    }
}
