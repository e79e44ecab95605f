/*
 * Shows a post's comments in a bottom sheet and lets the user add comments, reply to one, or have
 * one removed. getComment queries VM_MusicClipComment rows on the post that are not marked deleted
 * and whose type is "comment" or "tag", newest first, ten per page. The rows go into commentList,
 * which the adapter shares. The send button checks the length and calls saveComment. That saves
 * the new comment together with an optional notification, then reloads the first page. The adapter
 * side talks back through setArguments: one key sets a reply target, and another asks for a
 * comment to be marked deleted. newInstance must set the post before onCreate, since the first
 * query filters on it.
 */
package com.torlalix.voicemash.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.adapter.PostCommnetViewAdapter;
import com.torlalix.voicemash.util.PrefsIoUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

public class CommentDialogFragment extends ExtendedBottomSheetDialogFragment{
    /**
     * Keys read by setArguments: a reply target comment, an action name, the delete action value,
     * and the comment to delete.
     */
    public static String CONTEXT_COMMENT_OBJ_KEY = "contextCommentObj";
    public static String ACTION_FROM_ADAPTER = "actionFromAdapter";
    public static String ACTION_DELETE_COMMENT = "deleteComment";
    public static String COMMENT_OBJ_TO_DELETE = "commentObjToDelete";


    /**
     * Compared with the EditText length in UTF-16 units, so each emoji inserted by the shortcut
     * buttons counts as 2; three of them add 6.
     */
    public static final int MAX_COMMENT_TEXT_NUM = 500;
    private RecyclerView mRecyclerView;
    private ParseObject mRefMusicClipPostObj;
    /**
     * Reply target from setArguments; once set it stays for every later send from this sheet,
     * making each one a reply.
     */
    private ParseObject mContextCommentObj;
    private CommentDialogFragment INSTANCE;
    private ImageButton closeButton;
    private MaterialButton sendButton;
    private LinearLayout shortCutButtonGroupView;
    private EditText commentEditText;
    private List<ParseObject> commentList = new ArrayList<>();
    private PostCommnetViewAdapter mAdapter;
    private TextView commentEmptyTextView;
    private boolean mNomoredataToLoad = false;
    private boolean loading = false;
    /**
     * Kept so a full page can put the listener back after reaching the end removed it from the
     * adapter.
     */
    private OnScrollableViewBottomReachedListener mBottomReachedListener;
    private int PARSE_QUERY_LIMIT = 10;

