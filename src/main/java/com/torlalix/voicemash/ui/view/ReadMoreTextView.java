/*
 * A text view that shortens long text and appends a clickable label that toggles between the short
 * and full forms. Every change runs through the private setText, which renders the result of
 * getTrimmedText with link movement so the spans receive taps. In line mode the cut point,
 * lineEndIndex, is measured from the layout of the full text on the first global layout after a
 * text change; until then the full text shows. In the expanded form, topics that the VMUtil regex
 * helper finds become clickable spans, and a tap forwards the tag to a HashTagOnClickListener.
 */
package com.torlalix.voicemash.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.VMUtil;

import java.util.List;
import java.util.Set;

public class ReadMoreTextView extends AppCompatTextView {

    private static final int TRIM_MODE_LINES = 0;
    private static final int TRIM_MODE_LENGTH = 1;
    private static final int DEFAULT_TRIM_LENGTH = 240;
    private static final int DEFAULT_TRIM_LINES = 2;
    /**
     * Marks the line end as unknown, which makes line mode show the full text untrimmed.
     */
    private static final int INVALID_END_INDEX = -1;
    private static final boolean DEFAULT_SHOW_TRIM_EXPANDED_TEXT = true;
    private static final String ELLIPSIZE = "... ";

    private CharSequence text;
    private BufferType bufferType;
    private boolean readMore = true, showTrimExpandedText;
    private CharSequence trimExpandedText, trimCollapsedText;
    private int colorClickableText, trimLines, trimMode, lineEndIndex, trimLength;
    private ReadMoreClickableSpan viewMoreSpan;
    private HashTagOnClickListener hashTagClickListener;

    public ReadMoreTextView(Context context) {
        this(context, null);
    }

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // default attribute values
        int viewMoreText = R.string.read_more;
        int viewLessText = R.string.read_less;

        TypedArray typed_array = context.obtainStyledAttributes(attrs,
                R.styleable.ReadMoreTextView);

        trimLength = typed_array.getInt(R.styleable.ReadMoreTextView_trimLength, DEFAULT_TRIM_LENGTH);
        viewMoreText = typed_array.getResourceId(R.styleable.ReadMoreTextView_trimCollapsedText, viewMoreText);
        viewLessText = typed_array.getResourceId(R.styleable.ReadMoreTextView_trimExpandedText, viewLessText);
        trimCollapsedText = getResources().getString(viewMoreText);
        trimExpandedText = getResources().getString(viewLessText);
        trimLines = typed_array.getInt(R.styleable.ReadMoreTextView_trimLines, DEFAULT_TRIM_LINES);
        colorClickableText = typed_array.getColor(R.styleable.ReadMoreTextView_colorClickableText,
                ContextCompat.getColor(context, R.color.colorAccent));
        showTrimExpandedText = typed_array.getBoolean(R.styleable.ReadMoreTextView_showTrimExpandedText, DEFAULT_SHOW_TRIM_EXPANDED_TEXT);
        // The value is expected to be TRIM_MODE_LINES or TRIM_MODE_LENGTH; any other value makes
        // getTrimmedText return the text unchanged.
        trimMode = typed_array.getInt(R.styleable.ReadMoreTextView_trimMode, TRIM_MODE_LINES);
        typed_array.recycle();

        viewMoreSpan = new ReadMoreClickableSpan();

