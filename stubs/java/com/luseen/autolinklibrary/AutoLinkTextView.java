package com.luseen.autolinklibrary;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

// Stand-in for luseen's AutoLinkTextView: the library is not served. Colours (and underlines) the
// matches of its modes in the link colour and reports a click on one with its text.
public class AutoLinkTextView extends TextView {
    private final List<AutoLinkMode> modes = new ArrayList<>();
    private boolean underLine;
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void addAutoLinkMode(AutoLinkMode mode) {
        modes.add(mode);
    }

    public void enableUnderLine() {
        underLine = true;
    }

    public void setUrlModeColor(int color) {
        // This sets the view's single link colour, so every mode would share it, while the library
        // keeps a separate colour for each mode.
        setLinkTextColor(color);
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    public void setAutoLinkText(String text) {
        SpannableString spannable = new SpannableString(text);
        for (final AutoLinkMode mode : modes) {
            Matcher matcher = mode.pattern.matcher(text);
            while (matcher.find()) {
                final String matchedText = matcher.group();
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null) {
                            listener.onAutoLinkTextClick(mode, matchedText);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(underLine);
                    }
                }, matcher.start(), matcher.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
    }
}