    /**
     * loadmore skips the rows already held, e.g. 30 loaded gives skip 30; refresh asks the network
     * first with the cache only as fallback, and clears the list once results arrive.
     */
    private void getComment(boolean refresh, boolean loadmore)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("VM_MusicClipComment");
        query.whereEqualTo("onPost", mRefMusicClipPostObj);
        // A not-equal constraint in Parse also matches rows with no "del" value, so comments never
        // deleted are kept.
        query.whereNotEqualTo("del", true);
        query.whereContainedIn("msgType", Arrays.asList("comment", "tag"));
        query.setLimit(PARSE_QUERY_LIMIT);
        if(loadmore)
        {
            query.setSkip(commentList.size());
        }
        if(refresh)
        {
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.setMaxCacheAge(0L);
        }
        query.orderByDescending("createdAt");
        // Loads the author and the replied-to comment's author with each row, so cells can show
        // them without further fetches.
        query.include("fromUser").include("toComment.fromUser");
        loading = true;
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                loading = false;
                if(e == null) {
                    // The empty-state text shows only when a first-page or refresh query returns
                    // no rows; an empty load-more page keeps it hidden.
                    if(loadmore || objects.size() > 0) {
                        commentEmptyTextView.setVisibility(View.GONE);
                    }
                    else
                    {
                        commentEmptyTextView.setVisibility(View.VISIBLE);
                    }

                    // A page shorter than the limit marks the end, e.g. 7 of 10. A full page of 10
                    // allows another load and puts back the bottom listener the end removed.
                    if(objects.size() < PARSE_QUERY_LIMIT)
                    {
                        mNomoredataToLoad = true;
                    }else if(objects.size() == PARSE_QUERY_LIMIT)
                    {
                        mNomoredataToLoad = false;
                        mAdapter.setOnScrollableViewBottomReachedListener(mBottomReachedListener);
                    }
                    // On refresh the old rows are dropped only after the new page arrives, so the
                    // list is not blank while the query runs.
                    if(refresh)
                        commentList.clear();
                    commentList.addAll(objects);
                    mAdapter.setmDataSet(commentList);
                    mAdapter.notifyDataSetChanged();
                }
                else
                {
                    // loading was already cleared above, so a later bottom reach retries the page.
                    Toast.makeText(getContext(), "出错了，稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private CommentDialogFragment getInstance()
    {
        return INSTANCE;
    }

    /**
     * The post is kept by field reference; the empty Bundle has none of the keys, so setArguments
     * touches no views, which do not exist yet.
     */
    public static  CommentDialogFragment newInstance(ParseObject refMusicClipPostObj) {
        CommentDialogFragment fragment = new CommentDialogFragment();
        fragment.mRefMusicClipPostObj = refMusicClipPostObj;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The first page is requested before onCreateView builds the adapter and empty-state view
        // that the callback uses.
        getComment(false, false);
        INSTANCE = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_comment, container);

        mRecyclerView = view.findViewById(R.id.comment_recycler_view);
        commentEmptyTextView = view.findViewById(R.id.comment_empty_desc_textview);
        closeButton = view.findViewById(R.id.comment_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        commentEditText = view.findViewById(R.id.edit_text_comment);

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only warns on every change while over the limit; the text is not trimmed, and
                // the send button refuses it.
                if(s.length() > MAX_COMMENT_TEXT_NUM)
                {
                    Toast.makeText(getContext(), "最多"+MAX_COMMENT_TEXT_NUM +"字", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendButton = view.findViewById(R.id.comment_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no text, pressing send only drops focus and hides the keyboard.
                if(commentEditText.getText().length() == 0)
                {
                    commentEditText.clearFocus();
                    VMUtil.hideSoftKeyboard(getInstance());
                }
                else if(commentEditText.getText().length() > MAX_COMMENT_TEXT_NUM)
                {
                    Toast.makeText(getContext(), "字数不要超过" + MAX_COMMENT_TEXT_NUM +"字", Toast.LENGTH_SHORT).show();

                }
                else
                {
                    saveComment(commentEditText.getText().toString(), getContext());
                }

            }
        });

        shortCutButtonGroupView = view.findViewById(R.id.comment_shortcut_button_group);
        // Each child of the shortcut group is cast to MaterialButton, and its label text decides
        // what a click inserts.
        for (int i = 0; i < shortCutButtonGroupView.getChildCount(); i++)
        {
            MaterialButton button = (MaterialButton)shortCutButtonGroupView.getChildAt(i);
            button.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialButton button = (MaterialButton)v;
                    if(button.getText().equals("🎲"))
                    {
                        // The dice button replaces the whole text with a random entry from the
                        // stored "hotComment" set; an empty set leaves the text unchanged.
                        Set<String> hotComments = PrefsIoUtil.getStringSet("hotComment", new HashSet<String>());
                        ArrayList<String> hotComenstList = new ArrayList<String>(hotComments);
                        Random random = new Random();
                        if(!hotComenstList.isEmpty())
                        {
                            commentEditText.setText(hotComenstList.get(random.nextInt(hotComenstList.size())));
                        }
                    }
                    else if(button.getText().equals("😂"))
                    {
                        // Emoji buttons insert three copies at the cursor, keeping the existing
                        // text around it.
                        commentEditText.getText().insert(commentEditText.getSelectionStart(), "😂😂😂");
                    }
                    else if(button.getText().equals("🌹"))
                    {
                        commentEditText.getText().insert(commentEditText.getSelectionStart(), "🌹🌹🌹");
                    }
                    else if(button.getText().equals("🤣"))
                    {
                        commentEditText.getText().insert(commentEditText.getSelectionStart(), "🤣🤣🤣");
                    }
                    else if(button.getText().equals("🤙"))
                    {
                        commentEditText.getText().insert(commentEditText.getSelectionStart(), "🤙🤙🤙");
                    }
                    else if(button.getText().equals("🐂"))
                    {
                        commentEditText.getText().insert(commentEditText.getSelectionStart(), "🐂🐂🐂");
                    }
                    else if(button.getText().equals("😘"))
                    {
                        commentEditText.getText().insert(commentEditText.getSelectionStart(), "😘😘😘");
                    }

                }
            });
        }



