/*
 * Parses LRC-style text into time-sorted lyric lines, then shows the line due at a given time
 * along with the following line. setLyricString fills two parallel lists kept in ascending time
 * order. setCurrentTimeMillis finds the last line whose time has been reached and redraws only
 * when that line changes.
 */
package com.torlalix.voicemash.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shows the lyric line sung at the given time, in bold, with the next line below it. */
public class LyricView extends AppCompatTextView {
    /**
     * Matches [mm:ss:xx] or [mm:ss.xx], with any number of digits in the fraction. Tags such as
     * [ar:name] do not match, because they have no digits.
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)[:.](\\d+)\\]");
    private final List<Long> times = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    /**
     * -2 is never a computed index, so the first setCurrentTimeMillis call always redraws, even
     * with no lines (index -1).
     */
    private int currentIndex = -2;

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void reset() {
        times.clear();
        lines.clear();
        currentIndex = -2;
        setText("");
    }

    /** Keeps the lines of "[mm:ss:xx]text" that fall before the clip's end (startOffset + length; a length of 0 keeps all). */
    public void setLyricString(String lrc, long startOffsetMs, long lengthMs) {
        reset();
        for (String row : lrc.split("\\r?\\n")) {
            Matcher m = TIME_TAG.matcher(row);
            List<Long> rowTimes = new ArrayList<>();
            int end = 0;
            // Takes only tags that follow one another from the start of the row, so
            // "[00:10.00][00:20.00]text" gives two times and a row with no leading tag gives none.
            while (m.find() && m.start() == end) {
                // The fraction is scaled by its digit count: [01:02.5] gives 60000 + 2000 +
                // 5*1000/10 = 62500, and [01:02.50] gives 500 for the fraction, so also 62500.
                rowTimes.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + Long.parseLong(m.group(3)) * 1000 / (long) Math.pow(10, m.group(3).length()));
                end = m.end();
            }
            for (long t : rowTimes) {
                // Only lines at or after the clip's end are dropped; lines before startOffsetMs
                // are kept.
                if (lengthMs > 0 && t >= startOffsetMs + lengthMs) continue;
                int i = 0;
                while (i < times.size() && times.get(i) <= t) i++;
                times.add(i, t);
                lines.add(i, row.substring(end).trim());
            }
        }
        setCurrentTimeMillis(startOffsetMs);
    }

    public void setCurrentTimeMillis(long ms) {
        // Before the first line's time, the first line is still shown.
        int index = lines.isEmpty() ? -1 : 0;
        while (index + 1 < times.size() && times.get(index + 1) <= ms) index++;
        if (index == currentIndex) return;
        currentIndex = index;
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (index >= 0) {
            text.append(lines.get(index));
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (index + 1 < lines.size()) text.append("\n").append(lines.get(index + 1));
        }
        setText(text);
    }
}
