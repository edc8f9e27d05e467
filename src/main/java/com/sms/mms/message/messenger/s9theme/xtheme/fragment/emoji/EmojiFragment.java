/*
 * Shows a fixed set of numbered emoji images in a pager and passes each tapped one to the callback
 * given at creation. onViewCreated builds the names emoji1.png to emoji298.png and hands them to
 * the pager adapter, with this fragment as the key listener. When the adapter reports a name
 * through keyClickedIndex, the fragment prefixes it with the emoticons folder and forwards it.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.emoji;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;

import java.util.ArrayList;

public class EmojiFragment extends BaseFragment implements EmoticonsGridAdapter.KeyClickListener {
    private static final int NO_OF_EMOTICONS = 298;
    public OnEmojiClickCallback onEmojiClickCallback;

    public static EmojiFragment newInstance(OnEmojiClickCallback onEmojiClickCallback) {
        EmojiFragment emojiFragment = new EmojiFragment();
        emojiFragment.onEmojiClickCallback = onEmojiClickCallback;
        return emojiFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_emoji, container, false);

        return rootView;
    }

    @Override
    public void updateUI() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager emoticonsPager = (ViewPager) rootView.findViewById(R.id.emoticons_pager);
        // Keeps up to three pages on each side of the current one alive instead of rebuilding them
        // on swipe.
        emoticonsPager.setOffscreenPageLimit(3);
        ArrayList<String> emoticons = new ArrayList<>();
        // The numbering starts at 1 and includes NO_OF_EMOTICONS, giving 298 names; a short is
        // wide enough for that count.
        for (short i = 1; i <= NO_OF_EMOTICONS; i++) {
            emoticons.add("emoji" + i + ".png");
        }
        emoticonsPager.setAdapter(new EmoticonsPagerAdapter(getActivity(), emoticons, this));
    }

    @Override
    public void keyClickedIndex(String emoji) {
        String emoticonFilePath = "emoticons/" + emoji;
        // With no callback set, taps are ignored. Otherwise "emoji12.png" is passed on as
        // "emoticons/emoji12.png".
        if (onEmojiClickCallback != null) {
            onEmojiClickCallback.onEmojiChoose(emoticonFilePath);
        }
    }

    public interface OnEmojiClickCallback {
        void onEmojiChoose(String emojiPath);
    }
}
