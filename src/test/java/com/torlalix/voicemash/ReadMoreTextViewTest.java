/*
 * Checks ReadMoreTextView's trimming under Robolectric: long text collapses to a shorter text
 * ending in the 展开 label, clicking that label expands it to the whole text plus 收起, and short text
 * stays untouched. The last test lays the view out in a real activity and checks that each new
 * text is trimmed by its own layout, not by the previous one's.
 */
package com.torlalix.voicemash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import org.robolectric.RuntimeEnvironment;

import com.torlalix.voicemash.ui.view.ReadMoreTextView;
import com.torlalix.voicemash.util.VMUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReadMoreTextViewTest {
    /**
     * Trim mode by length with a limit of 20 characters.
     */
    @Test
    public void longTextCollapsesAndExpandsWithTopicLinks() {
        ReadMoreTextView view = new ReadMoreTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.trimMode, "trimModeLength")
                        .addAttribute(R.attr.trimLength, "20").build());
        // Topic tag of 4 characters plus ten 9-character pieces: 94 characters, well over the
        // limit of 20.
        StringBuilder text = new StringBuilder("#翻唱#");
        for (int i = 0; i < 10; i++) text.append("一段很长的描述文字");
        view.setText(text.toString());

        // Collapsed, only the label is clickable; the topic link is checked only on the expanded
        // text.
        CharSequence collapsed = view.getText();
        assertTrue(collapsed.toString().endsWith("展开"));
        assertTrue(collapsed.length() < text.length());
        ClickableSpan[] spans = ((Spanned) collapsed).getSpans(0, collapsed.length(), ClickableSpan.class);
        assertEquals(1, spans.length); // the "more" label

        // Clicking the label is what expands the text.
        spans[0].onClick(view);
        CharSequence expanded = view.getText();
        assertTrue(expanded.toString().startsWith(text.toString()));
        assertTrue(expanded.toString().endsWith("收起"));
        // expanded, the #翻唱# topic is a link too, covering the tag with its two #
        ClickableSpan topic = ((Spanned) expanded).getSpans(0, 4, ClickableSpan.class)[0];
        // Span from 0 to 4 covers both # signs and the two characters between them.
        assertEquals(0, ((Spanned) expanded).getSpanStart(topic));
        assertEquals(4, ((Spanned) expanded).getSpanEnd(topic));
    }

    @Test
    public void shortTextStaysWhole() {
        // Same limit of 20, with text of only 4 characters.
        ReadMoreTextView view = new ReadMoreTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.trimMode, "trimModeLength")
                        .addAttribute(R.attr.trimLength, "20").build());
        view.setText("短短一句");
        // Under the limit, the text comes back unchanged and with no label.
        assertEquals("短短一句", view.getText().toString());
        assertFalse(view.getText().toString().contains("展开"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aViewGivenOtherTextsTrimsEachByItsOwnLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReadMoreTextView view = new ReadMoreTextView(activity);
        activity.setContentView(view);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 100; i++) text.append("一段很长的描述文字");
        view.setText(text.toString());
        // Lets work the view posts to the main looper run before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(view.getText().toString().endsWith("展开"));

        // A longer text replaces the first while the view is already laid out.
        view.setText("又" + text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Short text set right after must show whole, not trimmed by the long text's layout.
        view.setText("短短一句");
        assertEquals("短短一句", view.getText().toString());
        view.setText("又" + text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Long text again must be trimmed anew: it keeps its own first character and ends with the
        // label.
        assertTrue(view.getText().toString().startsWith("又") && view.getText().toString().endsWith("展开"));
    }
}