        // initialize trimmed text
        onGlobalLayoutLineEndIndex();
        setText();

    }

    public void setColorClickableText(int colorClickableText) {
        this.colorClickableText = colorClickableText;
    }

    private CharSequence addClickableSpan(SpannableStringBuilder builder, CharSequence trimText) {
        // The span covers the last trimText.length() characters, which is the label just appended
        // to the builder.
        builder.setSpan(viewMoreSpan, builder.length() - trimText.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    private void addTagClickableSpan(SpannableStringBuilder ssb, CharSequence hashTag, Integer hashTagStartIndex) {
        HashTagClickableSpan hashTagSpan = new HashTagClickableSpan(hashTag.toString());

        // The span starts one character before the given index and ends one character after the
        // tag, so it takes in one character on either side of the tag text.
        ssb.setSpan(hashTagSpan, hashTagStartIndex - 1, hashTagStartIndex + hashTag.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private CharSequence getDisplayableText() {
        return getTrimmedText(text);
    }

    private CharSequence getTrimmedText(CharSequence text) {
        // Length mode trims only text longer than trimLength. Text at or under that length is
        // returned whole in both states.
        if (trimMode == TRIM_MODE_LENGTH && text != null && text.length() > trimLength) {
            if (readMore) {
                return updateCollapsedText();
            }
            return updateExpandedText();
        }
        if (trimMode == TRIM_MODE_LINES && text != null && lineEndIndex > 0) {
            if (readMore) {
                // Uses the current layout, which is that of whatever text is on screen. When that
                // layout has no more than trimLines lines, the text is shown whole.
                if (this.getLayout().getLineCount() > trimLines) {
                    return updateCollapsedText();
                }
            } else {
                return updateExpandedText();
            }
        }

        return text;
    }

    /**
     * Once the layout is ready, recomputes the line end index and refreshes the displayed text.
     */
    private void onGlobalLayoutLineEndIndex() {
        if (trimMode == TRIM_MODE_LINES) {
            this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on first use. The index is computed only while
                    // none is known, that is from the layout of the full text after a setText, so
                    // a listener left over from an earlier setText does not measure the trimmed
                    // text. Later width or trimLines changes do not recompute it.
                    ReadMoreTextView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (lineEndIndex == INVALID_END_INDEX) {
                        refreshLineEndIndex();
                        setText();
                    }
                }
            });
        }
    }

    private void refreshLineEndIndex() {
        try {
            if (trimLines == 0) {
                // A trimLines of 0 still cuts after the first line. Example: with trimLines 2 and
                // a three-line layout, lineEndIndex becomes the offset just past the second line.
                lineEndIndex = this.getLayout().getLineEnd(0);
            } else if (trimLines > 0 && this.getLineCount() >= trimLines) {
                lineEndIndex = this.getLayout().getLineEnd(trimLines - 1);
            } else {
                // If the layout has fewer lines than trimLines, or trimLines is negative, there is
                // no cut point, so the text stays whole.
                lineEndIndex = INVALID_END_INDEX;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setText() {
        super.setText(getDisplayableText(), bufferType);
        // The movement method lets the clickable spans receive taps, and the transparent highlight
        // hides the selection colour when a span is tapped.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
    }

    private CharSequence updateCollapsedText() {
        int trimEndIndex = text.length();
        switch (trimMode) {
            case TRIM_MODE_LINES:
                // Leaves room on the last kept line for the ellipsis, the label and one more
                // character. Example: with lineEndIndex 80 and a 9-character label, 80 - (4 + 9 +
                // 1) = 66 characters are kept.
                trimEndIndex = lineEndIndex - (ELLIPSIZE.length() + trimCollapsedText.length() + 1);
                // When that room comes out negative, trimLines + 1 characters are kept instead;
                // with trimLines 2, that is 3 characters.
                if (trimEndIndex < 0) trimEndIndex = trimLines + 1;
                break;
            case TRIM_MODE_LENGTH:
                // Example: trimLength 240 on a 300-character text keeps the first 241 characters
                // before the ellipsis and the label.
                trimEndIndex = trimLength + 1;
                break;
        }
        SpannableStringBuilder s =new SpannableStringBuilder(text, 0, trimEndIndex)
                .append(ELLIPSIZE)
                .append(trimCollapsedText);
        return addClickableSpan(s, trimCollapsedText);
    }

    private CharSequence updateExpandedText() {
        // Hash tag spans are added only in the expanded form; the collapsed form has none. The tag
        // offsets from getTopicList refer to the original text, and they stay valid because the
        // builder starts with that text unchanged.
        if (showTrimExpandedText) {
            SpannableStringBuilder s = new SpannableStringBuilder(text, 0, text.length())
                    .append(trimExpandedText);
            Set<Pair<String, Integer>> topicWithIndex = VMUtil.RegexHealper.getTopicList(text.toString());
            for (Pair<String, Integer> pair : topicWithIndex) {
                addTagClickableSpan(s, pair.first, pair.second);
            }
            return addClickableSpan(s, trimExpandedText);
        }

        SpannableStringBuilder s = new SpannableStringBuilder(text, 0, text.length());
        Set<Pair<String, Integer>> topicWithIndex = VMUtil.RegexHealper.getTopicList(text.toString());
        for (Pair<String, Integer> pair : topicWithIndex) {
            addTagClickableSpan(s, pair.first, pair.second);
        }
        return s;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        this.bufferType = type;
        // The old text's line end does not fit the new one. Until the next layout measures it,
        // the full text shows.
        lineEndIndex = INVALID_END_INDEX;
        onGlobalLayoutLineEndIndex();
        setText();
    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        // A length change re-renders at once. The setters below only store their value, which
        // shows on the next render, such as a text change or a tap on the label.
        setText();
    }

    public void setTrimCollapsedText(CharSequence trimCollapsedText) {
        this.trimCollapsedText = trimCollapsedText;
    }

    public void setTrimExpandedText(CharSequence trimExpandedText) {
        this.trimExpandedText = trimExpandedText;
    }

    public void setTrimLines(int trimLines) {
        this.trimLines = trimLines;
    }

    public void setTrimMode(int trimMode) {
        // Switching to line mode here registers no layout listener, so the line end is measured
        // only after the next setText.
        this.trimMode = trimMode;
    }

    public void setHashTagClickCallback(HashTagOnClickListener tagOnClickListener) {
        this.hashTagClickListener = tagOnClickListener;
    }

    public class ReadMoreClickableSpan extends ClickableSpan {
        private ReadMoreClickableSpan() {
        }

        @Override
        public void onClick(View widget) {
            // Toggling reuses the cached lineEndIndex, so only the rendered text changes and
            // nothing is measured again.
            readMore = !readMore;
            ReadMoreTextView.this.setText();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass method is not called, so ClickableSpan's link colour and underline
            // are not applied; only the clickable colour is set.
            ds.setColor(colorClickableText);
        }
    }

    public class HashTagClickableSpan extends ClickableSpan {

        private String mTag;

        public HashTagClickableSpan(String hashtag) {
            mTag = hashtag;
        }

        /**
         * 获取标签
         */
        public String getTagString() {
            return mTag;
        }

        @Override
        public void onClick(@NonNull View widget) {

            // Without a registered listener, a tag tap does nothing. The tag is stored on the
            // listener before onClick runs, so an override of onClick can read it with getHashTag.
            if (hashTagClickListener != null) {
                hashTagClickListener.setHashTag(this.getTagString());
                hashTagClickListener.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(colorClickableText);
        }
    }

    /**
     * The base onClick does nothing. An override of onClick receives the tapped tag through
     * getHashTag, since the span sets the tag just before calling it.
     */
    public static class HashTagOnClickListener implements OnClickListener {

        private String mHashTag;

        public HashTagOnClickListener() {
            super();
        }

        @Override
        public void onClick(@NonNull View widget) {
            return;
        }

        public String getHashTag() {
            return mHashTag;
        }

        public void setHashTag(String hashTag) {
            this.mHashTag = hashTag;
        }
    }


}
