package com.luseen.autolinklibrary;

import android.util.Patterns;

import java.util.regex.Pattern;

// Stand-in for luseen's AutoLinkMode: the library is not served. Each mode knows the text it links.
public enum AutoLinkMode {
    MODE_URL(Patterns.WEB_URL);

    final Pattern pattern;

    AutoLinkMode(Pattern pattern) {
        this.pattern = pattern;
    }
}
