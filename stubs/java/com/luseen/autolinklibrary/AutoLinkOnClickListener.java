package com.luseen.autolinklibrary;

// Stand-in for luseen's AutoLinkOnClickListener: the library is not served.
public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
