/*
 * Shows one settings page, chosen by an integer type stored in the fragment arguments, by loading
 * a per-language HTML file from the app assets into a WebView with JavaScript enabled. The preview
 * type also creates a gesture detector whose onScroll makes the scroll-up control visible. A
 * separate path turns text that contains chapter and paragraph markers into a SpannableString. In
 * it, tapping a chapter link scrolls to the matching paragraph, using marker positions that
 * markupChapters stores for the span click handler.
 */
package de.obvovex.starks.ui.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.obvovex.starks.R;
import de.obvovex.starks.ui.MainActivity;
import de.obvovex.starks.ui.custom.ScrollViewExt;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsPageFragment extends OverLayFragment {

    /**
     * These page types are stored under the "type" argument and compared in onCreateView. VORSCHAU
     * is the only type that also builds a gesture detector.
     */
    public static final int HELP = 0;
    public static final int INSTRUCTION = 1;
    public static final int VORSCHAU = 2;
    public static final int KONTAKT = 3;
    public static final int IMPRESSUM = 4;
    public static final int TERMS_CONDS = 5;

    private TextView pageTextView;
    private int type;
    private View scrollUp;
    private GestureDetector myGestDetector;
    private ScrollViewExt scrollView;


    /**
     * The system uses this constructor when it recreates the page; the page type comes from the
     * arguments.
     */
    public SettingsPageFragment() {
        super("", MainActivity.ActionBarState.Type.SETTINGS_PAGE);
    }

    /**
     * backButtonTitle goes to the overlay base class for the action bar, and pageType is read back
     * from the arguments in onCreateView.
     */
    public SettingsPageFragment(String backButtonTitle, int pageType) {
        super(backButtonTitle, MainActivity.ActionBarState.Type.SETTINGS_PAGE);
        Bundle args = new Bundle();
        args.putInt("type", pageType);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This requires arguments holding "type", which the two-argument constructor provides.
        type = getArguments().getInt("type");
        View v = inflater.inflate(R.layout.fragment_settings_page, container, false);
        String language = Locale.getDefault().getLanguage();

        // The six checks are separate ifs on distinct constants, so at most one of them matches. A
        // type outside 0 to 5 leaves the WebView with nothing loaded.
        if (type == TERMS_CONDS) {
            WebView webView = (WebView) v.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/" + language + "/TermsConditions.html");
        }
        if (type == KONTAKT) {
            WebView webView = (WebView) v.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/" + language + "/Contact.html");
        }
        if (type == HELP) {
            WebView webView = (WebView) v.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/" + language + "/Help.html");
        }
        if (type == INSTRUCTION) {
            WebView webView = (WebView) v.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/" + language + "/Introductions.html");
        }
        if (type == IMPRESSUM) {
            WebView webView = (WebView) v.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/" + language + "/Imprint.html");
        }
        if (type == VORSCHAU) {
            WebView webView = (WebView) v.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/" + language + "/MovieDetails.html");

            // A GestureDetector fires only for the touch events passed to its onTouchEvent. Here
            // onScroll shows the scroll-up control, while onDown and onFling keep the default
            // behaviour.
            myGestDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    scrollUp.setVisibility(View.VISIBLE);
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    return super.onDown(e);
                }

                @Override
                public boolean onFling(MotionEvent e, MotionEvent e2, float velocityX, float velocityY) {
                    return super.onFling(e, e2, velocityX, velocityY);
                }
            });
        }
        return v;

    }

    // Positions directly after each occurrence of the marker.
    private ArrayList<Integer> getMarkersPositions(String source, String marker) {
        // Each search restarts at the end of the previous match, so matches never overlap. For
        // example, the source "%%pA\n%%pB\n" with marker "%%p" gives [3, 8].
        ArrayList<Integer> res = new ArrayList<>();
        int lastIndex = 0;
        String findStr = marker;
        while (lastIndex != -1) {
            lastIndex = source.indexOf(findStr, lastIndex);
            if (lastIndex != -1) {
                lastIndex += findStr.length();
                res.add(lastIndex);
            }
        }
        return res;
    }

    /**
     * markupChapters fills these lists and ChapterClickableSpan.onClick reads them, so
     * markupChapters has to run before any span is clicked.
     */
    private ArrayList<Integer> chapterPos;
    private ArrayList<Integer> paragraphPos;

    /**
     * A title is the text from just after its marker up to the next newline. Every marker needs a
     * newline after it; otherwise indexOf returns -1 and substring throws.
     */
    protected SpannableString markupChapters(String helpText) {
        chapterPos = getMarkersPositions(helpText, CHAPTER);
        paragraphPos = getMarkersPositions(helpText, PARAGRAPH);

        ArrayList<String> chapters = new ArrayList<>();
        String chapter;
        for (Integer i :
                chapterPos) {
            chapter = helpText.substring(i, helpText.indexOf("\n", i));
            chapters.add(chapter);
        }

        ArrayList<String> paragraphs = new ArrayList<>();
        String paragraph;
        for (Integer i :
                paragraphPos) {
            paragraph = helpText.substring(i, helpText.indexOf("\n", i));
            paragraphs.add(paragraph);
        }

        // The spans are placed in s, the text with the markers removed, so each title is looked up
        // again in s. A chapter span covers the first occurrence of its title.
        String s = helpText.replace(CHAPTER, "").replace(PARAGRAPH, "");
        SpannableString ss = new SpannableString(s);
        String s1;
        for (int i = 0; i < chapters.size(); i++) {
            s1 = chapters.get(i);
            ss.setSpan(new ChapterClickableSpan(ChapterClickableSpan.CHAPTER, s1, i), s.indexOf(s1), s.indexOf(s1) + s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        for (int i = 0; i < paragraphs.size(); i++) {
            s1 = paragraphs.get(i);
            // The search starts at the second-to-last entry of chapterPos, so the text needs at
            // least two chapter markers.
            int start = s.indexOf(s1, chapterPos.get(chapterPos.size() - 2));
            // If a title is not found, start is -1 and setSpan throws. The catch then skips that
            // span and moves on to the next paragraph.
            try {
                ss.setSpan(new ChapterClickableSpan(ChapterClickableSpan.PARAGRAPH, s1, i), start, start + s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ex) {

            }
        }
        return ss;

    }

    /**
     * %%p begins a chapter title line and %%t begins a paragraph title line. Both markers are
     * stripped from the displayed text.
     */
    static final String CHAPTER = "%%p";
    static final String PARAGRAPH = "%%t";

    /**
     * This is an inner class, so onClick can read paragraphPos, scrollUp and scrollView from the
     * enclosing fragment.
     */
    class ChapterClickableSpan extends ClickableSpan {

        static final int CHAPTER = 0;
        static final int PARAGRAPH = 1;
        int spanType;
        String link;
        int position;

        public ChapterClickableSpan(int type, String text, int position) {
            spanType = type;
            link = text;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Only chapter spans scroll. Chapter i jumps to the i-th paragraph marker position.
            if (spanType != PARAGRAPH) {
                int line = ((TextView) view).getLayout().getLineForOffset(paragraphPos.get(position));
                int y = ((TextView) view).getLayout().getLineTop(line - 2) - scrollUp.getMeasuredHeight();
                scrollToPosition(y);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Both span kinds are drawn bold in pacific_blue, and only chapter links are
            // underlined.
            ds.setColor(activity.getResources().getColor(R.color.pacific_blue));
            ds.setFakeBoldText(true);
            ds.setUnderlineText(spanType == CHAPTER);
        }
    }

    private void scrollToPosition(final int y) {
        // runOnUiThread runs the scroll at once on the UI thread and posts it there when called
        // from any other thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, y);
                scrollUp.setVisibility(View.VISIBLE);
            }
        });
    }

}