        // Hidden until the first query's result decides whether there are comments.
        commentEmptyTextView.setVisibility(View.GONE);
        // Built with a throwaway empty list and then pointed at commentList, which getComment
        // fills from then on.
        mAdapter = new PostCommnetViewAdapter(new ArrayList<>(), this, mRefMusicClipPostObj);
        mAdapter.setmDataSet(commentList);
        // The assignment also stores the listener so getComment can reattach it after a full page.
        mAdapter.setOnScrollableViewBottomReachedListener(mBottomReachedListener = new OnScrollableViewBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                // Nothing is sent while a page is pending.
                if(loading)
                {
                    return;
                }
                if(!mNomoredataToLoad)
                {
                    getComment(false, true);
                }else
                {
                    mAdapter.setOnScrollableViewBottomReachedListener(null);

                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        View bottomSheet = getDialog().findViewById(R.id.design_bottom_sheet);
        // Sets the sheet to 60% of the screen height, e.g. 1200 px on a 2000 px display.
        bottomSheet.getLayoutParams().height= (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        // The reply branch needs commentEditText, so it only works after onCreateView; it puts the
        // replied-to author's nickname in the hint, focuses the field and asks for the keyboard.
        if(args.getParcelable(CONTEXT_COMMENT_OBJ_KEY)!=null) {
            mContextCommentObj = args.getParcelable(CONTEXT_COMMENT_OBJ_KEY);
            commentEditText.setHint( new StringBuilder().append("回复").append(mContextCommentObj.getParseUser("fromUser").getString("nickname")).append(":").toString());
            commentEditText.requestFocus();

            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        if(args.getString(ACTION_FROM_ADAPTER)!=null && Objects.equals(args.getString(ACTION_FROM_ADAPTER), ACTION_DELETE_COMMENT))
        {
            ParseObject commentObjToDelete = args.getParcelable(COMMENT_OBJ_TO_DELETE);
            // Deletion only sets the flag and saves it; the reload after success drops the comment
            // through the "del" filter in getComment.
            commentObjToDelete.put("del", true);
            commentObjToDelete.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e == null)
                    {
                        Toast.makeText(getContext(), "已删除", Toast.LENGTH_SHORT).show();
                        getComment(true, false);
                    }
                    else
                    {
                        Toast.makeText(getContext(), "出错了，稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    /**
     * Builds the comment, increments the post's commentCount on the local post object, and shows a
     * progress dialog until the save callback runs.
     */
    private void saveComment(String comment, Context context)
    {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle("评论中");
        progressDialog.show();
        ParseObject newMusicClipCommentObj = ParseObject.create("VM_MusicClipComment");
        if(mContextCommentObj!=null) {
            newMusicClipCommentObj.put("toComment", mContextCommentObj);
        }
        mRefMusicClipPostObj.increment("commentCount", 1);
        newMusicClipCommentObj.put("fromUser", ParseUser.getCurrentUser());
        newMusicClipCommentObj.put("content", comment);
        newMusicClipCommentObj.put("msgType", "comment");
        newMusicClipCommentObj.put("onPost", mRefMusicClipPostObj);


        ParseObject notiObj = null;
        //我对自己的评论不需要回复
        if(!((mContextCommentObj != null && mContextCommentObj.getParseUser("fromUser").getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
                || mRefMusicClipPostObj.getParseUser("author").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())))
        {
            notiObj = ParseObject.create("VM_Notification");
            ParseACL acl = new ParseACL();
            // Give public read access
            acl.setReadAccess("*", true);
            acl.setWriteAccess(ParseUser.getCurrentUser(), true);
            if(mContextCommentObj != null)
            {
                acl.setWriteAccess(mContextCommentObj.getParseUser("fromUser"), true);
            }
            acl.setWriteAccess(mRefMusicClipPostObj.getParseUser("author"), true);
            acl.setWriteAccess(ParseUser.getCurrentUser(), true);
            notiObj.put("ACL", acl);
            notiObj.put("onPost", mRefMusicClipPostObj);
            notiObj.put("content", comment);
            notiObj.put("fromUser", ParseUser.getCurrentUser());
            notiObj.put("toUser", mRefMusicClipPostObj.getParseUser("author"));
            // Defaults to a comment-on-post notice for the post author; a reply overrides both the
            // type and the recipient with the replied-to comment's author.
            notiObj.put("notiType", "CommentOnPost");
            if(mContextCommentObj != null)
            {
                notiObj.put("toComment", mContextCommentObj);
                notiObj.put("notiType", "ReplyComment");
                notiObj.put("toUser", mContextCommentObj.getParseUser("fromUser"));
            }
        }
        List<ParseObject> objects = new ArrayList<>();
        objects.add(newMusicClipCommentObj);
        if(notiObj != null)
        {
            objects.add(notiObj);
        }
        // The comment and any notification are saved in one call; on success the input is cleared,
        // the keyboard hidden and the first page reloaded.
        ParseObject.saveAllInBackground(objects, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null)
                {
                    progressDialog.dismiss();
                    commentEditText.getText().clear();
                    commentEditText.clearFocus();
                    VMUtil.hideSoftKeyboard(getInstance());
                    getComment(true, false);
                }
                else
                {
                    // The text stays for another try, which must count the comment once.
                    progressDialog.dismiss();
                    mRefMusicClipPostObj.revert("commentCount");
                    Toast.makeText(getContext(), "出错了，稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
